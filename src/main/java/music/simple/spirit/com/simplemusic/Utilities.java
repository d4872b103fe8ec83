package music.simple.spirit.com.simplemusic;

import java.util.Locale;

public class Utilities {

    /**
     * Milliseconds as mm:ss, minutes not wrapped at 60, e.g. 185500 gives "03:05".
     */
    public static String getTimeStr(int pMillis) {
        // Seconds are truncated, so 999 ms gives 00:00.
        return String.format(Locale.US, "%02d:%02d", pMillis / 60000, pMillis / 1000 % 60);
    }
}
