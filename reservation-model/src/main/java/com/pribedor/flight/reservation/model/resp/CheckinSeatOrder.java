/*
 * Seat-selection order tied to a booking order number. It lists the chosen seats, with sale and
 * promotion totals in one currency and seat rule details as string pairs. Lombok @Data generates
 * the accessors.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.basic.CheckinSeat;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@Data
public class CheckinSeatOrder extends BaseModel {
    //选座订单号
    private String checkinSeatOrderNo;

    //预订单号
    private String orderNo;

    //购买方式
    private String status;

    /**
     * A boxed Boolean, so it may be null as well as true or false. The code gives null no meaning,
     * so callers should check for it before unboxing.
     */
    private Boolean included;
    /**
     * 是否售后
     * true:是
     * false:否
     */
    private Boolean isAfterSale;

    //选座列表
    private List<CheckinSeat> checkinSeatList;

    //货币
    private String currency;

    //选座总售价
    private BigDecimal totalSalePrice;

    //选座总促销价
    private BigDecimal totalPromotionPrice;

    //选座规则详情
    private Map<String, String> checkinRuleDetailMap;
}
