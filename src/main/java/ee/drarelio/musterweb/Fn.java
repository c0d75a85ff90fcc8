/*
 * Posts a task to the activity's UI thread that looks up the ad view and logs an error when no
 * unit ID is given, catching and logging any exception.
 */
package ee.drarelio.musterweb;

import android.app.Activity;
import android.util.Log;

public class Fn {

    private static final String TAG = Fn.class.getSimpleName();

    public static void loadAds(final Activity activity, final String unit_id){
        // runOnUiThread runs the task at once when called on the UI thread, and queues it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.findViewById(R.id.adMobView);

                    if(unit_id == null){
                        Log.e(TAG, "UnitID not specified!");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Ads load failed! Reason = " + e.getMessage());
                }

            }
        });
    };
}
