/*
 * Carries the details of one ordered service bundle item: its order numbers, category,
 * specification, package item detail, status, provider and prices. Lombok generates accessors,
 * toString, equals and hashCode over these fields; because callSuper is false, inherited state is
 * ignored when two instances are compared.
 */
package com.pribedor.flight.reservation.model.req.ancillary;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.airytrip.enums.ServiceBundleItemTypeEnum;
import com.pribedor.ancillary.model.dto.ancillaryBundle.PackageItem;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;

/**
 * <p>
 * 服务捆绑订购详情
 * </p>
 *
 */

@Data
@EqualsAndHashCode(callSuper = false)
public class BundleReq extends BaseModel {

    /**
     * Being static, this field is left out of the Lombok-generated accessors, equals and hashCode;
     * it only matters for Java serialization.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 服务捆绑订单号
     */
    private String serviceNo;

    /**
     * 服务分类
     */
    private ServiceBundleItemTypeEnum bundleCategory;

    /**
     * 分类订单号
     */
    private String bundleCategoryOrderNo;

    /**
     * 捆绑规格
     */
    private String bundleSpecifications;

    /**
     * 捆绑规格详情
     */
    private PackageItem ruleDetailMap;

    /**
     * 订单状态
     */
    private OrderStatusEnum status;

    /**
     * 供应商平台
     */
    private String provider;

    /**
     * 成本金额
     */
    private BigDecimal costPrice;

    /**
     * 加价金额
     */
    private BigDecimal markUpPrice;

    /**
     * 订单商品售价
     */
    private BigDecimal salePrice;

    /**
     * 商品利润
     */
    private BigDecimal itemProfit;

}
