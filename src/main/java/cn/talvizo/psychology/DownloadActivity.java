/*
 * Downloads a queue of files one at a time, then moves the user on according to the integer "from"
 * passed in the launching intent. The intent supplies a serializable list of file names.
 * downloadNext always takes the head of that list and uses getDownloadUrl to pick a source:
 * resource packs start a DownloadTask directly, while game and app files first ask a version
 * endpoint for the real URL through Volley. Each completed task removes the head and calls
 * downloadNext again on the UI thread, so the list shrinks until it is empty and onDownloadOver
 * runs. The network type and a confirmation dialog gate each start, and stalls and failed lookups
 * feed two separate retry counters shown in tvReconnectHint.
 */
package cn.talvizo.psychology;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.network.RequestManager;
import cn.talvizo.psychology.update.UpdateChecker;
import cn.talvizo.psychology.update.UpdateEventHandler;
import cn.talvizo.psychology.utils.FileUtils;
import cn.talvizo.psychology.utils.MathUtils;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.Util;
import cn.talvizo.psychology.utils.download.DownloadTask;
import cn.talvizo.psychology.utils.download.ResourceUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;

import java.io.File;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Handles clicks on its own finish and open buttons and the positive button of its confirmation
 * dialog.
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener, IPositiveButtonDialogListener {
    public final static String TAG = DownloadActivity.class.getSimpleName();
    /**
     * Fixed target for the app package in the public downloads directory. onDownloadOver installs
     * from this same path, so the two must stay in sync.
     */
    private static final String DOWNLOAD_APK_PATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS) + "/psychology_jxb.apk";
    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;
    @InjectView(R.id.progress_data)
    TextView progressData;
    @InjectView(R.id.start_or_pause)
    ImageView startOrPause;
    @InjectView(R.id.progress_percent)
    TextView progressPercent;
    @InjectView(R.id.tv_download_count)
    TextView tvDownloadCount;
    @InjectView(R.id.tv_download_reconnect_hint)
    TextView tvReconnectHint;
    @InjectView(R.id.tv_download_title)
    TextView tvDownloadTitle;
    @InjectView(R.id.iv_download_icon)
    ImageView ivDownloadIcon;
    @InjectView(R.id.btn_download_finish)
    Button btnFinish;
    @InjectView(R.id.btn_download_open)
    Button btnOpen;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Files still to fetch. Element 0 is the one in progress; downloadNext reads it and only
     * onComplete removes it.
     */
    private List<String> downloadList;
    /**
     * The current worker. It is replaced on every downloadFile call and cancelled on pause, stall,
     * destroy or finish.
     */
    private DownloadTask downloadTask;
    /**
     * Set only by the dialog's positive button. Once true, later starts skip the network-type
     * check.
     */
    private boolean dataDownloadConfirmed = false;
    /**
     * Becomes true when the app package finishes, which makes the 71 branch of onDownloadOver
     * install it instead of showing the completed screen.
     */
    private boolean containsApp;
    /**
     * Counts failed version lookups. It returns to 0 after the third failure, after a good lookup,
     * or when the user taps the start/pause toggle.
     */
    private int failedTimes = 0;
    /**
     * Routing code from the intent, -1 when absent. It chooses the resource prefix, whether the
     * content dialog is shown and where onDownloadOver goes.
     */
    private int from;
    /**
     * 1-based position shown in the count text. fileCount keeps the original list size while
     * downloadList shrinks.
     */
    private int currentIndex = 1;
    private int fileCount;
    /**
     * When false, the finish button also sends the task to the back. Only the no-apk branch of
     * onDownloadOver recomputes it.
     */
    private boolean finishToBackground = true;

    /**
     * Clears the lookup failure count and the hint only when there was a failure, so a run without
     * errors never posts to the UI thread.
     */
    private void resetReconnectHint() {
        if (tvReconnectHint != null && failedTimes > 0) {
            failedTimes = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvReconnectHint.setText("");
                }
            });
        }
    }

    /**
     * Stall restarts since the last reset. retryConnect gives up once it has reached 5.
     */
    int reconnectCount = 0;

    /**
     * Skips the post when there is nothing to clear, that is when the count is zero and the hint
     * is empty or absent. The counter is zeroed inside the Runnable, so it changes on the UI
     * thread, where retryConnect also reads it.
     */
    private void resetReconnectCount() {
        if (reconnectCount == 0 && (tvReconnectHint == null || tvReconnectHint.getText().equals(""))) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reconnectCount = 0;
                tvReconnectHint.setText("");
            }
        });

    }

    /**
     * Runs once the list is empty and chooses the next screen from "from". The 71 branch deals
     * with the app package, the three media ranges reopen MusicPlayActivity with reload set, and
     * every other value starts the game activity.
     */
    private void onDownloadOver() {
        Log.d(TAG, "downloadOver  from ==  " + from);
        // Only this branch reads containsApp.
        if (from == 71) {
            Log.d(TAG, "downloadOver  isContainApp ==  " + containsApp);
            if (containsApp) {
                // Installs from DOWNLOAD_APK_PATH and closes this screen at once.
                UpdateEventHandler.installApk(this, DOWNLOAD_APK_PATH);
                finish();
            } else {
                Log.i(TAG, "download app: ---> no apk to install");
                // Without an app package the screen switches to its finished state: the count text
                // shows the total, the title shows success, the icon is selected, the finish and
                // open buttons appear and the toggle is hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // %2d pads to two characters, so a fileCount of 3 prints as " 3".
                        tvDownloadCount.setText(String.format("共%2d个文件，已完成。", fileCount));
                        tvDownloadTitle.setText(getString(R.string.download_title_successful));
                        ivDownloadIcon.setSelected(true);
                        btnFinish.setVisibility(View.VISIBLE);
                        btnOpen.setVisibility(View.VISIBLE);
                        startOrPause.setVisibility(View.INVISIBLE);
                    }
                });
                // Stores the result of isAppInForeground at completion. The finish button uses it
                // to decide whether to also move the task back.
                finishToBackground = isAppInForeground();
                // Brings this task to the front so the finished screen is visible. The null check
                // covers getSystemService returning null.
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                }

            }

        } else if (from == 20 || from == 21 || from == 22) {
            // Adds "from" to the shared active id collection before the player is reopened with
            // reload set.
            ResourceUtils.getActiveIds().add(from);
            Intent intent = new Intent(DownloadActivity.this, MusicPlayActivity.class);
            intent.putExtra("from", from);
            intent.putExtra("reload", true);
            startActivity(intent);
            DownloadActivity.this.finish();
        } else if (from >= 31 && from <= 41) {
            ResourceUtils.getActiveIds().add(from);
            Intent intent = new Intent(DownloadActivity.this, MusicPlayActivity.class);
            intent.putExtra("from", from);
            intent.putExtra("reload", true);
            startActivity(intent);
            DownloadActivity.this.finish();
        } else if (from >= 10 && from <= 14) {
            ResourceUtils.getActiveIds().add(from);
            Intent intent = new Intent(DownloadActivity.this, MusicPlayActivity.class);
            intent.putExtra("from", from);
            intent.putExtra("reload", true);
            startActivity(intent);
            DownloadActivity.this.finish();

        } else {
            // Everything else is a game that runs from its obb package
            Intent intent = new Intent(DownloadActivity.this, AppActivity.class);
            // Game ids 1 to 6 map to the same obb names as getGameIdByFileName. Any other value
            // leaves both strings empty, so obb_path becomes just the obb directory.
            String gameName = "";
            String obbFileName = "";
            switch (from) {
                case 1: {
                    gameName = "yoga_jxb";
                    obbFileName = "game_yoga_jxb.obb";
                }
                break;
                case 2: {
                    gameName = "sleepingbee_jxb";
                    obbFileName = "game_sleepingbee_jxb.obb";
                }
                break;
                case 3: {
                    gameName = "lotusofsoul_jxb";
                    obbFileName = "game_lotusofsoul_jxb.obb";
                }
                break;
                case 4: {
                    gameName = "colorball_jxb";
                    obbFileName = "game_colorball_jxb.obb";
                }
                break;
                case 5: {
                    gameName = "gomoku_jxb";
                    obbFileName = "game_gomoku_jxb.obb";
                }
                break;
                case 6: {
                    gameName = "shooting_jxb";
                    obbFileName = "game_shooting_jxb.obb";
                }
                break;

            }
            String obbDirPath = FileUtils.getObbDirPath(this);
            // Without an obb directory the game can't be located, so a toast is shown and this
            // screen stays open.
            if (obbDirPath == null) {
                Toast.makeText(this, R.string.hint_not_obb_dir, Toast.LENGTH_SHORT).show();
                return;
            }
            // obbDirPath is joined directly to the file name, so it must already end with a
            // separator. downloadNext builds the download target the same way.
            intent.putExtra("obb_path", obbDirPath + obbFileName);
            intent.putExtra("game_name", gameName);
            // The game receives "from" as test_type, which equals its game id.
            intent.putExtra("test_type", from);
            Log.d(TAG, String.format("准备运行>>> PATH ={%s},  GAME_NAME={%s} , TEST_TYPE ={%d}  ", obbDirPath + obbFileName, gameName, from));
            startActivity(intent);
            finish();
        }
    }


    /**
     * Inverse of the switch in onDownloadOver: maps an obb file name to game id 1 to 6 and throws
     * IllegalArgumentException for any other name, including the app package. onComplete calls it
     * only for non-resource files that are not the app package.
     */
    static int getGameIdByFileName(String fileName) {
        switch (fileName) {
            case "game_yoga_jxb.obb":
                return 1;
            case "game_sleepingbee_jxb.obb":
                return 2;
            case "game_lotusofsoul_jxb.obb":
                return 3;
            case "game_colorball_jxb.obb":
                return 4;
            case "game_gomoku_jxb.obb":
                return 5;
            case "game_shooting_jxb.obb":
                return 6;
        }
        throw new IllegalArgumentException("illegal fileName");
    }

    /**
     * Returns version keys 0 to 4 for five of the games. The shooting game and every other name
     * get "", which onComplete treats as having no version to save.
     */
    static String getGameVersionKey(String fileName) {
        switch (fileName) {
            case "game_yoga_jxb.obb":
                return UpdateChecker.gameVersionKeys[0];
            case "game_sleepingbee_jxb.obb":
                return UpdateChecker.gameVersionKeys[1];
            case "game_lotusofsoul_jxb.obb":
                return UpdateChecker.gameVersionKeys[2];
            case "game_colorball_jxb.obb":
                return UpdateChecker.gameVersionKeys[3];
            case "game_gomoku_jxb.obb":
                return UpdateChecker.gameVersionKeys[4];
        }
        return "";
    }

    /**
     * Makes the directory setup and asset copies run once per activity instance, even when many
     * resource files are queued.
     */
    boolean resourceInitialized = false;

    /**
     * Creates the data directory with "mind" and "game" subfolders and copies mind.pk and game.pk
     * from assets when they are missing. Resource downloads are written into "mind", so that
     * folder must exist before the first such task starts.
     */
    private void initResourceDirs() {
        if (resourceInitialized) return;
        resourceInitialized = true;
        String home = TalvizoContext.getInstance().getDataPath();
        Log.e(TAG, " initResource filePath =  " + home);
        File resourceFolder = new File(home);
        if (!resourceFolder.exists()) {
            resourceFolder.mkdirs();
        }
        File mindFolder = new File(resourceFolder, "mind");
        if (!mindFolder.exists()) {
            mindFolder.mkdir();
        }
        File gameFolder = new File(resourceFolder, "game");
        if (!gameFolder.exists()) {
            gameFolder.mkdir();
        }
        if (!FileUtils.fileExists(mindFolder.getAbsolutePath() + "/mind.pk")) {
            FileUtils.copyAssetToDir(this, mindFolder.getAbsolutePath(), "mind.pk");
        }
        if (!FileUtils.fileExists(gameFolder.getAbsolutePath() + "/game.pk")) {
            FileUtils.copyAssetToDir(this, gameFolder.getAbsolutePath(), "game.pk");
        }

    }

    /**
     * Sets up the toolbar, the initial progress text and the click handlers. handleIntent must run
     * first because the count text here uses fileCount.
     */
    private void initViews() {
        toolbar.setTitle(R.string.back);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        setSupportActionBar(toolbar);
        progressBar.setProgress(0);
        btnFinish.setOnClickListener(this);
        btnOpen.setOnClickListener(this);
        progressPercent.setText("0%");
        tvDownloadCount.setText(String.format("共%2d个文件，当前为第%2d个。", fileCount, currentIndex));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // An activated toggle means a download is running, since downloadNext sets it. A tap while
        // activated cancels the task; any other tap goes through the same network check as
        // onCreate.
        startOrPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startOrPause.isActivated()) {
                    if (downloadTask != null) {
                        downloadTask.cancel();
                    }
                    startOrPause.setActivated(false);
                } else {
                    startDownloadIfAllowed(DownloadActivity.this);
                }
                // Any manual toggle clears both retry counters and the hint, so the next run gets
                // a full set of attempts.
                resetReconnectCount();
                resetReconnectHint();
            }
        });
    }


    /**
     * Sorts a file name into a source. Known game obb names get their version-info endpoint, the
     * app package gets the marker "app_file", and any other non-empty name gets "res_file". A null
     * or empty name gives "", which downloadNext ignores.
     */
    static String getDownloadUrl(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        Log.e(TAG, "queryFileUrl  insert name >>>>" + fileName);
        String url = null;
        switch (fileName) {
            case "game_yoga_jxb.obb":
                url = "https://api.mindapp.example:8086/app/version/yoga_jxb";
                break;
            case "game_sleepingbee_jxb.obb":
                url = "https://api.mindapp.example:8086/app/version/sleepingbee_jxb";
                break;
            case "game_colorball_jxb.obb":
                url = "https://api.mindapp.example:8086/app/version/colorball_jxb";
                break;
            case "game_lotusofsoul_jxb.obb":
                url = "https://api.mindapp.example:8086/app/version/lotusofsoul_jxb";
                break;
            case "game_gomoku_jxb.obb":
                url = "https://api.mindapp.example:8086/app/version/gomoku_jxb";
                break;
            case "game_shooting_jxb.obb":
                url = "https://api.mindapp.example:8086/app/version/shooting_jxb";
                break;
            case "psychology_jxb.apk":
                url = "app_file";
                break;
            default:
                url = "res_file";
                break;
        }
        Log.e(TAG, "queryFileUrl  return  url >>>>" + url);
        return url;
    }

    /**
     * Runs on the UI thread when a task stalls. Each call cancels the task and restarts the head
     * file through downloadNext. On the sixth stall the count is already 5, so it shows the
     * failure text, marks the toggle stopped and returns instead.
     */
    private void retryConnect() {
        if (reconnectCount == 5) {
            tvReconnectHint.setText(getResources().getString(R.string.connect_fail));
            if (downloadTask != null) {
                startOrPause.setActivated(false);
                downloadTask.cancel();
            }
            return;
        }
        reconnectCount++;
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        // The hint puts the attempt number between two string resources, for example 3 on the
        // third restart.
        tvReconnectHint.setText(getResources().getString(R.string.reconnect_hint_1) +
                reconnectCount + getResources().getString(R.string.reconnect_hint_2));
        downloadNext();
    }

    /**
     * Reads the file list and the routing code. The list extra is required, because size() is
     * taken right away.
     */
    private void handleIntent() {
        downloadList = (List<String>) getIntent().getSerializableExtra("download_list");
        from = getIntent().getIntExtra("from", -1);
        fileCount = downloadList.size();

    }

    /**
     * Both buttons close the screen. Finish also sends the task back when finishToBackground is
     * false.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_download_finish: {
                finish();
                if (!finishToBackground) {
                    moveTaskToBack(true);
                }

                break;
            }
            case R.id.btn_download_open: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Keeps the screen on while files download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Order matters: handleIntent fills fileCount and "from", initViews uses fileCount, and
        // startDownloadIfAllowed uses "from" and the views.
        handleIntent();
        initViews();
        startDownloadIfAllowed(this);
    }

    /**
     * Network type 1, or an earlier confirmation, starts directly, except that the two media
     * ranges always show the content dialog and wait for its positive button. Type 2 asks for
     * confirmation, and any other type only shows a toast. Looking the dialog up by the tag
     * "data_download" keeps a repeated call from stacking a second copy.
     */
    private void startDownloadIfAllowed(AppCompatActivity activity) {
        if (Util.Network.getNetworkType(activity) == 1 || dataDownloadConfirmed) {
            // Cleared before branching, so the toggle reads as stopped until downloadNext sets it
            // again.
            startOrPause.setActivated(false);
            if (from >= 10 && from <= 14) {
                SimpleDialogFragment simpleDialogFragment = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag("data_download");
                if (simpleDialogFragment == null)
                    SimpleDialogFragment.createBuilder(this, this.getSupportFragmentManager()).setMessage("点击下载,  包含所有脑波冥想内容.").setPositiveButtonText(R.string.dialog_button_download).setNegativeButtonText(R.string.cancel).setRequestCode(1100).setTag("data_download").show();
                // Any running task is cancelled while the dialog is open; the positive button
                // restarts from the list head.
                if (downloadTask != null) {
                    downloadTask.cancel();
                }
            } else if (from >= 31 && from <= 41) {
                SimpleDialogFragment simpleDialogFragment = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag("data_download");
                if (simpleDialogFragment == null)
                    SimpleDialogFragment.createBuilder(this, this.getSupportFragmentManager()).setMessage("点击下载,  包含所有正念冥想内容.").setPositiveButtonText(R.string.dialog_button_download).setNegativeButtonText(R.string.cancel).setRequestCode(1100).setTag("data_download").show();
                if (downloadTask != null) {
                    downloadTask.cancel();
                }
            } else {
                downloadNext();
            }
        } else {
            if (Util.Network.getNetworkType(activity) == 2) {
                SimpleDialogFragment simpleDialogFragment = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag("data_download");
                if (simpleDialogFragment == null)
                    SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager()).setMessage(R.string.data_download).setPositiveButtonText(R.string.dialog_button_download).setNegativeButtonText(R.string.cancel).setRequestCode(1100).setTag("data_download").show();
                else
                    Log.d(TAG, "show boolean : " + simpleDialogFragment.getShowsDialog());
            } else {
                Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending Volley lookups tagged with TAG and stops the worker, so neither keeps
        // running after the screen is gone.
        RequestManager.getInstance(this).cancelAll(TAG);
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the task only when the activity is finishing; an ordinary pause leaves the
        // download running.
        if (isFinishing()) {
            if (downloadTask != null) {
                downloadTask.cancel();
                downloadTask = null;
            }
        }
    }

    /**
     * Starts one DownloadTask that writes to path and wires up its callbacks. isResource, fileName
     * and version decide what onComplete records.
     */
    void downloadFile(String url, final String fileName, final String path, final boolean isResource, final int version) {
        // Old download host is served by the current one
        url = url.replaceAll("download.legacy-mind.example", "api.mindapp.example");
        downloadTask = new DownloadTask(url, path);
        downloadTask.setListener(new DownloadTask.DownloadListener() {
            @Override
            public void onStalled() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retryConnect();
                    }
                });
            }

            @Override
            public void onRetry() {
                // A retry reported by the task clears the stall counter and the hint.
                resetReconnectCount();
            }

            @Override
            public void onComplete() {
                // Strips ".tmp" to get the final name. The app package path has no ".tmp", so
                // there renamed equals path.
                String renamed = path.replace(".tmp", "");
                FileUtils.renameFile(path, renamed);
                // Only non-resource files record anything. Games with a version key save the
                // version under that key and mark their id active, the app package sets
                // containsApp, and the shooting game only marks its id.
                if (!isResource) {
                    if (!TextUtils.isEmpty(getGameVersionKey(fileName))) {
                        SPUtil.saveIntSetting(DownloadActivity.this, getGameVersionKey(fileName), version);
                        ResourceUtils.getActiveIds().add(getGameIdByFileName(fileName));
                    } else if ("psychology_jxb.apk".equals(fileName)) {
                        containsApp = true;

                    } else {
                        ResourceUtils.getActiveIds().add(getGameIdByFileName(fileName));
                    }
                }
                // The finished task is cancelled before the head is removed and the next download
                // starts.
                downloadTask.cancel();
                // Removing the head is what moves the queue forward, because downloadNext always
                // reads index 0.
                downloadList.remove(0);
                // currentIndex rises only while files remain, so 3 files show positions 1, 2 and 3
                // but never 4.
                if (downloadList.size() > 0) {
                    currentIndex++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tvDownloadCount != null)
                                tvDownloadCount.setText(String.format("共%2d个文件，当前为第%2d个。", fileCount, currentIndex));
                        }
                    });
                }
                Log.d(TAG, "DownloadTask.DownloadListene  to downloadOnce");
                // downloadNext runs on the UI thread because it changes the toggle and may show
                // toasts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadNext();
                    }
                });
            }

            @Override
            public void onProgress(final int curSize, final int totalSize) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A negative total means the size is unknown, so the display is left as it
                        // is.
                        if (totalSize < 0) return;
                        // Converts bytes to megabytes rounded to one decimal, for example
                        // 5,242,880 bytes to 5.0M.
                        float downSize_M = MathUtils.round(curSize / 1048576f, 1);
                        float totalSize_M = MathUtils.round(totalSize / 1048576f, 1);
                        progressData.setText(downSize_M + "M/" + totalSize_M + "M");
                        // Computed in double, which avoids both integer division and int overflow
                        // of curSize times 100. For example, 2,621,440 of 5,242,880 gives 50.
                        int progress = (int) ((double) curSize / totalSize * 100.0);
                        progressBar.setProgress(progress);
                        progressPercent.setText(progress + "%");
                    }
                });
            }

            @Override
            public void onFileLength(int len) {
                Log.d("usertrack", "onDownloadFileSize -> " + len);
            }

            @Override
            public void onError(String errMessage) {
                Log.d(TAG, "onError -> " + errMessage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DownloadActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                        if (downloadTask != null)
                            downloadTask.interrupt();
                    }
                });
            }
        });
        if (!downloadTask.isAlive()) {
            downloadTask.start();
        }
    }

    /**
     * Starts the head file of the queue, or calls onDownloadOver when the queue is empty; a null
     * list does nothing. It is called again after each completion, each stall restart, each failed
     * lookup below the limit and from the dialog.
     */
    public void downloadNext() {
        if (downloadList == null) return;
        if (downloadList.size() == 0) {
            onDownloadOver();
            return;
        }
        final String fileName = downloadList.get(0);
        String url = getDownloadUrl(fileName);
        startOrPause.setActivated(true);
        // Resource files download straight from a prefix chosen by "from". They are written into
        // the "mind" folder with ".tmp" appended, with version 1. Like the obb path, getDataPath
        // must end with a separator for this join to work.
        if ("res_file".equals(url)) {
            initResourceDirs();
            String prefix = "";
            // && binds tighter than ||, so this reads as 31 to 41 or 10 to 14.
            if (from >= 31 && from <= 41 || from >= 10 && from <= 14) {
                prefix = "https://cdn.mindapp.example/00000app-res/res-pk/";

            } else {
                prefix = "https://api.mindapp.example:8086/api/test/appupdate/";
            }

            Log.e(TAG, "1URL=" + prefix + fileName);
            downloadFile(prefix + fileName, fileName, TalvizoContext.getInstance().getDataPath() + "mind/" + fileName + ".tmp", true, 1);
        } else if ("app_file".equals(url)) {
            File file = new File(DOWNLOAD_APK_PATH);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            Log.e(TAG, "2URL=" + url);
            JsonObjectRequest jsonObjectRequest =
                    new JsonObjectRequest(Request.Method.GET, "https://api.mindapp.example:8086/app/version/psychology_jxb",
                            createInfoListener(DOWNLOAD_APK_PATH, fileName), createErrorListener());
            RequestManager.getInstance(this).addToQueue(jsonObjectRequest, TAG);
        } else if (!TextUtils.isEmpty(url)) {
            String obbDirPath = FileUtils.getObbDirPath(this);
            if (TextUtils.isEmpty(obbDirPath)) {
                Toast.makeText(this, R.string.hint_not_obb_dir, Toast.LENGTH_SHORT).show();
                return;
            }
            Log.e(TAG, "3URL=" + url);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,
                    createInfoListener(obbDirPath + fileName + ".tmp", fileName), createErrorListener());
            RequestManager.getInstance(this).addToQueue(jsonObjectRequest, TAG);
        }
    }

    /**
     * Builds the Volley success handler for a version lookup. An errorCode of 200 means data holds
     * url, version and name: the download starts with that url and version, the version is also
     * saved under the returned name, and the failure hint is cleared. Any other code goes to the
     * error listener as a VolleyError and counts toward the three-failure limit. A JSONException
     * is only printed.
     */
    public Response.Listener<JSONObject> createInfoListener(final String path, final String fileName) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.i("usertrack", "update:" + response.toString());
                    int errorCode = response.getInt("errorCode");
                    if (errorCode == 200) {
                        JSONObject data = response.getJSONObject("data");
                        Log.e(TAG, "getFileInfoSuccess : ---> + url : " + data.getString("url"));
                        Log.e(TAG, "getFileInfoSuccess : ---> + version : " + data.getInt("version"));
                        Log.e(TAG, "getFileInfoSuccess : ---> + name : " + data.getString("name"));
                        downloadFile(data.getString("url"), fileName, path, false, data.getInt("version"));
                        SPUtil.saveIntSetting(DownloadActivity.this, data.getString("name"), data.getInt("version"));
                        resetReconnectHint();
                    } else {
                        Log.i(TAG, "code != 200 onResponse: ---> need reconnect");
                        createErrorListener().onErrorResponse(new VolleyError(response.toString()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Each failed lookup raises failedTimes and retries the head file through downloadNext.
     * Failures 1 and 2 retry; on failure 3 it shows the timeout hint, marks the toggle stopped and
     * resets the count to 0, so a later manual start gets three fresh attempts.
     */
    public Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.w(TAG, "getGameFileInfoFail onErrorResponse: failedTimes : ---> " + failedTimes);
                failedTimes++;
                if (failedTimes < 3) {
                    downloadNext();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvReconnectHint.setText(getResources().getString(
                                    R.string.download_timeout));
                            startOrPause.setActivated(false);
                        }
                    });
                    failedTimes = 0;
                }
            }
        };
    }

    /**
     * The confirmation dialog uses request code 1100. Its positive button records consent and
     * calls downloadNext directly, not startDownloadIfAllowed, so the dialog is not shown again.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == 1100) {
            dataDownloadConfirmed = true;
            downloadNext();
        }

    }
}
