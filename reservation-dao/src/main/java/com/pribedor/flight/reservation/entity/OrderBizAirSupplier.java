/*
 * Holds one row of the t_order_biz_air_supplier table, the supplier side of a flight-ticket
 * business order, as a MyBatis-Plus entity. Lombok's @Data generates getters, setters, equals,
 * hashCode and toString. @Accessors(chain = true) makes each setter return this, so several fields
 * can be set in one chained expression. The Swagger annotations only describe fields for generated
 * API docs. The string constants at the end give snake_case column names, so query-building code
 * can name columns without typing them by hand.
 */
package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * <p>
 * 业务订单-机票(供应商)
 * </p>
 *
 */
@Data
@Accessors(chain = true)
@TableName("t_order_biz_air_supplier")
@ApiModel(value = "OrderBizAirSupplier对象", description = "业务订单-机票(供应商)")
public class OrderBizAirSupplier implements Serializable {

    /**
     * Fixed version for Java serialization; changing it makes earlier serialized instances
     * unreadable by this class.
     */
    private static final long serialVersionUID=1L;

    /**
     * IdType.AUTO leaves the key to the database's auto-increment on insert, and MyBatis-Plus
     * writes the generated value back into this field after the insert.
     */
    @ApiModelProperty(value = "主键")
      @TableId(value = "id", type = IdType.AUTO)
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

    @ApiModelProperty(value = "机票属性 0：普通票 1:包机切位")
    private Integer specialQuality;

    @ApiModelProperty(value = "订单状态")
    private Integer orderStatus;

    /**
     * Amounts use BigDecimal so currency values keep exact decimal digits. Compare them with
     * compareTo, since equals also compares scale: 2.0 and 2.00 are not equal. This carries into
     * the Lombok-generated equals, so two entities holding those two prices differ.
     */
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

    /**
     * Unlike the fields around it, this one has no API description and no matching column constant
     * below, so code that builds queries on it must name its column directly.
     */
    private BigDecimal supplierMarkUp;

    /**
     * This and the other LocalDateTime fields carry no time zone and hold wall-clock values only.
     * Every writer and reader must agree on one zone, or issue deadlines and issue times will
     * shift when compared.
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

    /**
     * Each constant is the snake_case column name for the field of the same meaning. It can be
     * passed as the column argument of a MyBatis-Plus wrapper, for example eq(BIZ_NO, no) yields a
     * biz_no condition. Being static, these constants take no part in serialization or in Lombok's
     * generated methods.
     */
    public static final String ID = "id";

    public static final String BIZ_NO = "biz_no";

    public static final String BIZ_SUPPLIER_NO = "biz_supplier_no";

    public static final String ORDER_NO = "order_no";

    public static final String SUPPLIER = "supplier";

    public static final String PROVIDER_NAME = "provider_name";

    public static final String SUPPLIER_ORDER_NO = "supplier_order_no";

    public static final String BRAND = "brand";

    public static final String CID = "cid";

    public static final String META = "meta";

    public static final String MARKET = "market";

    public static final String ORDER_STATUS = "order_status";

    public static final String COST_PRICE = "cost_price";

    public static final String COST_CURRENCY = "cost_currency";

    public static final String ORDER_PRICE = "order_price";

    public static final String ORDER_TICKET_PRICE = "order_ticket_price";

    public static final String ORDER_TAX_PRICE = "order_tax_price";

    public static final String ORDER_CURRENCY = "order_currency";

    public static final String SEARCH_CURRENCY = "search_currency";

    public static final String ORDER_TIME = "order_time";

    public static final String PAY_TIME = "pay_time";

    public static final String ORDER_SOURCE = "order_source";

    public static final String PARENT_ORDER_NO = "parent_order_no";

    public static final String ISSUE_DEADLINE = "issue_deadline";

    public static final String ISSUING_TIME = "issuing_time";

    public static final String ISSUED_TIME = "issued_time";

    public static final String ORDER_SESSION_ID = "order_session_id";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_USER_ID = "create_user_id";

    public static final String UPDATE_USER_ID = "update_user_id";

    public static final String SOURCE = "source";

    public static final String SUPPLIER_INDEX = "supplier_index";
}
