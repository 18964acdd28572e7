/*
 * Order data carried in a response model, holding identifiers, three price-and-currency pairs,
 * status codes and timestamps. Lombok generates the accessors, and equals and hashCode also take
 * in the fields inherited from BaseModel.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.math.BigDecimal;

/**
 * Chained accessors make each setter return this, so several fields can be set in one expression.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class GeneralOrder extends BaseModel {
    /**
     * 流水号
     */

    private String orderNo;


    private String brand;


    private String cid;


    private String meta;


    private String market;


    /**
     * The order type is a free string, and no set of values is enforced here.
     */
    private String orderType;

    /**
     * 成本价
     */

    private BigDecimal costPrice;

    /**
     * 成本价币种
     */

    private String costCurrency;

    /**
     * 订单价格
     */

    private BigDecimal orderPrice;

    /**
     * 订单价格币种
     */

    private String orderCurrency;

    /**
     * 交易金额
     */

    private BigDecimal payPrice;

    /**
     * 交易金额币种
     */

    private String payCurrency;

    /**
     * 状态码
     */

    private Integer generalOrderCode;

    /**
     * 状态信息
     */

    private String generalOrderMsg;


    /**
     * The timestamps are plain strings, so their format is neither parsed nor checked by this
     * class.
     */
    private String payTime;


    private String issuedTime;


    private String createTime;


    private String updateTime;


    private String supplier;


    private String providerName;

    /**
     * 全局追踪traceId
     */

    private String traceId;

    /**
     * 订单状态
     */

    private Integer orderStatus;

    /**
     * 售后状态
     */

    private Integer orderAfterSale;

}
