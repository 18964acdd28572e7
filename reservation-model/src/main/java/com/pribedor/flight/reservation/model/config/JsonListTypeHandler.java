/*
 * Converts a List of one element type to and from a JSON string for MyBatis-Plus column mapping.
 * Subclasses pass the element class to the constructor, and both directions use one shared Jackson
 * mapper.
 */
package com.pribedor.flight.reservation.model.config;

import com.baomidou.mybatisplus.extension.handlers.AbstractJsonTypeHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class JsonListTypeHandler<T> extends AbstractJsonTypeHandler<List<T>> {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The element class is needed at runtime because type erasure hides T.
     */
    private final Class<T> clazz;

    public JsonListTypeHandler(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    protected List<T> parse(String json) {
        try {
            // Builds the List<clazz> type explicitly; without it Jackson would return elements as
            // generic maps.
            return objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (Exception e) {
            // Jackson failures on read and write are rethrown as unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String toJson(List<T> obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
