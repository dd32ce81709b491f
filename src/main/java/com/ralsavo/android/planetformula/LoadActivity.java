/*
 * Shows a portrait loading screen and starts Mobile Ads SDK initialisation on a background thread,
 * so onCreate returns at once. Whether that call returns or throws, the thread closes this
 * activity and opens MainActivity.
 */
package com.ralsavo.android.planetformula;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class LoadActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.match3_activity_load);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // No reference to the thread is kept, so nothing waits for it or stops it.
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    MyApp.initializeMobileAds();
                } catch (Exception e) {
                    // errors are ignored
                } finally { // even after an exception, move on to the main screen
                    LoadActivity.this.finish();
                    Intent intent = new Intent(LoadActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        };
        thread.start();

    }
}
