/*
 * Restores the signed-in state at process start and prepares shared services. onCreate creates the
 * TalvizoContext singleton first, because every later step reads it through getInstance. It then
 * sets the data root, configures MyLog, restores the session and finally sets up FileDownloader.
 * restoreSession reads the stored session id from the "setting" preferences and passes it to
 * restoreUserInfo only when it is non-empty. restoreUserInfo then copies the saved account and
 * player settings into TalvizoContext.
 */
package cn.talvizo.psychology;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.talvizo.psychology.utils.MyLog;
import cn.talvizo.psychology.utils.SPUtil;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.util.FileDownloadLog;

import java.net.Proxy;

public class TalvizoApplication extends Application {
    public void restoreSession() {
        String session = getSharedPreferences("setting", Context.MODE_PRIVATE).getString("sessionId", "");
        // Device id starts as "1" here; when a session is stored, restoreUserInfo overwrites it
        // with the saved device_id, or with "" if none was saved.
        TalvizoContext.getInstance().setDeviceId("1");
        Log.d("application", "session is empty:" + TextUtils.isEmpty(session));
        //获取sessionId并重新赋值
        if(!TextUtils.isEmpty(session)) {
            // Only a non-empty stored session marks the user logged in. Otherwise every user field
            // keeps its TalvizoContext default.
            restoreUserInfo(session);
        }
    }

    public void initDownloader() {
        // Turns off the downloader's own logging, then registers a connection creator so downloads
        // use 10-second connect and read timeouts and a direct connection that skips any system
        // proxy.
        FileDownloadLog.NEED_LOG = false;
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(new FileDownloadUrlConnection
                        .Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(10000)
                        .readTimeout(10000)
                        .proxy(Proxy.NO_PROXY)))
                .commit();
    }

    /**
     * Copies the saved profile into TalvizoContext when newSession is non-empty; with an empty
     * value nothing changes apart from the two debug logs. Each value falls back to the
     * getString/getBoolean/getInt default when its key is missing, and those defaults can differ
     * from TalvizoContext's own: with no brain_wave stored, brainWave becomes 0 rather than its
     * field default of 40.
     */
    public void restoreUserInfo(String newSession) {
        MyLog.debug("application-before", "user_id=" + TalvizoContext.getInstance().getUserId() + "\nname="+ TalvizoContext.getInstance().getName() +
                            "\nsession_id is empty:" + TextUtils.isEmpty(TalvizoContext.getInstance().getSessionId()) + "\nhead photo init:" + TalvizoContext.getInstance().getPhotoUrl()
                            + "\nis login:" + TalvizoContext.getInstance().getLoggedIn());
        MyLog.debug("application", "newSession is empty:" + TextUtils.isEmpty(newSession) + "\n" + newSession.length());

        if(!TextUtils.isEmpty(newSession)) {
            // 如果有登录信息
            TalvizoContext.getInstance().setLoggedIn(true);
            TalvizoContext.getInstance().setUsername(getSharedPreferences("setting", Context.MODE_PRIVATE).getString("username", ""));
            TalvizoContext.getInstance().setName(getSharedPreferences("setting", Context.MODE_PRIVATE).getString("name", ""));
            TalvizoContext.getInstance().setSessionId(newSession);
            TalvizoContext.getInstance().setUserId(getSharedPreferences("setting", Context.MODE_PRIVATE).getString("user_id", ""));
            TalvizoContext.getInstance().setPhotoUrl(getSharedPreferences("setting", Context.MODE_PRIVATE).getString("photo", ""));
            TalvizoContext.getInstance().setDeviceId(getSharedPreferences("setting", Context.MODE_PRIVATE).getString("device_id", ""));
            TalvizoContext.getInstance().setVip(getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("is_vip", false));
            TalvizoContext.getInstance().setGuideOpen(getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("guide_open", true));
            TalvizoContext.getInstance().setGuideOpenStudy(getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("guide_open_study", true));
            // These two guide flags are written back as true on every restore, so both read true
            // after any start that restores a saved session.
            SPUtil.saveBooleanSetting(getApplicationContext(), "meditationrelax_guide_open", true);
            SPUtil.saveBooleanSetting(getApplicationContext(), "brainrelax_guide_open", true);
            TalvizoContext.getInstance().setBrainWave(getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("brain_wave", 0));
            TalvizoContext.getInstance().setMode(getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("mode", 0));
            TalvizoContext.getInstance().setModeStudy(getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("mode_study", 0));
            TalvizoContext.getInstance().setBackgroundMusic(getSharedPreferences("setting", Context.MODE_PRIVATE).getString("background_music", ""));
            TalvizoContext.getInstance().setBackgroundMusicStudy(getSharedPreferences("setting", Context.MODE_PRIVATE).getString("background_music_study", ""));
            TalvizoContext.getInstance().setDeviceAddress(getSharedPreferences("setting", Context.MODE_PRIVATE).getString("device_address", ""));
            TalvizoContext.getInstance().setPushNotification(getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("push_notification", true));
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化
        TalvizoContext.initialize(this);
        // The storage root, as the splash sets it: a first run goes from the guide to login without it.
        TalvizoContext.getInstance().setDataPath(getFilesDir().getAbsolutePath() + "/cioo/psy/ms");
        MyLog.setFileLogging(false);
        MyLog.initLogDir(this);
        MyLog.info("TalvizoApplication", "----Start App----");

        // rebuild session
        restoreSession();

        initDownloader();
    }

}
