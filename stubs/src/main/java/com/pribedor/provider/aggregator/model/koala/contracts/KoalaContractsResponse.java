package com.pribedor.provider.aggregator.model.koala.contracts;

import java.io.Serializable;
import lombok.Data;

@Data
public class KoalaContractsResponse implements Serializable {
    private ContractData data;

    @Data
    public static class ContractData implements Serializable {
        private String id;
        private String status;
    }
}
