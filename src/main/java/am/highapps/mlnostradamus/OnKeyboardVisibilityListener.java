/*
 * Callback through which MainActivity's keyboard detector reports whether the soft keyboard is now
 * shown.
 */
package am.highapps.mlnostradamus;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
