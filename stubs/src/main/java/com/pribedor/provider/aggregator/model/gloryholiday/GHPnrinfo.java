package com.pribedor.provider.aggregator.model.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's GloryHoliday PNR and ticket number of a passenger.
@Data
public class GHPnrinfo implements Serializable {
    private String psrName;
    private String idNo;
    private String tktNo;
    private String pnrCode;
    private String airlinePnr;
}
