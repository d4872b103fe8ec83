/*
 * Writes debug messages to the Android log under one fixed tag, only while the DEBUG flag is true.
 */
package music.simple.spirit.com.simplemusic;

import android.util.Log;

public class Logger {
    private static final boolean DEBUG = true;
    private static final String TAG = "SimpleMusic";

    public static void d(String pMsg) {
        if (DEBUG)
            Log.d(TAG, "" + pMsg);
    }
}
