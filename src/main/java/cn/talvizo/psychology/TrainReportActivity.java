/*
 * Shows the report screen that opens after a training session or game. The scores arrive as Intent
 * extras and are copied into fields, and they decide which report sections are visible, what those
 * sections say and which medal voice plays. onCreate sets the layout, then handleIntent reads the
 * extras and calls updateSectionVisibility, then setupReportViews fills the toolbar, medal, score
 * bar, progress chart and the per-type scores and suggestion text. The field from is the report
 * type, and it selects the case in both switches. The share menu item shows a dialog tagged
 * "share", the three click methods dismiss it by that tag, and onPause and onDestroy stop and free
 * the MediaPlayer that setupReportViews starts.
 */
package cn.talvizo.psychology;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.mind.thread.ConnectWorker;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.HandleImage;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.view.MapSave;
import cn.talvizo.psychology.view.ScoreProgress;

import java.util.Map;

import roboguice.inject.InjectView;

public class TrainReportActivity extends BaseActivity {

	@InjectView(R.id.toolbar)
	Toolbar toolbar;

	@InjectView(R.id.score_txt)
	TextView scoreTxt;
	@InjectView(R.id.heart_level)
	TextView heartLevel;
	@InjectView(R.id.score_progress)
	ProgressBar scoreProgress;
	@InjectView(R.id.sv_content)
	ScrollView svContent;
	@InjectView(R.id.heart_score)
	TextView heartScore;

	@InjectView(R.id.stress_layout)
	LinearLayout stressLayout;// 压力评估
	@InjectView(R.id.stress_text)
	TextView stressCaption;
	@InjectView(R.id.stress_score)
	TextView stressScore;
	@InjectView(R.id.stress_level)
	TextView stressLevel;

	@InjectView(R.id.ps_layout)
	LinearLayout psLayout;// 生理压力
	@InjectView(R.id.ps_score)
	TextView psScore;
	@InjectView(R.id.ps_level)
	TextView psLevel;

	@InjectView(R.id.stability_layout)
	LinearLayout stabilityLayout;// 情绪稳定性
	@InjectView(R.id.stability_text)
	TextView stabilityCaption;
	@InjectView(R.id.stability_score)
	TextView stabilityScore;
	@InjectView(R.id.stability_level)
	TextView stabilityLevel;

	@InjectView(R.id.ll_ana)
	LinearLayout llAna;
	@InjectView(R.id.tv_ana_txt)
	TextView tvAnaCaption;
	@InjectView(R.id.tv_ana_socre)
	TextView tvAnaScore;
	@InjectView(R.id.tv_ana_level)
	TextView tvAnaLevel;

	@InjectView(R.id.ll_anb)
	LinearLayout llAnb;
	@InjectView(R.id.tv_anb_txt)
	TextView tvAnbCaption;
	@InjectView(R.id.tv_anb_score)
	TextView tvAnbScore;
	@InjectView(R.id.tv_anb_level)
	TextView tvAnbLevel;

	@InjectView(R.id.suggestion)
	TextView suggestion;

	@InjectView(R.id.ms_layout)
	LinearLayout msLayout;// 精神压力
	@InjectView(R.id.ms_score)
	TextView msScore;
	@InjectView(R.id.ms_level)
	TextView msLevel;

	@InjectView(R.id.cup_img)
	ImageView cupImg;
	@InjectView(R.id.ll_train_progress)
	LinearLayout llTrainLayout;

	@InjectView(R.id.test_score_progress)
	ScoreProgress mScoreProgress;
	// training_duration_times
	@InjectView(R.id.training_duration_score)
	TextView training_duration_times;

	@InjectView(R.id.ll_score)
	LinearLayout llScore;

	@InjectView(R.id.ll_content)
	LinearLayout llContent;

	/**
	 * Training score, or -1 when the extra is missing. It picks the medal and, for the games, the
	 * level text.
	 */
	int score;

	int msi;
	int psi;

	int stressIndex;
	int heartRate;
	boolean showStress;
	int stabilityIndex;
	int relax;
	/**
	 * Defaults to 1 when the extra is absent, so an Intent without it gets the stress report
	 * sections.
	 */
	int from;// 从哪里进入的报告页面

	int ansActive;
	int ansBalance;

	/**
	 * Serialized score map that setupReportViews parses with MapSave.string2Map. Null or empty
	 * keeps the progress chart hidden.
	 */
	String progressScore;

