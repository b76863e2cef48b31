/*
 * File helpers: copying a stream into a file, and locating the app's OBB directory on external
 * storage.
 */
package cn.talvizo.psychology.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Utils {
    /**
     * Copies in 1 KB chunks, then closes both streams, including the caller's input. Exceptions
     * are printed, not thrown.
     */
    public static void copyStream(InputStream is, File f) {
        try {
            OutputStream os = new FileOutputStream(f);
            byte[] b = new byte[1024];
            int count = 0;
            while ((count = is.read(b)) > 0)
                os.write(b, 0, count);
            os.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //获取obb所在的文件夹
    public static String getObbDirectory(){
        // Builds external storage/Android/obb/package name, creating any missing directories, and
        // returns that absolute path.
        String obbDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/obb/"+ Cocos2dxHelper.getsPackageName();
        File f = new File(obbDir);
        if (!f.exists()){
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }
}
