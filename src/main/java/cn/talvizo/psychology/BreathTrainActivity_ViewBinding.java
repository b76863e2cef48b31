/*
 * Connects the breath training screen's views to fields of a BreathTrainActivity. It routes taps
 * on the start button and the six time options to startTrain and playOne through playSix. The
 * constructor looks up each view by id in the given root, failing if one is missing or of the
 * wrong type, and keeps every clickable view so unbind can later remove its listener. unbind
 * clears all fields on the target and may be called only once.
 */
package cn.talvizo.psychology;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.talvizo.psychology.breath.view.RoundProgressBar;
import cn.talvizo.psychology.view.PlayWaterView;

public class BreathTrainActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null marks a binding that has already been
   * released.
   */
  private BreathTrainActivity target;

  /**
   * These seven view fields exist only so unbind can detach the click listeners; the target's own
   * fields are nulled separately.
   */
  private View viewStart;

  private View viewTimeOne;

  private View viewTimeTwo;

  private View viewTimeThree;

  private View viewTimeFour;

  private View viewTimeFive;

  private View viewTimeSix;

  @UiThread
  public BreathTrainActivity_ViewBinding(final BreathTrainActivity target, View source) {
    this.target = target;

    View view;
    // Utils.findRequiredViewAsType throws when the id is absent from source or the view is not a
    // RoundProgressBar; the quoted text names the field in that error.
    target.rpbBreath = Utils.findRequiredViewAsType(source, R.id.rpb_gdStartLoad, "field 'rpbBreath'", RoundProgressBar.class);
    // Clickable views are first found as plain View and then cast for the field, so the same
    // object carries the listener whatever its declared type.
    view = Utils.findRequiredView(source, R.id.tv_start, "field 'tvStart' and method 'startTrain'");
    target.tvStart = Utils.castView(view, R.id.tv_start, "field 'tvStart'", TextView.class);
    viewStart = view;
    // DebouncingOnClickListener drops a second tap that comes before the first has been handled,
    // so a quick double tap starts training only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startTrain();
      }
    });
    // Each time option repeats the same pattern: find the view, cast it into the target field,
    // keep it, and attach a listener that calls its own play method.
    view = Utils.findRequiredView(source, R.id.tv_time_one, "field 'tvTimeOne' and method 'playOne'");
    target.tvTimeOne = Utils.castView(view, R.id.tv_time_one, "field 'tvTimeOne'", TextView.class);
    viewTimeOne = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playOne();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_time_two, "field 'tvTimeTwo' and method 'playTwo'");
    target.tvTimeTwo = Utils.castView(view, R.id.tv_time_two, "field 'tvTimeTwo'", TextView.class);
    viewTimeTwo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playTwo();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_time_three, "field 'tvTimeThree' and method 'playThree'");
    target.tvTimeThree = Utils.castView(view, R.id.tv_time_three, "field 'tvTimeThree'", TextView.class);
    viewTimeThree = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playThree();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_time_four, "field 'tvTimeFour' and method 'playFour'");
    target.tvTimeFour = Utils.castView(view, R.id.tv_time_four, "field 'tvTimeFour'", TextView.class);
    viewTimeFour = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playFour();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_time_five, "field 'tvTimeFive' and method 'playFive'");
    target.tvTimeFive = Utils.castView(view, R.id.tv_time_five, "field 'tvTimeFive'", TextView.class);
    viewTimeFive = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playFive();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_time_six, "field 'tvTimeSix' and method 'playSix'");
    target.tvTimeSix = Utils.castView(view, R.id.tv_time_six, "field 'tvTimeSix'", TextView.class);
    viewTimeSix = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.playSix();
      }
    });
    // Display-only views get no listener and so need no kept reference.
    target.tvBreathText = Utils.findRequiredViewAsType(source, R.id.tv_breath_text, "field 'tvBreathText'", TextView.class);
    target.ivView = Utils.findRequiredViewAsType(source, R.id.iv_view, "field 'ivView'", ImageView.class);
    target.mPlayWaterView = Utils.findRequiredViewAsType(source, R.id.play_water_view, "field 'mPlayWaterView'", PlayWaterView.class);
  }

  @Override
  public void unbind() {
    BreathTrainActivity target = this.target;
    // A second call throws instead of silently doing nothing, since the target has already been
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rpbBreath = null;
    target.tvStart = null;
    target.tvTimeOne = null;
    target.tvTimeTwo = null;
    target.tvTimeThree = null;
    target.tvTimeFour = null;
    target.tvTimeFive = null;
    target.tvTimeSix = null;
    target.tvBreathText = null;
    target.ivView = null;
    target.mPlayWaterView = null;

    // Removing the listeners breaks the link from the views back to the target, which the click
    // handlers hold.
    viewStart.setOnClickListener(null);
    viewStart = null;
    viewTimeOne.setOnClickListener(null);
    viewTimeOne = null;
    viewTimeTwo.setOnClickListener(null);
    viewTimeTwo = null;
    viewTimeThree.setOnClickListener(null);
    viewTimeThree = null;
    viewTimeFour.setOnClickListener(null);
    viewTimeFour = null;
    viewTimeFive.setOnClickListener(null);
    viewTimeFive = null;
    viewTimeSix.setOnClickListener(null);
    viewTimeSix = null;
  }
}
