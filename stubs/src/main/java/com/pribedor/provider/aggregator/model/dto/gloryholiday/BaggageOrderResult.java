package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import com.pribedor.provider.aggregator.model.gloryholiday.ancillary.baggage.GloryHolidayBaggageAuxOrderInfo;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's baggage order answer: the aux order number and its aux orders.
@Data
public class BaggageOrderResult implements Serializable {
    private String auxOrderNo;
    private List<GloryHolidayBaggageAuxOrderInfo> auxOrderInfo;
}
