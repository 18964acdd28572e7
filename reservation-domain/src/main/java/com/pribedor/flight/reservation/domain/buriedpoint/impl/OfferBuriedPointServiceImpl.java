/*
 * Flattens one offer-information request into a single OfferInformationBuriedPoint row and inserts
 * it through the mapper. The one method reads brand, meta, market, language and user from the
 * current platform context and copies the request's route, flight and passenger fields. It then
 * walks the offers list to fill per-type columns for four offer types, derives a device type from
 * the user agent, and stamps dates and the trace id. Any exception, including one from a null
 * input, is caught, logged and turned into ReservationResult.error(), so a success result means
 * the insert call returned normally.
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

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * offer信息 埋点
 *
 */
@Slf4j
@Service
public class OfferBuriedPointServiceImpl implements IBuriedPointService {

    /**
     * Receives the finished row at the very end of offerInformationTraceLog; no other code in this
     * class uses it.
     */
    @Autowired
    private OfferInformationBuriedPointMapper offerInformationBuriedPointMapper;

    @Override
    public ReservationResult offerInformationTraceLog(OfferInformationReq offerInformationReq) {
        // Everything runs inside this try, so a null request, offers list, price list, price
        // amount or language raises an exception that ends in an error result. Because the insert
        // is the last step, a failure anywhere before it writes no row.
        try {
            // Fetched once and reused for brand, meta, market, language and user id; the product
            // context is fetched again further down for the environment and the trace id.
            PlatformContext platformContext = ProductContextHolder.getProductContext().getPlatformContext();
            // The whole request is serialized and logged before any field is read from it.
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
            offerInformationBuriedPoint.setBrand(platformContext.getBrand());
            offerInformationBuriedPoint.setMeta(platformContext.getMeta());
            offerInformationBuriedPoint.setMarket(platformContext.getMarket());
            // Joins the three context values with underscores, e.g. brand "A", meta "B", market
            // "C" gives "A_B_C"; a null part appears as the text "null" through string
            // concatenation.
            offerInformationBuriedPoint.setCid(platformContext.getBrand() + "_" + platformContext.getMeta() + "_" + platformContext.getMarket());

            offerInformationBuriedPoint.setAdtPassengerCount(offerInformationReq.getAdtPassengerCount());
            offerInformationBuriedPoint.setChdPassengerCount(offerInformationReq.getChdPassengerCount());
            offerInformationBuriedPoint.setInfPassengerCount(offerInformationReq.getInfPassengerCount());

            offerInformationBuriedPoint.setAccessType(offerInformationReq.getAccessType());//接入类型 标识搜索保存的类型

            offerInformationBuriedPoint.setFrom(from);
            offerInformationBuriedPoint.setTo(to);
            offerInformationBuriedPoint.setTripType(tripType);
            offerInformationBuriedPoint.setDepTime(depTime);
            offerInformationBuriedPoint.setArrTime(arrTime);
            offerInformationBuriedPoint.setRoute(route);

            offerInformationBuriedPoint.setFlightNumber(flightNumber);
            offerInformationBuriedPoint.setOperatingCarrier(operatingCarrier);
            offerInformationBuriedPoint.setMarketingCarrier(marketingCarrier);

            // The count covers every offer in the list, including offers whose type matches none
            // of the four branches below.
            offerInformationBuriedPoint.setOfferTotalCount(offers.size());
            offerInformationBuriedPoint.setCurrency(currency);
            // Type names are collected only to decide which of the four type flags default to "F"
            // before the loop.
            List<String> offerTypes = offers.stream().map(OfferDetail::getOfferType).collect(Collectors.toList());

            // These contains checks are case-sensitive, while the loop matches types with
            // equalsIgnoreCase. For a type "basic", contains("Basic") is false and the flag is set
            // to "F", but the loop then sets it to "T". The defaults must therefore run before the
            // loop, or such offers would end up flagged "F".
            if (!(offerTypes.contains("Basic"))) {
                offerInformationBuriedPoint.setBasic("F");
            }
            if (!(offerTypes.contains("Flexible"))) {
                offerInformationBuriedPoint.setFlexible("F");
            }
            if (!(offerTypes.contains("Premium"))) {
                offerInformationBuriedPoint.setPremium("F");
            }
            // UltraLuxury offers are recorded in the FreeChange columns, both for this default and
            // in the loop.
            if (!(offerTypes.contains("UltraLuxury"))) {
                offerInformationBuriedPoint.setFreeChange("F");
            }
            // Each offer fills only the columns of its own type, so a second offer of the same
            // type overwrites the first one's values. Offers of any other type leave no columns
            // behind.
            for (OfferDetail offer : offers) {
                String offerType = offer.getOfferType();
                String isHaveBaggage = offer.getIsHaveBaggage();
                String baggageSpecification = offer.getBaggageSpecification();
                String isHaveChangePenlity = offer.getIsHaveChangePenlity();
                String changePenlity = offer.getChangePenlity();
                String changePenlityType = offer.getChangePenlityType();
                String isHaveCancellationPenlity = offer.getIsHaveCancellationPenlity();
                String cancellationPenlity = offer.getCancellationPenlity();
                String cancellationPenlityType = offer.getCancellationPenlityType();

                // If this list is null, the for-each in the matching branch throws and the whole
                // call returns an error.
                List<OfferPrice> offerPrice = offer.getOfferPrice();

                // Baggage, change and cancellation fields are copied as the raw strings from the
                // offer, with no parsing or validation.
                if ("basic".equalsIgnoreCase(offerType)) {
                    offerInformationBuriedPoint.setBasic("T");
                    offerInformationBuriedPoint.setBasicIsHaveBaggage(isHaveBaggage);
                    offerInformationBuriedPoint.setBasicBaggageSpecification(baggageSpecification);
                    offerInformationBuriedPoint.setBasicIsHaveChangePenlity(isHaveChangePenlity);
                    offerInformationBuriedPoint.setBasicChangePenlityInfo(changePenlity);
                    offerInformationBuriedPoint.setBasicChangePenlityInfoType(changePenlityType);
                    offerInformationBuriedPoint.setBasicIsHaveCancellationPenlity(isHaveCancellationPenlity);
                    offerInformationBuriedPoint.setBasicCancellationPenlityInfo(cancellationPenlity);
                    offerInformationBuriedPoint.setBasicCancellationPenlityInfoType(cancellationPenlityType);

                    // Only ADT and CHD prices are recorded; other passenger types are skipped, and
                    // a repeated passenger type overwrites the earlier one. Each amount is stored
                    // as a string via toPlainString, so a null amount throws and the call returns
                    // an error.
                    for (OfferPrice price : offerPrice) {
                        if ("ADT".equalsIgnoreCase(price.getPassengerType())) {
                            offerInformationBuriedPoint.setBasicAdtPrice(price.getGrossPrice().toPlainString());
                            offerInformationBuriedPoint.setBasicAdtTax(price.getGrossTax().toPlainString());
                            offerInformationBuriedPoint.setBasicAdtTotalPrice(price.getGrossTotalPrice().toPlainString());
                        } else if ("CHD".equalsIgnoreCase(price.getPassengerType())) {
                            offerInformationBuriedPoint.setBasicChdPrice(price.getGrossPrice().toPlainString());
                            offerInformationBuriedPoint.setBasicChdTax(price.getGrossTax().toPlainString());
                            offerInformationBuriedPoint.setBasicChdTotalPrice(price.getGrossTotalPrice().toPlainString());
                        }
                    }


                } else if ("flexible".equalsIgnoreCase(offerType)) {
                    // Same column mapping as the basic branch, written to the Flexible columns.
                    offerInformationBuriedPoint.setFlexible("T");
                    offerInformationBuriedPoint.setFlexibleIsHaveBaggage(isHaveBaggage);
                    offerInformationBuriedPoint.setFlexibleBaggageSpecification(baggageSpecification);
                    offerInformationBuriedPoint.setFlexibleIsHaveChangePenlity(isHaveChangePenlity);
                    offerInformationBuriedPoint.setFlexibleChangePenlityInfo(changePenlity);
                    offerInformationBuriedPoint.setFlexibleChangePenlityInfoType(changePenlityType);
                    offerInformationBuriedPoint.setFlexibleIsHaveCancellationPenlity(isHaveCancellationPenlity);
                    offerInformationBuriedPoint.setFlexibleCancellationPenlityInfo(cancellationPenlity);
                    offerInformationBuriedPoint.setFlexibleCancellationPenlityInfoType(cancellationPenlityType);
                    for (OfferPrice price : offerPrice) {
                        if ("ADT".equalsIgnoreCase(price.getPassengerType())) {
                            offerInformationBuriedPoint.setFlexibleAdtPrice(price.getGrossPrice().toPlainString());
                            offerInformationBuriedPoint.setFlexibleAdtTax(price.getGrossTax().toPlainString());
                            offerInformationBuriedPoint.setFlexibleAdtTotalPrice(price.getGrossTotalPrice().toPlainString());
                        } else if ("CHD".equalsIgnoreCase(price.getPassengerType())) {
                            offerInformationBuriedPoint.setFlexibleChdPrice(price.getGrossPrice().toPlainString());
                            offerInformationBuriedPoint.setFlexibleChdTax(price.getGrossTax().toPlainString());
                            offerInformationBuriedPoint.setFlexibleChdTotalPrice(price.getGrossTotalPrice().toPlainString());
                        }
                    }


                } else if ("premium".equalsIgnoreCase(offerType)) {
                    // Same column mapping as the basic branch, written to the Premium columns.
                    offerInformationBuriedPoint.setPremium("T");
                    offerInformationBuriedPoint.setPremiumIsHaveBaggage(isHaveBaggage);
                    offerInformationBuriedPoint.setPremiumBaggageSpecification(baggageSpecification);
                    offerInformationBuriedPoint.setPremiumIsHaveChangePenlity(isHaveChangePenlity);
                    offerInformationBuriedPoint.setPremiumChangePenlityInfo(changePenlity);
                    offerInformationBuriedPoint.setPremiumChangePenlityInfoType(changePenlityType);
                    offerInformationBuriedPoint.setPremiumIsHaveCancellationPenlity(isHaveCancellationPenlity);
                    offerInformationBuriedPoint.setPremiumCancellationPenlityInfo(cancellationPenlity);
                    offerInformationBuriedPoint.setPremiumCancellationPenlityInfoType(cancellationPenlityType);
                    for (OfferPrice price : offerPrice) {
                        if ("ADT".equalsIgnoreCase(price.getPassengerType())) {
                            offerInformationBuriedPoint.setPremiumAdtPrice(price.getGrossPrice().toPlainString());
                            offerInformationBuriedPoint.setPremiumAdtTax(price.getGrossTax().toPlainString());
                            offerInformationBuriedPoint.setPremiumAdtTotalPrice(price.getGrossTotalPrice().toPlainString());
                        } else if ("CHD".equalsIgnoreCase(price.getPassengerType())) {
                            offerInformationBuriedPoint.setPremiumChdPrice(price.getGrossPrice().toPlainString());
                            offerInformationBuriedPoint.setPremiumChdTax(price.getGrossTax().toPlainString());
                            offerInformationBuriedPoint.setPremiumChdTotalPrice(price.getGrossTotalPrice().toPlainString());
                        }
                    }
                } else if ("UltraLuxury".equalsIgnoreCase(offerType)) {
                    // UltraLuxury offers set the FreeChange flag and fill the FreeChange columns.
                    offerInformationBuriedPoint.setFreeChange("T");
                    offerInformationBuriedPoint.setFreeChangeIsHaveBaggage(isHaveBaggage);
                    offerInformationBuriedPoint.setFreeChangeBaggageSpecification(baggageSpecification);
                    offerInformationBuriedPoint.setFreeChangeIsHaveChangePenlity(isHaveChangePenlity);
                    offerInformationBuriedPoint.setFreeChangeChangePenlityInfo(changePenlity);
                    offerInformationBuriedPoint.setFreeChangeChangePenlityInfoType(changePenlityType);
                    offerInformationBuriedPoint.setFreeChangeIsHaveCancellationPenlity(isHaveCancellationPenlity);
                    offerInformationBuriedPoint.setFreeChangeCancellationPenlityInfo(cancellationPenlity);
                    offerInformationBuriedPoint.setFreeChangeCancellationPenlityInfoType(cancellationPenlityType);
                    for (OfferPrice price : offerPrice) {
                        if ("ADT".equalsIgnoreCase(price.getPassengerType())) {
                            offerInformationBuriedPoint.setFreeChangeAdtPrice(price.getGrossPrice().toPlainString());
                            offerInformationBuriedPoint.setFreeChangeAdtTax(price.getGrossTax().toPlainString());
                            offerInformationBuriedPoint.setFreeChangeAdtTotalPrice(price.getGrossTotalPrice().toPlainString());
                        } else if ("CHD".equalsIgnoreCase(price.getPassengerType())) {
                            offerInformationBuriedPoint.setFreeChangeChdPrice(price.getGrossPrice().toPlainString());
                            offerInformationBuriedPoint.setFreeChangeChdTax(price.getGrossTax().toPlainString());
                            offerInformationBuriedPoint.setFreeChangeChdTotalPrice(price.getGrossTotalPrice().toPlainString());
                        }
                    }

                }
            }

            // Re-fetches the product context to reach the request environment, which supplies the
            // user agent here and the client info below.
            ProductContext productContext = ProductContextHolder.getProductContext();
            Environment environment = productContext.getEnvironment();
            String userAgent = environment.getUserAgent();
            // A null or blank user agent counts as PC. Otherwise PC requires the case-sensitive
            // substring "Windows" or "Macintosh", and everything else is Mobile. For example,
            // "Mozilla/5.0 (X11; Linux x86_64)" contains neither and is recorded as Mobile.
            if (StringUtils.isNotBlank(userAgent)) {
                if (userAgent.contains("Windows") || userAgent.contains("Macintosh")) {
                    offerInformationBuriedPoint.setDeviceType("PC");

                } else {
                    offerInformationBuriedPoint.setDeviceType("Mobile");

                }
            } else {
                offerInformationBuriedPoint.setDeviceType("PC");
            }

            // Lower-cases the language, e.g. "EN" becomes "en"; a null language throws here, so no
            // row is written.
            offerInformationBuriedPoint.setLang(platformContext.getLang().toLowerCase());
            // The entire environment object is serialized to JSON and kept as the client info.
            offerInformationBuriedPoint.setClientInfo(JSON.toJSONString(environment));

            // The date and both timestamps come from the server clock at call time. createTime and
            // updateTime are separate now() calls, so they can differ slightly.
            offerInformationBuriedPoint.setDateValue(LocalDate.now());
            offerInformationBuriedPoint.setCreateTime(LocalDateTime.now());
            offerInformationBuriedPoint.setUpdateTime(LocalDateTime.now());
            offerInformationBuriedPoint.setTraceId(ProductContextHolder.getProductContext().getTraceId());
            offerInformationBuriedPoint.setUserId(platformContext.getUserId());
            // The request's solution string is stored unchanged as the response JSON.
            offerInformationBuriedPoint.setResponseJson(solution);
            offerInformationBuriedPoint.setVerifyRefTraceId(offerInformationReq.getVerifyRefTraceId());
            // The mapper's return value is not checked; only an exception thrown here turns the
            // result into an error.
            offerInformationBuriedPointMapper.insertSelective(offerInformationBuriedPoint);

            // Reached only after the insert call has returned without throwing.
            return ReservationResult.success();
        } catch (Exception e) {
            // Logs the stack trace and returns a bare error result; the exception is not rethrown,
            // so the caller cannot tell which step failed.
            log.error("offerInformationTraceLog error:", e);
            return ReservationResult.error();

        }
    }

}
