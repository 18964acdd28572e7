package com.pribedor.gateway.api.fight.meta.utils;

// Stand-in for the gateway's Gson helper (same writing rules as the airytrip one).
public final class GsonUtils {

    private GsonUtils() {
    }

    public static String toJson(Object object) {
        return com.pribedor.airytrip.util.GsonUtils.toJson(object);
    }
}
