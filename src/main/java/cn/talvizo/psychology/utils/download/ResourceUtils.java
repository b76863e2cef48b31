/*
 * Maps numeric course or game ids to the resource files they need, and checks or removes those
 * files on disk. getMissingFiles picks a folder by id: the OBB directory for ids 1 to 6, or a
 * mind/ folder under the app data path for the other listed ids. findMissingFiles then reports
 * which names from resourceFiles are absent there. deleteGameFiles removes named OBB files, their
 * .tmp copies and the unpacked directory found in fileDirs. activeIds is a shared set reached
 * through synchronized accessors.
 */
package cn.talvizo.psychology.utils.download;

import android.content.Context;
import android.util.Log;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ResourceUtils {
    /**
     * Id to required file names; several ids share a file, so ids 31 to 41 all need jxb_zn_m.pk,
     * ids 10 to 14 need jxb_znmx.pk, and ids 20 to 22 each also need jxb_bj.pk.
     */
    public static HashMap<Integer, String[]> resourceFiles;
    /**
     * OBB file name to the directory under the OBB folder that deleteGameFiles removes along with
     * it; only the six game files have entries.
     */
    public static HashMap<String, String> fileDirs;
    /**
     * Starts as a CopyOnWriteArraySet, but setActiveIds installs the caller's set object itself,
     * so afterwards the set's type is whatever was passed.
     */
    public static Set<Integer> activeIds;

    static {
        resourceFiles = new HashMap<>();
        resourceFiles.put(1, new String[]{"game_yoga_jxb.obb"});
        resourceFiles.put(2, new String[]{"game_sleepingbee_jxb.obb"});
        resourceFiles.put(3, new String[]{"game_lotusofsoul_jxb.obb"});
        resourceFiles.put(4, new String[]{"game_colorball_jxb.obb"});
        resourceFiles.put(5, new String[]{"game_gomoku_jxb.obb"});
        resourceFiles.put(6, new String[]{"game_shooting_jxb.obb"});

        resourceFiles.put(20, new String[]{"jxb_bj.pk",
                "jxb_relax_v.pk", "jxb_relax_m.pk"});

        resourceFiles.put(21, new String[]{"jxb_bj.pk",
                "jxb_sleep_v.pk","jxb_sleep_m.pk"});

        resourceFiles.put(22, new String[]{"jxb_bj.pk",
                "jxb_bodysacan3_m.pk"});

        resourceFiles.put(31, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(32, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(33, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(34, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(35, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(36, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(37, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(38, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(39, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(40, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(41, new String[]{"jxb_zn_m.pk"});

        resourceFiles.put(10, new String[]{"jxb_znmx.pk"});

        resourceFiles.put(11, new String[]{"jxb_znmx.pk"});

        resourceFiles.put(12, new String[]{"jxb_znmx.pk"});

        resourceFiles.put(13, new String[]{"jxb_znmx.pk"});

        resourceFiles.put(14, new String[]{"jxb_znmx.pk"});


        fileDirs = new HashMap<>();
        fileDirs.put("game_yoga_jxb.obb", "dir_yoga");
        fileDirs.put("game_sleepingbee_jxb.obb", "dir_sleepbee");
        fileDirs.put("game_lotusofsoul_jxb.obb", "dir_hehua");
        fileDirs.put("game_colorball_jxb.obb", "dir_colorball");
        fileDirs.put("game_gomoku_jxb.obb", "dir_wuziqi");
        fileDirs.put("game_shooting_jxb.obb", "dir_shoot");

        activeIds = new CopyOnWriteArraySet<>();
    }

    /**
     * Deletes depth first so each directory is empty before its own delete; returns false at the
     * first child that cannot be removed, leaving the remaining siblings in place.
     */
    private static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * 删除游戏obb文件
     *
     * @param context  Context
     * @param fileNames List<String> 游戏对应obb文件的文件名
     */
    public static boolean deleteGameFiles(Context context, List<String> fileNames) {
        // Stays true unless a main file or its .tmp copy exists and fails to delete; the outcome
        // of removing the unpacked directory is not counted.
        boolean deleteSuccess = true;
        // A null list, like a null OBB path below, deletes nothing and reports success.
        if (fileNames == null) {
            return true;
        }

        String obbDirPath = FileUtils.getObbDirPath(context);
        if (obbDirPath == null) {
            return true;
        }

        for (String f : fileNames) {
            // The app package file is skipped even when it appears in the list.
            if (f != null && f.equals("psychology_jxb.apk")) {
                continue;
            }
            File file = new File(obbDirPath, f);
            if (file.exists()) {
                boolean delete = file.delete();
                if (!delete) {
                    deleteSuccess = false;
                }
            }

            // The same name with .tmp appended is removed too, so no leftover copy stays beside
            // the deleted file.
            File tmp = new File(obbDirPath, f + ".tmp");
            if (tmp.exists()) {
                Log.i("ResourceUtils", "deleteGameFiles: ---> temp file exist : " + tmp.exists());
                if (!tmp.delete()) {
                    deleteSuccess = false;
                    Log.i("ResourceUtils", "deleteGameFiles: ---> delete temp file fail");
                }
            }


            File gameDir = new File(obbDirPath, fileDirs.get(f));
            if (gameDir.exists()) {
                deleteRecursive(gameDir);
            }
        }

        return deleteSuccess;
    }

    public static synchronized Set<Integer> getActiveIds() {
        return activeIds;
    }

    public static synchronized void setActiveIds(Set<Integer> ids) {
        ResourceUtils.activeIds = ids;
    }

    /**
     * 获取课程缺失的资源列表
     *
     * @param context
     * @param id      int
     * @return List<String>  返回缺失的资源列表
     */
    public static List<String> getMissingFiles(Context context, int id) {
        // For example, id 21 with only jxb_bj.pk present under the mind folder returns
        // jxb_sleep_v.pk and jxb_sleep_m.pk.
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                String path = FileUtils.getObbDirPath(context);
                if (path == null) {
                    return new ArrayList<>();
                }
                return findMissingFiles(path, id);
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 41:
            case 40:
            case 39:
            case 38:
            case 37:
            case 36:
            case 35:
            case 34:
            case 33:
            case 32:
            case 31:
            case 20:
            case 21:
            case 22:
                return getMissingMindFiles(id);

        }
        // Ids with no case here, such as 7 or 15, need no files and yield an empty list.
        return new ArrayList<>();
    }

    /**
     * 获取缺失的Mind资源
     *
     * @param id int
     * @return List<String> 返回缺失的资源列表
     */
    private static List<String> getMissingMindFiles(int id) {
        String path = TalvizoContext.getInstance().getDataPath() + "mind/";
        return findMissingFiles(path, id);
    }

    /**
     * Returns the names listed for id that have no file at path plus name, in table order; path
     * must end with a separator because it is joined by plain concatenation.
     */
    private static List<String> findMissingFiles(String path, int id) {
        List<String> list = new ArrayList<>();
        String[] files = resourceFiles.get(id);
        if (files == null) {
            // An id missing from the table gets an immutable empty list, so callers must not add
            // to the result.
            return Collections.emptyList();
        }
        for (int i = 0; i < files.length; i++) {
            if (!FileUtils.fileExists(path + files[i])) {
                //文件不存在
                Log.e("ResourceUtils", "initMind:[D]:isResourceExist :" + path + files[i]);
                list.add(files[i]);
            }
        }
        return list;

    }

}
