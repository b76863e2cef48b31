/*
 * Runs a five-in-a-row game between the user and a computer opponent while a biosensor engine
 * streams psychological, heart-rate and error callbacks into the screen. Each move the game
 * reports through gameHandler is flown onto its board cell by an overlay stone over 60 seconds,
 * and the flight is re-timed whenever the training score from onPsychologyState changes. When the
 * stone arrives the board is redrawn, the countdown starts and, if the computer is to play,
 * ComputerHandler picks the top-rated cell from the AI on a background thread and adds it to the
 * game. Sensor errors pause the countdown and show an exception dialog. The engine's final
 * training result is saved locally and uploaded, and the upload response opens the report screen.
 */
package cn.talvizo.psychology.fivechess.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.talvizo.psychology.ExceptionDialogFragment;
import cn.talvizo.psychology.R;
import cn.talvizo.psychology.TestingResult;
import cn.talvizo.psychology.TrainReportActivity;
import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.fivechess.game.Coordinate;
import cn.talvizo.psychology.fivechess.game.Game;
import cn.talvizo.psychology.fivechess.game.GameView;
import cn.talvizo.psychology.fivechess.game.Player;
import cn.talvizo.psychology.mind.engine.BinaWave;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.HrvPower;
import cn.talvizo.psychology.mind.engine.HrvValue;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.mind.event.SensorEventListener;
import cn.talvizo.psychology.mind.game.chess.AI;
import cn.talvizo.psychology.mind.game.chess.ChessMapRating;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.utils.CountDownTimerWithPause;
import cn.talvizo.psychology.utils.DownloadTestingDataUtils;
import cn.talvizo.psychology.utils.GetLevelUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.ToastUtils;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * Acts as the engine's listener (registered in initMind), so the sensor callbacks below may arrive
 * off the UI thread, which is why several of them post work with runOnUiThread.
 */
public class RobotGameNativeAIActivity extends RobotBaseActivity implements SensorEventListener {


    private Game game;
    private Player humanPlayer;
    private Player computerPlayer;
    private GameView gameView;
    private TextView blackNameText;
    private TextView blackWinText;
    private ImageView blackActiveIcon;
    private TextView whiteNameText;
    private TextView whiteWinText;
    private ImageView whiteActiveIcon;
    @InjectView(R.id.chess_board)
    ImageView chessBoard;
    private AI computerAi;
    private Handler computerHandler;
    private ImageView movingChess;
    @InjectView(R.id.black_chess)
    ImageView blackChess;
    @InjectView(R.id.yoga_heart_text)
    TextView heartText;
    @InjectView(R.id.timer_text)
    TextView timerTxt;
    MediaPlayer bgMusicPlayer;
    MediaPlayer startSoundPlayer;
    MediaPlayer incSoundPlayer;
    /**
     * Screen origin of gameView, measured on the first move and reused for every later target.
     */
    private int[] gameViewLocation;

