/*
 * Add-on service order linked to a booking order number. It lists the service items with sale and
 * promotion totals in one currency, product type and provider, and rule details as string pairs.
 */
package com.pribedor.flight.reservation.model.resp;

import com.pribedor.flight.reservation.model.basic.ExtraRS;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@Data
public class ExtraOrderRS implements Serializable {

    /**
     * The fixed serialization version lets serialized instances still read after compatible field
     * changes. Changing it breaks deserialization of earlier data.
     */
    private static final long serialVersionUID = 1L;

    private String orderNo;

    /**
     * 是否售后
     * true:是
     * false:否
     */
    private Boolean isAfterSale;

    /**
     * Plain text with no fixed set of values here, so any string set by the producer is passed
     * through.
     */
    private String status;

    private String extraOrderNo;

    private List<ExtraRS> extraList;

    //货币
    private String currency;

    //附加服务总售价
    private BigDecimal totalSalePrice;

    //附加服务总促销价
    private BigDecimal totalPromotionPrice;

    private String productType;

    private String productProvider;

    //附加服务规则详情
    private Map<String, String> extraOrderRuleDetailMap;
}
