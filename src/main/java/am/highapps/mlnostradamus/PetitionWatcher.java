/*
 * Hides a secret answer in the petition field: "." or "。" toggles a hidden mode in which typed
 * characters are appended to trickAnswer while the field shows the petition string at the same
 * offsets. onTextChanged stores each edit's offsets, and afterTextChanged uses them to read the
 * new text, update the static state and overwrite what was typed.
 */
package am.highapps.mlnostradamus;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

public class PetitionWatcher implements TextWatcher {
    private EditText editText;

    private int start, after, before, endBefore, endAfter;

    private String currentInput;

    /**
     * Static so that MainActivity can read the answer and reset both fields; creating a watcher
     * also clears them.
     */
    public static boolean isInTrick;
    public static String trickAnswer;

    public PetitionWatcher(EditText editText) {
        this.editText = editText;
        isInTrick = false;
        trickAnswer = "";
    }

    @Override
    public synchronized void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public synchronized void onTextChanged(CharSequence s, int start, int before, int after) {
        // The edit replaced before characters at start with after new ones; for example, appending
        // to "ab" gives start 2, before 0, after 1, endAfter 3.
        this.start = start;
        this.before = before;
        this.after = after;
        endBefore = this.start + this.before;
        endAfter = this.start + this.after;
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        // Detached during the update because replacePetition edits s, which would otherwise call
        // back into this watcher.
        editText.removeTextChangedListener(this);
        getCurrentInput(s);
        if (isInTrick || isInTrickStateChange()) {
            removeCharacters(s);
            if (isInTrickStateChange()) {
                isInTrick = !isInTrick;
                if (isInTrick) {
                    turnOffAutoSuggest();
                }
            } else {
                trickAnswer = trickAnswer.concat(currentInput);
            }
            replacePetition(s);
        }
        editText.addTextChangedListener(this);
    }

    /**
     * When the edit grew, only the text past the replaced span counts: a keyboard turning "he"
     * into "hel" gives start 0, before 2, after 3 and input "l". A span that is out of range gives
     * "".
     */
    private void getCurrentInput(Editable s) {
        try {
            if (after > before) {
                currentInput = s.subSequence(endBefore, endAfter).toString();
            } else {
                currentInput = s.subSequence(start, endAfter).toString();
            }
        } catch (Exception e) {
            currentInput = "";
        }
    }

    /**
     * Treats a shrinking edit as a deletion from the end of the answer, so "abc" with before 1 and
     * after 0 becomes "ab". Emptying the field clears the answer and leaves hidden mode.
     */
    private void removeCharacters(Editable s) {
        try {
            if (after < before) {
                int trickAnswerEnd = trickAnswer.length() - before;
                if (trickAnswerEnd >= 0) {
                    trickAnswer = trickAnswer.substring(0, trickAnswerEnd);
                }
                if (s.length() == 0) {
                    trickAnswer = "";
                    isInTrick = false;
                }
            }
        } catch (Exception ignored) {}
    }

    private void replacePetition(Editable s) {
        try {
            String petition = editText.getContext().getString(R.string.petition);
            // Masks the new text with the petition characters at the same offsets, clipped to the
            // petition length. Past its end new text shows as a single space; a deletion adds none.
            int petitionEnd = Math.min(endAfter, petition.length());

            if (start < petition.length()) {
                s.replace(start, endAfter, petition.subSequence(start, petitionEnd));
            } else if (after > 0) {
                s.replace(start, endAfter, " ");
            }
        } catch (Exception ignored) {}
    }

    private boolean isInTrickStateChange() {
        return currentInput.equals(".") || currentInput.equals("。");
    }

    private void turnOffAutoSuggest() {
        if (!"zh".equals(((App) editText.getContext().getApplicationContext()).getLocaleLanguage()))
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

}
