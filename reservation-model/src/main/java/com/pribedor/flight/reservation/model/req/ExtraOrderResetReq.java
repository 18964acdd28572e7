package com.pribedor.flight.reservation.model.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 增值产品订单重置请求类
 */
@Data
public class ExtraOrderResetReq implements Serializable {

    /**
     * Keep this fixed, or earlier serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 订单号
     * 需要重置的订单的唯一标识
     */
    private String orderNo;
    /**
     * 是否为综合增值产品订单
     * true: 是综合增值产品订单
     * false: 不是综合增值产品订单
     */
    private Boolean isAncillaryBundle;
    /**
     * 产品类型
     * 标识增值产品的具体类型
     */
    private String productType;

    /**
     * 产品提供商
     * 标识增值产品的供应商
     */
    private String productProvider;
}
