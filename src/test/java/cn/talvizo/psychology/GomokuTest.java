/*
 * Robolectric tests that drive both gomoku screens end to end and then check the AI singleton and
 * the Game rule engine directly. FiveChessActivity takes a tap as a target; the stone flies as the
 * streamed pulse allows, and the AI answers until its fifth stone starts the report.
 * RobotGameNativeAIActivity plays the human against the robot and shows a result dialog and win
 * counts. A shadow SurfaceView gives the drawing code a bitmap-backed holder. The helpers feed a
 * SensorStandIn, poll on the wall or looper clock, turn board cells into touch points and count
 * stones on the AI's map.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.fivechess.activity.RobotGameNativeAIActivity;
import cn.talvizo.psychology.fivechess.animated.ChessGameView;
import cn.talvizo.psychology.fivechess.animated.FiveChessActivity;
import cn.talvizo.psychology.fivechess.game.Coordinate;
import cn.talvizo.psychology.fivechess.game.Game;
import cn.talvizo.psychology.fivechess.game.GameView;
import cn.talvizo.psychology.fivechess.game.Player;
import cn.talvizo.psychology.mind.game.chess.AI;
import cn.talvizo.psychology.mind.game.chess.ChessMapRating;
import cn.talvizo.psychology.network.request.LoginRequest;
import cn.talvizo.psychology.network.request.LoginResponse;
import stub.device.SensorStandIn;

/** Jobs 26 and 27: gomoku against the AI with the mind score, and human against robot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GomokuTest.ShadowWindowSurface.class)
public class GomokuTest extends AppTestBase {

    /** The surface Android gives a shown SurfaceView, which Robolectric doesn't make: frames land on a bitmap. */
    @Implements(SurfaceView.class)
    public static class ShadowWindowSurface extends ShadowSurfaceView {
        /**
         * Each SurfaceView gets its own holder. fiveChess pulls this field out to emit
         * surfaceChanged, and surfaceGoes replays its callbacks to signal that the surface is
         * destroyed.
         */
        final FakeSurfaceHolder surface = new FakeSurfaceHolder() {
            // Every lockCanvas of this holder draws on this one 320x480 bitmap, so each frame
            // overwrites the last; the tests never read it back.
            final Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas() {
                // Each lock wraps the same bitmap in a new Canvas, so the drawing code always gets
                // a usable, non-null canvas.
                return new Canvas(frame);
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            // Returns the stored holder rather than a new one, so the view's registered callbacks
            // and the test's surface field share one callback list.
            return surface;
        }
    }

    /**
     * Only fiveChess(true) and robotGame create this; the tests that pass feed=false never touch
     * it, so it can stay null there.
     */
    private SensorStandIn sensor;
    /**
     * One synthetic recording that the tests hand out a hundred samples (one second) at a time;
     * fed is the offset of the next slice.
     */
    private final int[] samples = pulse(3000, 48);
    private int fed;
    private ShadowWindowSurface.FakeSurfaceHolder surface;

    @Before
    public void mediaPlays() {
        // Robolectric's MediaPlayer needs media info for every source it is given, so each sound
        // reports 60000 ms and is ready without preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Android takes the surface away with the window. */
    @After
    public void surfaceGoes() {
        // Null when the test never opened FiveChessActivity, as in the robot and rule tests.
        if (surface != null) {
            for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
                // Every callback registered on the holder learns the surface is gone before the
                // next test starts.
                callback.surfaceDestroyed(surface);
            }
        }
    }

    /** Logged in as LoginActivity leaves it: the server's session in the app's context. */
    private void loggedIn() {
        // A one-element array lets the anonymous subscriber hand the response out of its callback.
        LoginResponse[] reply = new LoginResponse[1];
        LoginRequest login = new LoginRequest();
        login.username = "demo";
        login.password = "demo12345";
        // The subscriber is registered before request(), so a reply posted on uiBus cannot arrive
        // before anyone listens.
        login.uiBus.register(new Object() {
            @Subscribe
            public void on(LoginResponse response) {
                reply[0] = response;
            }
        });
        login.request();
        waitFor(() -> reply[0] != null);
        // Copies the reply into the shared context, so the screens started afterwards run as for a
        // logged-in user.
        TalvizoContext context = TalvizoContext.getInstance();
        context.setUserId(reply[0].userId);
        context.setUsername(reply[0].username);
        context.setSessionId(reply[0].sessionId);
        context.setLoggedIn(true);
        context.setAge(reply[0].age);
        context.setGender(reply[0].gender);
    }

    /** Waits on the wall clock (the stones fly on it), the sensor streaming the next second of pulse each step if feed. */
    private void playUntil(BooleanSupplier condition, boolean feed) {
        // A 400 s wall-clock budget; the assertion below turns a stuck game into a failure instead
        // of a hang.
        long end = System.currentTimeMillis() + 400000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (feed && sensor.isStreaming()) {
                sensor.stream(Arrays.copyOfRange(samples, fed, fed + 100));
                // Wraps so that fed + 100 never passes the end of the array. If samples held 1000
                // values, fed would run 0, 100, …, 800 and then 900 % 900 = 0.
                fed = (fed + 100) % (samples.length - 100);
            }
            // idle advances the main looper by 40 ms, then the sleep gives the game's own threads
            // the same time on the wall clock.
            idle(40);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private FiveChessActivity fiveChess(boolean withSensor) {
        hostUartService();
        FiveChessActivity screen;
        if (withSensor) {
            loggedIn();
            sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
            screen = start(new Intent(app, FiveChessActivity.class));
            waitFor(sensor::advertise);
            waitFor(sensor::isStreaming);
        } else {
            screen = start(new Intent(app, FiveChessActivity.class));
        }
        View canvas = screen.findViewById(R.id.fc_canvas);
        // The cast holds because @Config installs ShadowWindowSurface for every SurfaceView.
        surface = ((ShadowWindowSurface) Shadow.extract(canvas)).surface;
        // Reports the surface at the view's laid-out size, as Android does once the window shows
        // it; the view's drawing starts from this callback.
        surface.emitSurfaceChanged(1, canvas.getWidth(), canvas.getHeight());
        return screen;
    }

    /** The user taps the board's cell (x across, y down). */
    private static void tap(FiveChessActivity screen, int x, int y) {
        View board = screen.findViewById(R.id.fc_board);
        View canvas = screen.findViewById(R.id.fc_canvas);
        int[] at = new int[2];
        int[] origin = new int[2];
        board.getLocationOnScreen(at);
        canvas.getLocationOnScreen(origin);
        // The board is 11 cells wide and the tap lands on a cell's centre. Board coordinates are
        // shifted by the canvas origin because the touch goes to the canvas. Example: a 550 px
        // board at (20,100) and the canvas at (0,0) give cell 50, so tap(2,3) touches (145,275).
        float cell = board.getWidth() / 11f;
        touch(canvas, at[0] + cell * (x + 0.5f) - origin[0], at[1] + cell * (y + 0.5f) - origin[1]);
    }

    private static void touch(View view, float x, float y) {
        // A down and an up at the same point, with zero times and no meta state, make a single
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Stones of a side (0 user/black, 1 AI/white) on the AI's board. */
    private static int stones(int side) {
        int n = 0;
        // The map is indexed [x][y]. Cells holding any value other than side count for neither
        // side.
        for (int[] column : AI.getInstance().getChessMap()) {
            for (int v : column) {
                n += v == side ? 1 : 0;
            }
        }
        return n;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aGameAgainstTheAiIsPlayedToAWinAndReported() {
        FiveChessActivity screen = fiveChess(true);
        // The five cells lie far apart (corners and an edge), so the user never makes five in a
        // row and the AI's fifth stone ends the game.
        int[][] cells = {{0, 0}, {0, 10}, {10, 0}, {10, 10}, {0, 5}};
        tap(screen, 0, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.fc_start_guide).getVisibility());
        // no mind score yet: the stone waits above the table
        long until = System.currentTimeMillis() + 3000;
        // Three seconds without any pulse: the first tap's stone must still be in the air.
        playUntil(() -> System.currentTimeMillis() > until, false);
        assertEquals(0, stones(0));
        ChessGameView canvas = screen.findViewById(R.id.fc_canvas);
        for (int i = 0; i < cells.length; i++) {
            int move = i;
            // The first move was already tapped above to check that the guide hides.
            if (move > 0) {
                tap(screen, cells[move][0], cells[move][1]);
            }
            // the stone flies as the sensor's mind score lets it, lands where tapped, and the AI's stone
            // follows; then no cell is targeted until the user taps
            playUntil(() -> stones(1) > move && canvas.getTargetChess()[0] == -1
                    || shadowOf(app).peekNextStartedActivity() != null, true);
            // Value 0 is the user's stone, on the very cell that was tapped.
            assertEquals(0, AI.getInstance().getChessMap()[cells[move][0]][cells[move][1]]);
        }
        int score = Integer.parseInt(text(screen, R.id.fc_psy_score));
        assertTrue(score > 0);
        // The mind score shown as text must equal the progress bar's value.
        assertEquals(score, ((ProgressBar) screen.findViewById(R.id.fc_chess_progress)).getProgress());
        // the AI's fifth in a row ends the game: result, local row, upload, report
        Intent report = nextScreen();
        assertEquals(TrainReportActivity.class.getName(), report.getComponent().getClassName());
        // The default of 1 makes a missing "from" extra fail rather than pass.
        assertEquals(5, report.getIntExtra("from", 1));
        List<JsonObject> uploads = server.uploads();
        // The game's upload is the newest one the server holds.
        JsonObject upload = uploads.get(uploads.size() - 1);
        assertEquals("五子棋", upload.get("programName").getAsString());
        // total_score is sent as a float string and the report carries it truncated, so "63.7"
        // becomes 63.
        assertEquals((int) Float.parseFloat(upload.get("total_score").getAsString()), report.getIntExtra("score", -1));
        assertEquals(upload.getAsJsonObject("data").get("stress").getAsInt(), report.getIntExtra("stress_index", -1));
        // The game also keeps exactly one local row.
        assertEquals(1, DatabaseManager.getInstance(app).getAllTestingResults().size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void whenTheClockRunsOutTheMoveIsPlayedBelowTheChosenCell() {
        FiveChessActivity screen = fiveChess(false);
        tap(screen, 3, 3);
        // A snapshot of the AI's ratings taken right after the tap, sorted with the highest score
        // first.
        ChessMapRating[] ratings = AI.getInstance().getChessMapScores();
        Arrays.sort(ratings, (a, b) -> Integer.compare(b.score, a.score));
        int chosen = 0;
        // Finds the tapped cell's rank in that snapshot; if the cell were missing, the loop would
        // run off the array and fail.
        while (ratings[chosen].x != 3 || ratings[chosen].y != 3) {
            chosen++;
        }
        // no mind score: the stone doesn't fly; after the minute the move is made for the user, as many
        // places below the chosen cell in the AI's rating as the score is low (5 at 0)
        playUntil(() -> stones(0) == 1, false);
        assertEquals("00:00", text(screen, R.id.fc_clock_txt));
        // With a zero mind score the move goes 5 ranks lower: if the tapped cell ranked 2, the
        // stone lands on ratings[7].
        ChessMapRating played = ratings[chosen + 5];
        assertEquals(0, AI.getInstance().getChessMap()[played.x][played.y]);
        // The tapped cell holds 2, a value stones() counts for neither side, not the user's 0.
        assertEquals(2, AI.getInstance().getChessMap()[3][3]);
        playUntil(() -> stones(1) == 1, false);
        // so the whole game goes, to the AI's fifth in a row: it ends without a mind score to average, and the
        // app, which Android ends on an uncaught exception in any of its threads, goes on
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from any thread are collected here for the final assertion instead
        // of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        playUntil(() -> { // the rest of the game's minutes run out at once: the count is the screen's, on its looper
            // Each poll cuts the countdown to at most 1 s, so every turn's minute runs out at the
            // next tick. Math.min keeps a value that is already lower.
            ReflectionHelpers.setField(screen, "remainingSeconds", Math.min(1, ReflectionHelpers.<Integer>getField(screen, "remainingSeconds")));
            // After the game ends the AI lists no candidate cells, as the draw test also shows.
            return AI.getInstance().getChessMapScores().length == 0;
        }, false);
        long until = System.currentTimeMillis() + 2000;
        // Two more seconds give any late thread the time to throw.
        playUntil(() -> System.currentTimeMillis() > until, false);
        Thread.setDefaultUncaughtExceptionHandler(host);
        // Comparing with an empty list prints any collected exceptions in the failure message.
        assertEquals(new ArrayList<>(), crashes);
    }

    @Test
    public void aResultTooShortToRateEndsTheGameWithTheExitDialog() throws InterruptedException {
        FiveChessActivity screen = fiveChess(false);
        // the engine reports from its own thread
        Thread engine = new Thread(() -> screen.onTrainingResult(null));
        engine.start();
        engine.join();
        // Runs the posted work, so the dialog exists before it is read.
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.insufficent_time),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button leaves the game and finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(screen.isFinishing());
    }

    private RobotGameNativeAIActivity robotGame() {
        hostUartService();
        sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
        RobotGameNativeAIActivity screen = start(new Intent(app, RobotGameNativeAIActivity.class));
        // the shown window gets the focus, as Android gives it
        screen.onWindowFocusChanged(true);
        waitFor(sensor::advertise);
        waitFor(sensor::isStreaming);
        return screen;
    }

    private static void tap(GameView view, int x, int y) {
        // GameView's touch coordinates are its own, so no screen offset is needed. Example: size
        // 60 puts cell (2,3) at (150,210).
        int size = view.getmChessSize();
        touch(view, size * (x + 0.5f), size * (y + 0.5f));
    }

    /** Runs the looper's clock (the overlay stone flies on it) with a second of pulse each step. */
    private void streamUntil(BooleanSupplier condition) {
        // Each step streams one second of pulse and then idles the looper one second, for at most
        // 300 steps. fed keeps counting from wherever earlier steps left it.
        for (int second = 0; !condition.getAsBoolean(); second++) {
            assertTrue("timed out", second < 300);
            sensor.stream(Arrays.copyOfRange(samples, fed, fed + 100));
            fed += 100;
            idle(1000);
        }
    }

    @Test
    public void aGameAgainstTheRobotIsPlayedToAWinAndCounted() {
        RobotGameNativeAIActivity screen = robotGame();
        GameView board = screen.findViewById(R.id.game_view);
        // Black is the human and white the computer; black moves first.
        assertEquals("我", text(screen, R.id.black_name));
        assertEquals("电脑", text(screen, R.id.white_name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.black_active).getVisibility());
        int[][] cells = {{0, 0}, {0, 10}, {10, 0}, {10, 10}, {0, 5}};
        for (int i = 0; i < cells.length; i++) {
            int move = i;
            tap(board, cells[move][0], cells[move][1]);
            idle(10);
            // the human's stone goes to the AI
            assertEquals(0, AI.getInstance().getChessMap()[cells[move][0]][cells[move][1]]);
            // the stone flies, then the robot moves from its own thread
            streamUntil(() -> stones(1) > move || ShadowDialog.getLatestDialog() instanceof AlertDialog);
            idle(10);
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals("白方胜！", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        assertEquals("0", text(screen, R.id.black_win));
        assertEquals("1", text(screen, R.id.white_win));
        // the winning stone lands and the minute clock runs from there; nobody's turn: no more robot moves or dialogs
        int[] seconds = {0};
        streamUntil(() -> ++seconds[0] > 8);
        int left = Integer.parseInt(text(screen, R.id.timer_text));
        // The minute clock has started and run a few seconds, but not run out.
        assertTrue(left > 0 && left < 58);
        // A full further minute on the looper brings no new dialog and no new win.
        idle(60000);
        assertSame(result, ShadowDialog.getLatestDialog());
        assertEquals("1", text(screen, R.id.white_win));
        // continue: a new game on a clear board, the robot answers it afresh
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(0, stones(0) + stones(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.black_active).getVisibility());
        tap(board, 0, 0);
        streamUntil(() -> stones(1) == 1);
        // On a fresh board the robot answers the tap at (0,0) with a stone at [5][5].
        assertEquals(1, AI.getInstance().getChessMap()[5][5]);
    }

    @Test
    public void aMindScoreAboveFortyLandsTheFlyingStoneAtOnce() {
        RobotGameNativeAIActivity screen = robotGame();
        // frames come on the looper's clock, as the display's do, so the stone's minute of flight can be watched
        ShadowChoreographer.setPaused(true);
        tap((GameView) screen.findViewById(R.id.game_view), 5, 5);
        // the mind score soon rises above 40 while the stone flies: it lands, and the robot answers, within 10 s of
        // its minute
        int[] steps = {0};
        // The 250-step cap is about 10 s of looper time and 10 s of wall time at 40 ms each.
        playUntil(() -> stones(1) == 1 || ++steps[0] > 250, true);
        assertEquals(1, stones(1));
    }

    /** A Game whose handler keeps the messages it gets. */
    private static Game game(List<Message> messages, Player black, Player white) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original message once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        Game game = new Game(handler, black, white);
        game.setMode(0);
        game.setPlaying(true);
        return game;
    }

    @Test
    public void fiveInARowWinsInEachDirectionForEitherSide() {
        // The four directions are horizontal, vertical, diagonal and anti-diagonal; d % 2 gives
        // black the first and third, white the second and fourth.
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int d = 0; d < directions.length; d++) {
            int side = d % 2;
            AI ai = AI.getInstance();
            // start() begins a new board for each direction, so earlier stones don't block or
            // complete this line.
            ai.start();
            List<Message> messages = new ArrayList<>();
            Player black = new Player("我", 1);
            Player white = new Player("电脑", 2);
            Game game = game(messages, black, white);
            Player winner = side == 0 ? black : white;
            Player other = side == 0 ? white : black;
            for (int k = 0; k < 5; k++) {
                // Each line starts at (2,6); the anti-diagonal ends at (6,2), so every line stays
                // on the board.
                int x = 2 + k * directions[d][0];
                int y = 6 + k * directions[d][1];
                if (side == 1) {
                    // When white is to win, black first places a filler on row 0 at x = 0, 2, 4,
                    // …, keeping black's turn first. The gaps mean fillers never make five.
                    assertEquals(AI.CHESS_STATUS_OK, ai.placeChess(0, k * 2, 0));
                    assertTrue(game.addChess(new Coordinate(k * 2, 0), other));
                }
                int status = ai.placeChess(side, x, y);
                assertTrue(game.addChess(new Coordinate(x, y), winner));
                idle(10);
                boolean over = !messages.isEmpty() && messages.get(messages.size() - 1).what == Game.GAME_OVER;
                // placeChess returns the winner's side for the fifth stone and OK for every
                // earlier one.
                assertEquals(k == 4 ? side : AI.CHESS_STATUS_OK, status);
                assertEquals(k == 4, over);
                if (k == 4) {
                    // The last message's arg1 carries the winning player's type.
                    assertEquals(winner.getType(), messages.get(messages.size() - 1).arg1);
                } else if (side == 0) {
                    // When black is to win, white answers each of black's first four stones with a
                    // filler, keeping the turns alternating.
                    assertEquals(AI.CHESS_STATUS_OK, ai.placeChess(1, k * 2, 0));
                    assertTrue(game.addChess(new Coordinate(k * 2, 0), other));
                }
            }
            // the game is over: no more stones
            assertEquals(AI.CHESS_STATUS_REJECTED, ai.placeChess(0, 10, 10));
            assertFalse(game.addChess(new Coordinate(10, 10), black));
            assertFalse(game.addChess(new Coordinate(10, 10), white));
        }
    }

    @Test
    public void anOccupiedCellIsRefused() {
        AI ai = AI.getInstance();
        ai.start();
        assertEquals(AI.CHESS_STATUS_OK, ai.placeChess(0, 5, 5));
        assertEquals(AI.CHESS_STATUS_REJECTED, ai.placeChess(1, 5, 5));
        // The refused stone left black's 0 in place.
        assertEquals(0, ai.getChessMap()[5][5]);
        assertEquals(AI.CHESS_STATUS_OK, ai.placeChess(1, 5, 6));

        List<Message> messages = new ArrayList<>();
        Player black = new Player("我", 1);
        Player white = new Player("电脑", 2);
        Game game = game(messages, black, white);
        assertTrue(game.addChess(new Coordinate(5, 5), black));
        assertFalse(game.addChess(new Coordinate(5, 5), white));
        idle(10);
        // Only the accepted stone sent a message; the refusal sent none and left white's turn
        // active.
        assertEquals(1, messages.size());
        assertEquals(white.getType(), game.getActive());
        assertEquals(black.getType(), game.getChessMap()[5][5]);
    }

    @Test
    public void aFullBoardWithoutFiveIsADraw() {
        AI ai = AI.getInstance();
        ai.start();
        // pairs of rows shifted by a column: no five in any direction
        for (int x = 0; x < AI.CHESS_COLUMNS; x++) {
            for (int y = 0; y < AI.CHESS_COLUMNS; y++) {
                // Only the board's final stone returns the draw status.
                boolean last = x == AI.CHESS_COLUMNS - 1 && y == AI.CHESS_COLUMNS - 1;
                assertEquals(last ? AI.CHESS_STATUS_DRAW : AI.CHESS_STATUS_OK, ai.placeChess((x / 2 + y) % 2, x, y));
            }
        }
        assertEquals(0, ai.getChessMapScores().length);
        assertEquals(AI.CHESS_STATUS_REJECTED, ai.placeChess(0, 0, 0));
    }
}