	String duration;

	/**
	 * Created only when the delayed voice Runnable runs, so it stays null if the screen pauses or
	 * closes before then.
	 */
	MediaPlayer mediaPlayer;

	BaseActivity.UiLayout uiLayout;

	@InjectView(R.id.training_gamescore_layout)
	LinearLayout ly_gamescore;

	@InjectView(R.id.training_gamescore_txt)
	TextView tvgamescore_txt;

	@InjectView(R.id.training_gamescore_level)
	TextView tvgamescore_level;

	@InjectView(R.id.training_gamescore_label)
	TextView tvgamescore_label;

	/**
	 * Shown as plain text, and 0 when the extra is absent.
	 */
	int gameScore;

	/**
	 * Missing int extras fall back to -1 for the measured indices, 0 for stability, relax and game
	 * score, and 1 for from. The views later print these defaults literally, so a missing stress
	 * index shows as "-1".
	 */
	private void handleIntent() {
		score = getIntent().getIntExtra("score", -1);
		heartRate = getIntent().getIntExtra("heart_rate", -1);
		showStress = getIntent().getBooleanExtra("show_stress", false);
		from = getIntent().getIntExtra("from", 1);
		stressIndex = getIntent().getIntExtra("stress_index", -1);

		psi = getIntent().getIntExtra("PSI", -1);
		msi = getIntent().getIntExtra("MSI", -1);

		ansBalance = getIntent().getIntExtra("ANS_balance", -1);
		ansActive = getIntent().getIntExtra("ANS_active", -1);
		progressScore = getIntent().getStringExtra("progress_score");

		duration = getIntent().getStringExtra("duration");

		stabilityIndex = getIntent().getIntExtra("stabilityindex", 0);
		relax = getIntent().getIntExtra("relax", 0);

		// Both autonomic values must be positive to pick the new layout. A missing extra (-1) or a
		// 0 selects the old one.
		if (ansActive > 0 && ansBalance > 0) {
			uiLayout = BaseActivity.UiLayout.UiNew;
		} else {
			uiLayout = BaseActivity.UiLayout.UiOld;
		}

		gameScore = getIntent().getIntExtra("gamescore", 0);

		Log.e(BaseActivity.logTag, String.format(" gamescore == %d", gameScore));

		Log.e(BaseActivity.logTag,
				String.format("报告原始数据>>  physicalStress==%d   ,  mentalStress == %d   , stress == %d , autoNervesBalance == %d ,autoNervesActive == %d",
						psi, msi, stressIndex, ansBalance, ansActive));
		uiLayout = BaseActivity.UiLayout.UiNewJingXiuBao;
		// Runs here so that sections are hidden or shown before any text is filled in, and it
		// depends on from having been read above.
		updateSectionVisibility(uiLayout);
	}

