/*
 * Warns a DingDing robot about unissued ancillary orders under two rules: the ticket was issued
 * more than 72 hours ago and the flight is still ahead, or departure is within 24 hours. Every
 * order from the repository is checked against one captured instant. Each rule is gated by a
 * per-order Redis key that is set only if absent, so an order repeats rule 1 no more than once per
 * 8-hour key life and rule 2 once per 25-hour key life, unless a failed send releases the key.
 * Alerts go out in batches of 100 as markdown grouped by rule. Orders whose checks threw are
 * reported in a separate plain message.
 */
package com.pribedor.flight.reservation.domain.job;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.pribedor.flight.reservation.domain.ancillary.AncillaryDomainRepository;
import com.pribedor.flight.reservation.model.resp.UnissuedAncillaryOrderResp;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class UnissuedAncillaryCheckJob {
    private static final Logger log = LoggerFactory.getLogger(UnissuedAncillaryCheckJob.class);

    @Autowired
    private AncillaryDomainRepository ancillaryDomainRepository;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    @DubboReference(check = false, version = "1.0.0")
    private DingDingService dingDingService;
    /**
     * Each key is a prefix plus the related order number; the two rules use separate prefixes, so
     * one order can hold both keys at once.
     */
    private static final String KEY_AFTER_ISSUED_72H = "alert:ancillary:after_issued_72h:";
    private static final String KEY_BEFORE_DEPARTURE_24H = "alert:ancillary:before_departure_24h:";

    /**
     * Repository times carry no zone; they are read as Shanghai time to turn them into epoch
     * milliseconds.
     */
    private ZoneId zoneId = ZoneId.of("Asia/Shanghai");

    /**
     * Used only for the issue and departure times shown in the message.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @XxlJob(value = "unissuedAncillaryCheckJob")
    public void unissuedAncillaryCheckJob() {
        log.info("开始执行未出票辅营报警任务：{}", LocalDateTime.now());

        // Failures in fetching end the run with a log entry only. A batch that fails to send is
        // logged and its suppression keys are released so a later run sends it again.
        try {
            // One timestamp for the whole run, so every order is measured against the same moment.
            long now = System.currentTimeMillis();
            List<UnissuedAncillaryOrderResp> allAlerts = new ArrayList<>();
            // 1. 拉取所有待检查的订单
            List<UnissuedAncillaryOrderResp> all = ancillaryDomainRepository.findAllUnissued();
            log.info("扫描到待检查订单 {} 条", all.size());
            // Order numbers whose checks threw, reported together after the batches are sent.
            List<String> catchExceptionOrderIds = new ArrayList<>();

            for (UnissuedAncillaryOrderResp r : all) {
                try {
                    String orderId = r.getRelatedOrderNo();
                    // A null issue or departure time throws here, so the order goes to the
                    // exception list instead of the alerts.
                    long ticketTs = r.getIssuedTime().atZone(zoneId).toInstant().toEpochMilli();
                    long departTs = r.getDepartureTime().atZone(zoneId).toInstant().toEpochMilli();

                    // ——— 报警 1：出票后 > 72 小时 ———
                    if (departTs > now && (now - ticketTs) > Duration.ofHours(72).toMillis()) {
                        // Rule 1 holds once more than 72 hours have passed since issue while
                        // departure is still ahead. An order issued 80 hours ago and departing in
                        // 10 hours meets both rules.
                        String key72h = KEY_AFTER_ISSUED_72H + orderId;
                        // While an order stays in this state it is alerted again after the 8-hour
                        // key expires. A null reply from setIfAbsent fails the TRUE check, so no
                        // alert is added.
                        Boolean first = redisTemplate.opsForValue().setIfAbsent(key72h, "1", Duration.ofHours(8));
                        if (Boolean.TRUE.equals(first)) {
                            r.setAlarmType(1);
                            allAlerts.add(r);
                        }
                    }

                    // ——— 报警 2：起飞前 ≤ 24 小时 ———
                    if (departTs > now && (departTs - now) <= Duration.ofHours(24).toMillis()) {
                        // Rule 2 covers departures in the next 24 hours, up to and including
                        // exactly 24. The window lasts at most 24 hours and the key lives 25, so
                        // an order alerts once under this rule unless its key is released.
                        String key24h = KEY_BEFORE_DEPARTURE_24H + orderId;
                        // 25 小时后过期，避免永久占用
                        Boolean first = redisTemplate.opsForValue().setIfAbsent(key24h, "1", Duration.ofHours(25));
                        if (Boolean.TRUE.equals(first)) {
                            // A copy: the order may already be listed under alarm 1, which must keep its type.
                            UnissuedAncillaryOrderResp r2 = BeanUtil.copyProperties(r, UnissuedAncillaryOrderResp.class);
                            r2.setAlarmType(2);
                            allAlerts.add(r2);
                        }
                    }
                } catch (Exception e) {
                    // The error is logged and the loop moves on to the next order.
                    log.error("unissuedAncillaryCheckJob processing order {} exception: {}", r.getRelatedOrderNo(), e.getMessage(), e);
                    catchExceptionOrderIds.add(r.getRelatedOrderNo());
                }
            }

            // 3. 分页发钉钉 Markdown 报警
            if (CollectionUtil.isNotEmpty(allAlerts)) {
                // Lists.partition yields consecutive slices of 100 with a shorter last one: 250
                // alerts go out as batches of 100, 100 and 50, titled 1 to 3. A batch may mix both
                // rules, and an order flagged under both can land in two batches.
                int batchSize = 100;
                List<List<UnissuedAncillaryOrderResp>> batches = Lists.partition(allAlerts, batchSize);
                for (int i = 0; i < batches.size(); i++) {
                    List<UnissuedAncillaryOrderResp> batch = batches.get(i);
                    // Only an exception from building or sending counts as failure. In that case
                    // the batch's keys are deleted so a later run sends it again, while other
                    // batches keep theirs.
                    try {
                        String md = buildMarkdownMsg(batch);
                        // 每批都带上批次号和条数
                        String title = String.format("未出票辅营报警汇总（第 %d 批，共 %d 条）", i + 1, batch.size());
                        dingDingService.sendMarkdownMsg(RobotType.ANCILLARY_CALIBRATE, title, md, Lists.newArrayList());
                    } catch (Exception e) {
                        log.error("unissuedAncillaryCheckJob sending batch {} exception: {}", i + 1, e.getMessage(), e);
                        releaseAlertKeys(batch);
                    }
                }
            }
            // This send sits outside the per-batch handling, so if it throws, the outer catch logs
            // it and the run ends.
            if (CollectionUtil.isNotEmpty(catchExceptionOrderIds)) {
                dingDingService.sendMessage(RobotType.ANCILLARY_CALIBRATE, "此次未出票辅营订单处理异常订单号如下：" + JSON.toJSONString(catchExceptionOrderIds) + "，请检查。");
            }


        } catch (Exception ex) {
            // Handles failures outside the per-order and per-batch handlers, mainly the repository
            // fetch and the error-list send; they are only logged.
            log.error("报警任务执行异常", ex);
        } finally {
            log.info("报警任务执行结束：{}", LocalDateTime.now());
        }
    }


    /**
     * Removes the suppression keys of alerts that were not sent, so a later run picks them up.
     */
    private void releaseAlertKeys(List<UnissuedAncillaryOrderResp> batch) {
        for (UnissuedAncillaryOrderResp r : batch) {
            // Type 1 maps to the 72-hour prefix and any other type to the 24-hour one, matching
            // how the keys were built.
            String prefix = Integer.valueOf(1).equals(r.getAlarmType()) ? KEY_AFTER_ISSUED_72H : KEY_BEFORE_DEPARTURE_24H;
            // Each delete has its own try, so one Redis failure does not stop the remaining keys
            // from being released.
            try {
                redisTemplate.delete(prefix + r.getRelatedOrderNo());
            } catch (Exception e) {
                log.error("unissuedAncillaryCheckJob releasing key for order {} exception: {}", r.getRelatedOrderNo(), e.getMessage(), e);
            }
        }
    }

    /**
     * 构建钉钉 Markdown 报警消息
     */
    private String buildMarkdownMsg(List<UnissuedAncillaryOrderResp> unissuedAncillaryOrderList) {
        // 按告警类型分组
        Map<Integer, List<UnissuedAncillaryOrderResp>> byType = unissuedAncillaryOrderList.stream()
                .collect(Collectors.groupingBy(UnissuedAncillaryOrderResp::getAlarmType));

        // byType holds only keys 1 and 2, because every entry was given one of these types before
        // being listed; groupingBy would reject a null type.
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append("## 未出票辅营订单报警\n\n");

        // 分类 1：出票后 72h 未出单
        List<UnissuedAncillaryOrderResp> list72 = byType.getOrDefault(1, Collections.emptyList());
        // Empty sections are left out, so a batch holding only one rule shows only that rule's
        // heading.
        if (!list72.isEmpty()) {
            msgBuilder
                    .append("### 1️⃣ 出票后72h未出单（共 ").append(list72.size()).append(" 条）\n\n");
            appendOrderDetails(msgBuilder, list72);
        }

        // 分类 2：起飞前 24h 未出单
        List<UnissuedAncillaryOrderResp> list24 = byType.getOrDefault(2, Collections.emptyList());
        if (!list24.isEmpty()) {
            msgBuilder
                    .append("### 2️⃣ 起飞前24h未出单（共 ").append(list24.size()).append(" 条）\n\n");
            appendOrderDetails(msgBuilder, list24);
        }

        return msgBuilder.toString();
    }

    /**
     * 把一批订单明细追加到 StringBuilder
     */
    private static void appendOrderDetails(StringBuilder msgBuilder, List<UnissuedAncillaryOrderResp> unissuedAncillaryOrderRespList) {
        // Issue and departure times are non-null here: an order with a null time threw during the
        // check and never became an alert.
        for (UnissuedAncillaryOrderResp r : unissuedAncillaryOrderRespList) {
            // 订单号
            msgBuilder
                    .append("#### **订单号：")
                    .append(r.getRelatedOrderNo())
                    .append("**\n");
            // 时间信息
            msgBuilder
                    .append("> **出票**：").append(r.getIssuedTime().format(FMT))
                    .append("，**起飞**：").append(r.getDepartureTime().format(FMT))
                    .append("\n\n");
            // 辅营子订单列表
            // baggageOrders
            if (CollectionUtil.isNotEmpty(r.getBaggageOrders())) {
                // Each sub-order shows its number with its status in bold, comma separated, and
                // empty or null lists add no line; the same pattern repeats for the four lists
                // below.
                msgBuilder
                        .append("- **行李订单号**: ")
                        .append(r.getBaggageOrders().stream()
                                .map(order -> order.getOrderNo() + "（**" + order.getOrderStatus() + "**）")
                                .collect(Collectors.joining(", ")))
                        .append("\n");
            }
            // checkinSeatOrders
            if (CollectionUtil.isNotEmpty(r.getCheckinSeatOrders())) {
                msgBuilder
                        .append("- **值机选座订单号**: ")
                        .append(r.getCheckinSeatOrders().stream()
                                .map(order -> order.getOrderNo() + "（**" + order.getOrderStatus() + "**）")
                                .collect(Collectors.joining(", ")))
                        .append("\n");
            }

            // protectionOrders
            if (CollectionUtil.isNotEmpty(r.getProtectionOrders())) {
                msgBuilder
                        .append("- **旅行保障订单号**: ")
                        .append(r.getProtectionOrders().stream()
                                .map(order -> order.getOrderNo() + "（**" + order.getOrderStatus() + "**）")
                                .collect(Collectors.joining(", ")))
                        .append("\n");
            }

            // ancillaryBundleOrders
            if (CollectionUtil.isNotEmpty(r.getAncillaryBundleOrders())) {
                msgBuilder
                        .append("- **辅营捆绑包订单号**: ")
                        .append(r.getAncillaryBundleOrders().stream()
                                .map(order -> order.getOrderNo() + "（**" + order.getOrderStatus() + "**）")
                                .collect(Collectors.joining(", ")))
                        .append("\n");
            }

            // extraOrders
            if (CollectionUtil.isNotEmpty(r.getExtraOrders())) {
                msgBuilder
                        .append("- **额外服务订单号**: ")
                        .append(r.getExtraOrders().stream()
                                .map(order -> order.getOrderNo() + "（**" + order.getOrderStatus() + "**）")
                                .collect(Collectors.joining(", ")))
                        .append("\n");
            }
            // A blank line ends each order's block so the next order's header starts a new
            // markdown paragraph.
            msgBuilder.append("\n");
        }
    }
}
