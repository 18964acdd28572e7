package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightTransferService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.util.MD5Util;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderFlightTransfer;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.basic.BaggageCheckThrough;
import com.pribedor.flight.reservation.model.basic.Contact;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.infra.req.CountryCityAirportCodeReq;
import com.pribedor.quotation.model.response.CrossDayDetail;
import com.pribedor.quotation.model.response.Transfer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes one reservation as rows tagged with the same orderNo and bizNo: contact, flights,
 * segments, transfers and passengers. Every row gets a fresh UUID as its own id. Each save step
 * logs and rethrows, so a failure stops the caller's flow instead of leaving it to carry on.
 */
@Slf4j
@Service
public class OrderBookingServiceImpl  implements IOrderBookingService {

    protected final CommonLogger logger = CommonLoggerFactory.getLogger(getClass());

    @Autowired
    private IOrderContactService iOrderContactService;
    @Autowired
    private IOrderFlightService iOrderFlightService;
    @Autowired
    private IOrderFlightTransferService iOrderFlightTransferService;
    @Autowired
    private IOrderPassengerService iOrderPassengerService;
    @Autowired
    private IOrderSegmentService iOrderSegmentService;


    /**
     * 保存订单联系人信息
     *
     * @param reservationInfo
     * @param orderNumber
     * @param bizOrderNumber
     */
    private void saveOrderContact(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber) {
        try {
            OrderContact orderContact = new OrderContact();
            Contact contact = reservationInfo.getContact();
            orderContact.setContactId(UUIDGenerator.getUUID());
            orderContact.setOrderNo(orderNumber);
            orderContact.setBizNo(bizOrderNumber);
            if(contact.getName()!=null){
                orderContact.setName(contact.getName());
            }
            orderContact.setAddress("");
            orderContact.setPostcode("");
            if(contact.getEmail()!=null){
                orderContact.setEmail(contact.getEmail());
            }
            if(contact.getMobile()!=null){
                // Mobile is expected as "area-number", e.g. "86-13800000000" gives areaCode "86"
                // and mobile "13800000000". Without a dash, index 1 throws and no contact is
                // saved. Text after a second dash is dropped.
                orderContact.setAreaCode(contact.getMobile().split("-")[0]);
                orderContact.setMobile(contact.getMobile().split("-")[1]);
            }
            orderContact.setCreateTime(LocalDateTime.now());
            orderContact.setUpdateTime(LocalDateTime.now());
            orderContact.setCreateUserId("");
            orderContact.setUpdateUserId("");
            iOrderContactService.save(orderContact);
        } catch (Exception e) {
            logger.error("initiate-----orderContact save error:", e);
            throw e;
        }
    }

