/*
 * Fixes the generic JSON list handler's element type to String, so a column maps to List<String>.
 */
package com.pribedor.flight.reservation.model.config;

public class JsonListStringTypeHandler extends JsonListTypeHandler<String> {
    public JsonListStringTypeHandler() {
        super(String.class);
    }
}
