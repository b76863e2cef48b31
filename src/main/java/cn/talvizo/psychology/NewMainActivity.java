/*
 * Runs the app's main screen: a navigation drawer of account actions, a grid of tiles that each
 * open a numbered module page through RunModule, a Bluetooth status bar, and a battery icon in the
 * options menu. onCreate builds the views, starts the hourly auth check and, after a short delay,
 * refreshes the bundled mind package and requests sensor permissions. The avatar flow chains
 * permission check, camera or gallery, crop, local save, multipart upload and reload. Otto events
 * drive the device state, user info and a background thread that uploads stored test results one
 * at a time, each waiting for its response. Each resume checks game versions against the server
 * and deletes outdated expansion files.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.event.bt.BTDeviceState;
import cn.talvizo.psychology.mind.Exception.EngineSensorException;
import cn.talvizo.psychology.mind.Exception.InvalidSensorStateException;
import cn.talvizo.psychology.mind.engine.BinaWave;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.engine.HrvPower;
import cn.talvizo.psychology.mind.engine.HrvValue;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.mind.event.SensorEventListener;
import cn.talvizo.psychology.mind.thread.ConnectWorker;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.RequestManager;
import cn.talvizo.psychology.network.request.DeviceBindingRequest;
import cn.talvizo.psychology.network.request.DeviceBindingResponse;
import cn.talvizo.psychology.network.request.GetUserInfoRequest;
import cn.talvizo.psychology.network.request.GetUserInfoResponse;
import cn.talvizo.psychology.network.request.HistoryDataRequest2;
import cn.talvizo.psychology.network.request.UploadTestingDataResponse;
import cn.talvizo.psychology.update.UpdateChecker;
import cn.talvizo.psychology.utils.CiooAuth;
import cn.talvizo.psychology.utils.CircleTransfrom;
import cn.talvizo.psychology.utils.Constants;
import cn.talvizo.psychology.utils.FileProvider7;
import cn.talvizo.psychology.utils.FileUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import cn.talvizo.psychology.utils.HintController;
import cn.talvizo.psychology.utils.MakeCircleImage;
import cn.talvizo.psychology.utils.MyLog;
import cn.talvizo.psychology.utils.PermissionsChecker;
import cn.talvizo.psychology.utils.PrivacyActivity2;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.Send2WX;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.UnsubscribeActivity;
import cn.talvizo.psychology.utils.Util;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.google.android.material.navigation.NavigationView;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

@RequiresApi
public class NewMainActivity extends EngineActivity implements View.OnClickListener, SensorEventListener {

    /**
     * initViews looks the toolbar, title icon and title text up again with findViewById, so these
     * references end up pointing to the views of the current content layout.
     */
    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.title_bar_icon)
    ImageView titleBarIcon;
    @InjectView(R.id.title_bar_introduce)
    TextView titleBarText;
    @InjectView(R.id.drawer_layout)
    DrawerLayout drawer;

    @InjectView(R.id.nav_view)
    NavigationView navigationView;

    /**
     * Download-hint markers, one per module tile. initViews may replace the yoga, bee, colour ball
     * and lotus markers with update-hint views, then hands all markers to HintController in four
     * arrays: games, brain programs, hypnosis and meditation, and mindfulness.
     */
    @InjectView(R.id.iv_downlaod_hint_yoga)
    View mHintYoga;
    @InjectView(R.id.iv_downlaod_hint_bee)
    View mHintBee;
    @InjectView(R.id.iv_download_hint_color_ball)
    View mHintColorBall;
    @InjectView(R.id.iv_download_hint_lotus)
    View mHintLotus;
    @InjectView(R.id.iv_download_hint_gomoku)
    View mHintGomoku;
    @InjectView(R.id.iv_download_hint_shooting)
    View mHintShooting;
    @InjectView(R.id.iv_downlaod_hint_brain_hypnosis)
    View mHintBrainHypnosis;
    @InjectView(R.id.iv_downlaod_hint_meditation_relax)
    View mHintMeditation_relax;
    @InjectView(R.id.iv_downlaod_hint_meditation_anxiety)
    View mHintMeditation_anxiety;

    @InjectView(R.id.iv_downlaod_hint_brain_program1)
    View mHintBrain_program1;
    @InjectView(R.id.iv_downlaod_hint_brain_program2)
    View mHintBrain_program2;
    @InjectView(R.id.iv_downlaod_hint_brain_program3)
    View mHintBrain_program3;
    @InjectView(R.id.iv_downlaod_hint_brain_program4)
    View mHintBrain_program4;
    @InjectView(R.id.iv_downlaod_hint_brain_program5)
    View mHintBrain_program5;

    @InjectView(R.id.iv_downlaod_hint_mindfulness1)
    View mHintMindfulness1;
    @InjectView(R.id.iv_downlaod_hint_mindfulness2)
    View mHintMindfulness2;
    @InjectView(R.id.iv_downlaod_hint_mindfulness3)
    View mHintMindfulness3;
    @InjectView(R.id.iv_downlaod_hint_mindfulness4)
    View mHintMindfulness4;
    @InjectView(R.id.iv_downlaod_hint_mindfulness5)
    View mHintMindfulness5;
    @InjectView(R.id.iv_downlaod_hint_mindfulness6)
    View mHintMindfulness6;
    @InjectView(R.id.iv_downlaod_hint_mindfulness7)
    View mHintMindfulness7;
    @InjectView(R.id.iv_downlaod_hint_mindfulness8)
    View mHintMindfulness8;
    @InjectView(R.id.iv_downlaod_hint_mindfulness9)
    View mHintMindfulness9;
    @InjectView(R.id.iv_downlaod_hint_mindfulness10)
    View mHintMindfulness10;
    @InjectView(R.id.iv_downlaod_hint_mindfulness11)
    View mHintMindfulness11;
    /**
     * The avatar inside the navigation header. It isn't injected because it lives in the header
     * view, so initViews finds it there; Picasso loads into it, and its drawable is copied into
     * the title bar icon.
     */
    ImageView headPhoto;
    /**
     * Drives the repeating auth check with message code 10; it is created in initViews, first
     * triggered by checkForUpdates and cleared in onDestroy.
     */
    Handler refreshHandler;
    @InjectView(R.id.report)
    FrameLayout historyData;
    /**
     * Read from the launching intent's is_new_login_user extra; when true, checkForUpdates also
     * requests the user's info, which handleGetUserInfoResponse stores.
     */
    private boolean isNewLoginUser = false;

    @InjectView(R.id.color_ball)
    FrameLayout colorBall;
    @InjectView(R.id.bee_sleep)
    FrameLayout beeSleep;

    @InjectView(R.id.lotus)
    FrameLayout Lotus;
    @InjectView(R.id.quickRelax)
    FrameLayout quickRelax;
    @InjectView(R.id.quick_breath) // 呼吸
    FrameLayout quickBreath;

    @InjectView(R.id.gomoku) //五子棋
    FrameLayout gomoku;

    @InjectView(R.id.shooting) //射击
    FrameLayout shooting;

    @InjectView(R.id.brain_hypnosis) //脑催眠
    FrameLayout brainHypnosis;

    @InjectView(R.id.brain_program1)
    FrameLayout brain_program1;
    @InjectView(R.id.brain_program2)
    FrameLayout brain_program2;
    @InjectView(R.id.brain_program3)
    FrameLayout brain_program3;
    @InjectView(R.id.brain_program4)
    FrameLayout brain_program4;
    @InjectView(R.id.brain_program5)
    FrameLayout brain_program5;

    @InjectView(R.id.meditation_relax) //冥想放松
    FrameLayout meditationRelax;

    @InjectView(R.id.meditation_anxiety) //冥想焦虑
    FrameLayout meditationAnxiety;

    /**
     * Shown whenever no sensor is connected. Its visibility also serves as the connection flag:
     * btDeviceConnected sets it INVISIBLE, and the about_us click reports a connection only in
     * that state.
     */
    @InjectView(R.id.connect_bt)//连接蓝牙
    LinearLayout connectBt;

    @InjectView(R.id.bt_tips_txt)
    TextView btTipsTxt;

    @InjectView(R.id.last_score)
    TextView lastScore;

    @InjectView(R.id.test_linerlayout)
    LinearLayout testlinerlayout;

    @InjectView(R.id.id_mindfulness1) //正念
    FrameLayout mindfulness_program1;

    @InjectView(R.id.id_mindfulness2) //正念
    FrameLayout mindfulness_program2;

    @InjectView(R.id.id_mindfulness3) //正念
    FrameLayout mindfulness_program3;

    @InjectView(R.id.id_mindfulness4) //正念
    FrameLayout mindfulness_program4;

    @InjectView(R.id.id_mindfulness5) //正念
    FrameLayout mindfulness_program5;

    @InjectView(R.id.id_mindfulness6) //正念
    FrameLayout mindfulness_program6;

    @InjectView(R.id.id_mindfulness7) //正念
    FrameLayout mindfulness_program7;

    @InjectView(R.id.id_mindfulness8) //正念
    FrameLayout mindfulness_program8;

    @InjectView(R.id.id_mindfulness9) //正念
    FrameLayout mindfulness_program9;

    @InjectView(R.id.id_mindfulness10) //正念
    FrameLayout mindfulness_program10;

    @InjectView(R.id.id_mindfulness11) //正念
    FrameLayout mindfulness_program11;

    @InjectView(R.id.user_set)//用户设置
            RelativeLayout userSet;

    @InjectView(R.id.push_notification_level)
    RelativeLayout pushNotificationLevel;

    @InjectView(R.id.push_notification)
    ImageView pushNotification;

    @InjectView(R.id.version_update)//版本更新
            RelativeLayout versionUpdate;

    @InjectView(R.id.about_us)//关于我们
            RelativeLayout aboutUs;

    @InjectView(R.id.video)
            FrameLayout video;

    @InjectView(R.id.sendToWX)
    RelativeLayout sendToWX;

    @InjectView(R.id.system_info)
            RelativeLayout systemInfo;

    @InjectView(R.id.query_bind)//查询绑定
            RelativeLayout queryBind;

    @InjectView(R.id.my_fans)//我的粉丝
            RelativeLayout myFans;

    @InjectView(R.id.sign_out)//退出登录
            Button signOut;
    @InjectView(R.id.account_unsubscribe)//账号注销
            RelativeLayout accountUnsubscribe;
    @InjectView(R.id.version_code)//显示当前版本号
            TextView tvVersionCode;
    /**
     * Created in checkForUpdates during onCreate; the version_update click dereferences it, so it
     * has to exist before the drawer can be used.
     */
    UpdateChecker updateChecker;
    @InjectView(R.id.circle_imgview)
    ImageView circle_iv;

    @InjectView(R.id.agreement_privacy)
    TextView tv_agreement_privacy;

    @InjectView(R.id.agreement_user)
    TextView tv_agreement_user;
    /**
     * Time of the last back press that showed the exit toast, in milliseconds since the epoch;
     * zero until the first press.
     */
    private long lastBackPressTime;

    /**
     * Stays null until the end of initViews, which is why onResume checks it before use.
     */
    private HintController hintController;
    /**
     * Created in onCreate; the permission helpers post to it only while it is non-null, so they do
     * nothing after onDestroy has cleared it.
     */
    private Handler handler;

    /**
     * The stored result being uploaded right now. It is shared between DataUploadTask's thread,
     * which sets it, and handleUploadTestingDataResponse, which deletes it on success and clears
     * it.
     */
    private TestingResult pendingResult;
    /**
     * The one running upload task, or null. Its object monitor is what the task waits on and what
     * the response handler notifies, and a null value lets startUploadData launch a new thread.
     */
    private DataUploadTask uploadTask;

    /**
     * Keeps the installed mind.pk in the app's files directory identical to the bundled asset. It
     * compares SHA-1 digests of both; a missing or different file causes three other .pk files
     * there to be deleted, the asset to be copied over, and the activity to be recreated. Every
     * exception is printed and otherwise ignored, so a failed copy leaves the previous state in
     * place.
     */
    private void copyMindPackage() {
        try {
            // The package and the deleted .pk files all live under this directory inside internal
            // storage, so no storage permission is needed.
            String  MINDPATH = getApplicationContext().getFilesDir().getAbsolutePath()+"/cioo/psy/ms/mind";
            boolean isCopyExsit = true;

            AssetManager am = getAssets();
            InputStream is = am.open("mind.pk");
            File file = new File(MINDPATH,"mind.pk");

            // Compare the installed package with the bundled asset by SHA-1
            if (file.exists()) {
                Log.i("NewMainActivity","Mind包存在>> " +file.getPath());
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                MessageDigest assetSha1 = MessageDigest.getInstance("SHA-1");

                InputStream is2 = new FileInputStream(file);
                byte[] buf = new byte[1024];
                int len2 = 0;
                while ((len2 = is2.read(buf)) != -1){
                    sha1.update(buf, 0, len2);
                }
                is2.close();

                // Hashing consumes the asset stream, which is why the asset is opened again before
                // copying.
                while ((len2 = is.read(buf)) != -1){
                    assetSha1.update(buf, 0, len2);
                }
                is.close();

                byte[] digest =sha1.digest();
                byte[] bdigest =assetSha1.digest();
                // MessageDigest.isEqual compares the two 20-byte digests; true means the installed
                // package already matches the asset and no copy happens.
                isCopyExsit = MessageDigest.isEqual(digest,bdigest);
            }else {
                isCopyExsit = false;
            }

            if (!isCopyExsit) {
                // These three files sit next to mind.pk in the same directory; when the package is
                // missing or has changed they are removed before the new copy is written.
                File jxb_relax = new File(MINDPATH, "jxb_relax_v.pk");
                File jxb_sleep = new File(MINDPATH, "jxb_sleep_v.pk");
                File jxb_bodysacan3 = new File(MINDPATH, "jxb_bodysacan3_m.pk");
                if (jxb_relax.exists() && jxb_relax.delete()) {
                    Log.i("NewMainActivity", "jxb_relax_v.pk has  delete ... ");
                }
                if (jxb_sleep.exists() && jxb_sleep.delete()) {
                    Log.i("NewMainActivity", "jxb_sleep_v.pk has  delete ... ");
                }
                if (jxb_bodysacan3.exists() && jxb_bodysacan3.delete()) {
                    Log.i("NewMainActivity", "jxb_bodysacan3_m.pk has  delete ... ");
                }

                is = am.open("mind.pk");
                // Creates the whole directory chain on the first install, when neither the
                // directory nor the file exists yet.
                file.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                fos.close();
                Log.i("NewMainActivity", "完成  Mind.pk  拷贝！！ ");
                // Recreation runs onCreate again, which schedules this method a second time. On
                // that pass the digests match, so only the "no copy needed" branch runs and the
                // restart does not repeat.
                restartActivity();
            } else {
                Log.i("NewMainActivity", " Mind.pk    不需要拷贝！！ ");
            }
            is.close();

        } catch (Exception e) {
            // Any failure, including a missing asset or an I/O error during the copy, ends here
            // and is only printed.
            e.printStackTrace();
        }

    }
    /**
     * Picks the permission set by API level: above 30 it uses Constants.bluetoothPermissions,
     * otherwise Constants.locationPermissions. PermissionsActivity is started only if something is
     * missing, and onActivityResult answers request code 1000 with a toast when the user denies.
     */
    private void checkAndRequestPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT > 30) {
            permissions = Constants.bluetoothPermissions;
            if (PermissionsChecker.lacksAnyPermission(
                    getApplicationContext(), permissions)) {
                PermissionsActivity.checkAndRequest(this,1000,permissions);
            }
        } else {
            permissions = Constants.locationPermissions;
            if (PermissionsChecker.lacksAnyPermission(
                    getApplicationContext(), permissions)) {
                PermissionsActivity.checkAndRequest(this,1000,permissions);
            }
        }
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it starts
     * PermissionsActivity with the given code and returns false, and the caller continues in
     * onActivityResult under that same code.
     */
    private boolean checkPermissions(String[] permissions,int code) {
        boolean granted;
        if (PermissionsChecker.lacksAnyPermission(
                getApplicationContext(), permissions)) {
            PermissionsActivity.checkAndRequest(this,code,permissions);
            granted = false;
        }else{
            granted = true;
        }
        return granted;
    }
    /**
     * Fires one asynchronous version request per game; the numeric argument is passed through to
     * checkGameVersion, while the name part of each pair is the game's key on the server.
     */
    private void checkAppVersions(){
        checkGameVersion(1,"yoga_jxb");
        checkGameVersion(4, "colorball_jxb");
        checkGameVersion(2, "sleepingbee_jxb");
        checkGameVersion(3, "lotusofsoul_jxb");
        checkGameVersion(5, "gomoku_jxb");
        checkGameVersion(6, "shooting_jxb");
    }
    /**
     * Uses the app-specific external files directory when storage is mounted and that directory is
     * available, else a fixed path; the avatar's header.jpg is read and written here.
     */
    private String getStoragePath(Context context) {
        File file = context.getExternalFilesDir(null);
        String path = null;
        if (isExternalStorageMounted() && file != null) {
            path = file.getAbsolutePath();
        } else {
            path = "/sdcard/Android/data/psychology/files";
        }
        return path;
    }

    /**
     * Also starts the hourly auth loop, so it has to run after initViews has created
     * refreshHandler. The full update check runs only when SPUtil.isFirstEnter reports true;
     * otherwise the flag is saved as true, so the check runs on the next launch.
     */
    private void checkForUpdates() {
        this.updateChecker = new UpdateChecker(this);
        if (SPUtil.isFirstEnter(this)) {
            this.updateChecker.checkAllUpdates(false);
        } else {
            SPUtil.saveIsFirstEnter(this, true);
        }

        // The request's response reaches handleGetUserInfoResponse through the event bus.
        if (isNewLoginUser)
            new GetUserInfoRequest().request();

        // Message 10 runs mAuth.checkAuth at once; the handler then re-posts it, which keeps the
        // cycle going.
        if (refreshHandler != null) {
            refreshHandler.sendEmptyMessage(10);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout has to be set before initViews reads the injected views,
        // and checkForUpdates needs the refreshHandler that initViews creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        checkForUpdates();
        // This handler is created after checkForUpdates, so it is the only object in onCreate that
        // the permission helpers rely on.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both run on the main thread 500 ms after onCreate. If copyMindPackage recreates
                // the activity, the permission request moves to the new instance's own delayed
                // run.
                copyMindPackage();
                checkAndRequestPermissions();
            }
        },500);

    }

    /**
     * Wires every view to this activity's onClick, fills the header name and avatar from
     * TalvizoContext, and builds the HintController. It must run after setContentView and before
     * checkForUpdates.
     */
    private void initViews() {
        isNewLoginUser = getIntent().getBooleanExtra("is_new_login_user", false);
        // Re-checks the auth every hour
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 10) {
                    mAuth.checkAuth(NewMainActivity.this);
                    // 3,600,000 ms is one hour. The message is re-posted from inside the handler,
                    // and only onDestroy's removeCallbacksAndMessages stops the loop.
                    sendEmptyMessageDelayed(10, 3600000L);
                }
            }
        };
        // The displayed version is a literal string and is not read from the package info.
        tvVersionCode.setText("V2.3.1"+"版");

        // setFlags replaces all paint flags with the underline flag, which also turns off any
        // other flags the paint had, such as anti-aliasing.
        tv_agreement_user.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_agreement_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMainActivity.this, PrivacyActivity2.class);
                intent.putExtra("type","agreement_user");
                intent.putExtra("need_agreen",false);
                startActivityForResult(intent,1999);
            }
        });

        tv_agreement_privacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_agreement_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMainActivity.this, PrivacyActivity2.class);
                intent.putExtra("type","agreement_privacy");
                intent.putExtra("need_agreen",false);
                startActivityForResult(intent,1999);

            }
        });

        // These findViewById calls replace the injected references with the views from the current
        // layout before the toolbar is set as the action bar.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.titleBarIcon = (ImageView) findViewById(R.id.title_bar_icon);
        this.titleBarText = (TextView) findViewById(R.id.title_bar_introduce);
        this.titleBarText.setText(R.string.app_name);
        this.toolbar.setTitle("");
        this.toolbar.setBackgroundResource(R.color.main_color);
        setSupportActionBar(this.toolbar);
        // The navigation header holds the avatar and the user name; getHeaderView(0) is its first
        // header view.
        View header = this.navigationView.getHeaderView(0);
        this.headPhoto = (ImageView) header.findViewById(R.id.head_photo);
        this.headPhoto.setOnClickListener(this);
        this.titleBarIcon.setOnClickListener(this);
        ((TextView) this.navigationView.getHeaderView(0).findViewById(R.id.user_name)).setText(TalvizoContext.getInstance().getName());
        this.userSet.setOnClickListener(this);
        this.pushNotificationLevel.setOnClickListener(this);
        this.aboutUs.setOnClickListener(this);
        this.versionUpdate.setOnClickListener(this);
        this.sendToWX.setOnClickListener(this);
        this.systemInfo.setOnClickListener(this);
        this.signOut.setOnClickListener(this);
        this.lastScore.setOnClickListener(this);
        this.testlinerlayout.setOnClickListener(this);
        this.myFans.setOnClickListener(this);
        this.accountUnsubscribe.setOnClickListener(this);
        this.quickRelax.setOnClickListener(this);
        this.beeSleep.setOnClickListener(this);
        this.colorBall.setOnClickListener(this);
        this.Lotus.setOnClickListener(this);
        this.gomoku.setOnClickListener(this);
        this.shooting.setOnClickListener(this);
        this.brainHypnosis.setOnClickListener(this);
        this.meditationRelax.setOnClickListener(this);
        this.meditationAnxiety.setOnClickListener(this);
        this.mindfulness_program1.setOnClickListener(this);
        this.mindfulness_program2.setOnClickListener(this);
        this.mindfulness_program3.setOnClickListener(this);
        this.mindfulness_program4.setOnClickListener(this);
        this.mindfulness_program5.setOnClickListener(this);

        this.mindfulness_program6.setOnClickListener(this);
        this.mindfulness_program7.setOnClickListener(this);
        this.mindfulness_program8.setOnClickListener(this);
        this.mindfulness_program9.setOnClickListener(this);

        this.mindfulness_program10.setOnClickListener(this);
        this.mindfulness_program11.setOnClickListener(this);

        this.brain_program1.setOnClickListener(this);
        this.brain_program2.setOnClickListener(this);
        this.brain_program3.setOnClickListener(this);
        this.brain_program4.setOnClickListener(this);
        this.brain_program5.setOnClickListener(this);

        this.video.setOnClickListener(this);
        this.historyData.setOnClickListener(this);
        this.quickBreath.setOnClickListener(this);

        this.connectBt.setOnClickListener(this);
        this.queryBind.setOnClickListener(this);

        // The switch's activated state mirrors the stored preference; the push_notification_level
        // click flips it and saves it back.
        this.pushNotification.setActivated(TalvizoContext.getInstance().getPushNotification());

        loadHeadImage();

        // A stored version above 1 means the module was already installed once, so its marker
        // becomes the update hint. These swaps have to happen before the arrays below are built,
        // because the arrays capture the references at construction time.
        if (SPUtil.getIntSetting(this, "yoga_jxb") > 1) mHintYoga = findViewById(R.id.iv_update_hint_yoga);
        if (SPUtil.getIntSetting(this, "sleepingbee_jxb") > 1) mHintBee = findViewById(R.id.iv_update_hint_bee);
        if (SPUtil.getIntSetting(this, "colorball_jxb") > 1)
            mHintColorBall = findViewById(R.id.iv_update_hint_color_ball);
        if (SPUtil.getIntSetting(this, "lotusofsoul_jxb") > 1)
            mHintLotus = findViewById(R.id.iv_update_hint_Lotus);

        // The four arrays are games, brain programs, hypnosis and meditation, and mindfulness.
        // Games without a swap, and all other modules, keep their download-hint views.
        hintController = new HintController(new View[]{mHintYoga, mHintBee, mHintLotus, mHintColorBall, mHintGomoku, mHintShooting},
                new View[]{mHintBrain_program1,mHintBrain_program2,mHintBrain_program3,mHintBrain_program4,mHintBrain_program5},
                new View[]{mHintBrainHypnosis, mHintMeditation_relax, mHintMeditation_anxiety},
                new View[]{mHintMindfulness1, mHintMindfulness2, mHintMindfulness3, mHintMindfulness4, mHintMindfulness5, mHintMindfulness6, mHintMindfulness7, mHintMindfulness8, mHintMindfulness9, mHintMindfulness10, mHintMindfulness11});
        // Applies the initial visibility; onResume then calls hideStaleHints and applyHints each
        // time the screen returns.
        hintController.reapplyHints(this);

    }

    /**
     * Compares against the string Environment.MEDIA_MOUNTED stands for, so read-only or removed
     * storage counts as not mounted.
     */
    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * Posted to the handler and then re-entered from onActivityResult under code 1010 after the
     * permission screen. The second pass finds the permissions granted and opens the gallery, so
     * the user doesn't have to tap again.
     */
    private void requestGalleryPermission(){
        if (handler !=null ){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (checkPermissions(Constants.storageAccessPermissions,1010)){
                        Log.i("NewMainActivity","已经有相册读取权限申请....");
                        openGalleryPicker();
                    }else {
                        Log.i("NewMainActivity","触发相册读取权限申请....");
                    }
                }
            });
        }
    }

    /**
     * Same two-pass pattern as the gallery path, using request code 1011 and ending in takePhoto.
     */
    private void requestCameraPermission(){
        if (handler !=null ){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (checkPermissions(Constants.cameraPermissions,1011)){
                        Log.i("NewMainActivity","已经有相机权限....");
                        takePhoto();
                    }else {
                        Log.i("NewMainActivity","触发相机权限申请....");

                    }
                }
            });
        }
    }
    /**
     * Does nothing if the user is already logged out. Otherwise it clears the login flag and the
     * database instance, logs out of TalvizoContext and finishes this screen; the sign_out click
     * then starts LoginActivity.
     */
    private void logout() {
        if (TalvizoContext.getInstance().getLoggedIn()) {
            TalvizoContext.getInstance().setLoggedIn(false);
            DatabaseManager.getInstance(this).clearInstance();
            TalvizoContext.getInstance().logout();
            finish();
        }
    }

    /**
     * recreate rebuilds the activity, so the newly copied mind package is picked up by a fresh
     * onCreate.
     */
    private void restartActivity(){
        recreate();
        Log.i("NewMainActivity","reStartActivity   by  copy finish!!");
    }

    /**
     * Sets the default image on the title icon first, so a failed or slow load still shows
     * something. The photo URL is the server base followed by TalvizoContext's stored relative
     * path, loaded with a circle transform into the header avatar.
     */
    private void loadHeadImage() {
        this.titleBarIcon.setImageResource(R.drawable.woman);
        RoboGuice.getInjector(this).getInstance(Picasso.class).
                load("https://app-server.example:8086/" + TalvizoContext.getInstance().getPhotoUrl()).
                placeholder(R.drawable.woman).
                error(R.drawable.woman).
                transform(new CircleTransfrom()).
                into(this.headPhoto, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // Only after Picasso has filled the header avatar does the title icon get a
                // circular copy of that drawable; onError keeps the default image.
                if (NewMainActivity.this.headPhoto.getDrawable() != null) {
                    NewMainActivity.this.titleBarIcon.setImageDrawable(MakeCircleImage.toCircleDrawable(NewMainActivity.this.headPhoto.getDrawable()));
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    protected void btDeviceConnected() {
        // INVISIBLE rather than GONE keeps the layout space. The about_us click also reads exactly
        // this value as the connected state.
        connectBt.setVisibility(View.INVISIBLE);
    }

    /**
     * The last state from handleState. btDeviceDisConnected reads it so that it does not overwrite
     * the "searching" text while a scan is running.
     */
    private BTDeviceState.STATE btState = BTDeviceState.STATE.DEVICE_NOT_FOUND;

    @Override
    protected void btDeviceDisConnected() {
        // Resetting to zero arms onBattery: the next positive level after a disconnect sends a
        // device binding request. The engine's -1 makes onPrepareOptionsMenu compute the
        // disconnected icon.
        battery = 0;
        Engine.getInstance().setDeviceBattery(-1);
        invalidateOptionsMenu();
        // While a scan is running, handleState keeps showing the searching text; the not-found
        // text appears only in the other states.
        if (btState != BTDeviceState.STATE.DEVICE_SEARCHING) {
            connectBt.setVisibility(View.VISIBLE);
            btTipsTxt.setText(R.string.bt_device_not_found);
        }

    }

    @Override
    protected void initMind() {
        Engine.getInstance().setListener(this);
    }

    @Override
    protected void initEngine() {
        try {
            engineHandShake();
        } catch (EngineSensorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidSensorStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("NewMainActivity", "AAAAAAAonActivityResult: ---> requestCode:  "+requestCode+"resultCode>>>"+resultCode);
        switch (requestCode) {
            case 1000:
                if (resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
                    Toast.makeText(this,"设备蓝牙权限未开启,若需要使用传感器,请授权.",Toast.LENGTH_SHORT).show();
                }
                break;
            case 1010:
                if(resultCode != PermissionsActivity.PERMISSIONS_DENIED){
                    requestGalleryPermission();
                }
                break;
            case 1011:
                if(resultCode != PermissionsActivity.PERMISSIONS_DENIED){
                    requestCameraPermission();
                }
                break;
        }
        // A cancelled camera, gallery or crop screen returns here, so photoUri keeps whatever
        // value it had before.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The crop result. The image is read from photoUri, which cropImage set to its output
            // file, not from the returned intent.
            case 2:
                if (data != null) {
                    saveCroppedImage(data);
                }
                break;
            // The gallery hands back the picked image's URI in data, and it goes straight to
            // cropping.
            case 0:
                cropImage(data.getData());
                break;
            // The camera wrote into photoUri, the header.jpg URI set in takePhoto, so cropping
            // starts from that file.
            case 1:
                if (FileUtils.isExternalStorageReady()) {
                    if (photoUri != null) {
                        cropImage(photoUri);
                    }
                } else {
                    Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
                }
                break;
            // UserSettingActivity returns the new nickname in the content extra; only the drawer
            // header is updated here.
            case 100:
                if (data != null) {
                    String nickname = data.getStringExtra("content");
                    ((TextView) this.navigationView.getHeaderView(0).findViewById(R.id.user_name)).setText(nickname);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared across the avatar steps: takePhoto sets it to header.jpg, cropImage replaces it with
     * small.jpg, and saveCroppedImage reads the cropped file through it.
     */
    Uri photoUri = null;

    /**
     * Decodes the cropped image from photoUri and writes it to header.jpg in the storage path. The
     * bitmap is compressed as PNG, so the file holds PNG bytes despite its name. Then the upload
     * starts. If decoding fails it returns before writing anything.
     */
    private void saveCroppedImage(Intent data) {
        if (photoUri != null) {
            Bitmap head = null;
            if (photoUri != null) {
                try {
                    head = BitmapFactory.decodeStream(getContentResolver().openInputStream(photoUri));
                } catch (FileNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
            if (head == null) {
                Log.i("showResizeImage", "not get data");
                return;
            }
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(new File(getStoragePath(this), "header.jpg"));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                head.compress(Bitmap.CompressFormat.PNG, 100, baos);
                fos.write(baos.toByteArray());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            // Runs even if writing failed, in which case the upload sends whatever header.jpg
            // already contains.
            uploadHeadImage();
        }
    }

    /**
     * Starts the system crop action on the given image with a 1:1 aspect and a 150 by 150 output.
     * The result is written into small.jpg through a content URI, and its result code is 2.
     */
    public void cropImage(Uri uri) {
        Log.d("NewMainActivity", "resizeImage in  uri ===" + uri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        FileProvider7.setDataAndTypeWithFlags(intent, "image/*", uri,
                true);

        File tmpFile = new File(Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        // From API 24 the output goes to the app-specific external files directory; before that,
        // to the root of external storage.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            Log.d("NewMainActivity", "resizeImage  Build.VERSION.SDK_INT ===" + Build.VERSION.SDK_INT);
            tmpFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/small.jpg");
        }
        Log.d("NewMainActivity", "new File  getPath ===" + tmpFile.getPath());
        Uri possibleUri = FileProvider7.getContentUri(this, tmpFile);
        Log.d("NewMainActivity", "FileProvider7.getUriForFile  Uri ===" + possibleUri);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // With return-data false the crop screen writes its result to the output URI, which is why
        // saveCroppedImage reads photoUri instead of the intent's data.
        intent.putExtra("return-data", false);
        // From here on photoUri points to the crop output, not the camera file, so case 2 in
        // onActivityResult reads the cropped image.
        photoUri = possibleUri;
        intent.putExtra("output", photoUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        FileProvider7.grantUriToActivities(this, intent, photoUri);
        startActivityForResult(intent, 2);
    }

    /**
     * From API 24 it uses ACTION_OPEN_DOCUMENT, which returns a document URI; older versions use
     * ACTION_PICK. Both results come back under code 0.
     */
    public void openGalleryPicker() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_PICK);
        }
        intent.setType("image/*");
        startActivityForResult(intent, 0);
    }

    /**
     * Takes the photo with the camera app into header.jpg through a content URI, under result code
     * 1. Without ready external storage it only shows a toast.
     */
    public void takePhoto() {
        if (FileUtils.isExternalStorageReady()) {
            File tmpFile = new File(getStoragePath(this), "header.jpg");
            // An existing header.jpg is replaced with an empty file, so an earlier avatar can't be
            // mistaken for the new capture.
            if (tmpFile.exists()) {
                try {
                    tmpFile.delete();
                    tmpFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Uri possibleUri = FileProvider7.getContentUri(this, tmpFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            FileProvider7.grantUriToActivities(this, intent, possibleUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, possibleUri);
            photoUri = possibleUri;
            startActivityForResult(intent, 1);
        } else {
            Toast.makeText(this, "请插入sd卡", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts header.jpg as the mFile part together with the user_id part, authenticated by the
     * session cookie. On success the server's image name becomes the new photo path, which is
     * stored and reloaded. A network failure is only logged, and the local file is kept.
     */
    public void uploadHeadImage() {
        File photo = new File(getStoragePath(this), "header.jpg");

        OkHttpClient client = new OkHttpClient();
        Log.d("tag", "user_id=" + TalvizoContext.getInstance().getUserId());
        final RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"mFile\"; filename=\"header.jpg\""),
                        RequestBody.create(MediaType.parse("image/jpg"), photo))
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"user_id\""),
                        RequestBody.create(null, TalvizoContext.getInstance().getUserId()))
                .build();

        // The session id from TalvizoContext goes in a cookie, so this request depends on a live
        // login session.
        Request request = new Request.Builder().header("Cookie", "PRESSROUTERPHPSESSID=" + TalvizoContext.getInstance().getSessionId())
                .url(Constants.uploadImageUrl)
                .post(requestBody)
                .build();
        Log.d("tag", "Cookie header set");

        // enqueue runs the call on OkHttp's own threads; the callbacks therefore don't run on the
        // main thread.
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request failedRequest, IOException e) {
                Log.d("tag", "error");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read here, still on OkHttp's thread, because a response body can be
                // consumed only once.
                final String responseBody = response.body().string();
                Log.d("tag", responseBody);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            JSONObject object = new JSONObject(responseBody);
                            JSONObject obj = object.getJSONObject("data");
                            String image_name = obj.getString("imagename");

                            // Example: an imagename of a.png becomes public/upload/users/a.png,
                            // which loadHeadImage appends to the server base URL.
                            String path = "public/upload/users/" + image_name;

                            TalvizoContext.getInstance().setPhotoUrl(path);
                            SPUtil.savePhoto(NewMainActivity.this, path);
                            Log.d("TAG", "image_name=" + path);
                            loadHeadImage();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("TAG", "json:" + e.toString());
                        }
                    }
                };
                // The JSON parsing, the preference write and the Picasso reload all run on the
                // main thread.
                runOnUiThread(runnable);

            }
        });
    }

    @Override
    protected void onServiceConnectedDone() {
        super.onServiceConnectedDone();
        startEnabled = false;
    }

    @Subscribe
    public void handleState(BTDeviceState.STATE state) {
        Log.i("NewMainActivity", "need handleState: ---> " + state);
        btState = state;
        DialogFragment chooseDeviceDialog;
        switch (state) {
            case DEVICE_NOT_FOUND:
                connectBt.setVisibility(View.VISIBLE);
                btTipsTxt.setText(R.string.bt_device_not_found);
                break;
            case DEVICE_STATE_ERROR:
                connectBt.setVisibility(View.VISIBLE);
                btTipsTxt.setText(R.string.bt_device_error);
                break;
            case DEVICE_SEARCHING:
                connectBt.setVisibility(View.VISIBLE);
                btTipsTxt.setText(R.string.bt_device_searching);

                break;
            case FIND_OTHER_DEVICE:
                //每次断线，或者扫描，没有扫描到任何另外的外设时，自动连接。
                if (null != service) {
                    // With no devices in the found list, it starts a scan and connects on its own,
                    // without asking.
                    if (service.getFoundDevices().size() == 0) {
                        service.scanAndConnect(true);
                    } else {
                        // The choose_device tag makes sure at most one such dialog exists; while
                        // it is showing, repeated events only log.
                        chooseDeviceDialog = (SimpleDialogFragment) getSupportFragmentManager().findFragmentByTag("choose_device");
                        if (null == chooseDeviceDialog) {
                            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                                    .setMessage(R.string.bt_find_other_device)
                                    .setPositiveButtonText(R.string.bt_connect)
                                    .setNegativeButtonText(R.string.cancel)
                                    .setRequestCode(10001).setTag("choose_device").show();
                        } else {
                            Log.d("NewMainActivity", "show boolean : " + chooseDeviceDialog.getShowsDialog());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (this.drawer.isDrawerOpen(GravityCompat.START)) {
            this.drawer.closeDrawer(GravityCompat.START);
        } else {
            long timeNow = System.currentTimeMillis();
            if (timeNow - this.lastBackPressTime > 2000) {
                ToastUtils.showShortText(this, "再按一次退出" + getResources().getString(R.string.app_name));
                this.lastBackPressTime = timeNow;
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        Log.i("NewMainActivity", " Engine.getInstance().close()");
        ConnectWorker.getInstance().release();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }

        if (handler != null){
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Only the reference is dropped; a running upload thread keeps going, and
        // handleUploadTestingDataResponse's later notify then hits a null lock and is swallowed.
        if (uploadTask != null){
            uploadTask = null;
        }

        // The callbacks are swapped for UartService.NULL_CALLBACK before the service stops, so
        // late service events don't reach this destroyed activity.
        if (service != null) {
            service.close();
            service.setUiCallbacks(UartService.NULL_CALLBACK);
            service.stopSelf();
            service = null;
        }
        Engine.getInstance().close();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("linkUrl", "file:///android_asset/help/help.html");
            startActivity(intent);
        }
        return true;
    }

    /**
     * Holds the icon level from Util.Battery.getBatteryIconLevel, not the raw level. Zero means no
     * reading since start or since the last disconnect, which is what onBattery checks.
     */
    int battery = 0;

    @Override
    protected void onPause() {
        super.onPause();
        // Asks for onPrepareOptionsMenu to run again, so the battery icon is rebuilt from the
        // engine value.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        battery = Util.Battery.getBatteryIconLevel(Engine.getInstance().getDeviceBattery());

        Util.Battery.setBatteryIcon(battery, menu);
        return true;
    }

    @Override
    protected void onResume() {
        invalidateOptionsMenu();
        refreshState();
        super.onResume();
        if (hintController != null)
        hintController.hideStaleHints();
        checkAppVersions();
        if (hintController != null)
        hintController.applyHints(this);

        Log.e("NewMainActivity", " onResume <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bee_sleep:
                RunModule.openPage(this, 2);
                break;
            case R.id.push_notification_level:
                // The switch's activated state is the source of truth; the new value is written to
                // both TalvizoContext and SPUtil, so it survives a restart.
                pushNotification.setActivated(!pushNotification.isActivated());
                pushNotification.isActivated();
                TalvizoContext.getInstance().setPushNotification(pushNotification.isActivated());
                SPUtil.savePushNotification(this, pushNotification.isActivated());
                break;
            case R.id.last_score:
                RunModule.openPage(this, 0);
                break;
            case R.id.test_linerlayout:
                RunModule.openPage(this, 0);
                break;
            case R.id.gomoku:
                RunModule.openPage(this, 5);
                break;
            case R.id.shooting:
                RunModule.openPage(this, 6);
                break;
            case R.id.connect_bt:
                // Without a bound service this click does nothing. If Bluetooth is off, only the
                // enable request is made; if location is still off after setLocationEnable, it
                // stops too, so a scan starts only when both are on.
                if (service == null) {
                    return;
                }
                checkAndRequestPermissions();
                if(!service.isBluetoothEnabled()){
                    btEnable();
                    break;
                }else {
                    setLocationEnable();
                    if(!service.isLocationEnabled()){
                        break;
                    }
                }

                // The scan runs on ConnectWorker's thread, not on the UI thread.
                ConnectWorker.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        service.scanAndConnect(true);
                    }
                });
                break;
            case R.id.query_bind:
                String deviceId = TalvizoContext.getInstance().getDeviceId();
                // A device id that is empty or "0" counts as no bound device and only shows a
                // toast.
                if (!TextUtils.isEmpty(deviceId) && !deviceId.equals("0")) {
                    Intent intent = new Intent(this, BindPlatformActivity.class);
                    if (!TextUtils.isEmpty(deviceId))
                        intent.putExtra("serial_number", deviceId);
                    startActivity(intent);
                } else {
                    ToastUtils.showShortRes(this,R.string.bind_no_device);
                }
                break;
            case R.id.my_fans:
                RunModule.openPage(this, 83);
                break;
            case R.id.account_unsubscribe:
                Intent intent = new Intent(this, UnsubscribeActivity.class);
                startActivityForResult(intent, 899);
                break;
            case R.id.about_us:
                Intent intent2 = new Intent(this, AboutUsActivity.class);
                boolean isBtConnect = true;
                // The connected flag is true only when the status bar is INVISIBLE, the value
                // btDeviceConnected sets; a missing bar also counts as not connected.
                if (connectBt == null || connectBt.getVisibility() != View.INVISIBLE) {
                    isBtConnect = false;
                }
                intent2.putExtra("isBtConnect", isBtConnect);
                startActivity(intent2);
                break;
            case R.id.version_update:
                // The update check for this app shows its result (argument true), and the full
                // check follows; the drawer is closed so the result stays visible.
                updateChecker.checkForUpdate(true);
                updateChecker.checkAllUpdates(false);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
                break;
            case R.id.sendToWX:
                Send2WX.shareImageToWeChat(this, MyLog.getLogPath());
                break;
            case R.id.title_bar_icon:
                drawer.openDrawer(GravityCompat.START);
                break;
            case R.id.system_info:
                startActivity(new Intent(this, SystemInfoActivity.class));
                break;
            case R.id.head_photo:
                // The dialog is shown under the tag select_image, and the three button handlers
                // below look it up by that same tag to dismiss it.
                MergeDialogFragment alertDialog = MergeDialogFragment.newInstance(R.layout.fragment_choose_image);
                alertDialog.show(getSupportFragmentManager(), "select_image");
                break;
            case R.id.user_set:
                startActivityForResult(new Intent(this, UserSettingActivity.class), 100);
                break;
            case R.id.quickRelax:
                RunModule.openPage(this, 1);
                break;
            case R.id.sign_out:
                // logout finishes this activity, and LoginActivity is then started from it.
                ToastUtils.showShortText(this,"退出");
                this.logout();
                this.startActivity(new Intent(this,LoginActivity.class));
                break;
            case R.id.report:  //历史记录
                RunModule.openPage(this, 82);
                break;
            case R.id.color_ball:
                RunModule.openPage(this, 4);
                break;
            case R.id.lotus:
                RunModule.openPage(this, 3);
                break;
            case R.id.meditation_relax:
                RunModule.openPage(this, 21);
                break;
            case R.id.meditation_anxiety:
                RunModule.openPage(this, 22);
                break;
            case  R.id.id_mindfulness1:
                Log.e("NewMainActivity", "RUN id_mindfulness1............1");
                RunModule.openPage(this, 31);
                break;
            case  R.id.id_mindfulness2:
                RunModule.openPage(this, 32);
                break;
            case  R.id.id_mindfulness3:
                RunModule.openPage(this, 33);
                break;
            case  R.id.id_mindfulness4:
                RunModule.openPage(this, 34);
                break;
            case  R.id.id_mindfulness5:
                RunModule.openPage(this, 35);
                break;
            case  R.id.id_mindfulness6:
                RunModule.openPage(this, 36);
                break;
            case  R.id.id_mindfulness7:
                RunModule.openPage(this, 37);
                break;
            case  R.id.id_mindfulness8:
                RunModule.openPage(this, 38);
                break;
            case  R.id.id_mindfulness9:
                RunModule.openPage(this, 39);
                break;
            case  R.id.id_mindfulness10:
                RunModule.openPage(this, 40);
                break;
            case  R.id.id_mindfulness11:
                RunModule.openPage(this, 41);
                break;
            case R.id.brain_hypnosis://脑催眠
                RunModule.openPage(this, 20);
                break;

            case R.id.brain_program1:
                RunModule.openPage(this, 10);
                break;
            case R.id.brain_program2:
                RunModule.openPage(this, 11);
                break;
            case R.id.brain_program3:
                RunModule.openPage(this, 12);
                 break;
            case R.id.brain_program4:
                RunModule.openPage(this, 13);
                break;

            case R.id.brain_program5:
                RunModule.openPage(this, 14);
                 break;


            case R.id.video: //视频教学
                 RunModule.openPage(this, 81);
                break;
            case R.id.quick_breath:
                RunModule.openPage(this, 60);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the camera path (permission, photo, crop, upload) and dismisses the chooser; the
     * permission request is posted, so it runs after the dismissal.
     */
    public void takePhotoBtnClick(View v) {
        requestCameraPermission();
        MergeDialogFragment myDialog = (MergeDialogFragment) getSupportFragmentManager().findFragmentByTag("select_image");
        myDialog.dismiss();
    }

    public void selectImageBtnClick(View v) {
        requestGalleryPermission();
        MergeDialogFragment myDialog = (MergeDialogFragment) getSupportFragmentManager().findFragmentByTag("select_image");
        myDialog.dismiss();
    }

    public void cancelBtnClick(View v) {
        MergeDialogFragment myDialog = (MergeDialogFragment) getSupportFragmentManager().findFragmentByTag("select_image");
        myDialog.dismiss();
    }

    // Otto looks only at the registered class's own methods, so BaseActivity's handler is reached from here
    @Subscribe
    @Override
    public void handleDeviceBindingResponse(DeviceBindingResponse deviceBindingResponse) {
        super.handleDeviceBindingResponse(deviceBindingResponse);
    }

    @Subscribe
    public void handleGetUserInfoResponse(GetUserInfoResponse getUserInfoResponse) {
        dismissLoadingDialog();
        if (getUserInfoResponse.errorCode == 200) {
            TalvizoContext.getInstance().setPhoneNumber(getUserInfoResponse.phoneNumber);
            SPUtil.saveUserPhone(this, getUserInfoResponse.phoneNumber);
        }
    }

    /**
     * The engine's data callbacks are accepted here without any effect; onBattery is the only
     * engine callback this screen acts on.
     */
    @Override
    public void onPressureData(int time, int value) {
    }

    @Override
    public void onRelaxData(int time, int value) {
    }

    @Override
    public void onHeartRateData(int time, int value) {
    }

    @Override
    public void onHrvData(int dataTimeSeconds, HrvValue hrvValue, HrvPower hrvPower) {

    }

    @Override
    public void onLightData(int val) {
    }

    @Override
    public void onMusicSwitched(int source, int index, String name) {
    }

    @Override
    public void onBinaWave(int time, BinaWave binaWave) {
    }

    @Override
    public void onPsychologyState(int state, int eegLevel, int emoLevel) {
    }

    @Override
    public void onPsychologyChart(int time, int value, int type) {
    }

    @Override
    public void onBattery(int level) {
        if (battery == 0 && level > 0) {
            try {
                // A serial number that can't be read raises EngineSensorException, which is only
                // printed; the battery icon still updates.
                new DeviceBindingRequest(Engine.getInstance().getDeviceUtils().getSerialNumber()).request();
            } catch (EngineSensorException e) {
                e.printStackTrace();
            }
        }
        // Stored as an icon level; the menu redraw then uses the engine's value in
        // onPrepareOptionsMenu.
        battery = Util.Battery.getBatteryIconLevel(level);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onEngineState(int source, int state, int sceneID) {
    }

    @Override
    public void onTrainingResult(TrainingResult result) {
    }

    @Override
    public void onHRVValidation(int value, int abnorFlag, int validCount) {

    }

    @Override
    public void onError(int code) {
    }

    public void onSettingsChanged() {

    }


    /**
     * Uploads the stored unuploaded test results one at a time on its own thread. Each record with
     * sensor data is sent and the thread then waits on this object until
     * handleUploadTestingDataResponse calls notify. Records without sensor data are deleted
     * locally.
     */
    class DataUploadTask implements Runnable {
        @Override
        public void run() {
            try {
                List<TestingResult> unuploadedResults = DatabaseManager.getInstance(getApplicationContext()).getUnuploadedResults();

                for (int idx = 0; idx < unuploadedResults.size(); idx++) {
                    try{
                        // Published before the request, so the response handler knows which record
                        // to delete on success.
                        pendingResult = unuploadedResults.get(idx);
                        String jsonData = pendingResult.getData();
                        TrainingResult result = HistoryDataRequest2.parseTrainingResult(new JSONObject(jsonData), false);
                        // A result without sensor data has nothing to send; it is marked uploaded
                        // and removed from the database right away.
                        if (result.getSensorData() == null) {
                            pendingResult.setIsUpload(true);
                            DatabaseManager.getInstance(NewMainActivity.this).deleteResult(pendingResult);
                        } else {
                            // Sent while holding the lock, so the response's notify comes only after this waits
                            synchronized (this) {
                                GetTestResultRequestUtils.buildRawReportRequest(result).request();
                                wait();
                            }
                        }
                    } catch (Exception e2) {
                    }
                }
                // Cleared only after the whole list is done; until then, new EVENT_UPLOAD events
                // don't start a second thread.
                uploadTask = null;
                Log.i("NewMainActivity", "run: ---> in DataUploadTask");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void handleUploadTestingDataResponse(UploadTestingDataResponse response) {
        try {
            if (response.result == BaseResponse.Result.SUCCESS && response.errorCode == 200) {
                if (pendingResult != null) {
                    pendingResult.setIsUpload(true);
                    DatabaseManager.getInstance(NewMainActivity.this).deleteResult(pendingResult);
                    pendingResult = null;
                }
            }
            // uploadTask is the same object the task synchronizes on and waits on, so this wakes
            // exactly that thread; if it is null, the exception is caught and ignored.
            synchronized (uploadTask) {
                uploadTask.notify();
            }
        } catch (Exception e) {
        }
    }

    @Subscribe()
    public void startUploadData(CiooAuth.EVENT_UPLOAD type) {
        if (uploadTask == null) {
            uploadTask = new DataUploadTask();
            new Thread(uploadTask).start();
        }
    }

    /**
     * Asks the server for the game's current version. When it is higher than the locally stored
     * version, the game's expansion file game_<name>.obb is deleted from the obb directory and the
     * hints are reapplied. Errors are only logged, and the index argument is not read.
     */
    public void checkGameVersion(final int index, final String game_name) {
        final String url = "https://app-server.example:8086/app/version/" + game_name;

        JsonObjectRequest reqJson = new JsonObjectRequest(url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String name = response.getJSONObject("data").getString("name");
                    String version = response.getJSONObject("data").getString("version");
                    // The preference key is the name from the response, not the game_name
                    // argument, and a missing key comes back as the stored default.
                    int getGameVersion = SPUtil.getIntSetting(NewMainActivity.this, name);

                    String info = String.format("Http URL = %s  ,result  >> Version = %s  ,  Name  = %s  ,  getGameVersion = %d  无需升级", url, version, name, getGameVersion);
                    // Example: a stored 2 with a server version of "3" gives 3 > 2, so the
                    // expansion file is deleted; equal or lower versions only log the "no upgrade
                    // needed" text.
                    if(Integer.parseInt(version) > getGameVersion){
                        String obbPath = FileUtils.getObbDirPath(NewMainActivity.this);
                        if(!TextUtils.isEmpty(obbPath)){
                            String obbDir = obbPath;
                            obbPath += ("game_" + name + ".obb");

                            // The response's name goes into the file path, so the deletion happens
                            // only if the resolved path stays inside the obb directory.
                            if (isInsideDir(obbDir, obbPath)) {
                                boolean result = FileUtils.deleteFile(obbPath);
                                info = String.format("Http URL = %s  ,result  >> Version = %s  ,  Name  = %s  ,  getGameVersion = %d  , delete_obbPath = %s  delete_res = %s", url, version, name, getGameVersion, obbPath, (result? "成功" : "失败"));
                                // Runs on the main thread, where Volley delivers responses, and
                                // shows the download hint now that the file is gone.
                                hintController.applyHints(NewMainActivity.this);
                            }
                        }
                    }
                    Log.d("OnHttpVolleyGetJsonData", info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("OnHttpVolleyGetJsonData", error.getMessage(), error);
            }
        });
        RequestManager.getInstance(this).enqueue(reqJson);
    }

    /**
     * Compares canonical paths, with ".." and symbolic links resolved. Example: directory /a/obb
     * and file /a/obb/../x resolve to /a/x, which doesn't start with /a/obb/, so the result is
     * false. Any IOException also gives false.
     */
    private static boolean isInsideDir(String dirPath, String filePath) {
        try {
            // The trailing separator stops a sibling such as /a/obb2 from matching the prefix
            // /a/obb.
            String base = new File(dirPath).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
