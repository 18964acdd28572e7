package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import com.pribedor.provider.aggregator.model.gloryholiday.ancillary.baggage.GloryHolidayBaggageAuxOrderInfo;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class BaggageOrderResult implements Serializable {
    private String auxOrderNo;
    private List<GloryHolidayBaggageAuxOrderInfo> auxOrderInfo;
}
