package com.pribedor.provider.aggregator.model.koala.contracts;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala contract claim data (no members here).
@Data
public class KoalaContractsRequestData implements Serializable {
}
