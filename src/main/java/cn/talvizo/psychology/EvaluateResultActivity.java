/*
 * Shows the evaluation score passed in the intent as one of three levels. The level sets the
 * result text and the tree image state, and the best level also clears the music-relax checkbox.
 * The next-step button shows a prompt to choose a training.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.utils.ToastUtils;

import roboguice.inject.InjectView;

public class EvaluateResultActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.result)
    TextView evaluate_result;
    @InjectView(R.id.tree)
    ImageView tree;
    @InjectView(R.id.sleep_train)
    CheckBox sleepTrain;
    @InjectView(R.id.music_relax)
    CheckBox musicRelax;
    @InjectView(R.id.next_step)
    Button nextStep;

    int score;
    int level;
    String[] levelLabels = new String[]{"较差", "一般", "良好"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_evaluate_result);
        handleIntent();
        setupViews();
    }

    private void handleIntent() {
        // With no "score" extra the default of 100 applies, which lands in the top level.
        score = getIntent().getIntExtra("score", 100);
        Log.d("TAG", "score:" + score);
    }

    private void setupViews() {
        toolbar.setTitle(getResources().getString(R.string.evaluate_result));
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sleepTrain.setOnCheckedChangeListener(this);
        musicRelax.setOnCheckedChangeListener(this);
        nextStep.setOnClickListener(this);
        // Checked before applyScoreLevel, which may uncheck it again for a high score; swapping
        // the two calls would leave it always checked.
        musicRelax.setChecked(true);
        applyScoreLevel();
    }

    private void applyScoreLevel() {
        // Scores above 80 give level 2, 51 to 80 give level 1, and 50 or below give level 0: a
        // score of 65 gives level 1 and levelLabels[1].
        if (score > 80) {
            tree.setSelected(false);
            tree.setActivated(false);
            musicRelax.setChecked(false);
            level = 2;
        } else if (score > 50) {
            // Only activated changes here; selected is left as it was.
            tree.setActivated(true);
            level = 1;
        } else {
            tree.setSelected(true);
            tree.setActivated(false);
            level = 0;
        }
        // The level indexes levelLabels directly, so it must stay within 0 to 2.
        evaluate_result.setText(String.format(getString(R.string.evaluate_result_txt), levelLabels[level]));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sleep_train:
                break;
            case R.id.music_relax:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step:
                ToastUtils.showLongText(this, "请选择训练");
                break;
        }
    }
}
