/*
 * Mutable data model for one flight offer, carrying price boxes per passenger age group,
 * currencies, segments, penalties, baggage rules and the departure and arrival endpoints. Lombok
 * generates the accessors, and with chained accessors each setter returns this, so calls can be
 * strung together when building an instance. Equality and hashing include the fields inherited
 * from BaseModel as well as those declared here.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.quotation.model.response.CrossDayDetail;
import com.pribedor.quotation.model.response.Transfer;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode(callSuper = true)
public class Flight extends BaseModel {

    private String flightId;
    /**
     * Adult, child and infant prices are held separately and have no defaults, so any of them can
     * be null.
     */
    private PriceBoxInfo adultPriceInfo;
    private PriceBoxInfo childPriceInfo;
    private PriceBoxInfo infantPriceInfo;
    private String currency;
    private String verifyCurrency;
    private String nationality;
    private List<List<Integer>> combineIndexs;
    private Integer nationalityType;
    private Integer priceType;
    private List<Segment> segments;
    private String tripType;
    /**
     * Each string key maps to its own list of penalties.
     */
    private Map<String, List<Penalty>> penalties;
    private String suitAge;
    private Integer tag;
    private Integer ticketInvoiceType;
    private Integer ticketTimeLimit;
    private List<BaggageCheckThrough> baggageCheckThroughs;
    private String duration;
    private List<CrossDayDetail> crossDayDetails;

    private List<Transfer> transfer;

    private String depAirportCode;
    private String depAirportName;
    private String depCityCode;
    private String depCityName;
    private String arrAirportCode;
    private String arrAirportName;
    private String arrCityCode;
    private String arrCityName;
    /**
     * These text times are stored apart from the LocalDateTime fields below, and nothing here
     * converts one to the other, so callers must set both to keep them in step.
     */
    private String depTime;
    private String arrTime;
    @ApiModelProperty("起飞时间——数据库时间")
    private LocalDateTime depTimeDb;
    @ApiModelProperty("到达时间——数据库时间")
    private LocalDateTime arrTimeDb;

    private Integer hasBoard;
    private Integer journeyType;
}
