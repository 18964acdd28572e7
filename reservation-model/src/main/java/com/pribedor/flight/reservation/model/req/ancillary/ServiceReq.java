/*
 * Carries one service item in a request: its number, category, description, string-keyed rule
 * details, order status, provider, and purchase and sale prices held as BigDecimal.
 */
package com.pribedor.flight.reservation.model.req.ancillary;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.airytrip.enums.ServicePackageTypeEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Map;

@Data
public class ServiceReq extends BaseModel {
    /**
     * 服务编号
     */
    private String serviceNo;
    /**
     * 服务类型
     */
    private ServicePackageTypeEnum serviceCategory;
    /**
     * 服务内容描述
     */
    private String serviceSpecifications;
    /**
     * 服务项详情
     * <p>
     * 服务规则明细
     */
    private Map<String, String> ruleDetailMap;
    /**
     * 订单状态
     */
    private OrderStatusEnum status;
    /**
     * 服务提供方
     */
    private String provider;
    /**
     * 采购价
     */
    private BigDecimal costPrice;
    /**
     * 销售价
     */
    private BigDecimal salePrice;

}
