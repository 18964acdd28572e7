package com.pribedor.provider.aggregator.model.gloryholiday;

import java.io.Serializable;
import lombok.Data;

@Data
public class GHPnrinfo implements Serializable {
    private String psrName;
    private String idNo;
    private String tktNo;
    private String pnrCode;
    private String airlinePnr;
}
