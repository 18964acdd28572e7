/*
 * Holds a change in an order's profit markup as a serializable response object; @Data generates
 * the accessors, and @Accessors(chain = true) makes each setter return this so calls can be
 * chained.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;

@Data
@Accessors(chain = true)
@ApiModel(value = "OrderProfitChange", description = "OrderProfitChange")
public class OrderProfitChange implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * 利润总金额 货币单位 markupPriceChangeCurrency
     */
    private BigDecimal markupPriceChange;
    /**
     * 单人利润总金额变更
     */
    private BigDecimal markupPriceChangePerson;
    /**
     * 利润货币单位
     */
    private String markupPriceChangeCurrency;
}
