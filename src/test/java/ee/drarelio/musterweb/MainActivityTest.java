/*
 * Robolectric tests drive MainActivity through its lifecycle with a controller and check its
 * effects from outside. They read the last URL given to the WebView, pick menu items through the
 * toolbar, and check the intents, toasts, logs and permission requests that follow. They also
 * inspect files written under OP_Art in the emulated external storage. Preferences are written
 * before the lifecycle steps that read them, and every test builds its own controller, so no
 * activity state passes between tests.
 */
package ee.drarelio.musterweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore.Images.Media;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application's default preferences, the same store the settings screen writes to.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Built but not created: each test chooses how far to drive the lifecycle, and setup() runs
     * create, start, resume and visible.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * Saved images go here; tests that expect nothing written check that the directory was never
     * created.
     */
    private final File outDir = new File(Environment.getExternalStorageDirectory(), "OP_Art");

    private WebView webView() {
        return controller.get().findViewById(R.id.webview);
    }

    /**
     * Holds javascript: commands as well as page loads, so it shows the most recent settings
     * pushed to the page.
     */
    private String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Chooses a menu item from the action bar. */
    private Intent choose(int id) {
        Toolbar bar = controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(id, 0);
        // Returns null when the item starts no activity, and removes the intent it returns from
        // the shadow's queue.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void startStoresDefaultsSizesTheWebViewAndSendsTheSettingsOnceLoaded() {
        // Stored before create, so the value survives the default-writing step and the command
        // shows 3, while grid_size, left unset, gets its default of 6.
        pref.edit().putString("object_count", "3").apply();
        controller.create();
        // Create alone already loads the bundled page.
        assertEquals("file:///android_asset/muster.html", lastUrl());
        controller.start().resume().visible();

        // Robolectric's screen is 320x470.
        assertEquals(320, webView().getLayoutParams().width);
        // The height equals the width, so the drawing area is square.
        assertEquals(320, webView().getLayoutParams().height);

        // The command reads missing keys as false and "1": "true" and "6" here are the stored defaults.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "file:///android_asset/muster.html");
        assertEquals("javascript:set_draw_object( true); set_draw_flipped_object( true ); set_draw_diagonal( false); "
                + "set_draw_circle(false); set_draw_checkboard(false); set_object_count(3); set_grid_size(6); draw();", lastUrl());
        pref.edit().putBoolean("draw_gridline", true).apply();
        // Pausing and resuming sends the command again with the new value; draw_gridline drives
        // set_draw_checkboard.
        controller.pause().resume();
        assertTrue(lastUrl().contains("set_draw_checkboard(true)"));
    }

    @Test
    public void loadAdsWithoutUnitIdOnlyLogs() {
        // Setup runs first so there is a live activity to pass in.
        Fn.loadAds(controller.setup().get(), null);
        assertEquals("UnitID not specified!", ShadowLog.getLogsForTag("Fn").get(0).msg);
    }

    @Test
    public void settingsChosenInPreferencesActivityReachThePage() {
        controller.setup();
        Intent next = choose(R.id.action_settings);
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        String keys = "";
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            keys += screen.getPreference(i).getKey() + " ";
        }
        // The keys are joined with a trailing space, in the order the preferences resource
        // declares them.
        assertEquals("draw_object draw_flipped_object draw_diagonal draw_circle draw_gridline object_count grid_size ", keys);
        ((ListPreference) settings.findPreference("grid_size")).setValue("8");
        ((CheckBoxPreference) settings.findPreference("draw_diagonal")).setChecked(true);

        // Changes made through the preference objects are stored, so the resume sends them to the
        // page.
        controller.pause().resume();
        assertTrue(lastUrl().contains("set_draw_diagonal( true);") && lastUrl().contains("set_grid_size(8);"));
    }

    @Test
    public void saveWithoutPermissionAsksForIt() {
        controller.setup();
        choose(R.id.action_save_canvas);
        // Robolectric grants no permissions by default, so saving asks for write access with the
        // activity's own request code.
        assertEquals(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External Storage permission needed"));
        // A refused save creates no directory at all.
        assertFalse(outDir.exists());
    }

    /** Gives the WebView the frame its layout asks for; Robolectric's stays 0x0. */
    private int saveWithPermission(String storageState) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(storageState);
        controller.setup();
        int width = webView().getLayoutParams().width;
        // mLeft and mTop stay 0, so these fields alone give a width-by-width frame that the save
        // can capture.
        ReflectionHelpers.setField(webView(), "mRight", width);
        ReflectionHelpers.setField(webView(), "mBottom", width);
        choose(R.id.action_save_canvas);
        // Returned so callers can check the saved image's size against it.
        return width;
    }

    @Test
    public void saveWritesTheCaptionedPngAndTellsTheGallery() throws Exception {
        int width = saveWithPermission(Environment.MEDIA_MOUNTED);
        File[] files = outDir.listFiles();
        assertTrue(files.length == 1 && files[0].getName().matches("\\d{8}_\\d{6}\\.png"));
        assertEquals("Image saved as: " + files[0].getName(), ShadowToast.getTextOfLatestToast());

        BufferedImage png = ImageIO.read(files[0]);
        // The image is the square capture plus a 50-pixel caption strip below it.
        assertEquals(width + 50, png.getHeight());
        int captionEnd = -1;
        for (int y = width; y < width + 50; y++) {
            for (int x = 0; x < width; x++) {
                // The top 8 bits of an ARGB value are alpha, so this keeps the rightmost pixel in
                // the strip that is not fully transparent.
                captionEnd = png.getRGB(x, y) >>> 24 != 0 ? Math.max(x, captionEnd) : captionEnd;
            }
        }
        // The caption ends 10 to 20 pixels before the right edge: with width 320, captionEnd must
        // fall in 301..310.
        assertTrue("caption ends at " + captionEnd, captionEnd > width - 20 && captionEnd <= width - 10);

        InsertStatement row = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0);
        assertEquals(Media.EXTERNAL_CONTENT_URI, row.getUri());
        // The gallery row records the saved file's absolute path.
        assertEquals(files[0].getAbsolutePath(), row.getContentValues().getAsString(Media.DATA));

        // Full storage: the next names lead to /dev/full.
        files[0].delete();
        // One link for each second over the next 20 seconds, so whichever second the next save
        // falls in, that name already points to a device that rejects every write.
        for (long t = System.currentTimeMillis(), end = t + 20000; t < end; t += 1000) {
            Files.createSymbolicLink(new File(outDir, String.format("%tY%<tm%<td_%<tI%<tM%<tS.png", t)).toPath(), new File("/dev/full").toPath());
        }
        choose(R.id.action_save_canvas);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Saving the image failed"));
        // Twenty links were made and one fewer remains, so the failed save removed the entry it
        // tried to write.
        assertEquals(19, outDir.list().length);
    }

    @Test
    public void saveWithoutMountedStorageWritesNothing() {
        saveWithPermission(Environment.MEDIA_UNMOUNTED);
        // The toast names the storage state, and no directory is created.
        assertEquals("Error: External storage NOT writable: unmounted", ShadowToast.getTextOfLatestToast());
        assertFalse(outDir.exists());
    }

    @Test
    public void linksOpenTheirAddresses() {
        controller.setup();
        // Each pair holds a menu item and the string resource with the address it should open.
        int[][] items = {{R.id.action_google_play_dyoa, R.string.www_draw_your_op_art}, {R.id.action_google_play_ct, R.string.www_color_touch}};
        for (int[] item : items) {
            Intent next = choose(item[0]);
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(Uri.parse(controller.get().getString(item[1])), next.getData());
        }
    }
}
