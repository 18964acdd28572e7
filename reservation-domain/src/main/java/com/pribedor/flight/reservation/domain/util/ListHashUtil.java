package com.pribedor.flight.reservation.domain.util;

import com.alibaba.fastjson.JSON;
import com.pribedor.flight.reservation.model.ticket.OdVo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * SHA-256 keys of lists, independent of the order of their elements.
 */
public class ListHashUtil {

    private ListHashUtil() {
    }

    /**
     * Each row is written as JSON, the rows are sorted and joined, and the SHA-256 of that text is
     * returned as 64 lowercase hex characters. The same segments and passengers in any row order
     * give the same key.
     */
    public static String getSHA256HashOd(List<OdVo> odVoList) {
        String text = odVoList.stream().map(JSON::toJSONString).sorted().collect(Collectors.joining("|"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