    /**
     * The view is added first and then given LinearLayout params whose left and top margins put it
     * at the given coordinates, so the parent is expected to be the LinearLayout overlay;
     * WRAP_CONTENT replaces any size the view already had.
     */
    private View placeView(ViewGroup parentView, View view, int[] location) {
        parentView.addView(view);
        int x = location[0];
        int y = location[1];
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Screen coordinates of the latest move's cell, kept so animateToTarget can restart a flight
     * toward the same point.
     */
    private float targetX;
    private float targetY;
    private ViewGroup overlayLayout;


    /**
     * Builds a new AnimatorSet on each call and stores it in the field, so a later cancel acts on
     * this flight. Only the x animator carries the arrival check, which fires when its animated
     * value equals the target; a flight cancelled before that frame never runs the arrival steps.
     * On arrival the board is redrawn, the computer is asked to move if it is active, the stone
     * jumps back to the board's window origin, the start sound plays and the countdown starts.
     */
    private void animateChessTo(final float x, float y, long duration) {
        animatorSet = new AnimatorSet();
        moveXAnimator = ObjectAnimator.ofFloat(movingChess, "x", x);
        moveXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                if (animatedValue == x) {
                    Log.v("Chess", "Get There");
                    gameView.refresh();
                    if (game.getActive() == computerPlayer.getType()) {
                        computerHandler.sendEmptyMessage(0);
                    }
                    chessBoard.getLocationInWindow(chessBoardLocation);
                    movingChess.setX(chessBoardLocation[0]);
                    movingChess.setY(chessBoardLocation[1]);
                    startSoundPlayer.start();
                    countDownTimer.start();
                }
            }
        });
        // The y animator has no listener; both share one duration in the set, so x reaching its
        // target stands for the whole arrival.
        moveYAnimator = ObjectAnimator.ofFloat(movingChess, "y", y);

        animatorSet.playTogether(moveXAnimator, moveYAnimator);
        animatorSet.setDuration(duration);
        animatorSet.start();
    }


    /**
     * Null until the first move, which onPsychologyState checks before re-timing a flight.
     */
    ObjectAnimator moveXAnimator;
    ObjectAnimator moveYAnimator;
    /**
     * Starts as an empty set so cancel and isRunning can be called before any move has been
     * animated.
     */
    AnimatorSet animatorSet = new AnimatorSet();

    private void animateToTarget(long duration) {
        Log.d("usertrack", "duration :" + duration);
        // The rest of the flight starts afresh from where the stone is, with the arrival handling.
        animatorSet.cancel();
        animateChessTo(targetX, targetY, duration);
    }


    /**
     * A transparent, full-size LinearLayout is added on top of the decor view so the stone can
     * travel across the whole window rather than inside the board layout.
     */
    private ViewGroup createOverlay() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setId(Integer.MAX_VALUE);
        linearLayout.setBackgroundResource(android.R.color.transparent);
        rootView.addView(linearLayout);

        return linearLayout;
    }

    /**
     * Reused buffer filled with the board's window position at each arrival.
     */
    int[] chessBoardLocation = new int[2];

    /**
     * The 5 by 5 params are replaced by placeView's WRAP_CONTENT params once the stone is placed.
     */
    private View createChessView() {
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.black_large);
        iv.setLayoutParams(new ViewGroup.LayoutParams(5, 5));
        return iv;
    }

    /**
     * Puts the stone at the board's window position, its resting place between moves.
     */
    private void initOverlay() {
        overlayLayout = createOverlay();
        movingChess = (ImageView) createChessView();
        int[] location = new int[2];
        chessBoard.getLocationInWindow(location);
        placeView(overlayLayout, movingChess, location);
    }


    /**
     * The AI's work runs on its own HandlerThread through ComputerHandler; onDestroy quits that
     * looper. AI.getInstance is shared, so start is called on it here and again after each
     * finished game.
     */
    private void initComputerAi() {
        final HandlerThread handlerThread = new HandlerThread("computerAi");
        handlerThread.start();
        computerAi = AI.getInstance();
        computerAi.start();
        computerHandler = new ComputerHandler(handlerThread.getLooper());
    }

    /**
     * The human is type 1, drawn as black by updateActiveIndicator and updatePlayerNames, and the
     * computer is type 2, white. Needs findViews to have run, since it writes to the name and win
     * views.
     */
    private void initGame() {
        humanPlayer = new Player(getString(R.string.me), 1);
        computerPlayer = new Player(getString(R.string.computer), 2);
        game = new Game(gameHandler, humanPlayer, computerPlayer);
        game.setMode(0);
        game.setPlaying(true);
        gameView.setGame(game);
        updateActiveIndicator(game);
        updatePlayerNames(humanPlayer, computerPlayer);
    }


    private void findViews() {
        gameView = (GameView) findViewById(R.id.game_view);
        blackNameText = (TextView) findViewById(R.id.black_name);
        blackWinText = (TextView) findViewById(R.id.black_win);
        blackActiveIcon = (ImageView) findViewById(R.id.black_active);
        whiteNameText = (TextView) findViewById(R.id.white_name);
        whiteWinText = (TextView) findViewById(R.id.white_win);
        whiteActiveIcon = (ImageView) findViewById(R.id.white_active);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: continue resets the game and the AI
     * and redraws the board, exit closes the activity.
     */
    private void showResultDialog(String resultString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(resultString);
        builder.setPositiveButton("继续",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        game.reset();
                        computerAi.start();
                        gameView.refresh();
                    }
                });
        builder.setNegativeButton("退出",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RobotGameNativeAIActivity.this.finish();
                    }
                });
        builder.show();
    }

    /**
     * Active type 1 shows the black marker; any other value shows the white one.
     */
    private void updateActiveIndicator(Game game) {
        if (game.getActive() == 1) {
            blackActiveIcon.setVisibility(View.VISIBLE);
            whiteActiveIcon.setVisibility(View.INVISIBLE);
        } else {
            blackActiveIcon.setVisibility(View.INVISIBLE);
            whiteActiveIcon.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayerNames(Player blackPlayer, Player whitePlayer) {
        blackNameText.setText(blackPlayer.getName());
        whiteNameText.setText(whitePlayer.getName());
        blackWinText.setText(blackPlayer.getWin());
        whiteWinText.setText(whitePlayer.getWin());
    }

    @Override
    public void onMusicSwitched(int type, int list, String name) {

    }

    @Override
    public void onEngineState(int value0, int value1, int value2) {

    }

    /**
     * The score is the sum of the two inputs scaled by 100/250, so 120 and 80 give 200 * 100 / 250
     * = 80. It is passed to the engine only when it differs from the stored value.
     */
    @Override
    public void onPsychologyState(int instrumentScore, int correction, int score) {
        Log.d(TAG, "score:" + trainingScore.get()+"x :"+movingChess.getX());

        int newScore = (correction + instrumentScore) * 100 / 250;
        if (trainingScore.get() != newScore)
            Engine.getInstance().setTrainingScore(newScore, -1);
        trainingScore.set(newScore);
        // The zero check comes before posting because the runnable divides by the score. There is
        // no stone to speed up before the first move or once it has arrived.
        if (trainingScore.get() > 0 && moveXAnimator != null && animatorSet.isRunning())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The remaining flight time is scaled by 40 divided by the score using integer
                    // division: with 30000 ms left, a score of 20 gives a factor of 2 and 60000
                    // ms, while a score of 40 leaves it at 30000 ms.
                    animateToTarget((moveXAnimator.getDuration() - moveXAnimator.getCurrentPlayTime()) * (40 / trainingScore.get()));
                }
            });
    }

    /**
     * Written by the engine callback and read inside runnables on the UI thread; the starting
     * value 40 gives a re-timing factor of 1.
     */
    AtomicInteger trainingScore = new AtomicInteger(40);
    /**
     * A 60 second countdown with 1 second ticks, started at each stone arrival, paused on sensor
     * errors and disconnects, and resumed when the engine reports the normal state again.
     */
    CountDownTimerWithPause countDownTimer = new CountDownTimerWithPause(60000, 1000, true) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows only the seconds within the current minute: 45300 ms left gives 45300 % 60000
            // / 1000 = 45.
            int leftTime = (int) (millisUntilFinished % (1000 * 60) / 1000);
            timerTxt.setText(String.valueOf(leftTime));
        }

        @Override
        public void onFinish() {

            if (trainingScore.get() >= 80) {

            } else if (trainingScore.get() < 80 && trainingScore.get() >= 60) {

            } else if (trainingScore.get() < 60 && trainingScore.get() >= 40) {

            } else if (trainingScore.get() < 40) {

            }
            if (trainingScore.get() < 40) {

            }
        }
    };


    @Override
    public void onPsychologyChart(int time, int value, int type) {

    }

    /**
     * Created with the default constructor while the activity is built on the main thread, so game
     * events are handled on the UI thread.
     */
    private Handler gameHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Log.d(TAG, "refresh action=" + msg.what);
            switch (msg.what) {
                case Game.ADD_CHESS: {
                    Log.v("ChessGame", "Add Chess " + game.getActive());
                    // Only when the computer is to play next is the last move passed to the AI, as
                    // role 0; the computer's own moves go in as role 1 in ComputerHandler.
                    if (game.getActive() == computerPlayer.getType()) {
                        computerAi.placeChess(0, game.getActions().getLast().x, game.getActions().getLast().y);
                    }

                    updateActiveIndicator(game);
                    if (gameViewLocation == null) {
                        gameViewLocation = new int[2];
                        gameView.getLocationOnScreen(gameViewLocation);
                    }
                    // The target is the column times the cell size plus the view's screen origin.
                    // For example, x = 3, size 40 and origin x 100 give 220. The origin is
                    // measured once, on the first move, and reused.
                    targetX = game.getActions().getLast().x * gameView.getmChessSize() + gameViewLocation[0];

                    targetY = game.getActions().getLast().y * gameView.getmChessSize() + gameViewLocation[1];
                    // Every move starts with a 60000 ms flight, which onPsychologyState may
                    // shorten or stretch while it runs.
                    animateChessTo(targetX, targetY, 60000);
                    break;
                }
                case Game.ACTIVE_CHANGE: {
                    Log.v("ChessGame", "Active Change " + game.getActive());
                    updateActiveIndicator(game);
                    break;
                }
                case Game.GAME_OVER: {
                    // arg1 1 is a black, human win and 2 a white, computer win; any other value
                    // shows no dialog, though the names and win counts are still rewritten.
                    int result = msg.arg1;
                    if (result == 1) {
                        showResultDialog("黑方胜！");
                        humanPlayer.addWin();
                    } else if (result == 2) {
                        showResultDialog("白方胜！");
                        computerPlayer.addWin();
                    }

                    updatePlayerNames(humanPlayer, computerPlayer);
                    break;
                }
            }


        }

    };

    /**
     * Time of the last error callback that got past the 200 ms throttle in onError.
     */
    long lastErrorTime;
    ExceptionDialogFragment exceptionDialog = new ExceptionDialogFragment();
    /**
     * Set in onTrainingResult and read when the upload response arrives, so the response handler
     * relies on that order.
     */
    TrainingResult trainingResult;

    @Override
    public void onHRVValidation(int value, int abnorFlag, int validCount) {

    }

    @Override
    public void onPressureData(int time, int value) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.game_single;
    }

    @Override
    protected void initAfterLayout(Bundle savedInstanceState) {
        // findViews must come first because initGame writes to the views it looks up.
        findViews();
        initGame();
        initComputerAi();
        bgMusicPlayer = MediaPlayer.create(this, R.raw.chess_bg);
        bgMusicPlayer.setVolume(0.4f, 0.4f);
        bgMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                bgMusicPlayer.setVolume(1f, 1f);
            }
        });


        startSoundPlayer = MediaPlayer.create(this, R.raw.start);
        incSoundPlayer = MediaPlayer.create(this, R.raw.inc);


        // The background music loops at 0.4 volume; onPause pauses it and onResume restarts it.
        bgMusicPlayer.setLooping(true);
        bgMusicPlayer.start();
        incSoundPlayer.start();
    }

    /**
     * Delivered through an Otto subscription after the upload in onTrainingResult. A failed upload
     * only shows a toast; the report screen still opens with a score computed from the stored
     * result's stress and score.
     */
    @Subscribe
    public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {

        dismissLoadingDialog();
        if (response.result != BaseResponse.Result.SUCCESS || response.errorCode != 200) {
            ToastUtils.showShortText(this, response.errorMessage);
        }

        Intent intent = new Intent(this, TrainReportActivity.class);
        intent.putExtra("score", (int) DownloadTestingDataUtils
                .computeResult(trainingResult.getStress(), trainingResult.getScore()));
        intent.putExtra("percent", response.percent);
        intent.putExtra("from", 5);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initMind() {
        // Registers this activity as the engine's listener, which is what routes every sensor
        // callback in this class here.
        Engine.getInstance().setEngineType(4);
        Engine.getInstance().setListener(this);
        Engine.getInstance().setMindProgram("五子棋");
        Engine.getInstance().loadSensorFile("5chess/sensor_file.txt");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window coordinates of the board are only meaningful after layout, so the overlay stone
        // is placed here rather than in initAfterLayout, once: later focus changes come from dialogs.
        if (movingChess == null) {
            initOverlay();
        }
    }

    /**
     * Runs on the AI thread. No ratings ends the game as a human win. A first rating with role 0
     * means no move. Otherwise a linear scan keeps the first highest score, so scores 5, 9, 9 pick
     * index 1. The chosen cell goes to the AI as role 1 and to the game, which posts ADD_CHESS to
     * gameHandler and starts the stone's flight.
     */
    class ComputerHandler extends Handler {
        public ComputerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v("Chess", "Computer message");
            ChessMapRating[] ratings = computerAi.getChessMapScores();
            if (ratings.length == 0) {
                showResultDialog("游戏结束");
                humanPlayer.addWin();
                return;
            }
            if (ratings[0].role == 0) {
                return;
            }
            int max = 0;
            for (int i = 1; i < ratings.length; i++) {
                if (ratings[i].score > ratings[max].score) {
                    max = i;
                }
            }
            computerAi.placeChess(1, ratings[max].x, ratings[max].y);
            Coordinate coordinate = new Coordinate(ratings[max].x, ratings[max].y);
            game.addChess(coordinate, computerPlayer);
            gameView.refresh();
        }
    }

    @Override
    public void onBattery(int battery) {

    }

    @Override
    public void onBinaWave(int time, BinaWave binaWave) {

    }

    @Override
    public void onLightData(int light) {

    }

    @Override
    public void onError(final int errorCode) {
        // Calls within 200 ms of the last accepted one are dropped; lastErrorTime is updated only
        // after a call gets through.
        Log.e("error", "error:" + errorCode + "_" + System.nanoTime());
        if (System.currentTimeMillis() - lastErrorTime < 200) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorCode != -1000) { // 异常状态
                    heartText.setText("---");

                    countDownTimer.pause();


                    // Codes -19, -1001 and -1002 select dialog states 0, 1 and 2; any other error
                    // code keeps the previous state.
                    if (errorCode == -19) {
                        exceptionState = 0;
                    }

                    if (errorCode == -1001) {
                        exceptionState = 1;
                    }

                    if (errorCode == -1002) {
                        exceptionState = 2;
                    }

                    if (exceptionDialog.isAdded()) {
                        exceptionDialog.playGif(exceptionState, false);      ///当状态dialog已显示时，触发Error切换dialog显示状态;
                    } else {
                        exceptionDialog.show(getSupportFragmentManager(), "exception");    ///参数2是Fragment的tag，可以通过tag找到这个Fragment
                    }

                } else {   //正常情况


                    if (countDownTimer.isPaused()) {
                        countDownTimer.resume();
                    }

                    if (exceptionDialog.isAdded()) {
                        exceptionDialog.dismiss();                    //取消异常对话框
                    }
                }
            }
        });

        lastErrorTime = System.currentTimeMillis();
    }

    @Override
    public void onHeartRateData(int time, final int heartRate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The engine's value is divided by 100 with integer division, so 7250 shows as 72.
                heartText.setText(Integer.toString(heartRate / 100));
            }
        });
    }

    @Override
    protected void btDeviceConnected() {

    }

    @Override
    protected void btDeviceDisConnected() {

        // The countdown resumes only when onError later reports code -1000.
        countDownTimer.pause();

    }

    @Override
    public void onHrvData(int time, HrvValue hrvValue, HrvPower hrvPower) {

    }

    @Override
    public void onRelaxData(int time, int value) {

    }

    @Override
    protected void onDestroy() {
        // Stops the AI thread's looper so the background thread ends with the activity.
        computerHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bgMusicPlayer.isPlaying()) {
            bgMusicPlayer.pause();
        }
        // The increment sound is paused here, but onResume restarts only the background music.
        if (incSoundPlayer.isPlaying()) {
            incSoundPlayer.pause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!bgMusicPlayer.isPlaying()) {
            bgMusicPlayer.start();
        }
    }

    @Override
    public void onTrainingResult(TrainingResult trainingResult) {
        // The result is stored as JSON marked not uploaded, with its start time converted from
        // seconds to milliseconds, then uploaded with a suggestion text picked by the grade of
        // score / 100, a 1-based grade mapped to a 0-based array index. The loading dialog shown
        // here is dismissed by handleUploadTestingDataResponse.
        String json = new Gson().toJson(trainingResult);
        Log.d("TAG", "result:" + json);
        this.trainingResult = trainingResult;
        TestingResult testingResult = new TestingResult();
        testingResult.setIsUpload(false);
        testingResult.setTestingTime(new Date(trainingResult.getStartTime() * 1000L));
        testingResult.setData(json);
        DatabaseManager.getInstance(this).saveResult(testingResult);
        GetTestResultRequestUtils
                .buildUploadRequest(trainingResult, true, getResources()
                        .getStringArray(R.array.train_suggest_txt)[Integer.valueOf(GetLevelUtils
                        .getScoreGrade(trainingResult.getScore() / 100)) - 1])
                .request();
        showLoadingDialog();
    }
}
