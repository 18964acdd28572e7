/*
 * Flat serializable view of one supplier-side air booking: order, business and supplier numbers,
 * channel fields, status, cost and order prices with currencies, lifecycle timestamps, session id
 * and audit fields. Every field is a nullable wrapper or reference with no checks. Lombok's @Data
 * adds accessors and equals, hashCode and toString over all fields.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Answer copy of entity.OrderBizAirSupplier (same fields, same types).
 */
@Data
@ApiModel(value = "OrderBizAirSupplier对象", description = "业务订单-机票(供应商)")
public class OrderBizAirSupplier implements Serializable {

    /**
     * Fixed at 1L, so adding or removing fields keeps serialized forms compatible; changing a
     * field's type does not.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "主键")
    private Long id;

    @ApiModelProperty(value = "业务单编号")
    private String bizNo;

    @ApiModelProperty(value = "业务单编号(供应商订单单号)")
    private String bizSupplierNo;

    @ApiModelProperty(value = "公司总订单号")
    private String orderNo;

    @ApiModelProperty(value = "供应商")
    private String supplier;

    @ApiModelProperty(value = "子供应商")
    private String providerName;

    @ApiModelProperty(value = "供应商单号")
    private String supplierOrderNo;

    @ApiModelProperty(value = "brand")
    private String brand;

    @ApiModelProperty(value = "cid")
    private String cid;

    @ApiModelProperty(value = "meta")
    private String meta;

    @ApiModelProperty(value = "market")
    private String market;

    /**
     * This is an Integer, not an enum: the 0 and 1 meanings live only in the annotation text, so
     * other values and null pass through.
     */
    @ApiModelProperty(value = "机票属性 0：普通票 1:包机切位")
    private Integer specialQuality;

    @ApiModelProperty(value = "订单状态")
    private Integer orderStatus;

    @ApiModelProperty(value = "成本价格（暂留）")
    private BigDecimal costPrice;

    @ApiModelProperty(value = "成本价格币种(同搜索币种)（暂留）")
    private String costCurrency;

    @ApiModelProperty(value = "生单价格")
    private BigDecimal orderPrice;

    @ApiModelProperty(value = "生单票面价格")
    private BigDecimal orderTicketPrice;

    @ApiModelProperty(value = "生单票面税费价格")
    private BigDecimal orderTaxPrice;

    @ApiModelProperty(value = "生单价格币种")
    private String orderCurrency;

    @ApiModelProperty(value = "搜索币种（暂留）")
    private String searchCurrency;

    private BigDecimal supplierMarkUp;

    /**
     * Times are LocalDateTime values without a zone or offset, so the caller must know which zone
     * they were recorded in.
     */
    @ApiModelProperty(value = "订单生成时间")
    private LocalDateTime orderTime;

    @ApiModelProperty(value = "订单支付时间（暂留）")
    private LocalDateTime payTime;

    @ApiModelProperty(value = "订单来源（暂留）")
    private String orderSource;

    @ApiModelProperty(value = "改签订单的父biz_no")
    private String parentOrderNo;

    @ApiModelProperty(value = "最晚出票时间")
    private LocalDateTime issueDeadline;

    @ApiModelProperty(value = "调用供应商出票时间")
    private LocalDateTime issuingTime;

    @ApiModelProperty(value = "供应商出票时间")
    private LocalDateTime issuedTime;

    @ApiModelProperty(value = "生单供应商返回的session_id")
    private String orderSessionId;

    @ApiModelProperty(value = "创建时间")
    private LocalDateTime createTime;

    @ApiModelProperty(value = "修改时间")
    private LocalDateTime updateTime;

    @ApiModelProperty(value = "创建人")
    private String createUserId;

    @ApiModelProperty(value = "修改人")
    private String updateUserId;

    @ApiModelProperty(value = "来源")
    private String source;

    @ApiModelProperty(value = "供应商序号比如GloryHoliday_1,GloryHoliday_2")
    private String supplierIndex;

}
