/*
 * Sends one DingDing alert listing orders in the payment-success or issuing status whose
 * sequence-1 flight departs within timeBefore minutes. Candidates come from a join of OrderFlight
 * with OrderGeneral. Each departure time is a wall-clock value, so it is placed in its airport's
 * zone, found through CcapSearchClient, and compared with the current time read as Shanghai time.
 * An order that fails any step is logged and skipped, and the remaining matches are gathered into
 * a single message sent after the loop.
 */
package com.pribedor.flight.reservation.domain.job;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.infra.client.ccap.Ccap;
import com.pribedor.infra.client.ccap.CcapSearchClient;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 未出票的单子，24 hours before the flight departure, 钉钉发消息报警；
 */
@Component
public class Ticketing24HoursJob {
    private static final Logger log = LoggerFactory.getLogger(Ticketing24HoursJob.class);

    @Autowired
    private IOrderGeneralService orderGeneralService;

    @Autowired
    private IOrderFlightService orderFlightService;

    /**
     * Dubbo reference with check disabled, so the bean starts even when no provider is available
     * at startup.
     */
    @DubboReference(version = "1.0.0", check = false)
    private DingDingService dingDingService;

    @Autowired
    private CcapSearchClient ccapSearchClient;
    /**
     * Alert window in minutes; the default 1440 equals 24 hours.
     */
    @Value("${job.Ticketing24HoursJob.timeBefore:1440}")
    private Long timeBefore;

    @XxlJob(value = "ticketing24Hours2DepartJob")
    private void ticketing24Hours2DepartJob() {
        // Read once, so every order is judged against the same instant; both checks below read it
        // as Shanghai wall-clock time.
        LocalDateTime now = LocalDateTime.now();
        log.info("ticketing24Hours2DepartJob start now:{}", now);

        // Departure times are twelve digits, year through minute with no separators; any other
        // shape makes parse throw, and the per-order catch logs it.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

        // 查询出 支付成功、出票进行中 且第一条航班的
        List<Integer> orderStatusList = Lists.newArrayList(OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(),
                OrderStatusEnum.ISSUING.getGeneralOrderCode()
        );
        // The inner join keeps only flight rows whose order exists and has one of the two
        // statuses; sequence 1 restricts the check to each order's first segment.
        List<OrderFlight> orderFlightList = orderFlightService.selectJoinList(OrderFlight.class,
                new MPJLambdaWrapper<OrderFlight>().
                        in(OrderGeneral::getOrderStatus, orderStatusList)
                        .eq(OrderFlight::getFlightSequence, 1)
                        .selectAll(OrderFlight.class)
                        .innerJoin(OrderGeneral.class, OrderGeneral::getOrderNo, OrderFlight::getOrderNo)
        );

        // With no candidates the job returns before any airport lookup or message.
        if (CollectionUtils.isEmpty(orderFlightList)) {
            log.info("ticketing24Hours2DepartJob 当前时间：{}，没有距离起飞24h没有出票的订单", now);
            return;
        }

        List<OrderFlight> orderFlightNoticeList = new ArrayList<>();
        for (OrderFlight orderFlight : orderFlightList) {
            // Each order has its own try, so a bad time string, an unknown zone id or a failing
            // lookup drops only that order.
            try {
                // 获取订单的起飞时间，判断现在是否大于起飞时间 如果大于就跳过
                LocalDateTime departureLocalDateTime = LocalDateTime.parse(orderFlight.getDepTime(), formatter);
                // Coarse early skip against the earliest wall-clock time any zone can show now. The
                // zone-aware check below decides the alert.
                if (now.atZone(ZoneId.of("Asia/Shanghai")).withZoneSameInstant(ZoneOffset.MIN).toLocalDateTime().isAfter(departureLocalDateTime)) {
                    log.info("ticketing24Hours2DepartJob orderNo:{} ,isAfter departLocalDateTime:{}", orderFlight.getOrderNo(), departureLocalDateTime);
                    continue;
                }
                // 根据起飞机场code查询基础数据
                List<Ccap> departureAirports = ccapSearchClient.searchResult(orderFlight.getDepAirportCode(), "en");
                // Without an airport record there is no zone to place the departure in, so the
                // order is skipped.
                if (departureAirports.isEmpty()) {
                    log.info("ticketing24Hours2DepartJob orderNo:{} 由于缺少基础数据 不能计算时差", orderFlight.getOrderNo());
                    continue;
                }

                // 按机场code匹配，取机场的timeZone字段值
                Optional<Ccap> matchedDepartureAirport = departureAirports.stream().filter(ccap -> ccap.getAirportCode().equalsIgnoreCase(orderFlight.getDepAirportCode())).findFirst();
                // The search can return other airports too; only a record whose code equals the
                // order's, ignoring case, supplies the zone.
                if (!matchedDepartureAirport.isPresent()) {
                    log.info("ticketing24Hours2DepartJob orderNo:{} 由于缺少基础数据 不能计算时差 optional is null", orderFlight.getOrderNo());
                    // 不符合条件跳过
                    continue;
                }
                // This value goes to ZoneId.of below, so a null or unrecognised id throws and is
                // caught for this order alone.
                String departureTimeZoneId = matchedDepartureAirport.get().getTimeZone();
                log.info("ticketing24Hours2DepartJob orderNo:{} ,departureTimeZoneId :{}", orderFlight.getOrderNo(), departureTimeZoneId);

                // 计算起飞时间与当前时间的时差 当前时间按上海时区
                // 创建两个带有时区信息的ZonedDateTime对象
                ZonedDateTime zonedDateTime = departureLocalDateTime.atZone(ZoneId.of(departureTimeZoneId));
                ZonedDateTime nowZoned = now.atZone(ZoneId.of("Asia/Shanghai"));

                // Both sides are instants, so the difference is real elapsed time. Example: now
                // 10:00 in Shanghai (02:00 UTC) and departure 20:00 in a UTC+0 zone give 18 hours,
                // 1080 minutes, inside the default window.
                Duration duration = Duration.between(nowZoned, zonedDateTime);
                // toMinutes drops leftover seconds.
                long minutes = duration.toMinutes();
                log.info("ticketing24Hours2DepartJob orderNo:{} ,durationHours :{}", orderFlight.getOrderNo(), minutes);
                // 如果是正数说明起飞时间晚于当前时间 如果是负数说明已经起飞
                if (minutes >= 0 && minutes <=timeBefore) {
                    orderFlightNoticeList.add(orderFlight);
                }

            } catch (Exception e) {
                log.error("ticketing24Hours2DepartJob error orderNo:{} ", orderFlight.getOrderNo(), e);
            }
        }
        // All matches go out in one message with comma-joined order numbers. The send result is
        // only logged, so a failed send is not retried in this run.
        if (CollectionUtil.isNotEmpty(orderFlightNoticeList)) {
            List<String> orderNoList = orderFlightNoticeList.stream().map(OrderFlight::getOrderNo).collect(Collectors.toList());
            String orderNoStrList = Joiner.on(",").join(orderNoList);
            boolean sendResult = dingDingService.sendMessage(RobotType.EMAIL,
                    "Ticket not issued for User Order: " + orderNoStrList + ", flight departing in 24 hours!");
            log.info("Ticket not issued for User Order: {}, flight departing in 24 hours!, 钉钉报警发送 : {}", JSON.toJSONString(orderNoList), sendResult);
        }
        log.info("ticketing24Hours2DepartJob end now:{}", LocalDateTime.now());
    }

}
