/*
 * Runs MainActivity through create, start, resume and visible under Robolectric. It prints the
 * toolbar title, the WebView's layout size and its last loaded URL to standard output. It asserts
 * nothing, so it fails only if startup throws.
 */
package ee.drarelio.musterweb;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric, its host here, and prints what its screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = activity.findViewById(R.id.webview);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("WebView: " + wv.getLayoutParams().width + "x" + wv.getLayoutParams().height);
        System.out.println("Last URL: " + shadowOf(wv).getLastLoadedUrl());
    }
}
