/*
 * Shows the result of one test: onCreate inflates the layout, handleIntent copies the scores from
 * the launching Intent and picks which rows are visible, setupViews styles the toolbar and the two
 * progress rings, and showScores fills every text, level and colour. The steps must run in that
 * order, because the rings and texts read finalScore and the other fields that handleIntent sets.
 * The toolbar share item opens a dialog tagged "share", and the three button handlers find that
 * dialog by the same tag to close it. The gallery handler also saves a screenshot of the title bar
 * and scroll content.
 */
package cn.talvizo.psychology;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import at.grabner.circleprogress.CircleProgressView;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.mind.thread.ConnectWorker;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.HandleImage;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.UiUtils;

import roboguice.inject.InjectView;

public class TestResultActivity extends BaseActivity {

    @InjectView(R.id.sl_content)
    ScrollView slContent;
    @InjectView(R.id.rl_title)
    RelativeLayout rlTitle;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.show_score_progress)
    CircleProgressView circleProgressView;
    @InjectView(R.id.auxiliary_progress)
    CircleProgressView circleProgressView1;
    @InjectView(R.id.heart_score)
    TextView heartScore;
    @InjectView(R.id.heart_level)
    TextView heartLevel;
    @InjectView(R.id.stress_score)
    TextView tvStressScore;
    @InjectView(R.id.mental_stress_score)
    TextView tvMentalStressScore;
    @InjectView(R.id.tired_score)
    TextView tvTiredScore;
    @InjectView(R.id.mental_stress_level)
    TextView tvMentalStressLevel;
    @InjectView(R.id.stress_level)
    TextView tvStressLevel;
    @InjectView(R.id.tired_level)
    TextView tvTiredLevel;
    @InjectView(R.id.score)
    TextView scoreTxt;
    @InjectView(R.id.suggestion)
    TextView suggestion;
    @InjectView(R.id.accuracy)
    TextView accuracyTv;
    @InjectView(R.id.training_duration_score)
    TextView training_duration_times;

    int relax;
    int resistance;
    int score;
    int calculatedScore;
    int heartRate;
    boolean from;

    int hrvValidation;
    int stabilityIndex;
    UiLayout uiLayout;
    int mentalStress, physicalStress, autoNervesBalance, autoNervesActive;
    int stressIndex, tiredScore;

    int finalScore;
    String  duration;
    @InjectView(R.id.ll_ana)
    LinearLayout llAna;
    @InjectView(R.id.ll_tired)
    LinearLayout llTired;
    @InjectView(R.id.ll_stress)
    LinearLayout llStress;
    @InjectView(R.id.ll_mental_stress)
    LinearLayout llMentalStress;
    @InjectView(R.id.ll_anb)
    LinearLayout llAnb;
    @InjectView(R.id.ll_ps)
    LinearLayout llPs;

    @InjectView(R.id.tv_ana_socre)
    TextView tvAnaScore;
    @InjectView(R.id.tv_ps_score)
    TextView tvPsScore;
    @InjectView(R.id.tv_anb_score)
    TextView tvAnbScore;
    @InjectView(R.id.tv_ps_level)
    TextView tvPsLevel;
    @InjectView(R.id.tv_anb_level)
    TextView tvAnbLevel;
    @InjectView(R.id.tv_ana_level)
    TextView tvAnaLevel;
    @InjectView(R.id.tv_anb_txt)
    TextView tvAnbCaption;

    /**
     * Missing extras give 0 for the basic values and -1 for the five stress and nerve indices, so
     * -1 later shows up on screen as the raw score.
     */
    private void handleIntent() {
        relax = getIntent().getIntExtra("relax", 0);
        resistance = getIntent().getIntExtra("resistance", 0);
        score = getIntent().getIntExtra("score", 0);
        calculatedScore = getIntent().getIntExtra("calculated_score", 0);
        heartRate = getIntent().getIntExtra("heart_rate", 0);
        from = getIntent().getBooleanExtra("from", false);
        hrvValidation = getIntent().getIntExtra("hrvValidation", 0);
        stabilityIndex = getIntent().getIntExtra("stabilityindex", 0);
        duration=getIntent().getStringExtra("duration");

        stressIndex = getIntent().getIntExtra("stress_index", -1);
        mentalStress = getIntent().getIntExtra("MSI", -1);
        physicalStress = getIntent().getIntExtra("PSI", -1);
        autoNervesBalance = getIntent().getIntExtra("ANS_balance", -1);
        autoNervesActive = getIntent().getIntExtra("ANS_active", -1);

        Log.e(logTag, String.format("静修宝：： 健心测评 >>  physicalStress==%d   ,  mentalStress == %d   , stress == %d, autoNervesBalance == %d ,autoNervesActive == %d",physicalStress,mentalStress,stressIndex,autoNervesBalance,autoNervesActive));

        uiLayout = UiLayout.UiNewJingXiuBao;
        // The tired row shows the raw score, not the calculated one.
        tiredScore = score;

        // use the mental stress index when it is in range, otherwise fall back to the calculated score
        if (mentalStress > 0 && mentalStress < 101) {
            finalScore = mentalStress;
        } else {
            finalScore = calculatedScore;
        }
        // The layout is fixed to UiNewJingXiuBao here, so only that branch of applyLayout takes
        // effect.
        applyLayout(uiLayout);
    }

    @SuppressLint("SetTextI18n")
    private void showScores() {

        scoreTxt.setText(GetLevelUtils.getScoreText(finalScore));
        heartScore.setText(String.valueOf(heartRate));

        tvMentalStressScore.setText(String.valueOf(mentalStress));
        tvPsScore.setText(String.valueOf(physicalStress));
        tvAnbScore.setText(String.valueOf(autoNervesBalance));
        tvAnaScore.setText(String.valueOf(autoNervesActive));
        tvStressScore.setText(String.valueOf(stressIndex));
        tvTiredScore.setText(String.valueOf(tiredScore));

        heartLevel.setText(GetLevelUtils.getHeartRateLevel(heartRate));
        tvTiredLevel.setText(GetLevelUtils.getTiredLevel(score));
        training_duration_times.setText(duration);

        // A rate from 60 to 99 inclusive gets levelColors[2], so 72 takes that colour while 59 or
        // 110 gets red.
        if (heartRate <= 99 && heartRate >= 60) {
            heartLevel.setTextColor(levelColors[2]);
        } else {
            heartLevel.setTextColor(levelColors[0]);
        }
        // This colour is chosen from mentalStress and not from score: above 65 is red, 46 to 65 is
        // orange, and anything lower, including -1, takes levelColors[2].
        if (mentalStress > 65) {
            tvTiredLevel.setTextColor(levelColors[0]);
        } else if (mentalStress > 45) {
            tvTiredLevel.setTextColor(levelColors[1]);
        } else {
            tvTiredLevel.setTextColor(levelColors[2]);
        }

        String prefixTxt = getResources().getString(R.string.testing_accuracy);
        // Above 75 is high, 51 to 75 is middle, 0 to 50 is low and a negative value is invalid;
        // the default of 0 therefore shows low.
        if (stabilityIndex > 75) {
            accuracyTv.setTextColor(accuracyColors[2]);
            accuracyTv.setText(prefixTxt + getResources().getString(R.string.accuracy_high));
        } else if (stabilityIndex > 50) {
            accuracyTv.setTextColor(accuracyColors[1]);
            accuracyTv.setText(prefixTxt + getResources().getString(R.string.accuracy_middle));
        } else if (stabilityIndex >= 0) {
            accuracyTv.setTextColor(accuracyColors[0]);
            accuracyTv.setText(prefixTxt + getResources().getString(R.string.accuracy_low));
        } else {
            accuracyTv.setTextColor(accuracyColors[0]);
            accuracyTv.setText(prefixTxt + getResources().getString(R.string.invalid));
        }

        // each result holds: suggestion index, level text, level color
        String[] emoString = GetLevelUtils.getIndexLevel(0,GetLevelUtils.IndexType.index_emotion, autoNervesBalance);
        String[] stressString = GetLevelUtils.getIndexLevel(0,GetLevelUtils.IndexType.index_stress, stressIndex);
        String[] psStressString = GetLevelUtils.getIndexLevel(0,GetLevelUtils.IndexType.index_psi_stress, physicalStress);
        String[] powerString = GetLevelUtils.getIndexLevel(0,GetLevelUtils.IndexType.index_self_healing_power, autoNervesActive);
        StringBuilder txtBuilder = new StringBuilder();
        // A result that is null or has fewer than three entries is skipped, leaving that level
        // view unchanged and adding no paragraph. Entry 0 must parse to a valid position in the
        // string array, or parseInt or the array lookup throws.
        if (emoString !=null && emoString.length>=3) {
            txtBuilder.append(getResources().getStringArray(R.array.report_attr_testemotion_jxb)[Integer.parseInt(emoString[0])]);
            tvAnbLevel.setText(emoString[1]);
            tvAnbLevel.setTextColor(Integer.parseInt(emoString[2]));
        }
        if (stressString !=null && stressString.length>=3) {
            // The blank-line separator is added before the stress, physical and self-healing
            // paragraphs, so the suggestion text is four blocks split by empty lines.
            txtBuilder.append("\n\n");
            txtBuilder.append(getResources().getStringArray(R.array.report_attr_teststress_jxb)[Integer.parseInt(stressString[0])]);
            tvStressLevel.setText(stressString[1]);
            tvStressLevel.setTextColor(Integer.parseInt(stressString[2]));
        }
        if (psStressString !=null && psStressString.length>=3) {
            txtBuilder.append("\n\n");
            txtBuilder.append(getResources().getStringArray(R.array.report_attr_testpsistress_jxb)[Integer.parseInt(psStressString[0])]);
            tvPsLevel.setText(psStressString[1]);
            tvPsLevel.setTextColor(Integer.parseInt(psStressString[2]));
        }
        if (powerString !=null && powerString.length>=3) {
            txtBuilder.append("\n\n");
            txtBuilder.append(getResources().getStringArray(R.array.report_attr_testselfhealingpower_jxb)[Integer.parseInt(powerString[0])]);
            tvAnaLevel.setText(powerString[1]);
            tvAnaLevel.setTextColor(Integer.parseInt(powerString[2]));
        }
        suggestion.setText(txtBuilder.toString());
    }

    /**
     * Indexed by severity, with 0 as the worst; showScores uses indices 0 to 2.
     */
    int levelColors[] = {Color.RED, Color.rgb(252, 176, 13), Color.rgb(176, 176, 13), Color.rgb(0, 186, 247), Color.rgb(0, 180, 253)};
    /**
     * Grey, orange and blue, used for low, middle and high accuracy in that order.
     */
    int accuracyColors[] = {Color.rgb(169, 169, 169), Color.rgb(252, 176, 13), Color.rgb(0, 186, 247)};

    private void setupViews() {
        toolbar.setTitle(R.string.titletxt_test);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Both rings use the same 15 dp width, turned into pixels for this screen, for the bar and
        // the rim.
        int strokeWidth = UiUtils.dip2px(TestResultActivity.this, 15.0F);
        circleProgressView1.setMaxValue(100);
        circleProgressView1.setBarWidth(strokeWidth);
        circleProgressView1.setBarColor(getResources().getColor(R.color.background_yellow));
        circleProgressView1.setRimColor(getResources().getColor(R.color.transparent));
        circleProgressView1.setContourColor(getResources().getColor(R.color.background_yellow));
        circleProgressView1.setRimWidth(strokeWidth);
        circleProgressView1.setStartAngle(45);
        circleProgressView1.setTextSize(0);
        // The auxiliary ring is set at once to a fixed 25 of 100, starting at 45 degrees, so it
        // covers the quarter circle that ends at 135 degrees.
        circleProgressView1.setValueAnimated(0, 25, 0);

        circleProgressView.setMaxValue(100);
        circleProgressView.setBarWidth(strokeWidth);
        circleProgressView.setBarColor(getResources().getColor(R.color.main_color));
        circleProgressView.setRimColor(getResources().getColor(R.color.video_divide_line));
        circleProgressView.setContourColor(getResources().getColor(R.color.background_yellow));
        circleProgressView.setRimWidth(strokeWidth);
        circleProgressView.setStartAngle(135);
        circleProgressView.setTextSize(0);
        // Scaling by 3/4 limits the main ring to 270 degrees, from 135 round to 45, so it never
        // enters the auxiliary quarter. With integer division a score of 81 becomes 243 / 4 = 60,
        // and 100 becomes 75.
        circleProgressView.setValueAnimated(0, finalScore * 3 / 4, 1000);
    }

    /**
     * Each known mode sets all six rows, so the views end up in a full, known state. A mode that
     * matches none of the branches leaves the visibility from the XML in place.
     */
    private void applyLayout(UiLayout layout) {
        if (layout == UiLayout.UiNew) {
            llMentalStress.setVisibility(View.VISIBLE);
            llPs.setVisibility(View.VISIBLE);
            llAna.setVisibility(View.VISIBLE);
            llAnb.setVisibility(View.VISIBLE);
            llStress.setVisibility(View.GONE);
            llTired.setVisibility(View.GONE);
        } else if (layout == UiLayout.UiOld) {
            llMentalStress.setVisibility(View.GONE);
            llPs.setVisibility(View.GONE);
            llAna.setVisibility(View.GONE);
            llAnb.setVisibility(View.GONE);
            llStress.setVisibility(View.VISIBLE);
            llTired.setVisibility(View.VISIBLE);
        } else if (layout == UiLayout.UiXinZhigao) {
            llMentalStress.setVisibility(View.GONE);
            llPs.setVisibility(View.GONE);
            llAna.setVisibility(View.GONE);
            llAnb.setVisibility(View.VISIBLE);
            llStress.setVisibility(View.VISIBLE);
            llTired.setVisibility(View.GONE);
        } else if (layout == UiLayout.UiNewJingXiuBao) {
            // In this mode the stress, physical stress, nerve balance and nerve activity rows
            // show, and the mental stress and tired rows are hidden.
            llMentalStress.setVisibility(View.GONE);
            llAna.setVisibility(View.VISIBLE);
            llAnb.setVisibility(View.VISIBLE);
            llStress.setVisibility(View.VISIBLE);
            llPs.setVisibility(View.VISIBLE);
            llTired.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the dialog that onOptionsItemSelected showed under the "share" tag; the lookup needs
     * that dialog to still be attached.
     */
    public void cancelBtnClick(View v) {
        ((MergeDialogFragment)getSupportFragmentManager().findFragmentByTag("share")).dismiss();
    }

    public void circleOfFriendsBtnClick(View v) {
        ((MergeDialogFragment)getSupportFragmentManager().findFragmentByTag("share")).dismiss();
    }

    public void  galleryBtnClick(View v) {
        // The screenshot work is posted to ConnectWorker. The toast is posted back to the UI
        // thread, since only that thread may touch views.
        ConnectWorker.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The title bar and the scroll content are captured together into one image.
                final boolean saved = HandleImage.getInstance().saveMultiViewScreenshot(TestResultActivity.this, 0, null, rlTitle, slContent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( saved )
                            ToastUtils.showShortRes(TestResultActivity.this, R.string.save_image_ok);
                        else
                            ToastUtils.showShortRes(TestResultActivity.this, R.string.save_image_fail);
                    }
                });
            }
        });
        ((MergeDialogFragment)getSupportFragmentManager().findFragmentByTag("share")).dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before handleIntent, because applyLayout and showScores use the injected views
        // from this layout.
        setContentView(R.layout.activity_testing_result);
        handleIntent();
        setupViews();
        showScores();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, but only the share item does anything: it shows the dialog
        // under the tag that the button handlers look up.
        if (item.getItemId() == R.id.share) {
            final MergeDialogFragment dialogFragment = MergeDialogFragment.newInstance(R.layout.fragment_share);
            dialogFragment.show(getSupportFragmentManager(), "share");
        }
        return true;
    }
}
