/*
 * A full-screen placeholder activity that closes itself after ten seconds or when a broadcast with
 * exitAction arrives, and swallows key presses in the meantime. onCreate registers the receiver
 * and schedules finish; onStop cancels the pending timer and onDestroy unregisters the receiver.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class TestGameActivity extends Activity{
    /**
     * Any broadcast sent with this action finishes the activity while its receiver is registered.
     */
    public static String exitAction = "cn.talvizo.psychology.TestGameActivity.exit";//用于启动exit

    private KillAppReceiver killAppReceiver;

    private Handler handler;
    /**
     * 注册退出广播接收器
     */
    public void registerKillReceiver()  {
        killAppReceiver = new KillAppReceiver();
        IntentFilter filter = new IntentFilter(exitAction);
        registerReceiver(killAppReceiver, filter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_game);
        // Created on the UI thread, so the posted Runnable runs there.
        handler = new Handler();
        registerKillReceiver();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        },10*1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registration in onCreate; leaving the receiver registered would leak it.
        unregisterReceiver(killAppReceiver);
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
        // Consumes every key press, so the default key handling, including back, does not run.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("TestGameActivity"," onResume()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the pending ten-second finish, so once stopped the activity closes only through
        // the exit broadcast or another path.
        handler.removeCallbacksAndMessages(null);
    }

    public class KillAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
