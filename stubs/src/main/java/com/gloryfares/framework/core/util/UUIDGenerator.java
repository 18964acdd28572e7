package com.gloryfares.framework.core.util;

import java.util.UUID;

// Stand-in for the framework's id generator: a random UUID as 32 hex characters.
public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
