package com.pribedor.provider.aggregator.model.gloryholiday;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's GloryHoliday ticket numbers of a flight.
@Data
public class GHTicketNoItem implements Serializable {
    private String flightNumber;
    private List<GHPnrinfo> pnrinfo;
}
