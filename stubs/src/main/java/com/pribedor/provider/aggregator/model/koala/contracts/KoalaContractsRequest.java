package com.pribedor.provider.aggregator.model.koala.contracts;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala contract claim request.
@Data
public class KoalaContractsRequest implements Serializable {
    private KoalaContractsRequestData data;
}
