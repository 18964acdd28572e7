package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.contracts;

import com.pribedor.provider.aggregator.model.koala.contracts.KoalaContractsRequest;
import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala contract claim request of a brand.
@Data
public class KoalaContractsRequestInfo implements Serializable {
    private String brand;
    private String contractId;
    private KoalaContractsRequest koalaContractsRequest;
}