	/**
	 * Reads only the fields that handleIntent set, so it must run after it. It fills the toolbar
	 * title, the medal and its voice, the score bar, the optional progress chart, the heart rate,
	 * and then the scores and suggestion text for the report type.
	 */
	private void setupReportViews() {
		String[] report_name = getResources().getStringArray(
				R.array.history_report_name);

		// The guided programs' from values (10–41) lie past history_report_name and keep the
		// screen's own title.
		String reportName = from < report_name.length ? report_name[from] : getTitle().toString();

		toolbar.setTitle(reportName);

		toolbar.setNavigationIcon(R.drawable.left);

		toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));

		toolbar.setBackgroundColor(this.getResources().getColor(
				R.color.main_color));

		this.setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onBackPressed();
				finish();
			}
		});

		int voiceId = R.raw.medal_gold_voice;

		// Thresholds are checked from the top. For example, a score of 85 fails >= 90 and passes
		// >= 80, so the cup is activated but not selected and the silver voice plays. A missing
		// score (-1) falls to the last branch, so neither state is set and the encourage voice
		// plays.
		if (score >= 90) {
			cupImg.setActivated(true);
			cupImg.setSelected(true);
			voiceId = R.raw.medal_gold_voice;
		} else if (score >= 80) {
			cupImg.setActivated(true);
			cupImg.setSelected(false);
			voiceId = R.raw.medal_silver_voice;
		} else if (score >= 65) {
			cupImg.setActivated(false);
			cupImg.setSelected(true);
			voiceId = R.raw.medal_copper_voice;
		} else {
			voiceId = R.raw.medal_encourage_voice;
			cupImg.setActivated(false);
			cupImg.setSelected(false);
		}

		Animation a = AnimationUtils.loadAnimation(this, R.anim.stamp);
		cupImg.setAnimation(a);

		final int voice = voiceId;

		// The voice is created and started 900 ms later, through the cup view's message queue on
		// the UI thread, after the stamp animation has been attached.
		cupImg.postDelayed(new Runnable() {

			@Override
			public void run() {
				mediaPlayer = MediaPlayer.create(TrainReportActivity.this,
						voice);
				mediaPlayer.start();
			}
		}, 900);

		// The score is passed directly, and ProgressBar clamps values outside 0 to its maximum,
		// such as the missing value -1.
		scoreProgress.setProgress(score);

		// The chart is hidden by default and shown only when progressScore parses to a non-empty
		// map, which is handed over together with from.
		llTrainLayout.setVisibility(View.GONE);
		if (progressScore != null && progressScore.length() > 0) {
			Map scoreMap = MapSave
					.string2Map(this.progressScore);
			if (scoreMap != null && scoreMap.size() > 0) {
				mScoreProgress.setProgressScore(scoreMap, from);
				llTrainLayout.setVisibility(View.VISIBLE);
			}
		}
		training_duration_times.setText(duration);

		getResources().getIntArray(R.array.emoj);
		heartScore.setText(String.valueOf(heartRate));
		scoreTxt.setText(getResources().getString(R.string.practice_score)
				+ "：" + score);

		tvgamescore_txt.setText(String.valueOf(gameScore));

		// Rates from 60 to 99 inclusive use levelColors[2]. Anything else, including the missing
		// value -1, uses levelColors[0], while the label text comes separately from
		// getEmotionLabel.
		if (heartRate <= 99 && heartRate >= 60) {
			heartLevel.setTextColor(GetLevelUtils.levelColors[2]);
		} else {
			heartLevel.setTextColor(GetLevelUtils.levelColors[0]);
		}
		heartLevel.setText(GetLevelUtils.getEmotionLabel(heartRate));
		// Each case uses a getLevelDescription result in three parts: [0] indexes the suggestion
		// string array, [1] is the level label and [2] is a colour parsed from decimal. Any parse
		// or index failure jumps to the catch, and views filled before it keep their new values.
		try {
			switch (from) {
			// Stress and physical stress. The two suggestion paragraphs are joined by a blank
			// line, which is appended only before the second one.
			case 1:
			{
				stressScore.setText(String.valueOf(stressIndex));
				psScore.setText(String.valueOf(psi));

				String[] stressDescription = GetLevelUtils.getLevelDescription(
						from, GetLevelUtils.IndexType.index_stress,
						stressIndex);

				String[] psiDescription = GetLevelUtils.getLevelDescription(
						from, GetLevelUtils.IndexType.index_psi_stress,
						psi);

				StringBuilder sb = new StringBuilder();

				if (stressDescription != null && stressDescription.length >= 3) {
					sb.append(getResources().getStringArray(
							R.array.report_attr_yogastress_jxb)[Integer
							.parseInt(stressDescription[0])]);

					stressLevel.setText(stressDescription[1]);
					stressLevel.setTextColor(Integer
							.parseInt(stressDescription[2]));
				}
				if (psiDescription != null && psiDescription.length >= 3) {
					sb.append("\n\n");
					sb.append(getResources().getStringArray(
							R.array.report_attr_yogapsistress_jxb)[Integer
							.parseInt(psiDescription[0])]);

					psLevel.setText(psiDescription[1]);
					psLevel.setTextColor(Integer.parseInt(psiDescription[2]));
				}
				suggestion.setText(sb.toString());
			}
				break;
			// Adds ansActive as a third item with its own paragraph, and takes all suggestion text
			// from the sleepbee arrays instead of the yoga ones.
			case 2:
			{
				stressScore.setText(String.valueOf(stressIndex));
				psScore.setText(String.valueOf(psi));
				tvAnaScore.setText(String.valueOf(ansActive));

				String[] stressDescription = GetLevelUtils.getLevelDescription(
						from, GetLevelUtils.IndexType.index_stress,
						stressIndex);

				String[] psiDescription = GetLevelUtils.getLevelDescription(
						from, GetLevelUtils.IndexType.index_psi_stress,
						psi);
				String[] ansActiveDescription = GetLevelUtils
						.getLevelDescription(from,
								GetLevelUtils.IndexType.index_self_healing_power,
								ansActive);

				StringBuilder sb = new StringBuilder();

				if (stressDescription != null && stressDescription.length >= 3) {
					sb.append(getResources().getStringArray(
							R.array.report_attr_sleepbeestress_jxb)[Integer
							.parseInt(stressDescription[0])]);

					stressLevel.setText(stressDescription[1]);
					stressLevel.setTextColor(Integer
							.parseInt(stressDescription[2]));
				}
				if (psiDescription != null && psiDescription.length >= 3) {
					sb.append("\n\n");
					sb.append(getResources().getStringArray(
							R.array.report_attr_sleepbeepsistress_jxb)[Integer
							.parseInt(psiDescription[0])]);

					psLevel.setText(psiDescription[1]);
					psLevel.setTextColor(Integer.parseInt(psiDescription[2]));
				}

				if (ansActiveDescription != null
						&& ansActiveDescription.length >= 3) {
					sb.append("\n\n");
					sb.append(getResources().getStringArray(
							R.array.report_attr_sleepbeeselfhealingpower_jxb)[Integer
							.parseInt(ansActiveDescription[0])]);

					tvAnaLevel.setText(ansActiveDescription[1]);
					tvAnaLevel.setTextColor(Integer
							.parseInt(ansActiveDescription[2]));
				}
				suggestion.setText(sb.toString());
			}
				break;
			// Like case 2 but without the overall stress item, so the physical stress paragraph
			// comes first, with no separator in front of it.
			case 3:
			{
				psScore.setText(String.valueOf(psi));
				tvAnaScore.setText(String.valueOf(ansActive));

				String[] psiDescription = GetLevelUtils.getLevelDescription(
						from, GetLevelUtils.IndexType.index_psi_stress,
						psi);
				String[] ansActiveDescription = GetLevelUtils
						.getLevelDescription(from,
								GetLevelUtils.IndexType.index_self_healing_power,
								ansActive);

				StringBuilder sb = new StringBuilder();

				if (psiDescription != null
						&& psiDescription.length >= 3) {
					sb.append(getResources().getStringArray(
							R.array.report_attr_sleepbeepsistress_jxb)[Integer
							.parseInt(psiDescription[0])]);

					psLevel.setText(psiDescription[1]);
					psLevel.setTextColor(Integer.parseInt(psiDescription[2]));
				}

				if (ansActiveDescription != null
						&& ansActiveDescription.length >= 3) {
					sb.append("\n\n");
					sb.append(getResources().getStringArray(
							R.array.report_attr_sleepbeeselfhealingpower_jxb)[Integer
							.parseInt(ansActiveDescription[0])]);

					tvAnaLevel.setText(ansActiveDescription[1]);
					tvAnaLevel.setTextColor(Integer
							.parseInt(ansActiveDescription[2]));
				}
				suggestion.setText(sb.toString());
			}
				break;
			// The games rate the training score with index_trainscore, not gameScore. Only the
			// level label and the suggestion change, while the number shown stays gameScore.
			case 4:
			{
				String[] scoreDescription = GetLevelUtils.getLevelDescription(
						from, GetLevelUtils.IndexType.index_trainscore, score);

				StringBuilder sb = new StringBuilder();
				if (scoreDescription != null
						&& scoreDescription.length >= 3) {
					sb.append(getResources().getStringArray(
							R.array.report_attr_colorballhappy_jxb)[Integer
							.parseInt(scoreDescription[0])]);
					tvgamescore_level.setText(scoreDescription[1]);
					tvgamescore_level.setTextColor(Integer
							.parseInt(scoreDescription[2]));
				}
				suggestion.setText(sb.toString());
			}
				break;
			case 5:
			{
				String[] scoreDescription = GetLevelUtils.getLevelDescription(
						from, GetLevelUtils.IndexType.index_trainscore, score);
				StringBuilder sb = new StringBuilder();
				if (scoreDescription != null
						&& scoreDescription.length >= 1) {
					sb.append(getResources().getStringArray(
							R.array.report_attr_gomoku_jxb)[Integer
							.parseInt(scoreDescription[0])]);
					tvgamescore_level.setText(scoreDescription[1]);
					tvgamescore_level
							.setTextColor(Integer
									.parseInt(scoreDescription[2]));
				}
				suggestion.setText(sb.toString());
			}
				break;
			case 6:
			{
				String[] scoreDescription = GetLevelUtils.getLevelDescription(
						from, GetLevelUtils.IndexType.index_trainscore, score);
				StringBuilder sb = new StringBuilder();
				if (scoreDescription != null
						&& scoreDescription.length >= 1) {
					sb.append(getResources().getStringArray(
							R.array.report_attr_shooting_jxb)[Integer
							.parseInt(scoreDescription[0])]);
					tvgamescore_level.setText(scoreDescription[1]);
					tvgamescore_level.setTextColor(Integer
							.parseInt(scoreDescription[2]));
				}
				suggestion.setText(sb.toString());
			}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			// Failures are only logged, and the suggestion and the labels not yet reached keep
			// their layout text.
			Log.e(BaseActivity.logTag, e.getMessage());
		}
	}

	/**
	 * Every optional section is hidden first, and then only the ones for this report type are
	 * shown again. The games (4–6) show the game score. A new report type needs a case here and
	 * one in setupReportViews.
	 */
	private void updateSectionVisibility(UiLayout layoutType) {
		// Hiding all seven sections first means a section shown for one type cannot carry over
		// into another if this runs again.
		llAna.setVisibility(View.GONE);
		llAnb.setVisibility(View.GONE);

		psLayout.setVisibility(View.GONE);
		msLayout.setVisibility(View.GONE);

		stressLayout.setVisibility(View.GONE);
		stabilityLayout.setVisibility(View.GONE);

		ly_gamescore.setVisibility(View.GONE);

		// 不同的报告需要显示不同的评估项目，若有新的报告加进来则此处相应添加显示项
		switch (from) {
		case 1:
		{
			stressLayout.setVisibility(View.VISIBLE);// 压力
			psLayout.setVisibility(View.VISIBLE);// 生理
		}
			break;
		case 2:
		{
			stressLayout.setVisibility(View.VISIBLE);// 压力
			psLayout.setVisibility(View.VISIBLE);// 生理
			llAna.setVisibility(View.VISIBLE);
		}
			break;
		case 3:
		{
			psLayout.setVisibility(View.VISIBLE);// 生理
			llAna.setVisibility(View.VISIBLE);
		}
			break;
		case 4:
		case 5:
		case 6:
			ly_gamescore.setVisibility(View.VISIBLE);// 游戏得分
			break;

		// from values outside 1 to 6 leave every optional section hidden.
		default:
			break;
		}
	}

	/**
	 * Dismisses the dialog shown by onOptionsItemSelected, which it finds by the same "share" tag.
	 */
	public void cancelBtnClick(View v) {
		((MergeDialogFragment) getSupportFragmentManager().findFragmentByTag("share")).dismiss();
	}

	public void circleOfFriendsBtnClick(View v) {
		((MergeDialogFragment) getSupportFragmentManager().findFragmentByTag("share")).dismiss();
	}

	public void galleryBtnClick(View v) {
		// The screenshot of llScore and svContent is handed to ConnectWorker, and the result toast
		// is posted back with runOnUiThread. The dialog below is dismissed at once, without
		// waiting for the save to finish.
		ConnectWorker.getInstance().post(new Runnable() {

			@Override
			public void run() {
				final boolean saved = HandleImage.getInstance()
						.saveViewScreenshot(TrainReportActivity.this, from,
								llScore, svContent);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (saved)
							ToastUtils.showShortRes(TrainReportActivity.this,
									R.string.save_image_ok);
						else
							ToastUtils.showShortRes(TrainReportActivity.this,
									R.string.save_image_fail);
					}
				});
			}
		});
		((MergeDialogFragment) getSupportFragmentManager().findFragmentByTag("share")).dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before handleIntent, which changes the visibility of the injected
		// views, and setupReportViews needs the fields that handleIntent fills.
		setContentView(R.layout.activity_train_report);
		handleIntent();
		setupReportViews();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Still null if the screen closes before the 900 ms Runnable has run.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.share:
			MergeDialogFragment
					.newInstance(R.layout.fragment_share).show(
							this.getSupportFragmentManager(), "share");
			return true;

		}
		// Any other item is also reported as handled.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only stops playback when the screen leaves the foreground, and the player is released in
		// onDestroy.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
}
