/*
 * Shows a settings screen built from the preferences XML resource; each control there stores its
 * value under the key that resource gives it.
 */
package ee.drarelio.musterweb;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity reads these keys from the default SharedPreferences when it resumes.
        addPreferencesFromResource(R.xml.preferences);
    }
}
