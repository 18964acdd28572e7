/*
 * Holds the fields of one request about flight offers: route, times, carriers, three passenger
 * counts, currency, an offer list and a solution string. Lombok's @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.pribedor.flight.reservation.model.req.buriedpoint;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 报价信息埋点请求
 */
@Data
public class OfferInformationReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String from;
    private String to;
    private String tripType;
    private String depTime;
    private String arrTime;
    private String route;
    private String flightNumber;
    private String operatingCarrier;
    private String marketingCarrier;
    /**
     * These are Integer wrappers, so a count that is never set stays null, not 0.
     */
    private Integer adtPassengerCount;
    private Integer chdPassengerCount;
    private Integer infPassengerCount;
    /**
     * 接入类型
     */
    private String accessType;
    private String currency;
    private List<OfferDetail> offers;
    /**
     * Stored as the response JSON.
     */
    private String solution;
    private String verifyRefTraceId;
}
