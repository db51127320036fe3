/*
 * Renders a throwable's full stack trace, causes included, into one string for logging.
 */
package com.transsion.http2.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

    public static String stackTrace2String(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
