package com.gloryfares.framework.core.log;

import org.slf4j.LoggerFactory;

// Stand-in for the framework's logger factory: hands out CommonLoggers over SLF4J.
public final class CommonLoggerFactory {

    private CommonLoggerFactory() {
    }

    public static CommonLogger getLogger(Class<?> type) {
        return new CommonLogger(LoggerFactory.getLogger(type));
    }
}
