/*
 * Robolectric tests that launch the app's launcher activity and drive its main screen the way a
 * user would: typing into the petition and question fields, tapping the answer and reset buttons,
 * resizing the window, and using the toolbar menu. The @Before method resolves the launcher from
 * the manifest and caches the views each test needs. The helpers feed text one character at a time
 * and run queued main-looper work after clicks. The static PetitionWatcher state is checked
 * directly to see what the petition field collected in hidden mode and when that state resets.
 */
package am.highapps.mlnostradamus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.highapps.mlnostradamus.activity.HelpActivity;
import am.highapps.mlnostradamus.activity.MainActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private App app;
    private Intent launch;
    private Class<? extends Activity> launcher;
    private MainActivity activity;
    private EditText petition;
    private EditText question;
    private TextView answer;
    /**
     * The petition string resource, whose characters are shown in place of anything typed while
     * hidden mode is on.
     */
    private String petitionText;

    /** Starts the manifest's launcher activity, as Android does. */
    @Before
    public void startApp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolves the launcher class from the launch intent, so the cast to MainActivity below
        // fails if the manifest points elsewhere.
        launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        petition = activity.findViewById(R.id.edit_text_petition);
        question = activity.findViewById(R.id.edit_text_question);
        answer = activity.findViewById(R.id.text_view_answer);
        petitionText = activity.getString(R.string.petition);
    }

    /**
     * Appends one character per edit so any watcher on the field sees each keystroke separately
     * rather than one bulk insert.
     */
    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            field.getText().append(key);
        }
    }

    /**
     * Removes the final character and needs a non-empty field, since an empty one gives a start
     * index of -1.
     */
    private static void deleteLast(EditText field) {
        field.getText().delete(field.length() - 1, field.length());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs work the click posted to the main looper, so assertions see its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsQuestionScreenAndFadesOverlay() {
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertTrue(TextUtils.isEmpty(((Toolbar) activity.findViewById(R.id.tb)).getTitle()));
        // Builds a second activity only through create, because the one from @Before has already
        // faded; here alpha is still 1 before the activity becomes visible and 0 after.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, launch).create();
        View fade = controller.get().findViewById(R.id.iv_fade);
        assertEquals(1f, fade.getAlpha(), 0f);
        assertEquals(1000, fade.animate().getDuration());
        controller.start().resume().visible();
        assertEquals(0f, fade.getAlpha(), 0f);

        // The static starter must launch MainActivity even when given only the application
        // context.
        MainActivity.start(app);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dotsHideTypedAnswerBehindPetition() {
        // A dot starts hidden mode and the next dot ends it. The five keystrokes ".yes." at
        // positions 2 to 6 show petition characters 2 to 6, "yes" is collected, and "ok" after the
        // second dot appears as typed.
        type(petition, "Hi.yes.ok");
        assertEquals("Hi" + petitionText.substring(2, 7) + "ok", petition.getText().toString());
        assertEquals("yes", PetitionWatcher.trickAnswer);
        // In hidden mode the field uses a visible-password variation without suggestions.
        assertTrue((petition.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                petition.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void hiddenDeletionDropsFromEndAndEmptyingResets() {
        // The ideographic full stop also starts hidden mode. Five keystrokes show petition
        // characters 0 to 4, and deleting one drops "d" from the collected answer and a character
        // from the display.
        type(petition, "。abcd");
        deleteLast(petition);
        assertEquals("abc", PetitionWatcher.trickAnswer);
        assertEquals(petitionText.substring(0, 4), petition.getText().toString());
        // Clearing the field resets the collected answer and leaves hidden mode, so "abc" typed
        // afterwards shows literally.
        petition.getText().clear();
        assertEquals("", PetitionWatcher.trickAnswer);
        assertFalse(PetitionWatcher.isInTrick);
        type(petition, "abc");
        assertEquals("abc", petition.getText().toString());
    }

    @Test
    public void hiddenTypingPastPetitionEndShowsSpaceAndDeletionShrinks() {
        // With a petition of length L, L+1 hidden keystrokes show the whole petition plus a space
        // at position L. Deleting one restores the petition text and keeps L-1 collected
        // characters.
        type(petition, "." + petitionText);
        assertEquals(petitionText + " ", petition.getText().toString());
        deleteLast(petition);
        assertEquals(petitionText, petition.getText().toString());
        assertEquals(petitionText.substring(0, petitionText.length() - 1), PetitionWatcher.trickAnswer);
    }

    @Test
    public void shortPetitionIsCheckedBeforeQuestion() {
        // Two characters is too short. The message appears both in the answer view and as a toast,
        // and the question is not checked yet.
        type(petition, "ab");
        click(R.id.image_button_get_answer);
        String message = activity.getString(R.string.msg_no_petition);
        assertEquals(message, answer.getText().toString());
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        // "abc" passes the petition check, so the two-character question is the one rejected, and
        // the answer button stays visible.
        type(petition, "c");
        type(question, "ab");
        click(R.id.image_button_get_answer);
        message = activity.getString(R.string.msg_no_question);
        assertEquals(message, answer.getText().toString());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_button_get_answer).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh")
    public void zhAcceptsOneCharacterQuestionAndKeepsSuggestions() {
        int inputType = petition.getInputType();
        type(petition, "请.是.");
        assertEquals(inputType, petition.getInputType());
        type(question, "吗");
        click(R.id.image_button_get_answer);
        assertEquals("是", answer.getText().toString());
    }

    @Test
    public void answerShowsCollectedAnswerAndLocksFields() {
        type(petition, "Tell.yes.");
        type(question, "Will it rain?");
        // Focuses the question field and shows the keyboard first, so the check below proves the
        // answer click hides it.
        question.requestFocus();
        shadowOf(activity).setCurrentFocus(question);
        activity.getSystemService(InputMethodManager.class).showSoftInput(question, 0);
        click(R.id.image_button_get_answer);
        assertEquals("yes", answer.getText().toString());
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertFalse(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        // After an answer both fields take no input, and the reset button takes the answer
        // button's place.
        assertEquals(InputType.TYPE_NULL, petition.getInputType());
        assertEquals(InputType.TYPE_NULL, question.getInputType());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_button_get_answer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_button_reset).getVisibility());
    }

    @Test
    public void answerWithNothingCollectedShowsServerError() {
        // Without a dot nothing is collected, so the answer shows the server error text instead.
        type(petition, "Tell me");
        type(question, "Will it rain?");
        click(R.id.image_button_get_answer);
        assertEquals(activity.getString(R.string.msg_server_error), answer.getText().toString());
    }

    @Test
    public void newQuestionClearsAndUnlocksEverything() {
        type(petition, "Tell.no");
        type(question, "Will it rain?");
        click(R.id.image_button_get_answer);
        // Reset undoes everything the answer step did: it hides the answer, clears both fields and
        // the static hidden-mode state, restores text input, swaps the buttons back and focuses
        // the petition with the keyboard shown.
        click(R.id.image_button_reset);
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals("", petition.getText().toString());
        assertEquals("", question.getText().toString());
        assertEquals("", PetitionWatcher.trickAnswer);
        assertFalse(PetitionWatcher.isInTrick);
        assertEquals(InputType.TYPE_CLASS_TEXT, petition.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_CLASS_TEXT, question.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_button_get_answer).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_button_reset).getVisibility());
        assertTrue(petition.hasFocus());
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void keyboardMovesTitleImageAndBack() {
        View title = activity.findViewById(R.id.iv_taller);
        float top = title.getY();
        View decor = activity.getWindow().getDecorView();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int width = decor.getWidth(), height = decor.getHeight();
        // Doubles the decor height and fires the root's global-layout listeners by hand; idling
        // one second lets the title image's move finish before its position is read.
        decor.layout(0, 0, width, height * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(330f, title.getY(), 0f);
        // Restoring the original height must return the title to its starting position.
        decor.layout(0, 0, width, height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(top, title.getY(), 0f);
    }

    @Test
    public void infoMenuOpensHelpScreen() {
        Toolbar toolbar = activity.findViewById(R.id.tb);
        // The info item is handled by the toolbar menu and opens the help screen, which shows the
        // help text resource.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_info, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        TextView text = help.findViewById(R.id.text_view_help);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());
    }

    @Test
    public void questionFieldConsumesSendOnly() {
        TextView.OnEditorActionListener listener = shadowOf(question).getOnEditorActionListener();
        // The question field's editor listener consumes only the send action and returns false for
        // done, so other actions go on to default handling.
        assertTrue(listener.onEditorAction(question, EditorInfo.IME_ACTION_SEND, null));
        assertFalse(listener.onEditorAction(question, EditorInfo.IME_ACTION_DONE, null));
    }
}
