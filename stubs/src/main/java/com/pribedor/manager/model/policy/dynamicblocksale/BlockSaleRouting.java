package com.pribedor.manager.model.policy.dynamicblocksale;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the manager service's routing (prices, segments, rule) reported with a block-sale event.
@Data
public class BlockSaleRouting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String providerName;
    private Integer offerType;
    private String currency;
    private String data;
    private Double adultPrice;
    private Double adultTax;
    private Integer adultTaxType;
    private Double childPrice;
    private Double childTax;
    private Integer childTaxType;
    private Integer infantPrice;
    private Integer infantTax;
    private Integer applyType;
    private String combineIndexs;
    private String nationality;
    private Integer nationalityType;
    private Integer priceType;
    private String suitAge;
    private String tag;
    private Integer ticketInvoiceType;
    private String ticketTimeLimit;
    private Boolean lcc;
    private BlockSaleRule rule;
    private List<Object> penalties;
    private List<BlockSaleProSegment> fromSegments;
    private List<BlockSaleProSegment> retSegments;
}
