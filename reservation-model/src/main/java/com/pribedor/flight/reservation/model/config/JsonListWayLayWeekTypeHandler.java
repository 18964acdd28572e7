/*
 * Fixes the generic JSON list handler's element type to WayLayWeek, so a column maps to
 * List<WayLayWeek>.
 */
package com.pribedor.flight.reservation.model.config;

import com.pribedor.flight.reservation.model.waylay.WayLayWeek;

public class JsonListWayLayWeekTypeHandler extends JsonListTypeHandler<WayLayWeek> {
    public JsonListWayLayWeekTypeHandler() {
        super(WayLayWeek.class);
    }
}
