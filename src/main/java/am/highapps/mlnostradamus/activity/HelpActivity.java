/*
 * Shows the help layout on its own screen; other code opens it through the static start method
 * from any context.
 */
package am.highapps.mlnostradamus.activity;

import am.highapps.mlnostradamus.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help screen: tells how to use the question screen.
 */
public class HelpActivity extends AppCompatActivity {

    /**
     * Builds an explicit intent that names this class directly and starts it from the given
     * context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
