package com.pribedor.infra.dto;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the infra policy request; the currency policy part is an inner class of the request.
@Data
public class PolicyReqDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private CurrencyPolicyReq currencyPolicyReq;

    @Data
    public class CurrencyPolicyReq implements Serializable {

        private static final long serialVersionUID = 1L;

        private String cid;
        private String searchCurrency;
    }
}
