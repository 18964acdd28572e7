package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQSendResult;
import com.gloryfares.framework.mq.producer.MQProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRecordService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IRiskifiedResultService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderRecord;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.RiskifiedResult;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.manager.model.data.PriceChangeConstants;
import com.pribedor.manager.model.data.PriceChangeType;
import com.pribedor.manager.model.request.PriceChangeRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.quotation.model.offer.OfferDetail;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

    private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);
    protected final CommonLogger logger = CommonLoggerFactory.getLogger(this.getClass());
    @Autowired
    private IOrderBizAirService iOrderBizAirService;
    @Autowired
    private IOrderFlightService iOrderFlightService;
    @Autowired
    private IOrderGeneralService iOrderGeneralService;
    @Autowired
    private IOrderSegmentService iOrderSegmentService;
    @Autowired
    private MQProducer mqProducer;
    @Autowired
    private IRiskifiedResultService iRiskifiedResultService;
    @Autowired
    private IOrderRecordService orderRecordService;

    @Override
    public List<String> selectOrderNoByTraceIds(List<String> traceIds) {

        logger.info("selectOrderNoByTraceIds-----traceIds:{}", JSON.toJSONString(traceIds));

        // Empty or null input returns null, not an empty list. Callers must handle null here, but
        // an empty list can still come back after the brand filter.
        if (CollectionUtils.isEmpty(traceIds)) {
            logger.error("selectOrderNoByTraceIds-----traceIds is empty");
            return null;
        }

        //区分品牌和站点
        PlatformContext platformContext = ProductContextHolder.getProductContext().getPlatformContext();
        String brand = platformContext.getBrand();
        platformContext.getMarket();
        String meta = platformContext.getMeta();

        // Orders still INITIALIZED or that failed creation never count as placed, so they are
        // excluded before brand filtering.
        List<OrderGeneral> generalList = iOrderGeneralService.list(new LambdaQueryWrapper<OrderGeneral>()
                .in(OrderGeneral::getTraceId, traceIds)
                .ne(OrderGeneral::getOrderStatus, OrderStatusEnum.INITIALIZED.getGeneralOrderCode())
                .ne(OrderGeneral::getOrderStatus, OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode()));

        if (CollectionUtils.isEmpty(generalList)) {
            logger.error("selectOrderNoByTraceIds-----orderGeneralList is empty");
            return null;
        }

        // Meta is checked before brand, so an "Azgo" meta wins over any brand. Comparisons are
        // case-sensitive: meta "Azgo" keeps only orders whose brand is lowercase "azgo".
        if (StringUtils.equals(meta, "Azgo")) {
            generalList = generalList.stream().filter(orderGeneral ->
                    StringUtils.equals(orderGeneral.getBrand(), "azgo")).collect(Collectors.toList());
        } else if (StringUtils.equals(brand, "Skytours")) {
            generalList = generalList.stream().filter(orderGeneral ->
                    StringUtils.equals(orderGeneral.getBrand(), "Skytours")).collect(Collectors.toList());
        } else {
            // Every order except "Iwofly" is kept, including orders with a null brand, since
            // StringUtils.equals treats null as not equal.
            generalList = generalList.stream().filter(orderGeneral ->
                    !StringUtils.equals(orderGeneral.getBrand(), "Iwofly")).collect(Collectors.toList());
        }

        return generalList.stream().map(OrderGeneral::getOrderNo).collect(Collectors.toList());
    }

    public void sendSvMessage(Long adultCount, Long childCount, Long infantCount,
                              String orderNo, OfferDetail offerDetail, OrderResult result, OrderBizAir orderBizAir) {

        GeneralMessage<PriceChangeRequest> generalMessage = new GeneralMessage<>();
        PriceChangeRequest priceChangeRequest = new PriceChangeRequest();
        // A count outside the int range makes parseInt throw, and a null count throws before any
        // message is built.
        priceChangeRequest.setAdtNum(Integer.parseInt(adultCount.toString()));
        priceChangeRequest.setChdNum(Integer.parseInt(childCount.toString()));
        priceChangeRequest.setInfNum(Integer.parseInt(infantCount.toString()));
        List<OrderSegment> segmentList = iOrderSegmentService.list(new QueryWrapper<OrderSegment>().eq("order_no", orderNo));
        if (CollectionUtils.isNotEmpty(segmentList)) {
            // The cabin grade comes from the first segment only. It is left unset when the order
            // has no segments.
            priceChangeRequest.setCabinGrade(segmentList.get(0).getCabinClass());
        }
        priceChangeRequest.setPriceChangeType(PriceChangeType.ORDER_CHANGE);
        priceChangeRequest.setOldRouting(offerDetail.getRouting());
        priceChangeRequest.setNewRouting(result.getRouting());
        priceChangeRequest.setSupplier(orderBizAir.getSupplier());
        List<OrderFlight> orderFlightList = iOrderFlightService.list(new QueryWrapper<OrderFlight>().eq("order_no", orderNo));
        // The first flight row is taken as the outbound leg. An order with no flight rows throws
        // here.
        priceChangeRequest.setDepCity(orderFlightList.get(0).getDepCityCode());
        priceChangeRequest.setArrCity(orderFlightList.get(0).getArrCityCode());
        String depTime = orderFlightList.get(0).getDepTime();
        // Only the first eight characters of the departure time are sent, so depTime must be at
        // least eight characters long.
        priceChangeRequest.setDepDate(depTime.substring(0, 8));
        String tripType = orderFlightList.get(0).getTripType();
        if (StringUtils.equals("one way", tripType)) {
            priceChangeRequest.setFlightType(1);
        } else if (StringUtils.equals("round trip", tripType)) {
            priceChangeRequest.setFlightType(2);
            // For a round trip, a second flight row is required and is read as the return leg.
            // Other trip types leave flightType and retDate unset.
            String retDate = orderFlightList.get(1).getDepTime();
            priceChangeRequest.setRetDate(retDate.substring(0, 8));
        }

        generalMessage.setBizValue(priceChangeRequest);
        logger.info("投递变价小黑屋消息到SV服务, 投递数据: {}", JSON.toJSONString(generalMessage));
        MQSendResult mqSendResult = mqProducer.sendMessage(
                PriceChangeConstants.topic,
                PriceChangeConstants.tag,
                generalMessage);
        JSON.toJSONString(mqSendResult);
        // A failed send is only logged. It is neither retried nor reported to the caller.
        if (SendStatus.SEND_OK != mqSendResult.getSendStatus()) {
            logger.error("投递支付结果消息到到SV服务失败");
        }
    }

    /**
     * This runs on a separate thread only when called through the Spring proxy. The caller does
     * not wait for it and never sees its exceptions.
     */
    @Async
    public void updateStatus(String orderNo, Exception e) {
        log.info("submit出现异常,修改订单状态,updateStatus orderNo:{}", orderNo);
        // Both rows must exist, otherwise the setters below throw and nothing is updated or
        // recorded.
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));
        // The general order and the product order store different codes for the same failed
        // status.
        orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
        // createTime is reset to the failure time, not kept from creation.
        orderGeneral.setCreateTime(LocalDateTime.now());
        orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
        iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
        iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));

        //保存下单失败记录
        JSONObject bContent = new JSONObject();
        JSONArray detail = new JSONArray();
        // The array keeps a reference to bContent, so the fields put afterwards still appear in
        // the serialized detail.
        detail.add(bContent);
        bContent.put("Status", "Fail");//成功或者失败
        // A null exception message is recorded as "Internal-null".
        bContent.put("Remark", "Internal-" + e.getMessage());//失败的原因
        OrderRecord failLog = new OrderRecord();
        failLog.setRecordId(UUIDGenerator.getUUID()).setOrderNo(orderNo).setRecordTime(LocalDateTime.now())
                .setRecordOrderNo(orderNo).setAfterSaleType(0).setRecordType("B order creation").setRecordStatus("Fail")
                .setRecordDetails(detail.toJSONString());
        orderRecordService.save(failLog);
        log.info("submit出现异常,修改订单状态 end.....");
    }

    @Override
    public List<String> selectRefundOrderRiskified(String date) {
        //查询参数为今天,获取昨天00:00:00到今天00:00的数据
        LocalDate currentDay;
        LocalDate lastDay;
        if (StringUtils.isBlank(date)) {
            //查询时间范围昨天0:00:00到今天0:00:00
            currentDay = LocalDate.now();
            lastDay = LocalDate.now().minusDays(1);
        } else {
            currentDay = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            lastDay = currentDay.minusDays(1);
        }

        log.info("查询参数昨天:{},今天:{}", lastDay, currentDay);

        // SQL BETWEEN includes both ends, so an order closed exactly at the start of currentDay is
        // counted here and again in the next day's run.
        List<OrderGeneral> generalList = iOrderGeneralService.list(new LambdaQueryWrapper<OrderGeneral>()
                .eq(OrderGeneral::getOrderStatus, OrderStatusEnum.CLOSED.getGeneralOrderCode())
                .between(OrderGeneral::getCloseTime, lastDay, currentDay));
        List<String> closedOrderNoList = generalList.stream().map(OrderGeneral::getOrderNo).collect(Collectors.toList());
        log.info("查询昨天:{}至今天:{},订单状态为取消的订单号列表:{}", lastDay, currentDay, JSON.toJSONString(closedOrderNoList));
        // An empty list is returned here rather than null, and the Riskified query is skipped.
        if (CollectionUtils.isEmpty(closedOrderNoList)) {
            return new ArrayList<>();
        }

        LambdaQueryWrapper<RiskifiedResult> queryWrapper = new LambdaQueryWrapper<>();
        //订单号条件放在同一个括号内,保证状态条件对所有订单号生效
        queryWrapper.and(orderNoWrapper -> closedOrderNoList.forEach(orderNo -> {
            orderNoWrapper.or().like(RiskifiedResult::getOrderNo, orderNo);
        }));

        queryWrapper.eq(RiskifiedResult::getStatus, "approved");
        List<RiskifiedResult> resultList = iRiskifiedResultService.list(queryWrapper);
        //resultList中的订单状态都是approved,返回其订单号
        List<String> riskifiedOrderNoList = resultList.stream().map(RiskifiedResult::getOrderNo).collect(Collectors.toList());
        log.info("查询昨天:{}至今天:{},订单状态为取消的订单号列表:{}", lastDay, currentDay, JSON.toJSONString(riskifiedOrderNoList));
        return riskifiedOrderNoList;
    }
}
