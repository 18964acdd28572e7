/*
 * Reads and writes string values in Redis through the StringRedisTemplate that Spring injects, and
 * every write carries an expiry.
 */
package com.pribedor.flight.reservation.domain.util;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * String values in the program's Redis.
 */
@Component
public class RedisCacheUtil {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Returns null when the key is absent.
     */
    public String getCacheObject(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    public void setCacheObject(String key, String value, long timeout, TimeUnit timeUnit) {
        // The value and its time to live are set in one call, so a timeout of 30 with
        // TimeUnit.MINUTES keeps the key for thirty minutes.
        stringRedisTemplate.opsForValue().set(key, value, timeout, timeUnit);
    }
}
