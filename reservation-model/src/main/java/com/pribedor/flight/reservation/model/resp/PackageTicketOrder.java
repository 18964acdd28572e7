/*
 * Holds one ticket order as a response model: identifiers, timestamps, cost, order and pay prices
 * with their currencies, booking status, passengers, two journeys, contact, result codes and
 * messages, splicing and ticket attributes, order tickets and schedule-change order numbers. It
 * has no logic of its own. Lombok generates the accessors, equals, hashCode and toString, and the
 * chained setters return the instance so one expression can fill it. Every wrapper field starts as
 * null except scheduleChangeConfirmed, which starts at 0.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.basic.Contact;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

/**
 * equals and hashCode also include BaseModel's result, so two orders whose fields here match but
 * whose inherited state differs are not equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class PackageTicketOrder extends BaseModel {

    private String orderNo;

    /**
     * Kept as text, while createTime and createSuccessTime are typed; nothing here keeps them in
     * step.
     */
    private String orderTime;

    private LocalDateTime createTime;

    private LocalDateTime createSuccessTime;

    /**
     * 业务编号
     */
    private String bizNo;

    private String parentOrderNo;

    @ApiModelProperty("brand")
    private String brand;

    @ApiModelProperty("cid")
    private String cid;

    @ApiModelProperty("meta")
    private String meta;

    @ApiModelProperty("market")
    private String market;

    /**
     * 成本价格
     */
    @ApiModelProperty("成本价格")
    private BigDecimal costPrice;

    /**
     * 成本价格币种
     */
    @ApiModelProperty("成本价格币种")
    private String costCurrency;

    /**
     * 生单价格
     */
    @ApiModelProperty("生单价格")
    private BigDecimal orderPrice;

    /**
     * 生单价格币种
     */
    @ApiModelProperty("生单价格币种")
    private String orderCurrency;

    /**
     * 支付价格
     */
    @ApiModelProperty("支付价格")
    private BigDecimal payPrice;

    /**
     * 支付币种
     */
    @ApiModelProperty("支付币种")
    private String payCurrency;

    private String bookingStatus;

    private List<Passenger> passengers;

    private Journey journey;

    private Journey updateJourney;

    private Contact contact;

    /**
     * The general and product code and message pairs are Integer and String, so either can be null
     * when no result was set.
     */
    private Integer generalOrderCode;

    private String generalOrderMsg;

    private Integer productOrderCode;

    private String productOrderMsg;

    /**
     * Stored as a String, so it must be parsed before any arithmetic with the BigDecimal prices.
     */
    private String orderExchangeRate;

    private String traceId;

    private String language;

    private String supplier;

    private String failReason;

    private String metaClickId;

    private String offerType;

    /**
     * 是否拼接
     */
    private Boolean spliceType;

    /**
     * 拼接点
     */
    private String spliceAirport;

    private List<OrderTicket> orderTickets;

    /**
     * 是否拼接 0否 1是
     */
    @ApiModelProperty("是否拼接 0否 1是")
    private Integer splicingTag;

    /**
     * 机票属性 0：普通票 1:包机切位
     */
    @ApiModelProperty("机票属性 0：普通票 1:包机切位")
    private Integer specialQuality;

    /**
     * 出票时限
     */
    private String ticketDeadline;

    /**
     * 航变订单号
     */
    private List<ScheduleChangeOrderNoResp> scheduleChangeOrderNoRespList;

    /**
     * 航变是否需要消费者确认 0不需要 1需要  默认不需要
     */
    @ApiModelProperty("航变是否需要消费者确认 0不需要 1需要  默认不需要")
    private Integer scheduleChangeConfirmed = 0;
}
