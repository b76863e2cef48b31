/*
 * Reads and writes single values in the app-private SharedPreferences file named "setting", so all
 * methods share one key space. Every write ends in applyEditor. Every reader returns a fixed
 * default when its key is missing. Readers and writers are paired only by matching key strings:
 * for example, saveDataSyncTime and getDataSyncTime both build "data_sync_type_" + type, and the
 * generic int, long and boolean methods take the key from the caller.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

public class SPUtil {

    /*
     * 用户名
     */
    public static void saveUsername(Context ctx, String value) {
        // Writes the string under "username". For this and every putString writer here, a null
        // value removes the key, so a later read falls back to that reader's default.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("username", value);
        applyEditor(editor);
    }

    public static void savePhoto(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("photo", value);
        applyEditor(editor);
    }

    public static void savePassword(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("password", value);
        applyEditor(editor);
    }

    public static void saveName(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("name", value);
        applyEditor(editor);
    }

    public static void savePushNotification(Context ctx, Boolean value) {
        // putBoolean takes a primitive, so this Boolean parameter is unboxed, and a null value
        // throws NullPointerException before anything is written.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("push_notification", value);
        applyEditor(editor);
    }

    public static void saveIsVip(Context ctx, boolean value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_vip", value);
        applyEditor(editor);
    }

    public static void saveAge(Context ctx, int value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("age", value);
        applyEditor(editor);
    }

    public static void saveUserPhone(Context ctx, String value) {
        // The key is spelled "userPhone" in camel case, unlike most keys here; any reader must use
        // that exact spelling.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userPhone", value);
        applyEditor(editor);
    }

    public static void saveDeviceAddress(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device_address", value);
        applyEditor(editor);
    }

    public static void saveDeviceId(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device_id", value);
        applyEditor(editor);
    }

    public static void saveCiooSdkToken(Context ctx, String value) {
        // Paired with getCiooSdkToken, which returns "" when no token has been saved. The expiry
        // time lives under a separate long key written by saveCiooSdkTokenExpireTime.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cioo_sdk_token", value);
        applyEditor(editor);
        Log.d("", ":[D]:setToken");
    }

    public static void saveCiooSdkTokenExpireTime(Context ctx, long value) {
        // Stored with putLong, so any reader must use getLong on "cioo_sdk_token_expireTime";
        // SharedPreferences throws ClassCastException when a key is read as a different type.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("cioo_sdk_token_expireTime", value);
        applyEditor(editor);
    }

    public static void saveCiooSdkAppId(Context ctx, String value) {
        // Read back by getUniqueId under the same "cioo_sdk_app_id" key.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cioo_sdk_app_id", value);
        applyEditor(editor);
    }

    public static void saveAccountInfo(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("account_info", value);
        applyEditor(editor);
    }

    public static void saveSessionId(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sessionId", value);
        applyEditor(editor);
    }

    public static void saveUserId(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", value);
        applyEditor(editor);
    }

    public static void saveIsFirstEnter(Context ctx, boolean bFirst) {
        // Independent of the "not_first" key written by saveNotFirst. isFirstEnter reads this key
        // with a default of false, so it returns true only after true has been saved here.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstEnter", bFirst);
        applyEditor(editor);
    }

    public static void saveIntSetting(Context ctx, String key, int value) {
        // The caller-chosen key sits in the same file as the fixed keys, so a key such as "age"
        // would overwrite that setting. getIntSetting reads it back with a default of 1.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        applyEditor(editor);
    }

    public static void putLong(Context ctx, String key, long value) {
        // Generic long writer over the shared key space; saveDataSyncTime makes the same putLong
        // call under a prefixed key.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        applyEditor(editor);
    }

    public static void saveGender(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gender", value);
        applyEditor(editor);
    }

    public static void saveGuideOpen(Context ctx, boolean bOpen) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("guide_open", bOpen);
        applyEditor(editor);
    }
    public static void saveGuideOpenStudy(Context ctx, boolean bOpen) {
        // The study variant keeps its own flag under "guide_open_study", separate from
        // "guide_open". The mode and background-music pairs below follow the same split.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("guide_open_study", bOpen);
        applyEditor(editor);
    }
    public static void saveBooleanSetting(Context ctx, String key, boolean value) {
        // getBooleanSetting reads any key written here and returns false when the key is absent.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        applyEditor(editor);
    }

    public static void saveNotFirst(Context ctx, boolean bNotFirst) {
        // "not_first" is a separate key from "isFirstEnter"; saving one does not change the other.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("not_first", bNotFirst);
        applyEditor(editor);
    }
   /*
    保存模式 状态
    */
    public static void saveMode(Context ctx, int mode) {
        // Stored as an int under "mode". Reading it through getIntSetting(ctx, "mode") returns 1
        // when it was never saved.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mode", mode);
        applyEditor(editor);
    }
    /*
    保存学习模式 状态
    */
    public static void saveModeStudy(Context ctx, int mode) {
        // Kept under "mode_study", apart from "mode", so the two states change independently.
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mode_study", mode);
        applyEditor(editor);
    }
    public static void saveBackgroundMusic(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("background_music", value);
        applyEditor(editor);
    }

    public static void saveBackgroundMusicStudy(Context ctx, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("background_music_study", value);
        applyEditor(editor);
    }

    public static void saveDataSyncTimeNow(Context ctx, String type) {
        // Date().getTime() gives wall-clock milliseconds since the Unix epoch, so a change to the
        // device clock shifts the stored value.
        long time = new Date().getTime();
        saveDataSyncTime(ctx, type, time);
    }

    public static void saveDataSyncTime(Context ctx, String type, long time) {
        SharedPreferences preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The type becomes part of the key: type "x" is stored under "data_sync_type_x". A null
        // type gives "data_sync_type_null" through string concatenation.
        editor.putLong("data_sync_type_" + type, time);
        applyEditor(editor);
    }

    public static long getDataSyncTime(Context ctx, String type) {
        SharedPreferences sp = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // A result of 0 means no sync time has been saved for this type.
        return sp.getLong("data_sync_type_" + type, 0);
    }

    public static boolean isFirstEnter(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);

        return sp.getBoolean("isFirstEnter", false);
    }

    public static String getCiooSdkToken(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);

        return sp.getString("cioo_sdk_token", "");
    }

    /**
     * The unique id is the SDK app id saved by saveCiooSdkAppId; "" when none was saved.
     */
    public static String getUniqueId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);

        return sp.getString("cioo_sdk_app_id", "");
    }

    public static int getIntSetting(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // Returns 1, not 0, for a missing key, so callers cannot tell an unset value from a stored
        // 1.
        return sp.getInt(key, 1);
    }

    public static String getGender(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // Returns "男" when no gender has been saved.
        return sp.getString("gender", "男");
    }

    public static int getAge(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // Returns 15 when no age has been saved.
        return sp.getInt("age", 15);
    }

    public static boolean getBooleanSetting(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // Returns false for any key that was never saved.
        return sp.getBoolean(key, false);
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        // apply() updates the in-memory values at once and writes to disk in the background
        // without reporting failure. commit() would instead block the caller and return whether
        // the write succeeded.
        editor.apply();
    }
}
