package com.soltator.util;

import com.soltator.util.exception.ExceptionUtils;

public class TimeUtils {

    /**
     * A readable duration for log lines, largest unit first, leaving out zero parts. For example,
     * 3,723,004 ms gives "1h 2m 3s 4ms"; 0 gives "0ms".
     */
    public static String makeTimeString(long millis) {
        if (millis < 0) return "-" + makeTimeString(-millis);
        long[] amounts = { millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000 };
        String[] units = { "h", "m", "s", "ms" };
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) result.append(result.length() > 0 ? " " : "").append(amounts[i]).append(units[i]);
        }
        return result.length() > 0 ? result.toString() : "0ms";
    }

    /**
     * Sleeps for the given time; an interrupt is kept on the thread and thrown as unchecked, so a
     * sleeping loop ends.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
