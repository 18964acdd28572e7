package com.gloryfares.framework.core.log;

import org.slf4j.Logger;

// Stand-in for the framework's logger: a thin wrapper over an SLF4J logger ({} placeholders, a trailing Throwable is logged).
public class CommonLogger {

    private final Logger delegate;

    public CommonLogger(Logger delegate) {
        this.delegate = delegate;
    }

    public Logger getDelegate() {
        return delegate;
    }

    public void info(String format, Object... args) {
        delegate.info(format, args);
    }

    public void warn(String format, Object... args) {
        delegate.warn(format, args);
    }

    public void error(String format, Object... args) {
        delegate.error(format, args);
    }
}
