/*
 * Writes a long string to the debug log between begin and end marker lines, splitting it into
 * pieces short enough for one logcat line each.
 */
package cn.talvizo.psychology;

import android.util.Log;

public class CopyAnyFilesClass{

	/** Logs a long message in chunks short enough for a single logcat line. */
	public static void logLongMessage(final String logTag,final String message,final String debugType){
		try{
			int maxLogLength = 2000;
	        Log.d(logTag,debugType+"begin>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	        String strText = message;
	        int tagLength = logTag.length();
	        // The chunk size shrinks with the tag: a 3-character tag gives 2000 + 1 - 3 = 1998
	        // characters per line. Any exception, such as one from a null message, is swallowed.
	        maxLogLength = maxLogLength + 1 - tagLength;
	        while (strText.length() > maxLogLength) {
	            Log.d(logTag, strText.substring(0, maxLogLength));
	            strText = strText.substring(maxLogLength);
	        }
	        Log.d(logTag, strText);
	        Log.d(logTag,debugType+"<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<end");
		}catch(Exception e){
			
		}
	}

	
}
