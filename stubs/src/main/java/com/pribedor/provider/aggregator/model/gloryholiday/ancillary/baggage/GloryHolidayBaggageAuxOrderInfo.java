package com.pribedor.provider.aggregator.model.gloryholiday.ancillary.baggage;

import java.io.Serializable;
import lombok.Data;

@Data
public class GloryHolidayBaggageAuxOrderInfo implements Serializable {
    private String order_number;
}
