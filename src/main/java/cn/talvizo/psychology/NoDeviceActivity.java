/*
 * Waits for a device connection while showing a no-device image, with an optional countdown that
 * falls through to MusicPlayActivity. The "skip" extra decides whether the countdown and skip text
 * appear. "target" picks the next screen once btDeviceConnected fires. Every exit finishes this
 * activity.
 */
package cn.talvizo.psychology;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import roboguice.inject.InjectView;

public class NoDeviceActivity extends EngineActivity implements View.OnClickListener {

  @InjectView(R.id.img) ImageView imageView;
  @InjectView(R.id.skip) TextView skipTxt;
  boolean skipEnabled;
  int target;
  Handler handler;
  /**
   * The first post runs at once, so 6 down to 0 each show for about a second, and the switch to
   * music comes about seven seconds in.
   */
  int countdown = 6;

  Runnable countdownRunnable = new Runnable() {
    @Override public void run() {
      if (countdown >= 0) {
        skipTxt.setText(countdown + "S 跳转");
        countdown--;
        handler.postDelayed(this, 1000);

      } else {
        Intent intent = new Intent(NoDeviceActivity.this, MusicPlayActivity.class);
        intent.putExtra("from", target);
        startActivity(intent);
        finish();
      }
    }
  };

  private void initViews() {
    skipEnabled = getIntent().getBooleanExtra("skip", false);
    target = getIntent().getIntExtra("target", -1);
    TalvizoContext.getInstance().getVip();
    imageView.setBackgroundResource(
        R.drawable.no_device);
    skipTxt.setOnClickListener(this);
    if (skipEnabled) {
      handler = new Handler();
      handler.post(countdownRunnable);
    } else {
      skipTxt.setVisibility(View.GONE);
    }
  }

  @Override protected void initMind() {
  }

  @Override protected void btDeviceConnected() {
    // Targets other than 0, 1 and 20 only finish this screen.
    switch (target){
      case 0:
        startActivity(new Intent(this,TestingActivity.class));
        break;
      case 1:
        startActivity(new Intent(this,YogaActivity.class));
        break;
      case 20:
        Intent intent = new Intent(this, MusicPlayActivity.class);
        intent.putExtra("from", target);
        startActivity(intent);
        break;
    }
    finish();
  }

  @Override protected void btDeviceDisConnected() {
  }

  /**
   * The only registered click is on the skip text. It jumps straight to music with the same
   * target.
   */
  @Override public void onClick(View v) {
    Intent intent = new Intent(this, MusicPlayActivity.class);
    intent.putExtra("from", target);
    startActivity(intent);
    finish();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_no_device);
    initViews();
    stopEnabled = false;
    startEnabled = false;
  }

  @Override protected void onStop() {
    super.onStop();
    // The countdown is removed on stop and never posted again, so it does not resume if the user
    // returns.
    if (handler != null) {
      handler.removeCallbacks(countdownRunnable);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (handler != null) {
      handler.removeCallbacks(countdownRunnable);
    }
  }
}
