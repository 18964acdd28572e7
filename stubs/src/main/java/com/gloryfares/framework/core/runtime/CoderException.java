package com.gloryfares.framework.core.runtime;

// Stand-in for the framework's coded runtime exception.
public class CoderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CoderException(String message) {
        super(message);
    }
}
