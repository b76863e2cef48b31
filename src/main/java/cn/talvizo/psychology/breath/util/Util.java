/*
 * Holds a fixed log directory path under the device's external storage.
 */
package cn.talvizo.psychology.breath.util;

import android.os.Environment;

public class Util {

    private static final String logFilePath = Environment.getExternalStorageDirectory()
			+ "/xyLog/example.app.psychology_jxb.debug";
    
}
