/*
 * Keeps the app holding a valid auth token. checkAuth checks the stored token and its expiry. When
 * either is missing or past, it reads the SDK app id and platform id from manifest meta-data,
 * updates the unique id and sends an AuthRequest. The reply reaches handleIdentifyResponse through
 * the Otto bus, which stores the new token and expiry and posts uploadEvent. The bus reference is
 * then dropped, so each instance posts that event at most once.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.bus.UiBus;
import cn.talvizo.psychology.network.BaseResponse;
import cn.talvizo.psychology.network.request.AuthRequest;
import cn.talvizo.psychology.network.request.AuthResponse;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class CiooAuth {

    private UiBus bus;

    /**
     * Stateless and shared, so every post delivers the same object.
     */
    public static final EVENT_UPLOAD uploadEvent = new EVENT_UPLOAD();

    @Inject
    public CiooAuth(UiBus bus) {
        this.bus = bus;
    }

    public static class EVENT_UPLOAD {

    }

    public void checkAuth(Context context) {
        Util.Check.checkNotNull(context);

        String appId = "";
        String platformId = "";

        // The expiry is an epoch-millisecond time compared with System.currentTimeMillis below; an
        // empty token or an expiry at or before the current millisecond triggers a new request.
        String token = TalvizoContext.getInstance().getToken();
        long expireTime = TalvizoContext.getInstance().getTimestamp();

        MyLog.debug("P.T:CiooAuth", ":ciooAuth [D]:check token:" + token + " ; expireTime:" + DateUtils.formatDateTime(expireTime));

        // 重新获取或更新
        if (TextUtils.isEmpty(token) || System.currentTimeMillis() >= expireTime) {
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);

                // get values from AndroidManifest.xml
                Bundle metaData = appInfo.metaData;
                appId = metaData.getString("ciooSdkAppId");
                // Bundle.getInt yields 0 for a missing key, so once meta-data is read this string
                // is never empty; only a failed package lookup leaves both ids empty and skips the
                // request.
                platformId = "" + metaData.getInt("ciooPlatformId");

                TalvizoContext.getInstance().updateUniqueId(context, appId);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            MyLog.debug("P.T:CiooAuth", ":ciooAuth [D]:check appId:" + appId + " ; platformId:" + platformId);
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(platformId)) {
                // 使用网络请求
                AuthRequest request = new AuthRequest(appId);
                request.requestPlatform();
            }

        }
    }

    @Subscribe
    public void handleIdentifyResponse(AuthResponse response) {
        // All three conditions must hold; any other response leaves the stored token untouched and
        // posts nothing.
        if (response.result == BaseResponse.Result.SUCCESS && response.errorCode == 200 && response.authResult == 1) {
            // 获取认证token及过期时间
            TalvizoContext.getInstance().updateToken(response.token);
            TalvizoContext.getInstance().setTimestamp(response.expireTime);

            if (bus != null) {
                bus.post(uploadEvent);

                bus = null;
            }

        }

    }
}