    /**
     * 航班信息
     * 入库航段
     *
     * @param reservationInfo
     * @param orderNumber
     * @param bizOrderNumber
     */
    private Journey saveOrderFlight(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber,Map<String, String> segmentOrderMap ,List<OrderPassenger> orderPassengerList) {
        try {
            Journey journey = reservationInfo.getJourney();
            int i = 0;
            List<Flight> flights = journey.getFlights();
            for (Flight flight : flights) {
                // A new list is made for each flight, so the tickets saved below only reference
                // this flight's segment ids.
                List<String> segmentIds = new ArrayList<>();
                List<Segment> segments = flight.getSegments();
                //起飞时间，到达时间等根据segment多段或者单段来判断是哪个时间取segment的最后一个，还是取第一个
                OrderFlight orderFlight = new OrderFlight();
                orderFlight.setFlightId(UUIDGenerator.getUUID());
                orderFlight.setOrderNo(orderNumber);
                orderFlight.setBizNo(bizOrderNumber);
                orderFlight.setTripType(flight.getTripType());
                // Pre-increment makes flightSequence start at 1 and follow the order of
                // journey.getFlights().
                orderFlight.setFlightSequence(++i);
                String arrAirport;
                String depTime;
                String arrTime;
                // A flight takes its departure from the first segment and its arrival from the
                // last. If the segment list is empty, neither branch runs and the flight row is
                // saved without airports, times or duration.
                if (segments.size() == 1) {
                    orderFlight.setDepAirportCode(segments.get(0).getDepAirport());
                    orderFlight.setDepCityCode(segments.get(0).getDepCityCode());
                    arrAirport = segments.get(0).getArrAirport();
                    orderFlight.setArrAirportCode(arrAirport);
                    orderFlight.setArrCityCode(segments.get(0).getArrCityCode());
                    depTime = segments.get(0).getDepTime();
                    arrTime = segments.get(0).getArrTime();
                    orderFlight.setDuration(flight.getDuration());
                    orderFlight.setDepTime(depTime);
                    orderFlight.setArrTime(arrTime);
                } else if (segments.size() > 1) {
                    orderFlight.setDepAirportCode(segments.get(0).getDepAirport());
                    orderFlight.setDepCityCode(segments.get(0).getDepCityCode());
                    arrAirport = segments.get(segments.size() - 1).getArrAirport();
                    orderFlight.setArrAirportCode(arrAirport);
                    orderFlight.setArrCityCode(segments.get(segments.size() - 1).getArrCityCode());
                    depTime = segments.get(0).getDepTime();
                    arrTime = segments.get(segments.size() - 1).getArrTime();
                    orderFlight.setDuration(flight.getDuration());
                    orderFlight.setDepTime(depTime);
                    orderFlight.setArrTime(arrTime);
                }
                orderFlight.setCreateTime(LocalDateTime.now());
                orderFlight.setUpdateTime(LocalDateTime.now());
                orderFlight.setCreateUserId("");
                orderFlight.setUpdateUserId("");
                iOrderFlightService.save(orderFlight);
                // Must run before the ticket loop. It fills segmentIds and writes the generated
                // ids back onto the Segment objects, and the tickets and transfers read them from
                // there.
                List<Segment> segmentList = saveOrderSegment(reservationInfo,segments, flight, orderNumber, bizOrderNumber, orderFlight.getFlightId(), segmentIds,segmentOrderMap);
                LogUtil.info(logger,"initiate-----orderFlight方法,saveOrderSegment方法,segmentList: {0}",JSON.toJSONString(segmentList));
                flight.setSegments(segmentList);
                for (OrderPassenger orderPassenger : orderPassengerList) {
                    // One ticket per passenger per flight. The segments passed here are the same
                    // list that saveOrderSegment returned, now carrying the generated ids.
                    saveOrderTicket(orderNumber, bizOrderNumber, segmentIds,  orderPassenger.getPassengerId(), flight, orderPassenger.getPassengerType(), segments);
                }
            }
            // Prices are saved once per passenger, after every flight is stored. The supplier
            // price reads only flights.get(0), so an empty flight list throws here.
            for (OrderPassenger orderPassenger : orderPassengerList) {
                saveOrderTicketPrice(orderNumber, bizOrderNumber,  orderPassenger, flights, null);
                saveOrderTicketPriceSupplier(orderNumber, bizOrderNumber,  orderPassenger.getPassengerId(), orderPassenger.getPassengerType(), flights.get(0),reservationInfo.getPriceBoxInfoBySupplierMap(),null);
            }
            journey.setFlights(flights);
            return journey;
        } catch (Exception e) {
            logger.error("initiate-----orderFlight save error:", e);
            throw e;
        }
    }

