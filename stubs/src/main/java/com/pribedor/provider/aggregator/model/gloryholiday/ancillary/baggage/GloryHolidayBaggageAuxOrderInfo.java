package com.pribedor.provider.aggregator.model.gloryholiday.ancillary.baggage;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's GloryHoliday baggage aux order (its number).
@Data
public class GloryHolidayBaggageAuxOrderInfo implements Serializable {
    private String order_number;
}
