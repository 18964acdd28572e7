package com.gloryfares.framework.mq;

// Stand-in for the gloryfares MQ failure.
public class MQRuntimeException extends RuntimeException {
    public MQRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
