/*
 * Counts flight orders whose departure falls within a configurable number of minutes after the
 * order was created, and logs the matching order numbers. The two POST endpoints run the same
 * steps over different sets of order statuses. Each one joins first-segment flight rows to their
 * general orders, parses the local departure time and looks up the departure airport's time zone
 * through the search client. It then measures the minutes from the creation time, read as
 * Asia/Shanghai, to departure. Results are only logged, and each endpoint returns the constant 1.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.google.common.collect.Lists;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.infra.client.ccap.Ccap;
import com.pribedor.infra.client.ccap.CcapSearchClient;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/flight")
public class TestCountController {

    private static final Logger log = LoggerFactory.getLogger(TestCountController.class);

    @Autowired
    private IOrderFlightService orderFlightService;

    @Autowired
    private CcapSearchClient ccapSearchClient;

    /**
     * Minute threshold for the first list; it falls back to 1440 (24 hours) when the property is
     * absent.
     */
    @Value("${job.Ticketing24HoursJob.timeBefore:1440}")
    private Long time24Before;

    /**
     * Minute threshold for the second list; it falls back to 2880 (48 hours). When it is not
     * smaller than the first threshold, every order in the first list also lands in the second.
     */
    @Value("${job.Ticketing48HoursJob.timeBefore:2880}")
    private Long time48Before;

    /**
     * Covers orders from creation through payment, issuing, cancellation and closing, but not
     * ISSUED orders, which countOrderIssued handles. The returned 1 does not depend on how many
     * orders matched, so the counts can only be read from the logs.
     */
    @PostMapping("/countOrderSuccess")
    public Integer countOrderSuccess() {
        log.info("TestCountController countOrderSuccess start ....");
        // Departure times must be strings in exactly this minute-precision shape; any other shape
        // makes parse throw, and the per-order catch logs the order and moves on.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

        //查询指定状态的订单
        List<Integer> orderStatusList = Lists.newArrayList(
                OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode(),
                OrderStatusEnum.CONFIRMING_PAYMENT.getGeneralOrderCode(),
                OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode(),
                OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(),
                OrderStatusEnum.ISSUING.getGeneralOrderCode(),
                OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode(),
                OrderStatusEnum.CANCELED.getGeneralOrderCode(),
                OrderStatusEnum.CLOSED.getGeneralOrderCode()
        );
        // The inner join keeps only flight rows that have a general order with the same order
        // number. It filters on that order's status and on flight sequence 1, so each order
        // contributes just its first segment, and it selects only the OrderFlight columns.
        List<OrderFlight> orderFlightList = orderFlightService.selectJoinList(
                OrderFlight.class,
                new MPJLambdaWrapper<OrderFlight>()
                        .in(OrderGeneral::getOrderStatus,orderStatusList)
                        .eq(OrderFlight::getFlightSequence,1) // 获取第一个航段
                        .selectAll(OrderFlight.class)
                        .innerJoin(OrderGeneral.class, OrderGeneral::getOrderNo, OrderFlight::getOrderNo)
        );

        // These lists hold order numbers, not counts; their sizes are logged once the loop ends.
        List<String> hours24OrderSuccessList = new ArrayList<>();
        List<String> hours48OrderSuccessList = new ArrayList<>();

        //1、根据起飞时间+出发机场时区 转换为起飞日期时间
        for (OrderFlight orderFlight : orderFlightList) {
            // A failure for one order, such as a malformed time, an unknown zone id or a null
            // creation time, is caught below, so the remaining orders are still processed.
            try {
                LocalDateTime departureLocalDateTime = LocalDateTime.parse(orderFlight.getDepTime(),formatter);

                // The search can return several airports, so the result is narrowed to an exact
                // code match, ignoring case.
                List<Ccap> departureAirports = ccapSearchClient.searchResult(orderFlight.getDepAirportCode(), "en");
                if(departureAirports.isEmpty()){
                    log.info("TestCountController countOrderSuccess orderNo:{} 由于缺少基础数据 不能计算时差",orderFlight.getOrderNo());
                    continue;
                }

                //按 airportCode 匹配出发机场
                Optional<Ccap> matchedDepartureAirport = departureAirports.stream()
                        .filter(ccap -> ccap.getAirportCode().equalsIgnoreCase(orderFlight.getDepAirportCode()))
                        .findFirst();
                // Orders skipped here or above appear in neither list.
                if(!matchedDepartureAirport.isPresent()){
                    log.info("TestCountController countOrderSuccess orderNo:{} 由于缺少基础数据 不能计算时差 optional is null",orderFlight.getOrderNo());
                    continue;
                }
                String departureTimeZoneId = matchedDepartureAirport.get().getTimeZone();
                log.info("TestCountController countOrderSuccess orderNo:{} ,departureTimeZoneId :{}",orderFlight.getOrderNo(),departureTimeZoneId);
                // Attaching the airport's zone turns the wall-clock departure into an absolute
                // instant that can be compared with the creation time.
                ZonedDateTime zonedDateTime = departureLocalDateTime.atZone(ZoneId.of(departureTimeZoneId));

                //2、减去下单时间(北京时间)
                ZonedDateTime createTimeZoned = orderFlight.getCreateTime().atZone(ZoneId.of("Asia/Shanghai"));
                // Example: an order created at 10:00 Shanghai time (UTC+8) that departs at 09:00
                // local time, same day, from a UTC+1 airport gives 02:00 UTC to 08:00 UTC, which
                // is 360 minutes.
                Duration duration = Duration.between(createTimeZoned,zonedDateTime);
                // toMinutes drops any fractional minute.
                long minutes = duration.toMinutes();

                // The two checks below are independent rather than else-if. At 360 minutes the
                // order goes into both lists, at 2000 only into the 48-hour list, and with a
                // negative value (departure before creation) into neither.
                log.info("TestCountController countOrderSuccess orderNo:{} ,durationMinutes :{}",orderFlight.getOrderNo(),minutes);
                //两者都要
                if (minutes >= 0 && minutes <=time24Before){
                    hours24OrderSuccessList.add(orderFlight.getOrderNo());
                }

                if (minutes >= 0 && minutes <=time48Before){
                    hours48OrderSuccessList.add(orderFlight.getOrderNo());
                }

            }catch (Exception e){
                // Because the exception is the last argument and has no placeholder, SLF4J logs
                // its stack trace.
                log.error("TestCountController countOrderSuccess orderNo:{} 计算时长异常e:",orderFlight.getOrderNo(),e);
            }

        }

        log.info("TestCountController countOrderSuccess hours24OrderSuccessList size:{} ,hours48OrderSuccessList size:{}",hours24OrderSuccessList.size(),hours48OrderSuccessList.size());
        // fastjson serializes each whole list into a single log line, so the line grows with the
        // number of matching orders.
        log.info("TestCountController countOrderSuccess hours24OrderSuccessList :{} ,hours48OrderSuccessList :{}",JSON.toJSONString(hours24OrderSuccessList),JSON.toJSONString(hours48OrderSuccessList));
        return 1;
    }


    /**
     * Runs the same timing calculation as countOrderSuccess, but only for issued orders, and
     * shares the same thresholds and search client.
     */
    @PostMapping("/countOrderIssued")
    public Integer countOrderIssued() {
        log.info("TestCountController countOrderIssued start ....");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

        //查询出所有的出票成功的订单
        List<Integer> orderStatusList = Lists.newArrayList(
                OrderStatusEnum.ISSUED.getGeneralOrderCode()
        );
        List<OrderFlight> orderFlightList = orderFlightService.selectJoinList(
                OrderFlight.class,
                new MPJLambdaWrapper<OrderFlight>()
                        .in(OrderGeneral::getOrderStatus,orderStatusList)
                        .eq(OrderFlight::getFlightSequence,1) // 获取第一个航段
                        .selectAll(OrderFlight.class)
                        .innerJoin(OrderGeneral.class, OrderGeneral::getOrderNo, OrderFlight::getOrderNo)
        );
        List<String> hours24OrderIssuedList = new ArrayList<>();
        List<String> hours48OrderIssuedList = new ArrayList<>();

        //1、根据起飞时间+出发机场时区 转换为起飞日期时间
        for (OrderFlight orderFlight : orderFlightList){
            try {
                LocalDateTime departureLocalDateTime = LocalDateTime.parse(orderFlight.getDepTime(),formatter);

                List<Ccap> departureAirports = ccapSearchClient.searchResult(orderFlight.getDepAirportCode(), "en");
                if(departureAirports.isEmpty()){
                    log.info("TestCountController countOrderIssued orderNo:{} 由于缺少基础数据 不能计算时差",orderFlight.getOrderNo());
                    continue;
                }
                //按 airportCode 匹配出发机场
                Optional<Ccap> matchedDepartureAirport = departureAirports.stream()
                        .filter(ccap -> ccap.getAirportCode().equalsIgnoreCase(orderFlight.getDepAirportCode()))
                        .findFirst();
                if(!matchedDepartureAirport.isPresent()){
                    log.info("TestCountController countOrderIssued orderNo:{} 由于缺少基础数据 不能计算时差 optional is null",orderFlight.getOrderNo());
                    continue;
                }
                String departureTimeZoneId = matchedDepartureAirport.get().getTimeZone();
                log.info("TestCountController countOrderIssued orderNo:{} ,departureTimeZoneId :{}",orderFlight.getOrderNo(),departureTimeZoneId);

                ZonedDateTime zonedDateTime = departureLocalDateTime.atZone(ZoneId.of(departureTimeZoneId));
                //2、减去下单时间(北京时间)
                ZonedDateTime createTimeZoned = orderFlight.getCreateTime().atZone(ZoneId.of("Asia/Shanghai"));
                Duration duration = Duration.between(createTimeZoned,zonedDateTime);
                long minutes = duration.toMinutes();
                // The value logged here is in minutes.
                log.info("TestCountController countOrderIssued orderNo:{} ,durationHours :{}",orderFlight.getOrderNo(),minutes);

                //两者都要
                if (minutes >= 0 && minutes <=time24Before){
                    hours24OrderIssuedList.add(orderFlight.getOrderNo());
                }

                if (minutes >= 0 && minutes <=time48Before){
                    hours48OrderIssuedList.add(orderFlight.getOrderNo());
                }

            }catch (Exception e){
                log.error("TestCountController countOrderIssued  orderNo:{} ,error:",orderFlight.getOrderNo(),e);
            }
            // Because continue skips the rest of the loop body, this line is logged for orders
            // that finish or throw but not for orders skipped for missing airport data.
            log.info("TestCountController countOrderIssued orderNo:{} ,end",orderFlight.getOrderNo());

        }
        log.info("TestCountController count,hours24OrderIssuedList size:{},hours48OrderIssuedList size:{}",hours24OrderIssuedList.size(),hours48OrderIssuedList.size());
        log.info("TestCountController count,hours24OrderIssuedList:{},hours48OrderIssuedList size:{}",JSON.toJSONString(hours24OrderIssuedList),JSON.toJSONString(hours48OrderIssuedList));
        return 1;
    }
}
