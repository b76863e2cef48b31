/*
 * Maps an integer page code to an activity launch, and openPage is the only public entry. Fixed
 * codes start plain activities, codes 1-6 go through startGame with a fixed game name, and codes
 * 10-14 and 31-41 go through startByTestType. Both helpers first ask ResourceUtils for the files
 * missing for that code. If any are missing, they open DownloadActivity with the list and the code
 * instead of the target screen. Code 88 logs out and returns to login, and codes not listed do
 * nothing.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.utils.FileUtils;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.download.ResourceUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;

/**
 * 启动activity
 */
public class RunModule {

    /**
     * Launches the game for codes 1-6 by pointing AppActivity at an OBB file named
     * game_<gameName>.obb inside the OBB directory; for "yoga_jxb" that is
     * <obbDir>/game_yoga_jxb.obb. Throws for a null context or an empty name.
     */
    private static void startGame(Context context, String gameName, int testType) {
        if (context == null || TextUtils.isEmpty(gameName)) {
            throw new IllegalArgumentException("Please use non empty value.");
        }
        String obbDir = FileUtils.getObbDirPath(context);
        // Without an OBB directory only a toast is shown and nothing is launched.
        if (obbDir == null) {
            Toast.makeText(context.getApplicationContext(), R.string.hint_not_obb_dir, Toast.LENGTH_SHORT).show();
        } else {
            List<String> list = ResourceUtils.getMissingFiles(context, testType);
            // Any missing resource diverts the user to DownloadActivity. The list is passed as a
            // Serializable extra, so its runtime type must implement Serializable or the cast
            // fails.
            if (list.size()>0){
                Log.e("游戏找到》》》","Path = {"+list.get(0)+"}");
                Intent intent = new Intent(context,DownloadActivity.class);
                intent.putExtra("download_list",(Serializable) list);
                intent.putExtra("from",testType);
                context.startActivity(intent);
            }else{
                File obbDirFile = new File(obbDir);
                File obbFile = new File(obbDirFile, "game_" + gameName + ".obb");
                Intent intent = new Intent(context, AppActivity.class);
                intent.putExtra("obb_path", obbFile.getAbsolutePath());
                intent.putExtra("game_name", gameName);
                intent.putExtra("test_type", testType);
                context.startActivity(intent);
            }
        }

    }

    /**
     * Opens MusicPlayActivity for the resource-backed codes once their files are present;
     * otherwise it sends the user to download them first.
     */
    private static void startByTestType(Context context,int testType) {
        // The root path comes from getDataPath(). The root and its "mind" subfolder are created
        // before resources are checked, and the mkdir results are ignored.
        File rootDir = new File(TalvizoContext.getInstance().getDataPath());
        if(!rootDir.exists()) {
            rootDir.mkdirs();
        }
        File folderDir = new File(rootDir, "mind");
        if(!folderDir.exists()) {
            folderDir.mkdir();
        }
        // Same code set as the matching openPage cases; any other code only creates the folders
        // and returns.
        if(31 == testType || 32 == testType || 33 == testType || 34 == testType
                || 35 == testType || 36 == testType || 37 == testType || 38 == testType
                || 39 == testType || 40 == testType || 41 == testType
                || 10 == testType || 11 == testType || 12 == testType || 13 == testType || 14 == testType) {
            List<String> res = ResourceUtils.getMissingFiles(context, testType);
            Log.e("搜索资源包是否存在 》》》","testType = "+testType+" res size = " + res.size());
            if(res.size() > 0) {
                Intent intent = new Intent(context, DownloadActivity.class);
                intent.putExtra("download_list", (Serializable) res);
                intent.putExtra("from", testType);
                context.startActivity(intent);
                // When started from NewMainActivity, that activity is told that settings changed
                // right after the download screen is launched.
                if(context instanceof NewMainActivity) {
                    ((NewMainActivity)context).onSettingsChanged();
                }
            }else {
                Log.e("运行程式 》》》","testType = "+testType);
                Intent intent = new Intent(context, MusicPlayActivity.class);
                intent.putExtra("from", testType);
                // reload is false here, the same as in the 20-22 branch of openPage.
                intent.putExtra("reload", false);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Throws for a null activity. It takes an Activity rather than a Context because the logout
     * branch calls finish().
     */
    public static void openPage(Activity context, int testType) {
        if (context == null) {
            throw new IllegalArgumentException("Please use non empty value.");
        }

        switch (testType) {
            case 0:
                // intent is declared here and reassigned by later cases, which works because the
                // whole switch body is one scope.
                Intent intent = new Intent(context, TestingActivity.class);
                context.startActivity(intent);
                break;
            case 1:
                startGame(context, "yoga_jxb", 1);
                break;
            case 2:
                startGame(context, "sleepingbee_jxb", 2);
                break;
            case 3:
                startGame(context, "lotusofsoul_jxb", 3);
                break;
            case 4:
                startGame(context, "colorball_jxb", 4);
                break;
            case 5:
                startGame(context, "gomoku_jxb", 5);
                break;
            case 6:
                startGame(context, "shooting_jxb", 6);
                break;
            case 60: // 呼吸训练
                intent = new Intent(context, BreathTrainActivity.class);
                context.startActivity(intent);
                break;
            case 88: // 退出
                ToastUtils.showShortText(context, "退出");
                // Logout steps run only while logged in: the flag is cleared, the database
                // instance is dropped, the session is logged out and this activity is finished.
                // The login screen is started in either case.
                if(TalvizoContext.getInstance().getLoggedIn()) {
                    TalvizoContext.getInstance().setLoggedIn(false);
                    DatabaseManager.getInstance(context).clearInstance();
                    TalvizoContext.getInstance().logout();
                    context.finish();
                }
                Intent loginIntent = new Intent(context, LoginActivity.class);
                context.startActivity(loginIntent);
                break;
            // Codes 20-22 open the player directly, with no resource check.
            case 20:
            case 21:
            case 22:
                intent = new Intent(context, MusicPlayActivity.class);
                intent.putExtra("from", testType);
                intent.putExtra("reload", false);
                context.startActivity(intent);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                startByTestType(context, testType);
                break;

            case 82://历史纪录
                intent = new Intent(context, NewHistoryDataActivity.class);
                context.startActivity(intent);
                break;
            case 81:
                intent = new Intent(context, VideoListActivity.class);
                context.startActivity(intent);
                break;
            case 84:
                intent = new Intent(context, AboutUsActivity.class);
                context.startActivity(intent);
                break;
            case 86:
                intent = new Intent(context, WebViewActivity.class);
                // Loads the bundled help page from the app's assets.
                intent.putExtra("linkUrl", "file:///android_asset/help/help.html");
                context.startActivity(intent);
                break;
            case 83:
                intent = new Intent(context,MyFollowersActivity.class);
                context.startActivity(intent);
                break;
            case 85:
                intent = new Intent(context, SystemInfoActivity.class);
                context.startActivity(intent);
                break;
        }
    }
}
