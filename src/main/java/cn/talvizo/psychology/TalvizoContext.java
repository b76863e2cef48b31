/*
 * Keeps one process-wide TalvizoContext holding the current session, account profile and player
 * preferences. initialize creates it with the application context, and getInstance returns null
 * until initialize has run. login fills the fields from a LoginResponse and writes them to storage
 * through SPUtil. logout blanks them again in memory and in storage, and zeroes the stored test
 * results. Age, gender and unique id are read back from storage rather than from fields, so
 * getAge, getGender and getUniqueId return whatever SPUtil has stored.
 */
package cn.talvizo.psychology;

import android.content.Context;
import android.text.TextUtils;

import cn.talvizo.psychology.network.request.LoginResponse;
import cn.talvizo.psychology.utils.SPUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide holder of session and user settings. Most setters change memory only, while
 * setCurrentMode, setGender, setAge, updateToken and setTimestamp also persist through SPUtil.
 */
public class TalvizoContext {
    /**
     * Set once by initialize and never replaced; getInstance reads it without locking.
     */
    private static TalvizoContext instance;
    private final Context context;

    private String dataPath;
    private String token;

    /**
     * Stores newToken in memory and storage only when it is non-empty and differs from the held
     * one, so a repeated token causes no write. logout sets token to null afterwards, which lets
     * the same token be saved again on the next login.
     */
    public void updateToken(String newToken) {
        if (!TextUtils.isEmpty(newToken) && !newToken.equals(token)) {
            token = newToken;
            SPUtil.saveCiooSdkToken(context, newToken);
        }
    }
    private String uniqueId;
    /**
     * Uses the passed context for the write, not the held one. The field only guards against
     * repeated writes; getUniqueId reads storage, not this field.
     */
    public void updateUniqueId(Context context, String newUniqueId) {
        if (!TextUtils.isEmpty(newUniqueId) && !newUniqueId.equals(uniqueId)) {
            uniqueId = newUniqueId;
            SPUtil.saveCiooSdkAppId(context, newUniqueId);
        }
    }

    private long timestamp;
    public void setTimestamp(long newTimestamp) {
        // Zero, negative or unchanged times are ignored: setTimestamp(0) leaves both memory and
        // storage as they were, which is why logout resets the stored expiry through SPUtil
        // directly.
        if (newTimestamp <= 0 || newTimestamp == timestamp) return;
        timestamp = newTimestamp;
        SPUtil.saveCiooSdkTokenExpireTime(context, newTimestamp);
    }

    private int unsubscribeCode;

    // user
    private String sessionId;
    private String phoneNumber;
    private String username;
    private String realName;
    private String photoUrl;
    /**
     * The defaults below hold until login or restoreUserInfo assigns values; logout sets most of
     * them to empty strings or false rather than back to these defaults.
     */
    private String birthday = "";
    private String gender = "男";
    private boolean loggedIn = false;
    private int currentMode = 0;
    private String userId;
    private String name, birthDate = "1997-01-01", deviceId = "0";
    private boolean vip = false;
    private int mode = 0, modeStudy = 0;
    private int brainWave = 40;
    private boolean guideOpen = true;
    private String backgroundMusic = "";
    private boolean guideOpenStudy = true;
    private String backgroundMusicStudy = "";
    private String deviceAddress;
    private boolean pushNotification = true;

    private Set<String> seenTips = new HashSet<>();

    private TalvizoContext(Context context) {
        this.context = context;
    }

    public static final TalvizoContext getInstance() {
        return instance;
    }

