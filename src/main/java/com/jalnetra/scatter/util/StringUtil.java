package com.jalnetra.scatter.util;

public class StringUtil {

    public static String getFileSizeString(long filesize) {

        // Uses decimal units and switches unit at half of it. The value is truncated, not rounded:
        // 750,000,000 gives "0.7GB".
        if (filesize >= 500000000) {
            // truncate to a tenth of a GB
            return (float) ((int) (filesize / 1000000000.0f * 10)) / 10 + "GB";
        } else if (filesize >= 500000) {
            // truncate to a tenth of a MB
            return (float) ((int) (filesize / 1000000.0f * 10)) / 10 + "MB";
        } else if (filesize >= 500) {
            // truncate to a tenth of a KB
            return (float) ((int) (filesize / 1000.0f * 10)) / 10 + "KB";
        } else {
            return filesize + "B";
        }

    }

}