    /**
     * 航段
     *
     * @param segments
     * @param orderNumber
     * @param bizOrderNumber
     * @param flightId       订单航班ID
     */
    private List<Segment> saveOrderSegment(ReservationInfo reservationInfo,List<Segment> segments, Flight flight, String orderNumber, String bizOrderNumber, String flightId, List<String> segmentIds,Map<String, String> segmentOrderMap  ) {
        LogUtil.info(logger,"initiate-----segments: {0}",JSON.toJSONString(segments));
        new CountryCityAirportCodeReq();
        try {
            for (Segment segment : segments) {
                OrderSegment orderSegment = new OrderSegment();
                orderSegment.setSegmentId(UUIDGenerator.getUUID());
                // The id is copied onto the request model so later steps and the returned Journey
                // can refer to the stored segment.
                segment.setSegmentId(orderSegment.getSegmentId());
                segmentIds.add(orderSegment.getSegmentId());
                orderSegment.setOrderNo(orderNumber);
                orderSegment.setBizNo(bizOrderNumber);
                orderSegment.setFlightId(flightId);
                orderSegment.setCarrier(segment.getCarrier());
                orderSegment.setFlightNo(segment.getFlightNumber());
                orderSegment.setOperatingCarrier(segment.getOperatingCarrier());
                orderSegment.setOperatingFlightNo(segment.getOperatingFlightNo());
                orderSegment.setCabinClass(segment.getCabinClass());
                orderSegment.setCabin(String.valueOf(segment.getCabin()));
                orderSegment.setFareBasis(segment.getFareBasis());
                // Code share is stored as the literal text "是" or "否", not as a boolean.
                orderSegment.setCodeShare(segment.getCodeShare()?"是":"否");
                orderSegment.setDepAirportCode(segment.getDepAirport());
                orderSegment.setDepCityCode(segment.getDepCityCode());
                orderSegment.setDepCountryCode(segment.getDepCountryCode());
                orderSegment.setDepTerminal(segment.getDepTerminal());
                orderSegment.setDepDateTime(getLocalDateTime(segment.getDepTime()));
                orderSegment.setArrDateTime(getLocalDateTime(segment.getArrTime()));
                orderSegment.setArrAirportCode(segment.getArrAirport());
                orderSegment.setArrCountryCode(segment.getArrCountryCode());
                orderSegment.setArrCityCode(segment.getArrCityCode());
                orderSegment.setArrTerminal(segment.getArrTerminal());
                orderSegment.setDuration(segment.getDuration());
                orderSegment.setAircraftCode(segment.getAircraftCode());

                orderSegment.setStopAirport(segment.getStopAirports());
                orderSegment.setStopCity(segment.getStopCities());

                orderSegment.setPenaltyId(segment.getPenaltyRefKey());

                String penaltyInfo = segment.getPenaltyInfo();
                orderSegment.setPenaltyInfo(penaltyInfo);
                // Each key is the MD5 digest of its text, so identical penalty texts always get
                // identical keys.
                String penaltyInfoKey = MD5Util.MD5(penaltyInfo);
                orderSegment.setPenaltyInfoKey(penaltyInfoKey);
                String supplierPenaltyInfo = segment.getSupplierPenaltyInfo();
                orderSegment.setSupplierPenaltyInfo(supplierPenaltyInfo);
                String supplierPenaltyInfoKey = MD5Util.MD5(supplierPenaltyInfo);
                orderSegment.setSupplierPenaltyInfoKey(supplierPenaltyInfoKey);
                orderSegment.setSupplierBaggageInfo(segment.getSupplierBaggageInfo());
                orderSegment.setBaggageInfo(segment.getBaggageInfo());
                orderSegment.setAirlineCode(segment.getAirlineCode());
                orderSegment.setCarrierName(segment.getCarrierName());
                orderSegment.setOperatingCarrierName(segment.getOperatingCarrierName());
                orderSegment.setCreateTime(LocalDateTime.now());
                orderSegment.setUpdateTime(LocalDateTime.now());
                orderSegment.setCreateUserId("");
                orderSegment.setUpdateUserId("");
                orderSegment.setPenaltyInfoTwentyFourFree(segment.getPenalty24Free());

                // The supplier order map is keyed "DEP-ARR", e.g. "PEK-FRA". If the route has no
                // entry, bizSupplierNo stays unset. If the same route appears twice in an order,
                // both segments get the same supplier number.
                if(segmentOrderMap.containsKey(segment.getDepAirport()+"-"+segment.getArrAirport())){
                    orderSegment.setBizSupplierNo(segmentOrderMap.get(segment.getDepAirport()+"-"+segment.getArrAirport()));
                }

                iOrderSegmentService.save(orderSegment);
            }
        } catch (Exception e) {
            logger.error("initiate-----orderSegment save error:", e);
            throw e;
        }
        // Called only after every segment is saved, because the transfer rows link the segment ids
        // assigned in the loop above. It sits outside the try and logs its own errors.
        saveOrderFlightTransfer(segments, orderNumber, bizOrderNumber, flightId, flight);
        return segments;
    }

    public LocalDateTime getLocalDateTime(String time) {
        // Expects exactly 12 digits for year, month, day, hour and minute, with no seconds or
        // separators. Any other shape throws DateTimeParseException and aborts the segment save.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        LocalDateTime dateTime = LocalDateTime.parse(time, formatter);
        return dateTime;
    }

