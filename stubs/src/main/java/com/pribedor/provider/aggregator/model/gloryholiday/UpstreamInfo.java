package com.pribedor.provider.aggregator.model.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's GloryHoliday upstream (cid, market, brand, meta) of a ticketing request.
@Data
public class UpstreamInfo implements Serializable {
    private String cid;
    private String market;
    private String brand;
    private String meta;
}
