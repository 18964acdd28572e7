/*
 * Serializable request that names an insurance order to reset; the bundle flag is a boxed Boolean,
 * so it can be null as well as true or false.
 */
package com.pribedor.flight.reservation.model.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 保险订单重置请求类
 */
@Data
public class InsuranceOrderResetReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderNo;

    /**
     * 是否为综合增值产品订单
     */
    private Boolean isAncillaryBundle;

    private String productType;

    private String productProvider;
}