    /**
     * 中转
     *
     * @param segments
     * @param orderNumber
     * @param bizOrderNumber
     * @param flightId
     * @param flight
     */
    private void saveOrderFlightTransfer(List<Segment> segments, String orderNumber, String bizOrderNumber, String flightId, Flight flight) {

        try {
            // One transfer row per adjacent pair: n segments give n-1 rows, and a single segment
            // gives none. transferStep is 1-based.
            for (int i = 0; i < segments.size() - 1; i++) {
                Segment currentSegment = segments.get(i);
                Segment nextSegment = segments.get(i + 1);
                OrderFlightTransfer orderFlightTransfer = new OrderFlightTransfer();
                orderFlightTransfer.setFlightDetailId(UUIDGenerator.getUUID());
                orderFlightTransfer.setOrderNo(orderNumber);
                orderFlightTransfer.setFlightId(flightId);
                orderFlightTransfer.setBizNo(bizOrderNumber);
                orderFlightTransfer.setSegmentIdRef(currentSegment.getSegmentId() + "," + nextSegment.getSegmentId());
                //是否跨天 根据segmentVerifyId匹配
                List<CrossDayDetail> crossDayDetails = flight.getCrossDayDetails();
                for (CrossDayDetail crossDayDetail : crossDayDetails) {
                    // The cross-day flag is matched on segmentVerifyId, not on the new segmentId.
                    // If several details match, the last one wins. If none match, crossDay stays
                    // unset.
                    if (crossDayDetail.getSegmentRefs().contains(currentSegment.getSegmentVerifyId()) && crossDayDetail.getSegmentRefs().contains(nextSegment.getSegmentVerifyId())) {
                        //是否跨天
                        orderFlightTransfer.setCrossDay(crossDayDetail.getCrossDay());
                    }
                }
                orderFlightTransfer.setTransferAirport(nextSegment.getDepAirport());
                orderFlightTransfer.setTransferArrTerminal(nextSegment.getDepTerminal());
                orderFlightTransfer.setTransferDepTerminal(currentSegment.getArrTerminal());
                orderFlightTransfer.setTransferFlightNumber(nextSegment.getFlightNumber());
                orderFlightTransfer.setTransferOperatingFlightNo(nextSegment.getOperatingFlightNo());
                orderFlightTransfer.setTransferOperatingCarrier(nextSegment.getOperatingCarrier());
                //转机城市 停留时间 没有中转信息时转机城市为空
                if (flight.getTransfer() != null && flight.getTransfer().size() > 0) {
                    for (Transfer transfer : flight.getTransfer()) {
                        if (transfer.getTransferFromSegmentId().equals(currentSegment.getSegmentVerifyId()) && transfer.getTransferToSegmentId().equals(nextSegment.getSegmentVerifyId())) {
                            orderFlightTransfer.setTransferCity(transfer.getTransferCity());
                            orderFlightTransfer.setTransferDuration(transfer.getTransferDuration());
                        }
                    }
                } else {
                    orderFlightTransfer.setTransferCity("");
                }
                orderFlightTransfer.setTransferStep(i + 1);
                orderFlightTransfer.setCreateTime(LocalDateTime.now());
                orderFlightTransfer.setUpdateTime(LocalDateTime.now());
                orderFlightTransfer.setCreateUserId("");
                orderFlightTransfer.setUpdateUserId("");
                iOrderFlightTransferService.save(orderFlightTransfer);
            }
        } catch (Exception e) {
            logger.error("initiate-----orderFlightTransfer save error:", e);
            throw e;
        }
    }


    /**
     * The first key joins the current departure with the next arrival. For PEK→FRA and FRA→JFK the
     * keys are "PEK_JFK" and "FRA_JFK". Returns "" unless both keys are found in the map.
     */
    public String getSegmentId(Map<String, OrderSegment> map, Segment currentSegment, Segment nextSegment) {
        //中转下一段机场和之前的机场进行组合
        String currentSegmentKey = currentSegment.getDepAirport() + "_" + nextSegment.getArrAirport();
        String nextSegmentKey = nextSegment.getDepAirport() + "_" + nextSegment.getArrAirport();
        OrderSegment currentOrderSegment = null;
        OrderSegment nextOrderSegment = null;
        if (map.containsKey(currentSegmentKey)) {
            currentOrderSegment = map.get(currentSegmentKey);
        }
        if (map.containsKey(nextSegmentKey)) {
            nextOrderSegment = map.get(nextSegmentKey);
        }
        if (currentOrderSegment != null && nextOrderSegment != null) {
            String segmentIdRef = currentOrderSegment.getSegmentId() + "," + nextOrderSegment.getSegmentId();
            return segmentIdRef;
        }
        return "";
    }


