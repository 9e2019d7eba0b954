/*
 * Returns the language code of the app's first configured locale; callers compare it against "zh".
 */
package am.highapps.mlnostradamus;

import android.app.Application;
import android.os.Build;

import java.util.Locale;

public class App extends Application {
    public String getLocaleLanguage() {
        String language;
        // API 24 and later read the first entry of the locale list; earlier versions have only the
        // single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = getBaseContext().getResources().getConfiguration().getLocales().get(0);
            language = locale.getLanguage();
        } else {
            Locale locale = getBaseContext().getResources().getConfiguration().locale;
            language = locale.getLanguage();
        }
        return language;
    }
}
