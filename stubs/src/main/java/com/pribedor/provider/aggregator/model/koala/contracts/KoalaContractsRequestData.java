package com.pribedor.provider.aggregator.model.koala.contracts;

import java.io.Serializable;
import lombok.Data;

@Data
public class KoalaContractsRequestData implements Serializable {
}
