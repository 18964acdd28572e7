package com.pribedor.flight.reservation.model.req.azgo;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The passenger counts are primitive ints, so an absent count reads as 0. seatClass and flightWay
 * are Integer and can be null. Times and journey stay raw strings with no parsing here. The sign
 * value is part of equals and toString.
 */
@Data
public class AzGoNoticeReq implements Serializable {

    /**
     * The fixed version lets previously serialized instances still load after compatible field
     * additions. Changing it makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * (String): 订单号
     */
    private String orderNo;

    /**
     * (String): 订单状态
     */
    private String orderStatus;

    /**
     * (String): 支付时间
     */
    private String paymentTime;

    /**
     * (BigDecimal): 订单金额
     */
    private BigDecimal orderAmount;

    /**
     * (BigDecimal): 支付金额
     */
    private BigDecimal paymentAmount;

    /**
     * (String): 支付币种
     */
    private String paymentCurrency;

    /**
     * (String): 出票时间
     */
    private String issueTime;

    /**
     * (String): 退款时间
     */
    private String refundTime;

    /**
     * (String): 行程
     */
    private String journey;

    /**
     * (int): 成人数
     */
    private int adtNum;

    /**
     * (int): 儿童数
     */
    private int chdNum;

    /**
     * (int): 婴儿数
     */
    private int infNum;

    /**
     * (String): 出发日期和时间
     */
    private String departDateTime;

    /**
     * (String): 到达日期和时间
     */
    private String arrivalDateTime;

    /**
     * (String): 订单追踪标识
     */
    private String azTraceId;

    /**
     * (String): 签名
     */
    private String sign;

    /**
     * 航班号
     */

    private String flightNo;

    /**
     * 票号
     */
    private String ticketNo;

    /**
     * 订座电脑PNR码
     */
    private String pnr;

    /**
     * 起飞机场
     */
    private String departureAirport;

    /**
     * 起飞城市
     */
    private String departureCity;

    /**
     * 到达机场
     */
    private String arriveAirport;

    /**
     * 到达城市
     */
    private String arriveCity;

    /**
     * 航司名称
     */
    private String airlineName;

    /**
     * 航司代码
     */
    private String airlineCode;

    /**
     * 舱位
     */
    private Integer seatClass;

    /**
     * 航程类型
     */
    private Integer flightWay;

}
