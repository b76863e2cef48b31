/*
 * Prepares the app's data directory, then shows the splash for 1.5 seconds before replacing itself
 * with LoginActivity.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;

public class SplashActivity extends Activity {

    private void initStorageDir(){
        // Creates cioo/psy/ms under internal storage and publishes its path through setDataPath;
        // RunModule builds its mind folder under this path, so this must run before any test is
        // started.
        File file = new File(getApplicationContext().getFilesDir().getAbsolutePath(), "cioo/psy/ms");
        if (!file.exists())
            file.mkdirs();

        TalvizoContext.getInstance().setDataPath(file.getAbsolutePath());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initStorageDir();

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    Handler handler;

    @Override
    protected void onDestroy() {
        if (handler!=null) {
            // Dropping pending callbacks stops the delayed LoginActivity launch if the splash is
            // destroyed first.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }
}
