/*
 * Static helpers for the app's file storage: emptying a directory, deleting, copying a bundled
 * asset into a directory, creating parent directories, checking existence, renaming, and resolving
 * the OBB, external-files and external-storage paths. The methods share no state and can be called
 * in any order; getObbDirPath and getExternalFilesPath each check the external storage state
 * through the two mounted checks at the bottom. Most failures are caught and printed, then turned
 * into false, null, a fallback path or a silent return instead of being thrown.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Empties the directory at the given path but keeps the directory itself. Returns false for a
     * null or empty path, a path that is no readable directory, or when a SecurityException is
     * raised.
     */
    public static boolean deleteFilesInDir(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }
        try {
            // listFiles yields null when the path is not a directory or cannot be read, and the
            // false result below relies on that.
            File[] files = new File(dirPath).listFiles();
            if (files == null) {
                return false;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied first because File.delete only removes a
                    // directory that has no entries left.
                    deleteFilesInDir(file.getPath());
                }
                // The result of delete is ignored, so true means the listing succeeded, not that
                // every entry is gone.
                file.delete();
            }
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyAssetToDir(Context context, String dir, String fileName) {
        File file = new File(dir);
        // A failure to create the directory is only logged; the FileOutputStream below then throws
        // an IOException, which the catch prints.
        if (!(file.exists() || file.mkdirs())) {
            Log.e("--CopyAssets--", "cannot create directory.");
        }
        try {
            InputStream in = context.getResources().getAssets().open(fileName);
            System.err.println("");
            File outFile = new File(file, fileName);
            OutputStream out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            while (true) {
                // Reads 1024-byte chunks until read returns -1 at the end of the stream, then
                // closes both streams and returns.
                int read = in.read(buffer);
                if (read > 0) {
                    out.write(buffer, 0, read);
                } else {
                    in.close();
                    out.close();
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void createParentDirs(String path) {
        try {
            new File(path).getParentFile().mkdirs();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the context's OBB directory and falls back to a fixed path under the external
     * storage root only when that is null and storage is mounted; it creates whichever one it
     * chose and returns null if that cannot be made to exist.
     */
    public static String getObbDirPath(Context context) {
        File file;
        File obbDir = context.getObbDir();
        if (obbDir == null) {
            if (!isExternalStorageReady()) {
                return null;
            }
            file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/com.example.app");
            if (!file.exists() && !file.mkdirs()) {
                return null;
            }
        } else if (!obbDir.exists() && !obbDir.mkdirs()) {
            return null;
        } else {
            file = obbDir;
        }
        String absolutePath = file.getAbsolutePath();
        // The result always ends in a slash, so callers can append a file name directly: /a/obb
        // becomes /a/obb/.
        return !absolutePath.endsWith("/") ? absolutePath + "/" : absolutePath;
    }

    public static boolean deleteFile(String path) {
        try {
            return new File(path).delete();
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getExternalFilesPath(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        // The fixed literal path is returned whenever storage is not mounted or the context gives
        // no directory, so the result is never null.
        return (!isExternalStorageMounted() || externalFilesDir == null) ? "/sdcard/Android/data/example/files" : externalFilesDir.getAbsolutePath();
    }

    public static String getExternalStoragePath() {
        BufferedInputStream bufferedInputStream = null;
        BufferedReader bufferedReader = null;
        try {
            // Lists the kernel mount table; each line holds device, mount point, type, options and
            // two numbers, separated by spaces.
            Process process = Runtime.getRuntime().exec("cat /proc/mounts");
            bufferedInputStream = new BufferedInputStream(process.getInputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("sdcard") && line.contains(".android_secure")) {
                    String[] fields = line.split(" ");
                    if (fields != null && fields.length >= 5) {
                        // Field 1 is the mount point, so a line mounted at
                        // /mnt/sdcard/.android_secure gives /mnt/sdcard.
                        return fields[1].replace("/.android_secure", "");
                    }
                }
                if (process.waitFor() != 0) {
                    process.exitValue();
                }
            }
        } catch (Exception e) {
            // fall back to the default external storage directory
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no line matched, when the split gave fewer than five fields, or when
        // anything in the try threw.
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static boolean fileExists(String path) {
        try {
            // Any exception, not just a SecurityException, yields false, so false can mean either
            // absent or not checkable.
            return new File(path).exists();
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, so read-only storage ("mounted_ro") counts as not
     * ready.
     */
    public static boolean isExternalStorageReady() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Renames only when the paths differ, the source exists and the target does not; otherwise it
     * prints a message or returns silently, and the renameTo result is not reported.
     */
    public static void renameFile(String oldPath, String newPath) {
        if (!oldPath.equals(newPath)) {
            File oldfile = new File(oldPath);
            File newfile = new File(newPath);

            if (!oldfile.exists()) {
                return;// 重命名文件不存在
            }

            if (newfile.exists())
                System.out.println(newPath + "已经存在！");
            else {
                oldfile.renameTo(newfile);

            }
        } else {
            System.out.println("新文件名和旧文件名相同...");

        }
    }
}
