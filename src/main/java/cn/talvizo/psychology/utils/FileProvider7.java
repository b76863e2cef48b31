/*
 * Helps share files through URIs on different API levels. From API 24 on, getContentUri builds a
 * content URI through androidx FileProvider using the authority formed by the package name plus
 * ".fileprovider"; below that it returns a plain file URI. grantUriToActivities grants read and
 * write on a URI to each package with a matching activity, and setDataAndTypeWithFlags adds the
 * grant flags only from API 24 on.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * FileProvider
 */
public class FileProvider7 {

    /**
     * 生成uri， 7.0以上用FileProvider
     *
     * @param file file
     */
    public static Uri getContentUri(Context context, File file) {
        Uri uriForFile;
        // From API 24 (Android 7.0), passing a file URI to another app throws
        // FileUriExposedException, so a content URI is used there.
        if (Build.VERSION.SDK_INT >= 24) {
            uriForFile = getFileProviderUri(context, file);
        } else {
            uriForFile = Uri.fromFile(file);
        }
        Log.d("XADAX.FileProvider7", "getUriForFile: ---> " + uriForFile);
        return uriForFile;
    }

    private static Uri getFileProviderUri(Context context, File file) {
        String authority = context.getPackageName() + ".fileprovider";
        // FileProvider throws IllegalArgumentException when no declared provider with this
        // authority covers the file's path.
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * 赋予所有页面此uri的访问权限
     *
     * @param context context
     * @param intent  intent
     * @param uri     uri
     */
    public static void grantUriToActivities(Context context, Intent intent, Uri uri) {
        // Below API 24 file URIs need no grant, so nothing is done.
        if (Build.VERSION.SDK_INT < 24) {
            return;
        }
        // Only activities that match the intent as default handlers get read and write access to
        // the URI.
        List<ResolveInfo> resolvedIntentActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
            String packageName = resolvedIntentInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * The grant flags are added only from API 24 on.
     */
    public static void setDataAndTypeWithFlags(Intent intent, String mimeType, Uri uri, boolean writable) {
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Write access is added only on request; read access is always added from API 24 on.
            if (writable) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(uri, mimeType);
        }
    }

}
