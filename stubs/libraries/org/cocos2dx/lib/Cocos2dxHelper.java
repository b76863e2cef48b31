// Stand-in for the cocos2d-x Java library (org.cocos2dx.lib), written for this app; holds only what the app calls.
// No JS and no GL scene runs: the game's side is played by whoever drives the app (e.g. a test).
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

/**
 * What the running game shares: its activity, the app's package name and the game's OBB, opened
 * as a zip.
 */
public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";
    private static Activity sActivity;
    private static String sPackageName;
    private static ZipResourceFile sOBBFile;

    /**
     * Takes the OBB path from the caller and does nothing else; cocos2d-x's init takes only the
     * activity and also sets up its native side and sound.
     */
    static synchronized void init(Activity activity, String obbPath) {
        sActivity = activity;
        sPackageName = activity.getApplicationInfo().packageName;
        closeObbFile();
        if (obbPath != null) {
            try {
                sOBBFile = new ZipResourceFile(obbPath);
            } catch (IOException e) {
                Log.e(TAG, "cannot open the OBB " + obbPath, e);
            }
        }
    }

    public static synchronized Activity getActivity() {
        return sActivity;
    }

    public static synchronized String getsPackageName() {
        return sPackageName;
    }

    /**
     * null when the game has no OBB or it could not be opened.
     */
    public static synchronized ZipResourceFile getObbFile() {
        return sOBBFile;
    }

    /**
     * Ends the game: closes its OBB and forgets its activity.
     */
    public static synchronized void end() {
        closeObbFile();
        sActivity = null;
    }

    private static void closeObbFile() {
        if (sOBBFile != null) {
            try {
                sOBBFile.close();
            } catch (IOException e) {
                Log.e(TAG, "cannot close the OBB", e);
            }
            sOBBFile = null;
        }
    }
}
