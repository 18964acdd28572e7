/*
 * Carries the data for a flight reservation request: journey, passengers, contact, pricing and
 * split settings, with the price box lists grouped by supplier key. Lombok generates its
 * accessors, equals/hashCode that include the BaseModel fields, and toString.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.basic.Contact;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Setters return this, so calls can be chained.
 */
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@Data
@ToString
public class ReservationInfo extends BaseModel {
    private String verifyRefTraceId;
    private String orderNo;
    private Journey journey;
    private List<Passenger> passengers;
    private Contact contact;
    /**
     * Lombok drops the "is" prefix for primitive booleans, so the accessors are isBaggage() and
     * setBaggage(); isVerify below works the same way.
     */
    private boolean isBaggage;
    private String orderExchangeRate;
    private String offerType;
    private Integer specialQuality;
    private String groupCode;
    private String jumpTime;
    private Boolean spliceType;
    private String spliceAirport;
    private BigDecimal verifyPriceChangeAmount;
    private Boolean split;
    /**
     * Without a private modifier this field is also visible across the package, though Lombok
     * still generates its accessors.
     */
    Map<String, List<PriceBoxInfo>> priceBoxInfoBySupplierMap;
    private boolean isVerify;
    private String cSplitType;
    private String bSplitType;

}
