/*
 * Robolectric tests for the history screen. Each test registers a fresh user and logs in. Results
 * are then either uploaded to the test server through the app's request builders or saved as
 * not-uploaded TestingResult rows, exactly as the test and game screens leave them. The history
 * screen is opened from the main screen, and each ViewPager page's list, chart and report screen
 * is read back. The per-program sync time kept by SPUtil decides how far back the cloud is asked
 * and whether a page fetches again. The tests set that time, or make the token fail, to steer
 * fetching.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.network.request.RegisterRequest;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.Util;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Job 28: the history's seven pages with local and uploaded results, their charts and lists, and the reports. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {

    /**
     * Seconds in a day; it is multiplied by 1000 wherever SPUtil wants milliseconds.
     */
    private static final long DAY = 86400;
    private NewMainActivity main;
    private String userId;
    /**
     * Kept so leaveHistory can drive this screen's lifecycle through to destroyed.
     */
    private ActivityController<NewHistoryDataActivity> historyScreen;

    @Before
    public void medalVoicesPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /** A new user registers, logs in and reaches the main screen, which gets the auth token and sends unsent results. */
    private void logInNewUser() {
        RegisterRequest register = new RegisterRequest();
        // nanoTime makes each username unique, so no earlier account or its uploads match this
        // user.
        register.username = "h" + System.nanoTime();
        register.password = register.passwordAgain = "secret123";
        register.request();
        waitFor(() -> server.account(register.username) != null);
        LoginActivity login = start(new Intent(app, LoginActivity.class));
        agreeOnPage(login, R.id.agreement_view);
        agreeOnPage(login, R.id.privacy_view);
        type((EditText) login.findViewById(R.id.user_name), register.username);
        type((EditText) login.findViewById(R.id.password), "secret123");
        login.findViewById(R.id.login_btn).performClick();
        Intent next = nextScreen();
        hostUartService();
        main = openMainScreen(next).get();
        // the main screen's check for unsent results has run: results kept from here on stay local
        waitFor(() -> ShadowLog.getLogsForTag("NewMainActivity").stream().anyMatch(l -> l.msg.contains("in DataUploadTask")));
        userId = TalvizoContext.getInstance().getUserId();
        // Drains every intent started so far, so the next nextScreen() returns the one the test
        // triggers.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** Seconds of the local clock: days before today at hour:minute. */
    private static long at(int daysAgo, int hour, int minute) {
        // Local time, as day() and minute() format it: at(1,20,30) is yesterday at 20:30:00, in
        // seconds.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** A finished result as the engine hands it over: times in seconds, values ×100, 5 minutes long. */
    private static TrainingResult result(String program, String reportType, long start, int score, int msi) {
        TrainingResult r = new TrainingResult();
        r.setProgramName(program);
        r.setReportType(reportType);
        r.setStartTime(start);
        // Every result lasts 300 s, which the rows show as five minutes.
        r.setEndTime(start + 300);
        r.setFinishFlag(1);
        r.setScore(score * 100);
        r.setStress(40 * 100);
        r.setHeartRate(72 * 100);
        r.setStability(80 * 100);
        r.setRelax(55 * 100);
        r.setResistance(60 * 100);
        r.setHrvValid(90 * 100);
        r.setMentalStressIndex(msi * 100);
        r.setPhysicalStressIndex(30 * 100);
        r.setAutonomicNervesBalance(50 * 100);
        r.setAutonomicNervesActive(45 * 100);
        r.setSensorData(new String[]{"0|72", "0|830", "0|40", "0|55", "0|72|40|30|5|1|1|2", "1388|40\n2710|65\n3a98|82",
                "0|9000", "0|80", "0|-1000"});
        return r;
    }

    /** Kept on this tablet only, as the test and game screens store a result whose upload failed. */
    private void keepLocally(TrainingResult r, int type) {
        // The request is built only for the lastResult it fills; that result is stored and the
        // request is never sent.
        GetTestResultRequestUtils.buildReportUploadRequest(r, "");
        TestingResult row = new TestingResult();
        row.setIsUpload(false);
        row.setData(Util.Gsons.toJson(GetTestResultRequestUtils.lastResult));
        // The tests store type 0 for the status test and 4 for the game, the positions of those
        // programs' pages.
        row.setTestType(type);
        row.setTestingTime(new Date(r.getStartTime() * 1000));
        DatabaseManager.getInstance(app).saveResult(row);
    }

    private int uploadsOfUser() {
        int n = 0;
        for (JsonObject u : server.uploads()) {
            JsonElement id = u.get("userId");
            // Uploads without a primitive userId, or with another user's, are skipped.
            n += id != null && id.isJsonPrimitive() && userId.equals(id.getAsString()) ? 1 : 0;
        }
        return n;
    }

    /** Uploaded by the status test and the games (insertUploadData2). */
    private void upload(TrainingResult r) {
        int before = uploadsOfUser();
        GetTestResultRequestUtils.buildReportUploadRequest(r, "").request();
        // Waits until the server holds the new upload, so the history can fetch it.
        waitFor(() -> uploadsOfUser() == before + 1);
    }

    /** Uploaded by the yoga screen (users/upload_data). */
    private void uploadAsYoga(TrainingResult r) {
        int before = uploadsOfUser();
        GetTestResultRequestUtils.buildUploadRequest(r, true, "").request();
        waitFor(() -> uploadsOfUser() == before + 1);
    }

    private NewHistoryDataActivity openHistory() {
        main.findViewById(R.id.report).performClick();
        Intent history = nextScreen();
        assertEquals(NewHistoryDataActivity.class.getName(), history.getComponent().getClassName());
        // setup() creates, starts and resumes the screen with the intent the main screen sent.
        historyScreen = Robolectric.buildActivity(NewHistoryDataActivity.class, history).setup();
        return historyScreen.get();
    }

    /** Back to the main screen, which Android then resumes. */
    private void leaveHistory() {
        // Goes back as the user would, then ends the lifecycle as Android does for a finished
        // screen.
        historyScreen.get().onBackPressed();
        historyScreen.pause().stop().destroy();
    }

    private static View page(NewHistoryDataActivity history, int position) {
        ViewPager pager = history.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages carry their position as an Integer tag. A ViewPager holds only the pages near
            // the current one as children, so a page that is far away is not found.
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static RecyclerView list(NewHistoryDataActivity history, int position) {
        return page(history, position).findViewById(R.id.history_data_list);
    }

    /** The rows of a page as shown: "MM-dd HH:mm | duration | result". */
    private static List<String> rows(NewHistoryDataActivity history, int position) {
        RecyclerView list = list(history, position);
        // An exact 1080x20000 measure and layout make the RecyclerView bind every row as a child,
        // up to dozens of rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.time)).getText() + " | " + ((TextView) row.findViewById(R.id.duration)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.result)).getText());
        }
        return rows;
    }

    /** The chart's points as "MM-dd=average". */
    private static List<String> chart(NewHistoryDataActivity history, int position) {
        // Reads the chart's data through its field. Each entry's x index picks the day label, and
        // getVal is that day's average.
        LineData data = ReflectionHelpers.getField((LineChart) page(history, position).findViewById(R.id.chart), "data");
        List<String> points = new ArrayList<>();
        for (Entry e : data.getDataSets().get(0).getEntries()) {
            points.add(data.getXVals().get(e.getXIndex()) + "=" + e.getVal());
        }
        return points;
    }

    /** Chart points in the chart's order, by month and day. */
    private static List<String> byDay(String... points) {
        List<String> sorted = new ArrayList<>(Arrays.asList(points));
        // A plain string sort of "MM-dd=…" orders the points by date within one year, e.g. "03-05"
        // before "03-12".
        Collections.sort(sorted);
        return sorted;
    }

    private static String day(long seconds) {
        return new SimpleDateFormat("MM-dd").format(new Date(seconds * 1000));
    }

    private static String minute(long seconds) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(seconds * 1000));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void select(NewHistoryDataActivity history, int position) {
        ((ViewPager) history.findViewById(R.id.view_pager)).setCurrentItem(position);
        idle(100);
    }

    @Test
    public void showsLocalAndUploadedResultsOfEachKindAndOpensTheirReports() {
        logInNewUser();
        long test1 = at(3, 9, 0), test2 = at(1, 20, 30), ball1 = at(2, 15, 0), ball2 = at(1, 16, 0);
        // Status results are shown by mental stress index: 40 and 62 land in different levels, and
        // the rows are listed newest first.
        upload(result("状态检测", Engine.REPORT_TYPE_TEST, test1, 70, 40));
        keepLocally(result("状态检测", Engine.REPORT_TYPE_TEST, test2, 60, 62), 0);
        TrainingResult game = result("积极情绪", Engine.REPORT_TYPE_GAME, ball2, 82, 35);
        game.setGamescore(1280);
        upload(game);
        keepLocally(result("积极情绪", Engine.REPORT_TYPE_GAME, ball1, 58, 35), 4);

        NewHistoryDataActivity history = openHistory();
        waitFor(() -> rows(history, 0).size() == 2);
        assertEquals(Arrays.asList(minute(test2) + " | 5分钟 | 高", minute(test1) + " | 5分钟 | 适中"), rows(history, 0));
        assertEquals(byDay(day(test1) + "=40.0", day(test2) + "=62.0"), chart(history, 0));

        // The second row is test1, the uploaded one, so its report shows the uploaded values 40
        // and 72.
        list(history, 0).getChildAt(1).performClick();
        Intent report = nextScreen();
        assertEquals(TestResultActivity.class.getName(), report.getComponent().getClassName());
        TestResultActivity testReport = start(report);
        assertEquals("40", text(testReport, R.id.mental_stress_score));
        assertEquals("72", text(testReport, R.id.heart_score));
        assertEquals("5分钟", text(testReport, R.id.training_duration_score));

        select(history, 4);
        waitFor(() -> rows(history, 4).size() == 2);
        // The game page shows each result's score, 82 and 58.
        assertEquals(Arrays.asList(minute(ball2) + " | 5分钟 | 82", minute(ball1) + " | 5分钟 | 58"), rows(history, 4));
        assertEquals(byDay(day(ball1) + "=58.0", day(ball2) + "=82.0"), chart(history, 4));
        // The first row is the uploaded game with its game score of 1280.
        list(history, 4).getChildAt(0).performClick();
        report = nextScreen();
        assertEquals(TrainReportActivity.class.getName(), report.getComponent().getClassName());
        TrainReportActivity gameReport = start(report);
        idle(1000);
        assertEquals("积极情绪", ((androidx.appcompat.widget.Toolbar) gameReport.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("练习得分：82", text(gameReport, R.id.score_txt));
        assertTrue(gameReport.findViewById(R.id.training_gamescore_layout).isShown());
        assertEquals("1280", text(gameReport, R.id.training_gamescore_txt));
        assertEquals("好", text(gameReport, R.id.training_gamescore_level));
        assertTrue(gameReport.findViewById(R.id.test_score_progress).isShown());
    }

    @Test
    public void cloudRowsFollowTheDaysSinceTheLastSyncAndEachDayIsAveraged() {
        logInNewUser();
        long[] starts = {at(5, 8, 0), at(2, 20, 0), at(1, 9, 0), at(1, 10, 0)};
        int[] scores = {50, 70, 60, 90};
        for (int i = 0; i < starts.length; i++) {
            uploadAsYoga(result("心灵瑜伽", null, starts[i], scores[i], 0));
        }
        // The last sync is set to 25 hours ago.
        SPUtil.saveDataSyncTime(app, "心灵瑜伽", System.currentTimeMillis() - (DAY + 3600) * 1000);

        NewHistoryDataActivity history = openHistory();
        select(history, 1);
        // one day since the last sync asks for three rows, the newest uploads
        waitFor(() -> rows(history, 1).size() == 3);
        assertEquals(Arrays.asList(minute(starts[3]) + " | 5分钟 | 90", minute(starts[2]) + " | 5分钟 | 60",
                minute(starts[1]) + " | 5分钟 | 70"), rows(history, 1));
        // starts[2] and starts[3] fall on the same day, so that day's point is (60 + 90) / 2 = 75.
        assertEquals(byDay(day(starts[1]) + "=70.0", day(starts[2]) + "=75.0"), chart(history, 1));
        leaveHistory();

        // the rows already fetched are kept; two days since the sync bring the older one as well, once each
        SPUtil.saveDataSyncTime(app, "心灵瑜伽", System.currentTimeMillis() - (2 * DAY + 3600) * 1000);
        NewHistoryDataActivity again = openHistory();
        select(again, 1);
        waitFor(() -> rows(again, 1).size() == 4);
        assertEquals(minute(starts[0]) + " | 5分钟 | 50", rows(again, 1).get(3));
        // Half a second more shows the extra fetch added no duplicate rows.
        idle(500);
        assertEquals(4, rows(again, 1).size());
    }

    @Test
    public void localRowsAreTheNewestThirtyFinishedOnes() {
        logInNewUser();
        // Rows from 1 to 31 days ago at 10:00, plus an unfinished one today at 00:05, which makes
        // it the newest.
        for (int i = 1; i <= 31; i++) {
            keepLocally(result("状态检测", Engine.REPORT_TYPE_TEST, at(i, 10, 0), 70, 40), 0);
        }
        TrainingResult unfinished = result("状态检测", Engine.REPORT_TYPE_TEST, at(0, 0, 5), 70, 40);
        unfinished.setFinishFlag(0);
        keepLocally(unfinished, 0);

        NewHistoryDataActivity history = openHistory();
        // The sync time is set once the page's fetch has finished.
        waitFor(() -> SPUtil.getDataSyncTime(app, "状态检测") > 0);
        List<String> rows = rows(history, 0);
        // the 30 newest rows, of which the unfinished one is left out
        assertEquals(29, list(history, 0).getAdapter().getItemCount());
        assertEquals(minute(at(1, 10, 0)) + " | 5分钟 | 适中", rows.get(0));
    }

    @Test
    public void anEmptyHistoryShowsNoData() {
        logInNewUser();
        NewHistoryDataActivity history = openHistory();
        // One title per page, seven in all.
        assertEquals(7, ((RecyclerView) history.findViewById(R.id.titles)).getAdapter().getItemCount());
        waitFor(() -> SPUtil.getDataSyncTime(app, "状态检测") > 0);
        assertTrue(page(history, 0).findViewById(R.id.no_data).isShown());
        assertEquals(0, list(history, 0).getAdapter().getItemCount());
        assertTrue(chart(history, 0).isEmpty());
        select(history, 5);
        // Selecting page 5 starts its own fetch, which sets its own sync time.
        waitFor(() -> SPUtil.getDataSyncTime(app, "心流学习") > 0);
        assertTrue(page(history, 5).findViewById(R.id.no_data).isShown());
        assertEquals(0, list(history, 5).getAdapter().getItemCount());
    }

    @Test
    public void aRefusedTokenLeavesTheLocalRowsAndAsksAgainOnTheNextVisitOfThePage() {
        logInNewUser();
        long uploaded = at(2, 9, 0), local = at(1, 9, 0);
        upload(result("状态检测", Engine.REPORT_TYPE_TEST, uploaded, 70, 40));
        keepLocally(result("状态检测", Engine.REPORT_TYPE_TEST, local, 70, 62), 0);
        String token = TalvizoContext.getInstance().getToken();
        // A prefixed token is one the server refuses.
        TalvizoContext.getInstance().updateToken("expired" + token);

        NewHistoryDataActivity history = openHistory();
        // The loading dialog leaving marks the end of the failed fetch.
        waitFor(() -> history.getSupportFragmentManager().findFragmentByTag("loading_dialog") == null);
        assertEquals(Arrays.asList(minute(local) + " | 5分钟 | 高"), rows(history, 0));
        // A failed fetch leaves the sync time at 0, so the page asks again later.
        assertEquals(0, SPUtil.getDataSyncTime(app, "状态检测"));

        TalvizoContext.getInstance().updateToken(token);
        // Switching away and back is the next visit, which fetches again with the restored token.
        select(history, 1);
        select(history, 0);
        waitFor(() -> rows(history, 0).size() == 2);
        assertTrue(SPUtil.getDataSyncTime(app, "状态检测") > 0);
    }
}
