/*
 * Shows a square WebView that draws a pattern from a bundled HTML page and drives it from shared
 * preferences. On first start onCreate writes default preference values. Once the page has
 * finished loading, and again on every resume, updateWebViewParams turns the preferences into a
 * JavaScript call string ending in draw(). The options menu opens the settings screen or external
 * links. Its save item, once the storage permission check passes, renders the WebView into a
 * bitmap with a caption strip, writes it as a PNG to external storage and registers it with the
 * media store.
 */
package ee.drarelio.musterweb;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar ab = getSupportActionBar();
        ab.setElevation(1.0f);

        WebView wv = findViewById(R.id.webview);
        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // set webview parameters
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ViewGroup.LayoutParams p = wv.getLayoutParams();
        int edgeSize;

        // The edge is the smaller screen dimension, so the square fits either orientation; a
        // 1080x1920 portrait screen gives 1080 for both width and height.
        if (size.x > size.y) {
            edgeSize = size.y;
        } else {
            edgeSize = size.x;
        }

        p.height = edgeSize;
        p.width = edgeSize;
        wv.setLayoutParams(p);

        wv.getSettings().setJavaScriptEnabled(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Each default is written only when its key is absent, so values chosen in settings
        // survive restarts. draw_diagonal, draw_circle and draw_gridline are not seeded here and
        // fall back to false when read.
        if (!pref.contains("draw_object")) {
            pref.edit().putBoolean("draw_object", true).apply();
        }

        if (!pref.contains("draw_flipped_object")) {
            pref.edit().putBoolean("draw_flipped_object", true).apply();
        }

        if (!pref.contains("object_count")) {
            pref.edit().putString("object_count", "1").apply();
        }

        if (!pref.contains("grid_size")) {
            pref.edit().putString("grid_size", "6").apply();
        }

        // The page's drawing functions exist only after it loads, so the parameters are pushed
        // from onPageFinished as well as from onResume.
        wv.loadUrl("file:///android_asset/muster.html");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                updateWebViewParams();
            }
        });
        Fn.loadAds(this, getResources().getString(R.string.admob__unit_id__muster));
    }

    /**
     * Reads the drawing preferences and sends them to the page as one javascript: URL, calling
     * each setter in turn and then draw(). With the seeded defaults the string contains
     * "set_draw_object( true); … set_object_count(1); set_grid_size(6); draw();". The fallbacks
     * here apply only to keys that are still missing.
     */
    public void updateWebViewParams(){
        WebView wv = findViewById(R.id.webview);
        wv.clearCache(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean draw_object    = pref.getBoolean("draw_object", false);
        Boolean draw_flipped_object    = pref.getBoolean("draw_flipped_object", false);
        Boolean draw_diagonal  = pref.getBoolean("draw_diagonal", false);
        Boolean draw_circle    = pref.getBoolean("draw_circle", false);
        Boolean draw_gridline  = pref.getBoolean("draw_gridline", false);
        String object_count    = pref.getString("object_count", "1");
        String grid_size       = pref.getString("grid_size", "1");

        String upd_cmd = "";
        final String lineEnd = "; ";
        // A Boolean concatenates as true or false, which are valid JavaScript literals.
        upd_cmd += "set_draw_object( " + draw_object + ")" + lineEnd;
        upd_cmd += "set_draw_flipped_object( "+ draw_flipped_object + " )" + lineEnd;
        upd_cmd += "set_draw_diagonal( " + draw_diagonal + ")" + lineEnd;
        upd_cmd += "set_draw_circle(" + draw_circle + ")" + lineEnd;
        upd_cmd += "set_draw_checkboard(" + draw_gridline + ")" + lineEnd;
        // The two string preferences are inserted without quotes, so they must hold text that
        // reads as a JavaScript value, such as a number like "6".
        upd_cmd += "set_object_count(" + object_count + ")" + lineEnd;
        upd_cmd += "set_grid_size(" + grid_size + ")" + lineEnd;
        upd_cmd += "draw();";
        wv.loadUrl("javascript:" + upd_cmd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // Only the plain mounted state counts as writable; a read-only mount yields false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save_canvas:
                // A false result means the permission request has just been launched, so nothing
                // is saved on this tap.
                if (checkAndRequestPermissions()) {
                    saveCanvas();
                } else {
                    Toast.makeText(getApplicationContext(), "External Storage permission needed. Please allow in App Settings for saving functionality", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_settings:
                startActivity(new Intent(getApplicationContext(), PreferencesActivity.class));
                break;
            case R.id.action_google_play_dyoa:
                openWebLink(getResources().getString(R.string.www_draw_your_op_art));
                break;
            case R.id.action_google_play_ct:
                openWebLink(getResources().getString(R.string.www_color_touch));
                break;
            default:
                break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException if none does.
     */
    private void openWebLink(String url){
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));
        startActivity(myIntent);
    }

    private void saveCanvas() {
        WebView wv = findViewById(R.id.webview);
        wv.stopLoading();

        Bitmap bitmap;
        // The WebView is square, so its width serves as its height as well; 50 extra pixels below
        // hold the caption. A 1080-pixel view gives a 1080x1130 bitmap.
        bitmap = Bitmap.createBitmap(wv.getWidth(), wv.getWidth() + 50, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        wv.draw(canvas);

        Paint textpaint = new Paint();
        textpaint.setColor(Color.WHITE);
        textpaint.setTextSize(30);
        textpaint.setTextAlign(Align.RIGHT);
        textpaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textpaint.setAntiAlias(true);
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String filename_text = "OP Art, " + date;

        // With right alignment, x is the text's right edge, 10 pixels in from the border, and the
        // baseline sits 35 pixels into the strip. For a 1080-pixel view that is (1070, 1115).
        canvas.drawText(filename_text, wv.getWidth() - 10, wv.getWidth() + 35, textpaint);

        ImageView preview = new ImageView(this);
        preview.setImageBitmap(bitmap);

        // save to device
        if (!isExternalStorageWritable()) {
            Toast.makeText(getApplicationContext(), "Error: External storage NOT writable: " + Environment.getExternalStorageState().toString(), Toast.LENGTH_LONG).show();
            return;
        }

        if (bitmap != null) {
            // hh is the 12-hour field and the pattern has no AM/PM marker; the quoted 'png' is
            // copied as literal text to give the extension.
            String imgFileName = new SimpleDateFormat("yyyyMMdd_hhmmss'.png'").format(new Date());

            File imgDir = Environment.getExternalStorageDirectory();
            // The OP_Art folder sits at the root of external storage, and mkdirs also creates any
            // missing parent folders.
            final File outDir = new File(imgDir + "/OP_Art");
            if (!outDir.exists()) {
                Boolean dirCreated = outDir.mkdirs();
                if (!dirCreated) {
                    Toast.makeText(getApplicationContext(), "Error: Creating the directory failed: " + dirCreated.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            File img = new File(outDir, imgFileName);
            try {
                OutputStream fOut = new FileOutputStream(img);
                try {
                    // compress reports failure by returning false, so that case is turned into an
                    // IOException to reach the cleanup path below.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                        throw new IOException("Writing the PNG failed");
                    }
                    fOut.flush();
                } finally {
                    // Closing in finally releases the file handle whether the write succeeded or
                    // threw.
                    fOut.close();
                }

                Toast.makeText(getApplicationContext(), "Image saved as: " + imgFileName, Toast.LENGTH_SHORT).show();

                // inform the media gallery about the new image
                ContentValues image = new ContentValues();
                // Inserting the absolute path under DATA lets the gallery find and list the new
                // file.
                image.put(Media.DATE_TAKEN, System.currentTimeMillis());
                image.put(Media.MIME_TYPE, "image/png");
                image.put(Media.DATA, img.getAbsolutePath());

                getApplicationContext().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, image);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Error: Problem with Capturing Image or Location to Store Image: " + e.toString(), Toast.LENGTH_LONG).show();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                img.delete();
                Toast.makeText(getApplicationContext(), "Error: Saving the image failed: " + e.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Error: Unable to create bitmap!", Toast.LENGTH_LONG).show();
        }
    }

    // Checking the External-storage permission:
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    // Function to check and request if the Permission is not granted for this app:
    private boolean checkAndRequestPermissions() {
        // Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it asks for
        // the missing permissions and returns false, so the caller cannot act on the answer in the
        // same call.
        int externalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (externalPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // This runs on return from the settings screen, so changed preferences are redrawn at
        // once.
        updateWebViewParams();
    }
}