    /**
     * Synchronized so two racing callers cannot both create an instance; only the first call
     * builds it, and later calls keep it even when they pass a different context. Storing
     * getApplicationContext() keeps the singleton from holding an activity.
     */
    public static final synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new TalvizoContext(context.getApplicationContext());
        }
    }

    // Keeps a logged-in session in memory and in storage, where TalvizoApplication.restoreUserInfo finds it on the next start.
    public void login(LoginResponse response) {
        // In-memory fields are set first; setAge and setGender also write to storage themselves,
        // so the SPUtil block below does not repeat them.
        setUserId(response.userId);
        setName(response.name);
        setUsername(response.username);
        setSessionId(response.sessionId);
        setPhotoUrl(response.photoUrl);
        setLoggedIn(true);
        setDeviceId(response.deviceId);
        setVip(response.vip);
        setAge(response.age);
        setGender(response.gender);

        SPUtil.saveName(context, response.name);
        SPUtil.saveUsername(context, response.username);
        SPUtil.saveSessionId(context, response.sessionId);
        SPUtil.saveUserId(context, response.userId);
        SPUtil.savePhoto(context, response.photoUrl);
        // The password is written to storage only; no in-memory field holds it.
        SPUtil.savePassword(context, response.password);
        SPUtil.saveDeviceId(context, response.deviceId);
        SPUtil.saveIsVip(context, response.vip);
    }

    // 一键登出
    public void logout() {
        //清除测评结果
        for (String key : TestingResult.PSY_PROGRAM_NAMES) {
            // Zeroes every stored test result listed in PSY_PROGRAM_NAMES.
            SPUtil.putLong(context, key, 0L);
        }
        // clear all account information
        getInstance().setUsername("");
        // The session id becomes null, not empty, here and in storage; restoreSession treats both
        // as no session, since TextUtils.isEmpty is true for either.
        getInstance().setSessionId(null);
        getInstance().setName("");
        getInstance().setUserId("");
        getInstance().setPhotoUrl("");
        getInstance().setDeviceId("");
        getInstance().setVip(false);
        getInstance().setGuideOpenStudy(true);
        getInstance().setGuideOpen(true);
        getInstance().setBackgroundMusic("");
        getInstance().setBackgroundMusicStudy("");
        getInstance().setMode(0);
        // Study mode resets to 2 while mode resets to 0; the same values are saved below.
        getInstance().setModeStudy(2);
        SPUtil.saveSessionId(context, null);
        SPUtil.saveUsername(context, "");
        SPUtil.saveName(context, "");
        SPUtil.saveUserId(context, "");
        SPUtil.savePhoto(context, "");
        SPUtil.saveDeviceId(context, "");
        SPUtil.saveIsVip(context, false);
        SPUtil.saveGuideOpenStudy(context, true);
        SPUtil.saveGuideOpen(context, true);
        SPUtil.saveBackgroundMusic(context, "");
        SPUtil.saveBackgroundMusicStudy(context, "");
        SPUtil.saveModeStudy(context, 2);
        SPUtil.saveMode(context, 0);
        SPUtil.saveAccountInfo(context, "");
        SPUtil.saveCiooSdkToken(context, "");
        // Cleared after the stored token is blanked so that updateToken, which skips a token equal
        // to the held one, still saves the next login's token even if it is unchanged.
        token = null;
        SPUtil.saveCiooSdkTokenExpireTime(context, 0L);
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setBrainWave(int brainwave) {
        brainWave = brainwave;
    }

    public void setGuideOpen(boolean guideOpen) {
        this.guideOpen = guideOpen;
    }

    public void setBackgroundMusic(String backgroundMusic) {
        this.backgroundMusic = backgroundMusic;
    }

    public void setBackgroundMusicStudy(String backgroundMusicStudy) {
        this.backgroundMusicStudy = backgroundMusicStudy;
    }

    public void setGuideOpenStudy(boolean guideOpenStudy) {
        this.guideOpenStudy = guideOpenStudy;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setModeStudy(int modeStudy) {
        this.modeStudy = modeStudy;
    }

    public void setUnsubscribeCode(int code) {
        unsubscribeCode = code;
    }

    public void setUsername(String newUsername) {
        username = newUsername;
    }

    public void setName(String newName) {
        name = newName;
    }

    public void setSessionId(String newSessionId) {
        sessionId = newSessionId;
    }

    public void setPhoneNumber(String newNumber) {
        phoneNumber = newNumber;
    }

    public void setRealName(String newRealname) {
        realName = newRealname;
    }

    public void setCurrentMode(int mode) {
        currentMode = mode;
        SPUtil.saveIntSetting(context, "current_mode", mode);
    }

    public void setGender(String newGender) {
        gender = newGender;
        SPUtil.saveGender(context, gender);
    }

    /**
     * Age has no field: it goes straight to storage, and getAge reads it back from there.
     */
    public void setAge(int age) {
        SPUtil.saveAge(context, age);
    }

    public void setUserId(String newUserId) {
        userId = newUserId;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setDeviceId(String newDeviceId) {
        deviceId = newDeviceId;
    }

    public void setPhotoUrl(String newPhoto) {
        photoUrl = newPhoto;
    }

    public void setDataPath(String newDataPath) {
        // Ensures a trailing slash for appending names: "/data/ms" becomes "/data/ms/" and
        // "/data/ms/" stays as it is. newDataPath must not be null, since endsWith would throw.
        if (newDataPath.endsWith("/"))
            dataPath = newDataPath;
        else
            dataPath = newDataPath + "/";
    }

    public void setPushNotification(boolean pushNotification) {
        this.pushNotification = pushNotification;
    }

    public String getUniqueId() {
        return SPUtil.getUniqueId(context);
    }

    public int getAge() {
        return SPUtil.getAge(context);
    }

    public String getGender() {
        // Returns the stored gender, which setGender writes alongside the field.
        return SPUtil.getGender(context);
    }

    public String getBackgroundMusic() {
        return backgroundMusic;
    }

    public String getBackgroundMusicStudy() {
        return backgroundMusicStudy;
    }

    public Context getContext() {
        return context;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
    public String getDeviceId() { return deviceId; }

    public long getTimestamp() { return timestamp; }

    public int getMode() {
        return mode;
    }

    public int getModeStudy() {
        return modeStudy;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() { return photoUrl; }

    public String getDataPath() {
        return dataPath;
    }

    public String getString(int id) {
        // Resolves a string resource through the held application context.
        return getContext().getString(id);
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getUnsubscribeCode() { return unsubscribeCode; }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }

    public boolean getPushNotification() {
        return pushNotification;
    }

    public boolean getVip() {
        return vip;
    }
}
