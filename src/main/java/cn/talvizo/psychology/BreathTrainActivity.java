/*
 * Runs a timed breathing exercise. A ring progress bar drives the pacing, and its listener
 * callbacks switch the prompt, the frame animation and the ripple view between inhale and exhale
 * while counting breaths. The chosen rhythm index selects a frame duration from
 * AnimPresenter.DURATIONS, which sets both the labels on the six rhythm buttons and the ring's
 * half-breath time. startTrain is a single toggle that starts, pauses or resumes depending on
 * training and paused, and onCycleCompleted ends the run through finishTrain. Music from
 * MusicPresenter plays and pauses alongside.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.talvizo.psychology.breath.present.AnimPresenter;
import cn.talvizo.psychology.breath.present.MusicPresenter;
import cn.talvizo.psychology.breath.view.RoundProgressBar;
import cn.talvizo.psychology.view.PlayWaterView;

/**
 * 呼吸训练. The user picks one of six rhythms and starts. Each breath is one fill (inhale) and one
 * empty (exhale) of the ring, while the 50 breathing frames play once, the ripples expand and
 * shrink and the prompt follows. The training ends after BREATH_TIMES breaths.
 */
public class BreathTrainActivity extends AppCompatActivity {

    // 每次训练的呼吸次数
    private static final int BREATH_TIMES = 10;

    RoundProgressBar rpbBreath;
    TextView tvStart;
    TextView tvTimeOne;
    TextView tvTimeTwo;
    TextView tvTimeThree;
    TextView tvTimeFour;
    TextView tvTimeFive;
    TextView tvTimeSix;
    TextView tvBreathText;
    ImageView ivView;
    PlayWaterView mPlayWaterView;

    private Unbinder unbinder;
    private AnimPresenter animPresenter;
    private MusicPresenter musicPresenter;

    private TextView[] timeViews;
    // 选中的节奏, an index into AnimPresenter.DURATIONS
    private int rhythmIndex = 0;
    /**
     * training and paused together give three states: idle (false, false), running (true, false)
     * and paused (true, true), and startTrain picks its branch from them.
     */
    private boolean training = false;
    private boolean paused = false;
    // true while inhaling (the ring fills), false while exhaling
    private boolean inhaling = true;
    /**
     * Counts inhales. onTick raises it before setting the prompt, so the first inhale shows 1/10.
     */
    private int breathCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_train);
        unbinder = ButterKnife.bind(this);

        timeViews = new TextView[]{tvTimeOne, tvTimeTwo, tvTimeThree, tvTimeFour, tvTimeFive, tvTimeSix};
        // Each button shows the length of one breath of its rhythm: 50 frames of DURATIONS[i] ms.
        for (int i = 0; i < timeViews.length; i++) {
            // Integer milliseconds times the frame count, divided as a float: with a 100 ms frame,
            // 50 * 100 / 1000f gives 5.0, shown as 5.0秒.
            timeViews[i].setText(String.format("%.1f秒", AnimPresenter.FRAME_RES_IDS.length
                    * AnimPresenter.DURATIONS[i] / 1000f));
        }

        animPresenter = new AnimPresenter(this);
        animPresenter.configView(ivView);
        // The first frame is the resting picture, and finishTrain puts it back.
        animPresenter.showFrame(AnimPresenter.FRAME_RES_IDS[0]);
        musicPresenter = new MusicPresenter(this, true);

        rpbBreath.setOnProgressListener(new RoundProgressBar.OnProgressListener() {
            @Override
            public void onStarted() {
                // 呼气
                inhaling = false;
                // Exhale reuses the count of the inhale just finished, so the count is not raised
                // here.
                tvBreathText.setText(String.format("呼气 %d/%d", breathCount, BREATH_TIMES));
                mPlayWaterView.startShrinking();
            }

            @Override
            public void onTick() {
                // 吸气: a new breath begins, and the frame animation restarts with it so both stay
                // in step.
                inhaling = true;
                breathCount++;
                tvBreathText.setText(String.format("吸气 %d/%d", breathCount, BREATH_TIMES));
                animPresenter.startAnimation(AnimPresenter.FRAME_RES_IDS, 1,
                        AnimPresenter.DURATIONS[rhythmIndex], 0);
                mPlayWaterView.startExpanding();
            }

            @Override
            public void onReverseFinished() {
            }

            @Override
            public void onCycleCompleted() {
                // This is the only place a training ends on its own. Afterwards training is false,
                // so a rhythm can be picked again.
                finishTrain();
            }

            @Override
            public void onFinished() {
            }
        });
        // Marks the first button as selected. training is still false here, so the call is not
        // ignored.
        selectRhythm(0);
        tvStart.setText("开始");
    }

    private void selectRhythm(int index) {
        // The rhythm can only be changed before a training starts.
        if (training) {
            return;
        }
        rhythmIndex = index;
        for (int i = 0; i < timeViews.length; i++) {
            timeViews[i].setSelected(i == index);
        }
    }

    void startTrain() {
        if (!training) {
            training = true;
            paused = false;
            // A new training always counts from zero; the previous total was only shown by
            // finishTrain.
            breathCount = 0;
            tvStart.setText("暂停");
            musicPresenter.play();
            // The ring fills in half a breath (25 of the 50 frames) and empties in the other half.
            int halfBreath = AnimPresenter.FRAME_RES_IDS.length / 2 * AnimPresenter.DURATIONS[rhythmIndex];
            // Integer math: with a 100 ms frame, 50 / 2 * 100 gives 2500 ms for each fill and each
            // emptying.
            rpbBreath.start(halfBreath, 1f, 0, BREATH_TIMES);
        } else if (!paused) {
            pauseTrain();
        } else {
            paused = false;
            tvStart.setText("暂停");
            rpbBreath.resume();
            animPresenter.resume();
            musicPresenter.play();
            // The ripple direction is restored from inhaling, which the last ring callback set
            // before the pause.
            if (inhaling) {
                mPlayWaterView.startExpanding();
            } else {
                mPlayWaterView.startShrinking();
            }
        }
    }

    private void pauseTrain() {
        paused = true;
        tvStart.setText("继续");
        rpbBreath.pause();
        animPresenter.pause();
        musicPresenter.pause();
        mPlayWaterView.pause();
    }

    private void finishTrain() {
        training = false;
        paused = false;
        animPresenter.pause();
        animPresenter.showFrame(AnimPresenter.FRAME_RES_IDS[0]);
        musicPresenter.pause();
        mPlayWaterView.pause();
        tvBreathText.setText(String.format("训练结束，共完成%d次呼吸", breathCount));
        tvStart.setText("开始");
    }

    void playOne() {
        selectRhythm(0);
    }

    void playTwo() {
        selectRhythm(1);
    }

    void playThree() {
        selectRhythm(2);
    }

    void playFour() {
        selectRhythm(3);
    }

    void playFive() {
        selectRhythm(4);
    }

    void playSix() {
        selectRhythm(5);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a running training is paused here. It is not resumed in onResume and waits for
        // startTrain.
        if (training && !paused) {
            pauseTrain();
        }
    }

    @Override
    protected void onDestroy() {
        // Everything animated or playing is stopped before unbind and before super.onDestroy.
        rpbBreath.stop();
        animPresenter.stop();
        musicPresenter.release();
        mPlayWaterView.stop();
        unbinder.unbind();
        super.onDestroy();
    }
}
