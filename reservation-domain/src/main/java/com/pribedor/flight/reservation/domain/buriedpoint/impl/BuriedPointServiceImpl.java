/*
 * Records a flight-offer tracking event. The request and the current product context are flattened
 * into one OfferInformationBuriedPoint row, which is inserted through the mapper. Route and
 * carrier fields are copied as they are. Each offer's type decides which Basic, Flexible or
 * Premium columns it fills. Passenger prices, device type, language, client environment and trace
 * id are added. Any exception on the way is logged and returned as an error result instead of
 * being thrown to the caller.
 */
package com.pribedor.flight.reservation.domain.buriedpoint.impl;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.core.runtime.Environment;
import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.OfferInformationBuriedPointMapper;
import com.pribedor.flight.reservation.domain.buriedpoint.IBuriedPointService;
import com.pribedor.flight.reservation.entity.OfferInformationBuriedPoint;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferDetail;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferInformationReq;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferPrice;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BuriedPointServiceImpl implements IBuriedPointService {

    private final static Logger log = LoggerFactory.getLogger(BuriedPointServiceImpl.class);

    /**
     * Persists the assembled row; insertSelective is the only write this class makes.
     */
    @Autowired
    private OfferInformationBuriedPointMapper offerInformationBuriedPointMapper;


    /**
     * Returns success only after the insert completes. A null offer list, a null price list, a
     * null price amount or a null language ends in the catch block, and no row is written.
     */
    @Override
    public ReservationResult offerInformationTraceLog(OfferInformationReq offerInformationReq) {
        try {
            // The platform context supplies the brand, meta, market, language and user id used
            // further down. A null product context throws here and yields the error result.
            PlatformContext platformContext = ProductContextHolder.getProductContext().getPlatformContext();
            log.info("BuriedPointServiceImpl类,offerInformationTraceLog方法,offerInformationReq:{}", JSON.toJSONString(offerInformationReq));
            String from = offerInformationReq.getFrom();
            String to = offerInformationReq.getTo();
            String tripType = offerInformationReq.getTripType();
            String depTime = offerInformationReq.getDepTime();
            String arrTime = offerInformationReq.getArrTime();
            String route = offerInformationReq.getRoute();
            String flightNumber = offerInformationReq.getFlightNumber();
            String operatingCarrier = offerInformationReq.getOperatingCarrier();
            String marketingCarrier = offerInformationReq.getMarketingCarrier();
            List<OfferDetail> offers = offerInformationReq.getOffers();
            String solution = offerInformationReq.getSolution();
            String currency = offerInformationReq.getCurrency();

            OfferInformationBuriedPoint offerInformationBuriedPoint = new OfferInformationBuriedPoint();
            // Joins three context values with underscores, for example brand "A", meta "B", market
            // "C" gives "A_B_C". A null part is concatenated as the text "null".
            offerInformationBuriedPoint.setCid(platformContext.getBrand() + "_" + platformContext.getMeta() + "_" + platformContext.getMarket());
            offerInformationBuriedPoint.setFrom(from);
            offerInformationBuriedPoint.setTo(to);
            offerInformationBuriedPoint.setTripType(tripType);
            offerInformationBuriedPoint.setDepTime(depTime);
            offerInformationBuriedPoint.setArrTime(arrTime);
            offerInformationBuriedPoint.setRoute(route);
            offerInformationBuriedPoint.setFlightNumber(flightNumber);
            offerInformationBuriedPoint.setOperatingCarrier(operatingCarrier);
            offerInformationBuriedPoint.setMarketingCarrier(marketingCarrier);
            // Throws if the request carries no offer list, so a request without offers is reported
            // as an error.
            offerInformationBuriedPoint.setOfferTotalCount(offers.size());
            offerInformationBuriedPoint.setCurrency(currency);

            //计算basic,flexible和premium
            List<String> offerTypes = offers.stream().map(OfferDetail::getOfferType).collect(Collectors.toList());

            // These three checks are exact and case-sensitive, but the loop below compares
            // ignoring case. For offers ["basic"], Basic is first set to "F" here and then
            // overwritten with "T" in the loop. A type that matches no column leaves all three
            // flags at "F".
            if (!offerTypes.contains("Basic")) {
                offerInformationBuriedPoint.setBasic("F");
            }
            if (!offerTypes.contains("Flexible")) {
                offerInformationBuriedPoint.setFlexible("F");
            }
            if (!offerTypes.contains("Premium")) {
                offerInformationBuriedPoint.setPremium("F");
            }

            // Each offer type owns its own group of columns, so a second offer of the same type
            // overwrites the first one's values.
            for (OfferDetail offer : offers) {
                String offerType = offer.getOfferType();
                String isHaveBaggage = offer.getIsHaveBaggage();
                String baggageSpectification = offer.getBaggageSpecification();
                String isHaveChangePenlity = offer.getIsHaveChangePenlity();
                String changePenlity = offer.getChangePenlity();
                String isHaveCancellationPenlity = offer.getIsHaveCancellationPenlity();
                String cancellationPenlity = offer.getCancellationPenlity();
                List<OfferPrice> offerPrice = offer.getOfferPrice();
                if ("basic".equalsIgnoreCase(offerType)) {
                    offerInformationBuriedPoint.setBasic("T");
                    offerInformationBuriedPoint.setBasicIsHaveBaggage(isHaveBaggage);
                    offerInformationBuriedPoint.setBasicBaggageSpecification(baggageSpectification);
                    offerInformationBuriedPoint.setBasicIsHaveChangePenlity(isHaveChangePenlity);
                    offerInformationBuriedPoint.setBasicChangePenlityInfo(changePenlity);
                    offerInformationBuriedPoint.setBasicIsHaveCancellationPenlity(isHaveCancellationPenlity);
                    offerInformationBuriedPoint.setBasicCancellationPenlityInfo(cancellationPenlity);

                } else if ("flexible".equalsIgnoreCase(offerType)) {
                    offerInformationBuriedPoint.setFlexible("T");
                    // For Flexible and Premium the baggage and change-penalty flags are written as
                    // empty strings rather than taken from the offer. Only the change and
                    // cancellation details and the cancellation flag come from the request.
                    offerInformationBuriedPoint.setFlexibleIsHaveBaggage("");
                    offerInformationBuriedPoint.setFlexibleBaggageSpecification("");
                    offerInformationBuriedPoint.setFlexibleIsHaveChangePenlity("");
                    offerInformationBuriedPoint.setFlexibleChangePenlityInfo(changePenlity);
                    offerInformationBuriedPoint.setFlexibleIsHaveCancellationPenlity(isHaveCancellationPenlity);
                    offerInformationBuriedPoint.setFlexibleCancellationPenlityInfo(cancellationPenlity);
                } else if ("premium".equalsIgnoreCase(offerType)) {
                    offerInformationBuriedPoint.setPremium("T");
                    offerInformationBuriedPoint.setPremiumIsHaveBaggage("");
                    offerInformationBuriedPoint.setPremiumBaggageSpecification("");
                    offerInformationBuriedPoint.setPremiumIsHaveChangePenlity("");
                    offerInformationBuriedPoint.setPremiumChangePenlityInfo(changePenlity);
                    offerInformationBuriedPoint.setPremiumIsHaveCancellationPenlity(isHaveCancellationPenlity);
                    offerInformationBuriedPoint.setPremiumCancellationPenlityInfo(cancellationPenlity);
                }
                // Prices from every offer write to the same adult and child columns whatever the
                // offer type. With several offers, the values left are those of the last ADT or
                // CHD entry seen. Other passenger types are ignored. A null price, tax or total
                // throws and fails the whole record.
                for (OfferPrice price : offerPrice) {
                    if ("ADT".equalsIgnoreCase(price.getPassengerType())) {
                        offerInformationBuriedPoint.setBasicAdtPrice(price.getPrice().toPlainString());
                        offerInformationBuriedPoint.setBasicAdtTax(price.getTax().toPlainString());
                        offerInformationBuriedPoint.setBasicAdtTotalPrice(price.getTotalPrice().toPlainString());
                    } else if ("CHD".equalsIgnoreCase(price.getPassengerType())) {
                        offerInformationBuriedPoint.setBasicChdPrice(price.getPrice().toPlainString());
                        offerInformationBuriedPoint.setBasicChdTax(price.getTax().toPlainString());
                        offerInformationBuriedPoint.setBasicChdTotalPrice(price.getTotalPrice().toPlainString());
                    }
                }
            }
            // The context is fetched again from the holder; it is the same source as
            // platformContext above.
            ProductContext productContext = ProductContextHolder.getProductContext();
            Environment environment = productContext.getEnvironment();
            String userAgent = environment.getUserAgent();

            // A blank user agent counts as PC. Otherwise only agents naming Windows or Macintosh
            // count as PC, so an Android agent string is recorded as Mobile.
            if (StringUtils.isNotBlank(userAgent)) {
                if (userAgent.contains("Windows") || userAgent.contains("Macintosh")) {
                    offerInformationBuriedPoint.setDeviceType("PC");
                } else {
                    offerInformationBuriedPoint.setDeviceType("Mobile");
                }
            } else {
                offerInformationBuriedPoint.setDeviceType("PC");
            }
            // Stored in lower case, so "EN" and "en" end up as the same value.
            offerInformationBuriedPoint.setLang(platformContext.getLang().toLowerCase());
            // The whole environment object, user agent included, is stored as JSON for later
            // inspection.
            offerInformationBuriedPoint.setClientInfo(JSON.toJSONString(environment));
            // Create and update times come from two separate now() calls, so they can differ by a
            // tiny amount.
            offerInformationBuriedPoint.setCreateTime(LocalDateTime.now());
            offerInformationBuriedPoint.setUpdateTime(LocalDateTime.now());
            offerInformationBuriedPoint.setTraceId(ProductContextHolder.getProductContext().getTraceId());
            offerInformationBuriedPoint.setUserId(platformContext.getUserId());
            // The raw solution string from the request is stored unparsed as the response JSON.
            offerInformationBuriedPoint.setResponseJson(solution);
            offerInformationBuriedPointMapper.insertSelective(offerInformationBuriedPoint);
        } catch (Exception e) {
            // Covers every step above, including a failed insert. The caller only sees
            // ReservationResult.error(), and the cause appears only in this log.
            log.error("offerInformationTraceLog error:", e);
            return ReservationResult.error();
        }
        return ReservationResult.success();
    }
}
