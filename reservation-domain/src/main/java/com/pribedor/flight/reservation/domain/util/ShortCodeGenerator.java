/*
 * Turns an order number into short codes. generate gives a deterministic code from a MurmurHash3
 * hash, while fallbackCode adds snowflake-derived characters so repeated calls differ.
 */
package com.pribedor.flight.reservation.domain.util;

import cn.hutool.core.lang.Snowflake;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class ShortCodeGenerator {
    private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final HashFunction MURMUR_HASH = Hashing.murmur3_128(1492598059);
    private static final Snowflake SNOWFLAKE = new Snowflake(1, 1);

    public static String generate(String orderNumber) {
        // 使用MurmurHash3-128算法
        long hash = safeHash(orderNumber);
        // 34 bits fit in at most 7 digits, and shorter results are not padded.
        return encodeBase32(hash & 0x3FFFFFFFFL); // 取哈希值的低34位
    }

    public static String fallbackCode(String orderNumber) {
        // 哈希前缀加雪花算法后缀生成备用码
        long id = SNOWFLAKE.nextId();
        // Setting bit 20 forces exactly five digits led by b, which substring(1) drops, leaving
        // four characters with their leading a's intact. For example, masked value 5 encodes as
        // baaaf, giving aaaf.
        String suffix = encodeBase32((((id >>> 22) ^ id) & 0xFFFFF) | 0x100000).substring(1);
        // Takes 5 characters from the hash's low 29 bits plus 4 mixing the snowflake's timestamp and sequence bits.
        // The hash part is left-padded with 'a' when its masked value is below 32^4.
        String prefix = encodeBase32(safeHash(orderNumber) & 0x1FFFFFFF);
        return ("aaaaa".substring(Math.min(5, prefix.length())) + prefix).substring(0, 5) + suffix;
    }

    private static long safeHash(String input) {
        long hash = MURMUR_HASH.hashString(input, StandardCharsets.UTF_8).asLong();
        // Math.abs(Long.MIN_VALUE) stays negative, so that value is mapped to 0; a negative value
        // would make encodeBase32 return an empty string.
        return hash == Long.MIN_VALUE ? 0 : Math.abs(hash);
    }

    private static String encodeBase32(long number) {
        if (number == 0) return "0";
        StringBuilder sb = new StringBuilder();
        // Digits come out least significant first and are reversed at the end; for example, 33
        // gives remainders 1 and 1, so bb.
        while (number > 0) {
            int remainder = (int) (number % 32);
            sb.append(BASE32.charAt(remainder));
            number /= 32;
        }
        return sb.reverse().toString();
    }
}
