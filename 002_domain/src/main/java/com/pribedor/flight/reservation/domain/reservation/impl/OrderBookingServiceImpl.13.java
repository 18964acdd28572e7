package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.pribedor.flight.reservation.domain.TicketReservationDomain;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.TicketResultEnum;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateNewRequest;
import com.pribedor.flight.reservation.model.req.ReservationInfo;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Service;

@Service
public class OrderBookingServiceImpl implements IOrderBookingService {
    private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);

    @Autowired
    private IOrderFlightService iOrderFlightService;
    @Autowired
    private IOrderGeneralService iOrderGeneralService;
    @Autowired
    private TicketReservationDomain ticketReservationDomain;
    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    /**
     * Only SUCCESS publishes the reference order number to the "GH_Ticket_Issued_Circle" topic.
     * SUCCESS_UPDATE reports success without sending a message, and every other result returns an
     * error.
     */
    @Override
    public ReservationResult ghTicketCallback(TicketStateUpdateNewRequest ticketStateUpdateRequest) {
        log.info("TicketCallbackNewConsumer consumer time:{} msg is {} ", LocalDateTime.now(),JSON.toJSONString(ticketStateUpdateRequest));
        TicketResultEnum ticketResultEnum = ticketReservationDomain.notifyTicket(ticketStateUpdateRequest);
        if (TicketResultEnum.SUCCESS == ticketResultEnum) {
            //出票成功，b端进行出票
            Message<String> message = MessageBuilder.withPayload(ticketStateUpdateRequest.getReferenceOrderNo()).build();
            log.info("b端 订单已出票 bizSupplierOrderNo:{}", ticketStateUpdateRequest.getReferenceOrderNo());
            rocketMQTemplate.send("GH_Ticket_Issued_Circle", message);
            return ReservationResult.success();
        } else if (TicketResultEnum.SUCCESS_UPDATE==ticketResultEnum) {
            return ReservationResult.success();
        } else {
            return ReservationResult.error();
        }
    }

    /**
     * Rejects a booking by throwing a RuntimeException when, over the last 24 hours, too large a
     * share of orders for the same cid and route reached a paid-or-later status. A normal return
     * means the booking may go ahead. Map keys have the form "cid:route", for example "X:AAA_BBB"
     * or "X:AAA_BBB_BBB_AAA".
     */
    public void refuseOrder(ReservationInfo reservationInfo, ProductContext productContext){
        LocalDateTime now = LocalDateTime.now();
        log.info("当前时间:{},ProductContext:{}",JSON.toJSONString(now),JSON.toJSONString(productContext));
        // 计算前一天的这个时间段(前一天的 LocalDateTime)
        LocalDateTime yesterday = now.minusHours(24L);
        log.info("当前时间向前24H:{},ProductContext:{}",JSON.toJSONString(yesterday),JSON.toJSONString(productContext));

        // These codes count as "paid" for the ratio, including issuance failure and closed orders.
        // Orders in any other status count only toward the total.
        Integer[] status = {OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(),
                                    OrderStatusEnum.ISSUING.getGeneralOrderCode(),
                                    OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode(),
                                    OrderStatusEnum.ISSUED.getGeneralOrderCode(),
                                    OrderStatusEnum.CLOSED.getGeneralOrderCode()};
        List<Integer> validStatuses = Arrays.asList(status);

        // 前一天-当前时间段内的所有订单
        List<OrderGeneral> generalList = iOrderGeneralService.list(new LambdaQueryWrapper<OrderGeneral>()
                .between(OrderGeneral::getCreateTime, yesterday, now));
        log.info("当前时间向前24H:{}，当前时间:{},订单总数:{},ProductContext:{}",JSON.toJSONString(yesterday),
                JSON.toJSONString(now),generalList.size(),JSON.toJSONString(productContext));
        // Collectors.groupingBy throws on a null classifier key, so every order in the window
        // needs a non-null cid.
        Map<String, List<OrderGeneral>> cidMap = generalList.stream()
                .collect(Collectors.groupingBy(OrderGeneral::getCid));

        Map<String, Integer> totalMap = new HashMap<>();
        Map<String, Integer> successfulMap = new HashMap<>();
        for (Map.Entry<String, List<OrderGeneral>> listEntry : cidMap.entrySet()) {
            String cid = listEntry.getKey();
            List<OrderGeneral> generalList1 = listEntry.getValue();
            if (!generalList1.isEmpty()) {
                List<String> cidOrderNoList = generalList1.stream()
                        .map(OrderGeneral::getOrderNo).collect(Collectors.toList());
                // Orders with no OrderFlight rows are missing from orderNoMap, so they add nothing
                // to totalMap.
                List<OrderFlight> list = iOrderFlightService.list(new LambdaQueryWrapper<OrderFlight>().in(OrderFlight::getOrderNo, cidOrderNoList));
                Map<String, List<OrderFlight>> orderNoMap = list.stream().collect(Collectors.groupingBy(OrderFlight::getOrderNo));
                for (Map.Entry<String, List<OrderFlight>> entry : orderNoMap.entrySet()) {
                    List<OrderFlight> value = entry.getValue();
                    if (value.size() > 1) {
                        // The route key uses the first two flight rows of the order. For example,
                        // AAA→BBB then BBB→AAA gives "AAA_BBB_BBB_AAA". Any rows after the second
                        // are ignored, so the row order decides the key.
                        String key=value.get(0).getDepAirportCode()+"_"+value.get(0).getArrAirportCode()+"_" +value.get(1).getDepAirportCode()+"_"+value.get(1).getArrAirportCode();
                        if (totalMap.containsKey(cid+":"+key)) {
                            totalMap.put(cid+":"+key, totalMap.get(cid+":"+key)+1);
                        } else {
                            totalMap.put(cid+":"+key, 1);
                        }
                    } else if (value.size() == 1) {
                        String key=value.get(0).getDepAirportCode()+"_"+value.get(0).getArrAirportCode();
                        if (totalMap.containsKey(cid+":"+key)) {
                            totalMap.put(cid+":"+key, totalMap.get(cid+":"+key)+1);
                        } else {
                            totalMap.put(cid+":"+key, 1);
                        }
                    }
                }

                List<OrderGeneral> paymentSuccessFullOrderList = generalList1.stream()
                        .filter(order -> validStatuses.contains(order.getOrderStatus()))
                        .collect(Collectors.toList());

                log.info("当前时间向前24H:{}，当前时间:{},cid:{},支付成功的订单总数:{},ProductContext:{}",JSON.toJSONString(yesterday),
                        JSON.toJSONString(now),cid,paymentSuccessFullOrderList.size(),JSON.toJSONString(productContext));
                if (!paymentSuccessFullOrderList.isEmpty()) {
                    List<String> paymentSuccessfulCidOrderNoList = paymentSuccessFullOrderList.stream()
                            .map(OrderGeneral::getOrderNo).collect(Collectors.toList());

                    List<OrderFlight> paymentSuccessfulList = iOrderFlightService.list(new LambdaQueryWrapper<OrderFlight>().in(OrderFlight::getOrderNo, paymentSuccessfulCidOrderNoList));
                    Map<String, List<OrderFlight>> paymentSuccessfulOrderNoMap = paymentSuccessfulList.stream().collect(Collectors.groupingBy(OrderFlight::getOrderNo));
                    for (Map.Entry<String, List<OrderFlight>> entry : paymentSuccessfulOrderNoMap.entrySet()) {
                        List<OrderFlight> value = entry.getValue();
                        if (value.size() > 1) {
                            String key=value.get(0).getDepAirportCode()+"_"+value.get(0).getArrAirportCode()+"_" +value.get(1).getDepAirportCode()+"_"+value.get(1).getArrAirportCode();
                            if (successfulMap.containsKey(cid+":"+key)) {
                                successfulMap.put(cid+":"+key, successfulMap.get(cid+":"+key)+1);
                            } else {
                                successfulMap.put(cid+":"+key, 1);
                            }
                        } else if (value.size() == 1) {
                            String key=value.get(0).getDepAirportCode()+"_"+value.get(0).getArrAirportCode();
                            if (successfulMap.containsKey(cid+":"+key)) {
                                successfulMap.put(cid+":"+key, successfulMap.get(cid+":"+key)+1);
                            } else {
                                successfulMap.put(cid+":"+key, 1);
                            }
                        }
                    }
                }
            }
        }
        log.info("没有把自营加到cid之前原始数据,successfulMap:{},totalMap:{},ProductContext:{}",JSON.toJSONString(successfulMap),
                JSON.toJSONString(totalMap),JSON.toJSONString(productContext));
        // 把iwofly.COM单独挑选出来
        Map<String, Integer> iwoflyComTotal = new HashMap<>();
        for (Map.Entry<String, Integer> listEntry : totalMap.entrySet()) {
            String key = listEntry.getKey();
            // This is a substring match on the whole "cid:route" key. Splitting on ":" then keeps
            // only the route part, so the counts can be matched against other cids by route alone.
            if (key.contains("Iwofly_Iwofly_COM")) {
                //整出航线数据
                iwoflyComTotal.put(key.split(":")[1],listEntry.getValue()); //OBP ICN
            }
        }
        // 把iwofly.COM单独挑选出来
        Map<String, Integer> iwoflyComSuccessful = new HashMap<>();
        for (Map.Entry<String, Integer> listEntry : successfulMap.entrySet()) {
            String key = listEntry.getKey();
            if (key.contains("Iwofly_Iwofly_COM")) {
                //整出航线数据
                iwoflyComSuccessful.put(key.split(":")[1],listEntry.getValue()); //OBP ICN
            }
        }
        log.info("iwofly.COM站点C端总共成功数:{},iwofly.COM站点C端支付成功数:{},ProductContext:{}",JSON.toJSONString(iwoflyComTotal),JSON.toJSONString(iwoflyComSuccessful),JSON.toJSONString(productContext));
        // Cids listed here keep only their own counts and use the lower paid threshold. All other
        // cids also receive the route counts of the cid matched on line 161.
        List<String> cidList = Arrays.asList("Iwofly_Iwofly_COM","Iwofly_Iwofly_CN","Skytours_Skytours_COM");
        // 把iwofly.COM单独的出票记录加入到其他cid
        for (Map.Entry<String, Integer> listEntry : iwoflyComTotal.entrySet()) {
            for (Map.Entry<String, Integer> entry : totalMap.entrySet()) {
                String cid = entry.getKey().split(":")[0];
                if (!cidList.contains(cid)) {
                    if(entry.getKey().split(":")[1].equals(listEntry.getKey())){
                        Integer entryValue = entry.getValue();
                        entryValue += listEntry.getValue();
                        entry.setValue(entryValue);
                    }
                }
            }
        }
        // 把iwofly.COM单独的支付成功记录加入到其他cid
        for (Map.Entry<String, Integer> listEntry : iwoflyComSuccessful.entrySet()) {
            for (Map.Entry<String, Integer> entry : successfulMap.entrySet()) {
                String cid = entry.getKey().split(":")[0];
                if (!cidList.contains(cid)) {
                    if(entry.getKey().split(":")[1].equals(listEntry.getKey())){
                        Integer entryValue = entry.getValue();
                        entryValue += listEntry.getValue();
                        entry.setValue(entryValue);
                    }
                }
            }
        }
        // This is built as brand_meta_market and looked up against the cid part of the map keys.
        // It must match the stored cid string exactly, or no counts are found and the booking
        // passes.
        String requestCid =
                productContext.getPlatformContext().getBrand()+"_"
                        +productContext.getPlatformContext().getMeta()+"_"
                        +productContext.getPlatformContext().getMarket();
        //当前时间-1天的时间段内当前cid出票成功-出票总数-比例
        log.info("当前时间向前24H:{}，当前时间:{},请求cid:{},ProductContext:{}",JSON.toJSONString(yesterday),JSON.toJSONString(now),requestCid,JSON.toJSONString(productContext));

        Journey journey = reservationInfo.getJourney();
        List<Flight> flights = journey.getFlights();

        // If there are no flights, or a single flight has no segments, this stays null and the
        // lookup key becomes "cid:null".
        String requestFromAndTo = null; //OBP_ICN_ICN_OBP
        // The request route is built like the stored key. For each flight, it takes the first
        // segment's departure and the last segment's arrival. With two or more flights, only the
        // first two are used.
        if (flights.size() > 1) {
            //往返
            Flight flightFirst = flights.get(0);
            List<Segment> segments1 = flightFirst.getSegments();

            Flight flightSecond = flights.get(1);
            List<Segment> segments2 = flightSecond.getSegments();
            requestFromAndTo = segments1.get(0).getDepAirport()+"_"+segments1.get(segments1.size()-1).getArrAirport()+"_"+segments2.get(0).getDepAirport()+"_"+segments2.get(segments2.size()-1).getArrAirport();
        } else if (flights.size() == 1) {
            //单程
            Flight flight = flights.get(0);
            List<Segment> segments = flight.getSegments();
            if (segments.size() == 1) {
                //没有中转航班
                String arrAirport = segments.get(0).getArrAirport();
                requestFromAndTo = segments.get(0).getDepAirport()+"_"+arrAirport;
            } else if (segments.size() > 1) {
                //中转航班
                String arrAirport = segments.get(segments.size()-1).getArrAirport();
                requestFromAndTo = segments.get(0).getDepAirport()+"_"+arrAirport;
            }
        }
        log.info("当前时间向前24H:{}，当前时间:{},请求出发到达:{},ProductContext:{}",JSON.toJSONString(yesterday),JSON.toJSONString(now),requestFromAndTo,JSON.toJSONString(productContext));
        String requestKey = requestCid+":"+requestFromAndTo;
        log.info("当前时间向前24H:{}，当前时间:{},requestKey:{},ProductContext:{}",JSON.toJSONString(yesterday),JSON.toJSONString(now),requestKey,JSON.toJSONString(productContext));
        log.info("successfulMap:{},totalMap:{},ProductContext:{}",JSON.toJSONString(successfulMap),JSON.toJSONString(totalMap),JSON.toJSONString(productContext));

        //乘客信息
        List<String> names = new ArrayList<>();
        // The passenger names and the carriers below are used only in the log lines.
        List<Passenger> passengers = reservationInfo.getPassengers();
        for (Passenger passenger : passengers) {
            names.add(passenger.getLastName()+"/"+passenger.getFirstName());
        }

        Set<String> carrierSet = new HashSet<>();
        reservationInfo.getJourney().getFlights().forEach(flight1 -> {
            flight1.getSegments().forEach(segment -> {
                carrierSet.add(segment.getCarrier());
            });
        });

        // In this branch, a route missing from successfulMap yields null and is let through. The
        // else branch checks containsKey first for the same effect.
        if (cidList.contains(requestCid)) {
            Integer paymentSuccessfulCount = successfulMap.get(requestKey);
            Integer totalCount = totalMap.get(requestKey);
            // Cids in cidList are rejected from 2 paid orders on the route. Every other cid needs
            // at least 4 paid orders (line 273) before the ratio is checked.
            if (paymentSuccessfulCount != null && paymentSuccessfulCount >= 2 && totalCount != 0) {
                // The ratio is rounded half-up to two decimals, so 2 of 3 gives 0.67 and 4 of 9
                // gives 0.44.
                BigDecimal ratio = new BigDecimal(paymentSuccessfulCount).divide(new BigDecimal(totalCount), 2, BigDecimal.ROUND_HALF_UP);
                log.info("refuseOrder方法,cid:{},航司:{},请求出发到达:{},支付成功的订单数:{},总订单数:{},比例:{},ProductContext:{}",requestCid,JSON.toJSONString(carrierSet),requestFromAndTo,paymentSuccessfulCount,totalCount,ratio,JSON.toJSONString(productContext));

                // The check is inclusive. For example, 3 paid out of 5 total gives 0.60 and is
                // rejected, and 2 of 4 gives 0.50 and is also rejected. Both the threshold and the
                // rounding apply to both branches.
                if (ratio.compareTo(new BigDecimal("0.5")) >= 0) {
                    // 进行拒绝处理
                    log.error("refuseOrder方法,拒绝订单,cid:{},航司:{},请求出发到达:{},支付成功的订单数:{},总订单数:{},比例:{},乘客信息:{},ProductContext:{}",
                            requestCid,JSON.toJSONString(carrierSet),requestFromAndTo,paymentSuccessfulCount,totalCount,ratio,JSON.toJSONString(names),JSON.toJSONString(productContext));
                    throw new RuntimeException();
                }
            }
        } else {
            if (successfulMap.containsKey(requestKey)) {
                Integer paymentSuccessfulCount = successfulMap.get(requestKey);
                Integer totalCount = totalMap.get(requestKey);
                if (paymentSuccessfulCount != null && paymentSuccessfulCount >= 4 && totalCount != 0) {
                    BigDecimal ratio = new BigDecimal(paymentSuccessfulCount).divide(new BigDecimal(totalCount), 2, BigDecimal.ROUND_HALF_UP);
                    log.info("refuseOrder方法,cid:{},航司:{},请求出发到达:{},支付成功的订单数:{},总订单数:{},比例:{},ProductContext:{}",requestCid,JSON.toJSONString(carrierSet),requestFromAndTo,paymentSuccessfulCount,totalCount,ratio,JSON.toJSONString(productContext));

                    if (ratio.compareTo(new BigDecimal("0.5")) >= 0) {
                        // 进行拒绝处理
                        log.error("refuseOrder方法,拒绝订单,cid:{},航司:{},请求出发到达:{},支付成功的订单数:{},总订单数:{},比例:{},乘客信息:{},ProductContext:{}",
                                requestCid,JSON.toJSONString(carrierSet),requestFromAndTo,paymentSuccessfulCount,totalCount,ratio,JSON.toJSONString(names),JSON.toJSONString(productContext));
                        throw new RuntimeException();
                    }
                }
            }
        }

    }


}
