/*
 * Sends an image file to WeChat's image-share screen through an ACTION_SEND intent aimed at that
 * app's component, or shows a toast when the path names no existing file.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import java.io.File;

public class Send2WX {

    public static void shareImageToWeChat(Context mContext, String filePath) {
        //1) 如果文件不存在就不分享到微信,直接提示 文件不存在
        if(!FileUtils.fileExists(filePath)) {
            ToastUtils.showShortText(mContext, "文件不存在,拒绝分享给微信!");
        } else {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            File file = new File(filePath);
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws IllegalArgumentException.
            Uri imageUri =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? FileProvider.getUriForFile(mContext,
                    mContext.getPackageName() + ".fileprovider",file) : Uri.fromFile(file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.setType("*/*");
            // The explicit component means startActivity throws ActivityNotFoundException when
            // WeChat is not installed.
            shareIntent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mContext.startActivity(Intent.createChooser(shareIntent, "分享到"));
            } else {
                mContext.startActivity(shareIntent);
            }
        }
    }
}
