/*
 * Shared helpers: one logger writing to the Android log under a fixed tag, an IPv4 text parser,
 * and readers for the SIM country and operator codes from the telephony service.
 */
package com.transsion.http2.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.transsion.core.CoreUtil;

import java.util.Locale;

public class Utils {

    public static final Logger LOG = new Logger("http2");

    public static class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void d(String msg) {
            Log.d(tag, msg);
        }

        public void i(String msg) {
            Log.i(tag, msg);
        }

        public void w(String msg) {
            Log.w(tag, msg);
        }

        public void e(String msg) {
            Log.e(tag, msg);
        }
    }

    /**
     * The four bytes of a dotted IPv4 address, or null when the text is not one.
     */
    public static byte[] textToNumericFormatV4(String src) {
        // The -1 limit keeps trailing empty pieces, so "1.2.3.4." splits into five parts and is
        // rejected instead of being read as 1.2.3.4.
        String[] parts = src.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Each part must be one to three ASCII digits, at most 255; leading zeros pass, so
            // "010" reads as 10, while "256" or "" return null.
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            // Values above 127 wrap to negative bytes, for example 200 becomes -56; only the bit
            // pattern matters.
            result[i] = (byte) Integer.parseInt(parts[i]);
        }
        return result;
    }

    /**
     * The SIM's country, upper case.
     */
    public static String getCountryZipCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimCountryIso().toUpperCase(Locale.ENGLISH);
    }

    public static String getMcc() {
        String operator = simOperator();
        // The first three digits of the operator code, for example "46001" gives "460"; shorter
        // codes give "".
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getMnc() {
        String operator = simOperator();
        // Everything after the first three digits, for example "46001" gives "01"; three digits or
        // fewer give "".
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    private static String simOperator() {
        TelephonyManager manager = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getSimOperator();
        return operator == null ? "" : operator;
    }
}
