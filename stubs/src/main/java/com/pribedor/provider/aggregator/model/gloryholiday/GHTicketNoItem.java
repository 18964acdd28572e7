package com.pribedor.provider.aggregator.model.gloryholiday;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class GHTicketNoItem implements Serializable {
    private String flightNumber;
    private List<GHPnrinfo> pnrinfo;
}
