package com.pribedor.provider.aggregator.model.koala.contracts;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala contract claim answer (contract id and status).
@Data
public class KoalaContractsResponse implements Serializable {
    private ContractData data;

    @Data
    public static class ContractData implements Serializable {
        private String id;
        private String status;
    }
}
