/*
 * Reports ancillary orders that are still unissued. It carries an alarm type, the related order or
 * payment order number, and the issue and departure times, plus five AncillaryOrderInfo lists
 * split into baggage, check-in seat, protection, bundle and extra categories.
 * isAllAncillaryListsEmpty tells whether no category is set, and fastjson leaves it out of the
 * output because it is marked not to serialize.
 */
package com.pribedor.flight.reservation.model.resp;

import com.alibaba.fastjson.annotation.JSONField;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 未出单订单的辅营项信息响应类
 * 
 * 用于存储辅营订单未出单的详细信息，包括报警信息、关联信息和各类辅营订单列表
 */
@Data
public class UnissuedAncillaryOrderResp implements Serializable {

    /**
     * A fixed version id stops Java serialization from deriving one from the class shape, so
     * adding a field keeps older serialized forms readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 判断所有辅营列表是否都为空的方法，不参与序列化
     * 注意：此方法返回true表示所有辅营字段都为null
     */
    @JSONField(serialize = false)
    public boolean isAllAncillaryListsEmpty() {
        // Tests for null only: if baggageOrders is an empty list and the other four are null, this
        // returns false.
        return baggageOrders == null &&
               checkinSeatOrders == null &&
               protectionOrders == null &&
               ancillaryBundleOrders == null &&
               extraOrders == null;
    }

    // 报警信息字段
    /** 报警类型 1:72小时未出单报警 2:起飞前24小时内未出单报警 */
    @ApiModelProperty("报警类型：1.72h 未出单报警，2.起飞前24h 内未出单报警")
    private Integer alarmType;

    /** 关联的订单号 或者 adPayment订单号 */
    @ApiModelProperty("订单号 或者 adPayment订单号")
    private String relatedOrderNo;

    // 关联信息字段
    /** 出票时间 */
    @ApiModelProperty("出票时间")
    private LocalDateTime issuedTime;

    /** 起飞时间 */
    @ApiModelProperty("起飞时间")
    private LocalDateTime departureTime;

    // 辅营相关订单列表 - 每一项都是AncillaryOrderInfo
    /** 辅营-行李订单 */
    @ApiModelProperty("辅营-行李")
    private List<AncillaryOrderInfo> baggageOrders;

    /** 辅营-值机选座订单 */
    @ApiModelProperty("辅营-值机选座订单")
    private List<AncillaryOrderInfo> checkinSeatOrders;

    /** 辅营-旅行保障订单 */
    @ApiModelProperty("辅营-旅行保障订单")
    private List<AncillaryOrderInfo> protectionOrders;

    /** 辅营-辅营捆绑包订单 */
    @ApiModelProperty("辅营-辅营捆绑包订单")
    private List<AncillaryOrderInfo> ancillaryBundleOrders;

    /** 辅营-额外服务订单 */
    @ApiModelProperty("辅营-额外服务订单")
    private List<AncillaryOrderInfo> extraOrders;

}
