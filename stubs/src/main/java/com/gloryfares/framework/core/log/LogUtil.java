package com.gloryfares.framework.core.log;

import java.text.MessageFormat;
import java.util.Arrays;

// Stand-in for the framework's log helper: formats {0}-style (or {}-style) messages and writes them through SLF4J.
public final class LogUtil {

    private LogUtil() {
    }

    public static void info(CommonLogger logger, String format, Object... args) {
        Object[] a = split(args);
        logger.getDelegate().info(format(format, a), (Throwable) a[a.length - 1]);
    }

    public static void warn(CommonLogger logger, String format, Object... args) {
        Object[] a = split(args);
        logger.getDelegate().warn(format(format, a), (Throwable) a[a.length - 1]);
    }

    public static void warn(Throwable e, CommonLogger logger, String format, Object... args) {
        logger.getDelegate().warn(format(format, args), e);
    }

    public static void error(CommonLogger logger, String format, Object... args) {
        Object[] a = split(args);
        logger.getDelegate().error(format(format, a), (Throwable) a[a.length - 1]);
    }

    public static void error(Throwable e, CommonLogger logger, String format, Object... args) {
        logger.getDelegate().error(format(format, args), e);
    }

    public static void traceLog(CommonLogger logger, String tag, String content) {
        logger.getDelegate().info("[{}] {}", tag, content);
    }

    /** Returns the arguments without a trailing Throwable, with that Throwable (or null) appended as the last slot. */
    private static Object[] split(Object[] args) {
        if (args == null || args.length == 0) {
            return new Object[]{null};
        }
        Object last = args[args.length - 1];
        if (last instanceof Throwable) {
            return args;
        }
        Object[] a = Arrays.copyOf(args, args.length + 1);
        a[args.length] = null;
        return a;
    }

    private static String format(String format, Object[] args) {
        if (format == null) {
            return null;
        }
        Object[] values = args == null ? new Object[0] : args;
        if (format.contains("{0")) {
            try {
                // arguments as plain text, so numbers are not grouped or localised
                return MessageFormat.format(format.replace("'", "''"), Arrays.stream(values).map(String::valueOf).toArray());
            } catch (IllegalArgumentException ignored) {
                // falls through to the {} style
            }
        }
        return org.slf4j.helpers.MessageFormatter.arrayFormat(format, values).getMessage();
    }
}