    private String getIfThrough(String currentSegmentIdRef, String nextSegmentIdRef, Flight flight) {
        List<BaggageCheckThrough> baggageCheckThroughs = flight.getBaggageCheckThroughs();
        String ifThrough = "";
        for (BaggageCheckThrough baggageCheckThrough : baggageCheckThroughs) {
            List<String> segmentRefs = baggageCheckThrough.getSegmentRefs();
            // Matching is a substring test on the list's toString, so a ref that is contained in a
            // longer ref also matches. The last match wins, and "" means no match.
            if (segmentRefs.toString().contains(currentSegmentIdRef) && segmentRefs.toString().contains(nextSegmentIdRef)) {
                ifThrough = baggageCheckThrough.getIfThrough();
            }
        }

        return ifThrough;
    }



    //保存乘客信息
    private List<OrderPassenger> saveOrderPassenger(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber,OrderGeneral exists) {
        try {
            // 订单已存在时复用原乘客记录 只更新一下前端乘客id
            if(exists != null){
                List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNumber).list();
                // Keyed by passengerFrontInfo, the value set at line 391. If two stored passengers
                // share the same front info, toMap throws IllegalStateException.
                Map<String, Long> frontPassengerMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getPassengerFrontInfo, OrderPassenger::getId));
                List<Passenger> passengersFrontList = reservationInfo.getPassengers();
                passengersFrontList.forEach(frontPassenger -> {
                    boolean updated = iOrderPassengerService.lambdaUpdate().set(OrderPassenger::getPassengerFrontNo, frontPassenger.getPassengerFrontNo())
                            .eq(OrderPassenger::getId, frontPassengerMap.get(frontPassenger.frontInfo())).update();
                    log.info("订单存在hash碰撞 复用原订单orderNo:{} ,更新前端乘客id:{},{}", exists.getOrderNo(), frontPassenger.getPassengerFrontNo(), updated);
                });
                return orderPassengers;
            }

            List<Passenger> passengers = reservationInfo.getPassengers();
            OrderPassenger orderPassenger;
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            List<OrderPassenger> orderPassengerList = new ArrayList<>();
            for (Passenger passenger : passengers) {
                orderPassenger = new OrderPassenger();
                orderPassenger.setPassengerFrontNo(passenger.getPassengerFrontNo());
                orderPassenger.setPassengerId(UUIDGenerator.getUUID());
                orderPassenger.setOrderNo(orderNumber);
                orderPassenger.setBizNo(bizOrderNumber);
                orderPassenger.setFirstName(passenger.getFirstName());
                orderPassenger.setLastName(passenger.getLastName());
                // ageType 0, 1 and 2 map to ADT, CHD and INF. Any other value stores "".
                orderPassenger.setPassengerType(passenger.getAgeType() == 0 ? "ADT" : passenger.getAgeType() == 1 ? "CHD" : passenger.getAgeType() == 2 ? "INF" : "");
                // Anything other than exactly "F", including null, is stored as MALE.
                orderPassenger.setPassengerGender("F".equals(passenger.getGender()) ? "FEMALE" : "MALE");
                // Birthday must be 8 digits in yyyyMMdd order. A bad value throws before the batch
                // insert, so no passenger of the order is saved.
                orderPassenger.setBirthday(LocalDate.parse(passenger.getBirthday(), formatter));
                orderPassenger.setCountryCode(passenger.getNationality());
                orderPassenger.setEmail("");
                //证件号 证件有效期等
                orderPassenger.setCardType(passenger.getCardType());
                orderPassenger.setCardExpired(passenger.getCardExpired());
                // Issue place is filled from nationality, not from a separate field.
                orderPassenger.setCardIssuePlace(passenger.getNationality());
                orderPassenger.setCardNo(passenger.getCardNum());
                orderPassenger.setPhone("");
                // Stored so that a repeat of the same order can map request passengers back to
                // these rows.
                orderPassenger.setPassengerFrontInfo(passenger.frontInfo());
                orderPassenger.setCreateTime(LocalDateTime.now());
                orderPassenger.setUpdateTime(LocalDateTime.now());
                orderPassenger.setCreateUserId("");
                orderPassenger.setUpdateUserId("");
                logger.info("iOrderPassengerService.save request is {}" , JSON.toJSONString(orderPassenger));
                orderPassengerList.add(orderPassenger);
            }

            // 批量插入
            iOrderPassengerService.saveBatch(orderPassengerList);

            return orderPassengerList;
        } catch (Exception e) {
            logger.error("initiate-----orderPassenger save error:", e);
            throw e;
        }
    }

}
