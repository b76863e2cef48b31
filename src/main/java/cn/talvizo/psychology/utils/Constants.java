/*
 * Holds app-wide constants. Every endpoint URL is built by appending a path to baseUrl, which
 * joins the server host with the first entry of apiPrefixes. Groups of Android permissions are
 * kept for runtime permission requests. Display strings are kept for the eight content categories,
 * their default values and the report titles.
 */
package cn.talvizo.psychology.utils;

import android.Manifest;

import androidx.annotation.RequiresApi;

@RequiresApi
public class Constants {

    public static final String apiPrefixes[] = {"/api/"};
    /**
     * Ends with "/api/", so the endpoint paths below are appended without a leading slash, and
     * loginUrl, for example, ends in "/api/login".
     */
    public static final String baseUrl = "https://app-server.example:8086"+apiPrefixes[0];

    public static final String locationPermissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Keeps the coarse and fine location pair alongside the Bluetooth scan, advertise and connect
     * permissions, which exist from API level 31 onward.
     */
    public static final String bluetoothPermissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,Manifest.permission.BLUETOOTH_CONNECT};
    public static final String storagePermissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Holds the same entries as storagePermissions but is a separate array, so changing an element
     * of one leaves the other as it is.
     */
    public static final String storageAccessPermissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Camera access is requested together with both storage permissions.
     */
    public static final String cameraPermissions[] = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String registerUrl = baseUrl + "register";
    public static final String loginUrl = baseUrl + "login";
    public static final String logoutUrl = baseUrl + "logout";
    public static final String uploadImageUrl = baseUrl + "users/uploadImage";
    public static final String editImageUrl = baseUrl + "users/editImage";
    /**
     * Ends with a slash so a path segment can be appended; videoListUrl below is built the same
     * way.
     */
    public static final String basicInfoUrl = baseUrl + "users/basicInfo/";
    public static final String editUserUrl = baseUrl + "users/edit";
    public static final String activationUrl = baseUrl + "users/activation";
    public static final String weixinBindListUrl = baseUrl + "weixin/get_bind_list";
    public static final String replyBindUrl = baseUrl + "weixin/reply_bind";
    public static final String removeBindUrl = baseUrl + "weixin/remove_bind";
    public static final String smsCodeUrl = baseUrl + "smscode";
    public static final String resetPasswordUrl = baseUrl + "resetpassword";
    public static final String uploadDataUrl = baseUrl + "users/upload_data";

    public static final String videoListUrl = baseUrl + "video/videolist/psychology_jxb/";
    public static final String videoUrlsUrl = baseUrl + "video/videourlall/";
    public static final String deleteUserSmsCodeUrl = baseUrl + "deleteuser/smscode";     //获取删除用户的验证码
    public static final String removeUserUrl = baseUrl + "deleteuser/remove";    //删除用户
    public static final String downloadDataUrl = baseUrl + "users/down_data";  //下载（下行）数据
    public static final String deviceTokenUrl = baseUrl + "/users/devicetoken";
    /**
     * The category names and default values are not final, so any code can reassign them at
     * runtime and every later reader sees the new value.
     */
    public static String categoryName1 = "健心测评";
    public static String categoryName2 = "心灵瑜伽";
    public static String categoryName3 = "梦幻睡眠";
    public static String categoryName4 = "荷花诗韵";
    public static String categoryName5 = "积极情绪";
    public static String categoryName6 = "慢波催眠";
    public static String categoryName7 = "冥想放松";
    public static String categoryName8 = "大脑桑拿";
    public static String defaultValue1 = "0";
    public static String defaultValue2 = "0";
    public static String defaultValue3 = "0";
    public static String defaultValue4 = "0";
    public static String defaultValue5 = "0";
    public static String defaultValue6 = "0";
    public static String defaultValue7 = "0";
    /**
     * Report title strings; the three focus-training titles differ only in the scene named in
     * parentheses.
     */
    public static final String TITLE_PRE_TEST = "前测报告";
    public static final String TITLE_POST_TEST = "后测报告";
    public static final String TITLE_NORMAL_TEST = "状态检测报告";
    public static final String TITLE_TRAINING_ANXIOUS = "焦虑训练报告";
    public static final String TITLE_TRAINING_BREATH = "呼吸训练报告";
    public static final String TITLE_FOCUS_TREE = "专注训练报告(森林)";
    public static final String TITLE_FOCUS_NIGHT = "专注训练报告(夜空)";
    public static final String TITLE_FOCUS_SPACE = "专注训练报告(太空)";
}
