/*
 * Runs a timed board game against the AI singleton while a sensor engine streams psychology,
 * heart-rate and error callbacks into the same activity. Each placement goes through placeChess,
 * which flips currentRole, records lastMove and asks ai for a result; a negative result keeps play
 * going, anything else ends it in finishGame. When a turn's 60-second countdown runs out,
 * chooseAiMove picks a cell for the current role, and a higher psyScore makes that pick closer to
 * the top-rated one. finishGame reports a score to Engine, and a later onTrainingResult saves the
 * result locally, uploads it and opens the report screen once the upload response arrives.
 */
package cn.talvizo.psychology.fivechess.animated;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.talvizo.psychology.EngineActivity;
import cn.talvizo.psychology.ExceptionDialogFragment;
import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TestingResult;
import cn.talvizo.psychology.TrainReportActivity;
import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.BinaWave;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.HrvPower;
import cn.talvizo.psychology.mind.engine.HrvValue;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.mind.event.SensorEventListener;
import cn.talvizo.psychology.mind.game.chess.AI;
import cn.talvizo.psychology.mind.game.chess.ChessMapRating;
import cn.talvizo.psychology.network.BaseRequest;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.ToastUtils;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class FiveChessActivity extends EngineActivity implements View.OnClickListener,
		SensorEventListener {

	@InjectView(R.id.fc_clock_txt)
	TextView clockTv;
	@InjectView(R.id.fc_board)
	ImageView boardView;
	@InjectView(R.id.fc_table)
	ImageView tableView;
	@InjectView(R.id.fc_canvas)
	ChessGameView chessGameView;
	@InjectView(R.id.fc_start_guide)
	TextView startGuideTv;
	@InjectView(R.id.fc_psy_score)
	TextView psyScoreTv;
	@InjectView(R.id.fc_heart_tx)
	TextView heartTv;
	@InjectView(R.id.fc_chess_progress)
	ProgressBar progressBar;

	MediaPlayer startSound;
	MediaPlayer clockSound;
	MediaPlayer incSound;
	MediaPlayer bgMusic;
	TrainingResult trainingResult;

	/**
	 * Holds role, x and y of the latest placement, all -1 until the first move; getLastMove hands
	 * out this same array.
	 */
	private int[] lastMove = new int[3];
	/**
	 * Sum and count of psyScore samples; finishGame divides them to get the average.
	 */
	private int totalPsyScore = 0;
	private int sampleCount = 0;
	AI ai = AI.getInstance();
	private Timer timer;
	/**
	 * Seconds left in the current turn, counted down once per timer tick and reset to 60 by
	 * startTimer.
	 */
	private int remainingSeconds = 60;
	boolean paused;
	/**
	 * Latest psychology score, clamped to 0..100 in onPsychologyState; it drives both the progress
	 * bar and chooseAiMove's offset.
	 */
	int psyScore = 0;

	/**
	 * Side to move next, 0 or 1; placeChess switches it to the side that did not just play.
	 */
	private int currentRole = 0;
	private int moveCount = 0;
	/**
	 * Result of the last ai.placeChess call; checkGameRunning treats only negative values as an
	 * ongoing game.
	 */
	private int placeResult;
	ExceptionDialogFragment exceptionDialog = new ExceptionDialogFragment();
	private long lastBackPressTime;
	/**
	 * Time of the last error that reached the UI, used to drop bursts arriving within 100 ms.
	 */
	long lastErrorTime = 0;

	/**
	 * Finds a cell holding 2 (the value finishGame counts as free), preferring one missing from
	 * the rated list, for when no rated candidate can be used.
	 */
	private ChessMapRating findFallbackRating(ChessMapRating[] sortedRatings) {
		int[][] map = ai.getChessMap();
		int x = 0, y = 0;
		ChessMapRating tmpChessMapRating = new ChessMapRating();
		Random randomGenerater = new Random();

		int time = 0;
		boolean isExist;
		// Tries up to 100 random cells; a free cell that is already among the ratings is skipped
		// and the search goes on.
		while (time++ < 100) {
			x = randomGenerater.nextInt(AI.CHESS_COLUMNS);
			y = randomGenerater.nextInt(AI.CHESS_COLUMNS);
			if (map[x][y] == 2) {
				tmpChessMapRating.x = x;
				tmpChessMapRating.y = y;
				isExist = false;

				for (ChessMapRating sortedRating : sortedRatings) {
					if (sortedRating.x == x && sortedRating.y == y) {
						isExist = true;
						break;
					}
				}
				if (!isExist)
					break;
			}
		}

		// Once the counter reaches 100, the first free cell in row-major order is taken, even if
		// it is also rated.
		if (time >= 100) {
			boolean find = false;
			for (int i = 0; i < AI.CHESS_COLUMNS; ++i) {
				for (int j = 0; j < AI.CHESS_COLUMNS; ++j) {
					if (map[i][j] == 2) {
						find = true;
						tmpChessMapRating.x = i;
						tmpChessMapRating.y = j;
						break;
					}
				}
				if (find) {
					break;
				}
			}
		}
		return tmpChessMapRating;
	}


	/**
	 * Picks a cell for the current role when its turn times out, stepping down the score-sorted
	 * ratings by an amount that shrinks as psyScore rises.
	 */
	private void chooseAiMove() {
		ChessMapRating[] sortedRatings = ai.getChessMapScores();
		int x = 0;
		int y = 0;
		// No rated cells left sets placeResult to 1, so the game is over, and finishGame runs
		// without placing anything.
		if (sortedRatings.length == 0) {
			placeResult = 1;
			finishGame();
			return;
		} else {
			// Sorts by score, highest first, so index 0 is the best-rated cell.
			Arrays.sort(sortedRatings, new Comparator<ChessMapRating>() {
				@Override
				public int compare(ChessMapRating lhs, ChessMapRating rhs) {
					int l = lhs.score, r = rhs.score;
					if (l < r)
						return 1;
					else if (l == r)
						return 0;
					else
						return -1;
				}
			});
		}
		// Maps psyScore 0..100 to an offset of 5..0; for example psyScore 45 gives 45 / 20 = 2 and
		// an offset of 3, while 100 gives 0.
		int deltaLevel = 5 - psyScore / 20;
		boolean move = false;

		// Local array that shadows the lastMove field; its first two entries are matched against
		// the ratings' x and y.
		int[] lastMove = chessGameView.getTargetChess();
		for (int i = 0; i < sortedRatings.length; ++i) {
			ChessMapRating target = sortedRatings[i];
			if (target.x == lastMove[0] && target.y == lastMove[1]) {
				// Moves deltaLevel places below the target's rank; with the target at index 2 and
				// an offset of 3, the cell at index 5 is played.
				int moveLoc = i + deltaLevel;
				if (moveLoc < sortedRatings.length && moveLoc >= 0) {
					x = sortedRatings[moveLoc].x;
					y = sortedRatings[moveLoc].y;
					move = true;
				}
				break;
			}
		}

		// When the target is unrated or the offset overshoots the list, the cell at rank
		// deltaLevel is used, but only for offsets 0 to 4.
		if (!move) {
			if (deltaLevel < 5 && deltaLevel < sortedRatings.length) {
				ChessMapRating tmp = sortedRatings[deltaLevel];
				x = tmp.x;
				y = tmp.y;
				move = true;
			}
		}

		// An offset of 5 (psyScore below 20) or a too-short list ends up here with a random free
		// cell.
		if (!move) {
			ChessMapRating tmpChessMapRating = findFallbackRating(sortedRatings);
			x = tmpChessMapRating.x;
			y = tmpChessMapRating.y;
		}

		playAt(x, y);
	}

	/**
	 * Stops the AI and the countdown before showing a non-cancelable dialog, so the user must pick
	 * one of its two buttons.
	 */
	private void showExitDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(msg);
		ai.stop();
		stopTimer();

		// This button has an empty handler, so it only closes the dialog and leaves the game
		// stopped.
		builder.setPositiveButton("继续",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});

		builder.setNegativeButton("退出",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						FiveChessActivity.this.finish();
					}
				});

		builder.show();
	}

	/**
	 * Returns true while placeResult is negative; otherwise it also runs finishGame, so callers
	 * must not end the game a second time.
	 */
	public boolean checkGameRunning() {
		if (placeResult < 0) {
			return true;
		} else {
			finishGame();
			return false;
		}
	}

	/**
	 * Turns the average psychology score, the share of moves against free cells and the engine
	 * index into a final score and stops the engine.
	 */
	void finishGame() {
		chessGameView.stopAnimation();

		int freeGridCount = 0;

		for (int i = 0; i < AI.CHESS_COLUMNS; ++i) {
			for (int j = 0; j < AI.CHESS_COLUMNS; ++j) {
				if (ai.getChessMap()[i][j] == 2) {
					++freeGridCount;
				}
			}
		}

		double index = Engine.getInstance().getIndex(1);
		// Integer average, 0 when no samples arrived.
		int averageScore = sampleCount > 0 ? totalPsyScore / sampleCount : 0;
		// The first term uses integer division: average 60, 20 moves and 150 free cells give 1200
		// / 150 = 8, so 5.6; with index 80 the second term adds 0.24, giving 5.84.
		double base = ((averageScore * moveCount / freeGridCount) * 0.7 + (0.3 * index / 100));

		// Scales by 1.2, clamps to 0..100 and stores in hundredths: 5.84 becomes 7, then 700.
		int score = Math.max(0, Math.min((int) (base * 1.2), 100)) * 100;

		Engine.getInstance().setTrainingScore(score, score);
		Engine.getInstance().stop(1);
	}

	/**
	 * Fills loc with the board's screen x, y, width and height, so loc needs room for four values.
	 */
	public void getBoardLocation(int[] loc) {
		int[] coor = new int[2];

		boardView.getLocationOnScreen(coor);

		loc[0] = coor[0];
		loc[1] = coor[1];
		loc[2] = boardView.getWidth();
		loc[3] = boardView.getHeight();

	}

	public int[] getLastMove() {
		return lastMove;
	}

	public int getRole() {
		return currentRole;
	}

	public void getTableLocation(int[] loc) {
		int[] coor = new int[2];

		tableView.getLocationOnScreen(coor);

		loc[0] = coor[0];
		loc[1] = coor[1];
		loc[2] = tableView.getWidth();
		loc[3] = tableView.getHeight();
	}

	/**
	 * Counts a move only when role 0 is next, that is right after role 1 has played, since
	 * placeChess has already switched currentRole.
	 */
	public int nextMoveCount() {
		if (currentRole == 0) {
			++moveCount;
		}
		return moveCount;
	}

	/**
	 * Creates the four players, starts the looping background track and the opening sound, and
	 * resets lastMove to -1.
	 */
	protected void initSounds(Bundle savedInstanceState) {
		bgMusic = MediaPlayer.create(this, R.raw.chess_bg);
		bgMusic.setVolume(0.4f, 0.4f);
		bgMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				bgMusic.setVolume(1f, 1f);
			}
		});

		startSound = MediaPlayer.create(this, R.raw.start);
		clockSound = MediaPlayer.create(this, R.raw.clock);

		incSound = MediaPlayer.create(this, R.raw.inc);

		bgMusic.setLooping(true);
		bgMusic.start();
		incSound.start();

		lastMove[0] = -1;
		lastMove[1] = -1;
		lastMove[2] = -1;
	}

	/**
	 * Posts to the UI thread so engine callbacks from other threads can trigger it.
	 */
	public void updateScoreView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(psyScore);
				psyScoreTv.setText(Integer.toString(psyScore));
			}
		});
	}

	public void hideStartGuide() {
		startGuideTv.setVisibility(View.GONE);
	}

	/**
	 * While paused is set, timer ticks return early, so the countdown freezes without being
	 * cancelled.
	 */
	public void pauseTurn() {
		paused = true;
		chessGameView.pause();
	}

	public void playAt(int x, int y) {
		placeChess(currentRole, x, y);
	}


	/**
	 * Stops the countdown first, so a move made just before time runs out cannot also trigger an
	 * automatic one.
	 */
	public void placeChess(int role, int x, int y) {
		Log.v("FiveChessActivity", "placeChess() role: " + role);
		stopTimer();

		if (role == 1) {
			currentRole = 0;
		} else {
			currentRole = 1;
		}

		lastMove[0] = role;
		lastMove[1] = x;
		lastMove[2] = y;

		placeResult = ai.placeChess(role, x, y);

		startSound.start();

		// A finished game returns before the view ends the turn.
		if (!checkGameRunning()) {
			return;
		}

		chessGameView.endTurn(role);

	}

	public void resumeTurn() {
		paused = false;
		chessGameView.resume();
	}

	/**
	 * Replaces any running timer with one ticking every second from now, so the first tick shows
	 * 01:00 and the next 00:59.
	 */
	public void startTimer() {
		Log.v("FiveChessActivity", "startTimer()");
		remainingSeconds = 60;
		paused = false;
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (paused)
							return;

						// Splits the seconds into minutes and seconds; 75 seconds would show as
						// 01:15.
						int displaySeconds = remainingSeconds % 60;
						int displayMinutes = remainingSeconds / 60;

						clockTv.setText(String.format("%02d:%02d",
								displayMinutes, displaySeconds));

						// At zero the countdown stops, the view resets and a move is chosen for
						// the side whose time ran out.
						if (remainingSeconds <= 0) {
							stopTimer();
							chessGameView.reset();
							chooseAiMove();
						}

						// The clock sound plays on each tick from 15 seconds down.
						if (remainingSeconds < 16)
							clockSound.start();

						--remainingSeconds;
					}
				});
			}
		}, 0, 1000);
	}

	/**
	 * Also clears paused, so a later startTimer or resume begins unpaused.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		paused = false;
	}

	@Override
	protected void btDeviceConnected() {
		resumeTurn();
	}

	/**
	 * Marks the device state as 0, shows the exception dialog or updates its animation if already
	 * shown, and pauses play.
	 */
	@Override
	protected void btDeviceDisConnected() {
		deviceState = 0;
		if(!exceptionDialog.isAdded()) {
			exceptionDialog.show(getSupportFragmentManager(), "exception");
		} else {
			exceptionDialog.playGif(deviceState, false);
		}
		pauseTurn();
	}

	/**
	 * Otto subscriber for the upload reply; it expects trainingResult to have been set by
	 * onTrainingResult.
	 */
	@Subscribe
	public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {
		dismissLoadingDialog();
		// A failed upload only shows a toast; the report screen opens either way.
		if (response.result != BaseResponse.Result.SUCCESS
				|| response.errorCode != 200) {
			ToastUtils.showShortText(this, response.errorMessage);
		}
		Intent intent = new Intent(this, TrainReportActivity.class);

		// Values from the engine are in hundredths, so they are divided by 100 before display.
		intent.putExtra("score",
				trainingResult.getScore() / 100);
		intent.putExtra("stress_index",
				trainingResult.getStress() / 100);
		intent.putExtra("heart_rate",
				trainingResult.getHeartRate() / 100);
		intent.putExtra("show_stress", false);
		intent.putExtra("from", 5);
		startActivity(intent);
		finish();
	}

	/**
	 * Registers this activity as the engine's listener, which routes the sensor callbacks below to
	 * it, and loads this game's sensor file.
	 */
	@Override
	protected void initMind() {
		Engine.getInstance().setEngineType(4);
		Engine.getInstance().setListener(this);
		Engine.getInstance().setMindType(8, 0);
		Engine.getInstance().setMindType(9, 0);
		Engine.getInstance().setMindProgram("五子棋");
		Engine.getInstance().loadSensorFile("5chess/sensor_file.txt");
	}

	@Override
	public void onBackPressed() {
		long time = System.currentTimeMillis();
		// The first press, or one more than two seconds after the last, only shows a toast; a
		// second press within two seconds stops the engine and leaves.
		if ((time - lastBackPressTime) > (2 * 1000)) {
			Toast.makeText(this, R.string.press_again_to_quit,
					Toast.LENGTH_SHORT).show();
			lastBackPressTime = time;
		} else {
			Engine.getInstance().stop(0);
			stopEnabled = false;
			super.onBackPressed();
		}
	}

	@Override
	public void onBattery(int allCount) {

	}

	@Override
	public void onBinaWave(int score, BinaWave binaWave) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("FiveChessActivity", "onCreate");
		setContentView(R.layout.activity_five_chess);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		chessGameView.setVisibility(View.VISIBLE);
		chessGameView.setParentActivity(this);

		chessGameView.setPsyScore(0);

		// Matches the 60-second turn length that startTimer counts down.
		clockTv.setText(String.format("%02d:%02d", 1, 0));
		heartTv.setText("--");
		progressBar.setMax(100);

		initSounds(savedInstanceState);

		ai.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		stopTimer();
		ai.stop();

	}

	@Override
	public void onEngineState(int state, int totalTime, int remainTime) {

	}

	@Override
	public void onError(final int errorCode) {
		Log.e("error", "error:" + errorCode + "_" + System.nanoTime());
		// Errors less than 100 ms after the last handled one are dropped, and lastErrorTime is not
		// refreshed for them.
		if(System.currentTimeMillis() - lastErrorTime < 100)  {
			//too frequently, no need to update ui
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Code -1000 means recovery: play resumes and the dialog closes; any other code
				// pauses play and shows the dialog.
				if(errorCode != -1000) {
					heartTv.setText("---");
					pauseTurn();

					// Codes other than these three keep the previous deviceState.
					if(errorCode == -19) {
						deviceState = 0;
					} else if(errorCode == -1001) {
						deviceState = 1;
					} else if(errorCode == -1002) {
						deviceState = 2;
					}
					if(exceptionDialog.isAdded()) {
						exceptionDialog.playGif(deviceState, false);
					} else {
						exceptionDialog.show(getSupportFragmentManager(), "exception");
					}
				} else {
					resumeTurn();
					if(exceptionDialog.isAdded()) {
						exceptionDialog.dismiss();
					}
				}
			}
		});
		lastErrorTime = System.currentTimeMillis();
	}

	@Override
	public void onHRVValidation(int valid, int current, int total) {

	}

	/**
	 * The engine reports heart rate in hundredths.
	 */
	@Override
	public void onHeartRateData(int value, final int heartRate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				heartTv.setText(Integer.toString(heartRate / 100));
			}
		});
	}

	@Override
	public void onHrvData(int value, HrvValue hrvValue, HrvPower hrvPower) {

	}

	@Override
	public void onLightData(int value) {

	}

	@Override
	public void onMusicSwitched(int jumpCount, int currentId, String musicName) {

	}

	/**
	 * Pauses the sounds and the turn; onResume restarts the music and, unless the exception dialog
	 * is up, the turn.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (bgMusic.isPlaying()) {
			bgMusic.pause();
		}

		if (incSound.isPlaying()) {
			incSound.pause();
		}

		pauseTurn();
	}

	@Override
	public void onPressureData(int level, int value) {

	}

	@Override
	public void onPsychologyChart(int startIndex, int count, int step) {

	}


	@Override
	public void onPsychologyState(int state, int state2, int value) {
		Log.d("FiveChessActivity", "onPsychologyState() data1:" + state
				+ " data2:" + state2);
		// Maps the two states onto 0..100: state 60 and state2 65 give 100 * 125 / 250 = 50.
		psyScore = Math.min(Math.max(0, 100 * (state2 + state) / 250), 100);
		Log.d("FiveChessActivity", "onPsychologyState() score:" + psyScore);
		++sampleCount;
		totalPsyScore += psyScore;
		chessGameView.setPsyScore(psyScore);
		Engine.getInstance().setTrainingScore(psyScore, -1);

		updateScoreView();
	}

	@Override
	public void onRelaxData(int score, int level) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!bgMusic.isPlaying()) {
			bgMusic.start();
		}
		// An open exception dialog keeps the game paused until a -1000 error resumes it.
		if(!exceptionDialog.isAdded()) {
			resumeTurn();
		}
	}

	@Override
	public void onTrainingResult(TrainingResult result) {
		// A null result leads to the exit dialog instead of an upload. The engine calls from its own thread.
		if(result == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showExitDialog(getResources().getString(R.string.insufficent_time));
				}
			});
			return;
		}
		// The suggestion text is picked by the score's grade minus one, so grade 1 maps to the
		// first array entry.
		BaseRequest request = GetTestResultRequestUtils.buildUploadRequest(result, true,
				getResources().getStringArray(R.array.train_suggest_txt)[Integer.valueOf(GetLevelUtils
						.getScoreGrade(result.getScore() / 100))-1]);


		// GetTestResultRequestUtils.lastResult is serialized after buildUploadRequest has run, and
		// its JSON is what gets stored locally.
		Gson gson = new Gson();
		String jsonString = gson.toJson(GetTestResultRequestUtils.lastResult);
		Log.d("TAG", "result:" + jsonString);
		trainingResult = result;
		Log.v("FiveChessActivity", "start_time:" + new Date(result.getStartTime() * 1000L)
				+ " in 1970 seconds: " + result.getStartTime());

		// Saves the result as not uploaded, timestamped from the start time in seconds converted
		// to milliseconds.
		TestingResult testingResult = new TestingResult();
		testingResult.setIsUpload(false);
		testingResult.setTestingTime(new Date(result.getStartTime() * 1000L));
		testingResult.setData(jsonString);
		DatabaseManager.getInstance(this).saveResult(testingResult);
		// Sends the upload and shows a loading dialog, which handleUploadTestingDataResponse
		// dismisses.
		request.request();

		showLoadingDialog();
	}

}
