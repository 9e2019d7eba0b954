/*
 * Runs the main screen: the user fills in a petition and a question, and get-answer validates
 * them, hides the keyboard, shows PetitionWatcher.trickAnswer and locks both fields. Reset clears
 * the fields and the watcher's static state, then refocuses the petition. A global layout listener
 * infers whether the soft keyboard is up from the visible window height and moves an image in
 * response. onCreate looks up the views before wiring listeners, because every later step uses
 * those fields.
 */
package am.highapps.mlnostradamus.activity;

import am.highapps.mlnostradamus.App;
import am.highapps.mlnostradamus.OnKeyboardVisibilityListener;
import am.highapps.mlnostradamus.PetitionWatcher;
import am.highapps.mlnostradamus.R;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class MainActivity extends AppCompatActivity implements OnKeyboardVisibilityListener {
    private ImageView tallerIv;
    private ImageView fadeIv;

    public TextView textViewAnswer;

    private EditText editTextPetition;
    private EditText editTextQuestion;

    private ImageView imageButtonGetAnswer;
    private ImageView imageButtonReset;

    private Toolbar toolbar;

    /**
     * Milliseconds for the opening fade of the overlay image from opaque to transparent.
     */
    private static final long FADE_OUT_DURATION = 1000;

    /**
     * Static, so it counts reset taps across every instance of this activity in the process.
     */
    private static int showCount = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViews();
        initActionBar();
        setListeners();
        animateFadeIn();
    }

    private void findViews() {
        toolbar = findViewById(R.id.tb);

        tallerIv = findViewById(R.id.iv_taller);

        textViewAnswer = findViewById(R.id.text_view_answer);

        editTextPetition = findViewById(R.id.edit_text_petition);
        editTextQuestion = findViewById(R.id.edit_text_question);

        fadeIv = findViewById(R.id.iv_fade);

        imageButtonGetAnswer = findViewById(R.id.image_button_get_answer);
        imageButtonReset = findViewById(R.id.image_button_reset);
    }

    private void setListeners() {
        setKeyboardVisibilityListener(this);

        if (editTextPetition != null) {
            editTextPetition.addTextChangedListener(new PetitionWatcher(editTextPetition));
        }

        editTextQuestion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes only the Send action, which then triggers nothing on this screen; other
                // actions keep their default handling.
                return actionId == EditorInfo.IME_ACTION_SEND;
            }
        });

        if (imageButtonGetAnswer != null) {
            imageButtonGetAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two buttons swap visibility, so after a successful check only one of
                    // get-answer and reset is shown.
                    if (validateQuestion()) {
                        getAnswer();
                        imageButtonGetAnswer.setVisibility(View.INVISIBLE);
                        imageButtonReset.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        imageButtonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha is driven back to zero so that getAnswer's fade to 1 has something to
                // animate next time.
                textViewAnswer.animate().alpha(0);
                textViewAnswer.setVisibility(View.GONE);
                newQuestion();
                showCount++;
                imageButtonGetAnswer.setVisibility(View.VISIBLE);
                imageButtonReset.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void initActionBar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                // setDisplayOptions replaces every display flag with show-custom alone, overriding
                // the setters above.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setTitle("");
            }
        }
    }

    private void animateFadeIn() {
        fadeIv.setAlpha(1.f);
        fadeIv.animate().alpha(0.f).setDuration(MainActivity.FADE_OUT_DURATION);
    }

    public void newQuestion() {
        editTextPetition.setText("");
        editTextQuestion.setText("");
        // Cleared here as well, because the watcher resets this state on an emptied field only
        // while it is in hidden mode.
        PetitionWatcher.trickAnswer = "";
        PetitionWatcher.isInTrick = false;
        // Restores the input types that getAnswer set to TYPE_NULL and that the watcher may have
        // switched to visible-password.
        editTextPetition.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editTextQuestion.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        editTextPetition.setFocusableInTouchMode(true);
        // Posted so that the focus and keyboard requests run after the current UI work on the main
        // thread.
        editTextPetition.post(new Runnable() {
            @Override
            public void run() {
                editTextPetition.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editTextPetition, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // The root of the inflated layout, which is the first child of the content frame.
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final int defaultKeyboardHeightDP = 100;
            // The threshold is 100 dp, raised by 48 dp on API 21 and later.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();
            private boolean alreadyOpen;

            @Override
            public void onGlobalLayout() {
                // Compares the root view height with the visible frame height. For example, at
                // density 2 the 148 dp threshold is 296 px, so a 1920 px root with a 1100 px
                // visible frame gives 820 and counts as shown.
                int estimatedKeyboardHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeightPx;

                // Reports only changes; alreadyOpen starts false, so a layout with the keyboard
                // closed reports nothing.
                if (isShown != alreadyOpen) {
                    alreadyOpen = isShown;
                    onKeyboardVisibilityListener.onVisibilityChanged(isShown);
                } else {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                }
            }
        };

        parentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // When the keyboard is up, the image animates to absolute y 330 px; when it is down,
        // translationY animates to 0, returning the image to its layout position.
        if (visible) {
            tallerIv.animate().setDuration(400).y(330);
        } else {
            ObjectAnimator translateTitleUp = ObjectAnimator.ofFloat(tallerIv, "translationY", 0);
            translateTitleUp.setDuration(250);
            translateTitleUp.start();
        }
    }

    /**
     * Requires a petition of at least 3 characters and a question of at least 3, or at least 1
     * when the language is "zh". The petition is checked first, so only its message appears when
     * both fail, shown both in the answer view and as a toast.
     */
    public boolean validateQuestion() {
        String language = ((App) getApplicationContext()).getLocaleLanguage();
        boolean isNoQuestion = editTextQuestion.getText().length() < 3;
        if ("zh".equals(language)) isNoQuestion = editTextQuestion.getText().length() < 1;
        if (editTextPetition.getText().length() < 3) {
            textViewAnswer.setText(getResources().getString(R.string.msg_no_petition));
            Toast toast = Toast.makeText(
                    getApplicationContext(), getResources().getString(R.string.msg_no_petition), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            return false;
        } else if (!isNoQuestion) {
            return true;
        } else {
            textViewAnswer.setText(getResources().getString(R.string.msg_no_question));
            Toast toast = Toast.makeText(
                    getApplicationContext(), getResources().getString(R.string.msg_no_question), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            return false;
        }
    }

    public void getAnswer() {
        textViewAnswer.setText("");

        // Hides the keyboard of whichever view has focus before the answer is revealed.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (imm != null && currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // An empty answer, meaning no hidden text was typed, shows the server-error message
        // instead.
        if (PetitionWatcher.trickAnswer.equals("")) {
            textViewAnswer.setText(getResources().getString(R.string.msg_server_error));
        } else {
            textViewAnswer.setText(PetitionWatcher.trickAnswer);
        }
        textViewAnswer.setVisibility(View.VISIBLE);
        textViewAnswer.animate().alpha(1);
        // TYPE_NULL turns off soft-keyboard text input in both fields until the reset button
        // restores their types.
        editTextPetition.setInputType(InputType.TYPE_NULL);
        editTextQuestion.setInputType(InputType.TYPE_NULL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens HelpActivity; other items go to the default handling.
        if (item.getItemId() == R.id.action_info) {
            HelpActivity.start(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
