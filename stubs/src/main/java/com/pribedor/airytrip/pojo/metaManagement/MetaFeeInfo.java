package com.pribedor.airytrip.pojo.metaManagement;

import com.pribedor.airytrip.enums.SettlementType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

// Stand-in for the airytrip meta fee policy of a market.
@Data
public class MetaFeeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String market;
    private SettlementType settleType;
    private String settleCurrency;
    private String cpcCurrency;
    private BigDecimal cpcValue;
    private List<CPAInfo> cpaInfoList;
}
