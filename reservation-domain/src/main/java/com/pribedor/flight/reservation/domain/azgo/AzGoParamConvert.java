/*
 * Runs as an XXL-JOB handler that posts order notices to an external callback URL for a two-hour
 * window ending at a given or current time. convert picks three groups: orders issued in the
 * window, orders with completed refund records in the window, and orders from the flight mapper's
 * departure query for the window that have no type-1 after-sale record. It hands each group to
 * getAzGoNoticeReq with a stage label. That method loads each order's payment, flight, passenger,
 * segment and ticket rows and resolves airport time zones and airline names through remote search
 * clients. It then builds an AzGoNoticeReq, signs it with getSign and posts it with retries, and
 * getUtcTime formats every time field. Groups run in that fixed order, and an exception outside
 * the per-request retry ends the whole run.
 */
package com.pribedor.flight.reservation.domain.azgo;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.pribedor.flight.reservation.dao.OrderFlightMapper;
import com.pribedor.flight.reservation.dao.OrderRecordMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundProductService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.domain.util.HttpClientUtil;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderRecord;
import com.pribedor.flight.reservation.entity.OrderRefundProduct;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.flight.reservation.model.req.azgo.AzGoNoticeReq;
import com.pribedor.flight.reservation.model.resp.azgo.AzGoResponse;
import com.pribedor.infra.client.airline.Airline;
import com.pribedor.infra.client.airline.AirlineSearchClient;
import com.pribedor.infra.client.ccap.Ccap;
import com.pribedor.infra.client.ccap.CcapSearchClient;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Its fields are only injected collaborators and configuration, and each run keeps its working
 * data in locals, so one bean instance serves every job run.
 */
@Service
public class AzGoParamConvert {
    private static final Logger log = LoggerFactory.getLogger(AzGoParamConvert.class);

    @Autowired
    private IOrderBizAirService orderBizAirService;
    @Autowired
    // 查询订单基础
    private IOrderGeneralService orderGeneralService;
    @Autowired
    // 航程
    private IOrderFlightService orderFlightService;
    // 乘客信息
    @Autowired
    private IOrderPassengerService passengerService;
    // 航段信息
    @Autowired
    private IOrderSegmentService orderSegmentService;
    // 票号信息
    @Autowired
    private IOrderTicketService orderTicketService;
    @Autowired
    private CcapSearchClient ccapSearchClient;
    @Resource
    private AirlineSearchClient airlineSearchClient;
    @Autowired
    private IOrderRefundProductService orderRefundProductService;
    @Autowired
    private OrderRecordMapper orderRecordMapper;
    @Autowired
    private OrderFlightMapper orderFlightMapper;
    /**
     * Base address of the callback service; getAzGoNoticeReq appends the endpoint path to it for
     * every post.
     */
    @Value("${azgo.api.callback.url}")
    private String azGoCallbackUrl;
    // AzGo签名密钥
    private final String azGoKey = "YOUR_AZGO_SECRET_KEY";


    /**
     * The handler catches every exception itself, so a failure is only logged and never propagates
     * to the scheduler. A single order can be notified in more than one stage within one run, for
     * example issued and refunded inside the same window.
     */
    @XxlJob(value = "azGoSendNoticeJob")
    public void convert(String dateTime) {
        try {
            // XXL-JOB invokes the handler with a null argument; the time comes as the job parameter.
            dateTime = dateTime == null ? XxlJobHelper.getJobParam() : dateTime;
            // The optional parameter must match "yyyy-MM-dd HH:mm:ss"; a blank or null value uses
            // the server clock. Any other text throws on parse and the catch at the end skips the
            // whole run.
            LocalDateTime now;
            if (StringUtils.isNotBlank(dateTime)) {
                now = LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            } else {
                now = LocalDateTime.now();
            }
            log.info("AzGoParamConvert类,convert方法,start.....now:{}", now);
            // This pattern is not used for the job parameter; it is passed down to parse the
            // 12-digit flight departure and arrival strings.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

            // 1、查询2小时内出票的订单
            LocalDateTime before2Hours = now.minusHours(2);
            // The window is half-open: with now at 10:00 it covers issue times from 08:00
            // inclusive up to but excluding 10:00. Only orders with an azTraceId and with "Azgo"
            // somewhere in meta qualify.
            List<OrderGeneral> orderGeneralList = orderGeneralService.list(new LambdaQueryWrapper<OrderGeneral>()
                    .ge(OrderGeneral::getIssuedTime,before2Hours)
                    .lt(OrderGeneral::getIssuedTime,now).isNotNull(OrderGeneral::getAzTraceId)
                    .like(OrderGeneral::getMeta,"Azgo"));
            log.info("AzGoParamConvert类,convert方法,查询出票orderGeneralList:{}",orderGeneralList.size());
            // 2、如果有，则获取订单的出票和支付信息
            if (!orderGeneralList.isEmpty()) {
                // 准备orderCompleteRecordMap以便后续调用方法使用
                Map<String, List<OrderRecord>> map = new HashMap<>();
                // 声明变量：orderGeneral：订单基础信息 formatter：时间格式 stage：订单状态 orderCompleteRecordMap：退款完成订单记录
                getAzGoNoticeReq(orderGeneralList, formatter, "issued", map);
            }

            // 3、查询2小时内退款完成的订单
            List<OrderRecord> orderRecords = orderRecordMapper.selectList(new LambdaQueryWrapper<OrderRecord>()
                    .ge(OrderRecord::getCreateTime,before2Hours).lt(OrderRecord::getCreateTime,now)
                            .eq(OrderRecord::getAfterSaleType,1).eq(OrderRecord::getRecordStatus,"Refund Completed"));
            log.info("AzGoParamConvert类,convert方法,查询2小时以前退款完成的订单orderRecords:{}",orderRecords.size());
            // Records qualify only with after-sale type 1, status "Refund Completed" and a
            // creation time in the same window. Grouping by order number lets the refund branch
            // sum every qualifying record of one order.
            if (!orderRecords.isEmpty()) {
                // 准备orderCompleteRecordMap
                Map<String, List<OrderRecord>> orderRecordMap = orderRecords.stream()
                        .collect(Collectors.groupingBy(OrderRecord::getOrderNo));
                // 提取退款订单号
                List<String> orderNos = orderRecords.stream().map(OrderRecord::getOrderNo).collect(Collectors.toList());
                //4、根据orderNos查询订单基础信息
                List<OrderGeneral> generalList = orderGeneralService.list(new LambdaQueryWrapper<>(OrderGeneral.class)
                        .in(OrderGeneral::getOrderNo,orderNos).isNotNull(OrderGeneral::getAzTraceId)
                        .like(OrderGeneral::getMeta,"Azgo"));
                log.info("AzGoParamConvert类,convert方法,查询2小时以前退款完成记录中有azTraceId的订单generalList:{}",generalList.size());
                // Orders lacking an azTraceId or the "Azgo" meta marker drop out here, even though
                // their records remain in the map; the map is passed whole and looked up per
                // order.
                if (!generalList.isEmpty()) {
                    // 声明变量：orderGeneral：订单基础信息 formatter：时间格式 stage：订单状态 orderCompleteRecordMap：退款完成订单记录
                    getAzGoNoticeReq(generalList, formatter, "refund", orderRecordMap);
                }
            }


            // 5、查询2小时内已出发航班的订单
            List<OrderGeneral> orderGenerals = orderFlightMapper.getAlreadyDepartureFlight(before2Hours,now);
            log.info("AzGoParamConvert类,convert方法,查询2小时以前已完成的订单orderGenerals:{}",orderGenerals.size());
            // 6、满足上面条件的，判断是否已经退款完成（退款完成的为机票退款）
            if(!orderGenerals.isEmpty()){
                // An order number can repeat if the departure query returns the same order more
                // than once; the IN clause and the contains check below tolerate that.
                List<String> orderNos = orderGenerals.stream().map(OrderGeneral::getOrderNo).collect(Collectors.toList());
                // This lookup has no status or time filter, so any type-1 after-sale record for
                // the order excludes it from the complete notice, whatever its state or age.
                List<OrderRecord> orderCompleteRecords = orderRecordMapper.selectList(new LambdaQueryWrapper<OrderRecord>()
                        .eq(OrderRecord::getAfterSaleType,1).in(OrderRecord::getOrderNo,orderNos));
                // 7、如果没有退款完成的则发送该订单已经完成的通知
                // 7.1、提取orderCompleteRecords里的orderNo
                List<String> completeOrderNos = orderCompleteRecords.stream().map(OrderRecord::getOrderNo).collect(Collectors.toList());
                // 7.2、过滤掉orderGenerals中包含在completeOrderNos中的数据
                List<OrderGeneral> filteredOrderGenerals = orderGenerals.stream()
                        .filter(orderGeneral -> !completeOrderNos.contains(orderGeneral.getOrderNo()))
                        .collect(Collectors.toList());
                // 声明变量：filteredOrderGenerals：订单基础信息 formatter：时间格式 stage：订单状态 orderCompleteRecordMap：退款完成订单记录
                Map<String, List<OrderRecord>> orderCompleteRecordMap = new HashMap<>();
                // The complete stage needs no refund data, so an empty map is passed and the
                // refund branch never runs.
                getAzGoNoticeReq(filteredOrderGenerals, formatter, "complete", orderCompleteRecordMap);
            }
        } catch (Exception e) {
            // Any exception that escapes getAzGoNoticeReq lands here, for example a null payment
            // row or an empty flight list. The remaining orders of that group and all later stages
            // are then not sent in this run.
            log.error("AzGoParamConvert类,convert方法 error", e);
        }
    }

    /**
     * Builds and posts one notice per order, in list order and one at a time. For refund orders it
     * sums refunds and chooses refundAll or refundPart from passenger coverage. It skips an order,
     * with no post, when either end airport has no time-zone match. It returns nothing: failures
     * of the post itself are logged, while other exceptions and interrupts propagate to convert.
     */
    @Nullable
    private void getAzGoNoticeReq(List<OrderGeneral> orderGeneralList, DateTimeFormatter formatter, String stage,
                                  Map<String, List<OrderRecord>> orderRecordMap) throws Exception {
        log.info("AzGoParamConvert类,getAzGoNoticeReq方法,orderGeneralList:{} stage:{} orderRecordMap:{}",orderGeneralList.size(),stage,orderRecordMap.size());
        // Each order gets a fresh request object and its own five table queries, so data never
        // leaks from one order to the next.
        for (OrderGeneral orderGeneral : orderGeneralList) {
            // 订单号
            String orderNo = orderGeneral.getOrderNo();
            // 声明的推送对象
            AzGoNoticeReq azGoNoticeReq = new AzGoNoticeReq();
            // 构建查询条件
            //7.1、查询business表 获取支付信息
            OrderBizAir orderBizAir = orderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>()
                    .eq(OrderBizAir::getOrderNo, orderNo));
            //7.3、查询航程表 获取航程信息
            List<OrderFlight> orderFlightList = orderFlightService.list(new LambdaQueryWrapper<OrderFlight>()
                    .eq(OrderFlight::getOrderNo, orderNo));
            //7.5、查询乘客信息表 获取人数
            List<OrderPassenger> passengerList = passengerService.list(new LambdaQueryWrapper<OrderPassenger>()
                    .eq(OrderPassenger::getOrderNo, orderNo));
            //7.6、查询航段表 获取航班号和航司
            List<OrderSegment> orderSegmentList = orderSegmentService.list(new LambdaQueryWrapper<OrderSegment>()
                    .eq(OrderSegment::getOrderNo, orderNo));
            //7.6、查询票号表 获取ticketNo
            List<OrderTicket> orderTicketList = orderTicketService.list(new LambdaQueryWrapper<OrderTicket>()
                    .eq(OrderTicket::getOrderNo, orderNo));
            // 订单支付时间
            LocalDateTime payTime = orderBizAir.getPayTime();

            // The refund branch runs only for the "refund" label. Other labels keep their value,
            // and refundTime stays unset until the issued or complete branch clears it below.
            azGoNoticeReq.setOrderNo(orderNo);
            // 声明退款金额
            BigDecimal refundAmount = BigDecimal.ZERO;
            // 如果订单是退款的则根据子订单退款情况动态设置stage
            if ("refund".equals(stage) && orderRecordMap.containsKey(orderNo)) {
                // 按照id由小到大排序orderRecords
                List<OrderRecord> orderRecords = orderRecordMap.get(orderNo);
                // This sorts the list held in orderRecordMap in place by id, so the last element
                // is the newest record and supplies the refund time. The distinct passengers
                // refunded across all records decide refundAll or refundPart, while
                // refundAmount sums all records. For example, with 3 passengers, record 1
                // refunding 1 passenger and record 2 refunding the other 2 passengers gives
                // refundAll.
                Set<String> refundedPassengerIds = new HashSet<>();
                Collections.sort(orderRecords, Comparator.comparing(OrderRecord::getId));
                // stage is reassigned on every pass, so only the comparison after the last record
                // decides the label sent.
                for (OrderRecord orderRecord : orderRecords) {
                    // 查询退款订单子订单
                    String recordOrderNo = orderRecord.getRecordOrderNo();
                    // An empty product list for a sub-order adds zero to the amount and no
                    // passengers to the set.
                    List<OrderRefundProduct> productList = orderRefundProductService
                            .list(new LambdaQueryWrapper<OrderRefundProduct>()
                                    .eq(OrderRefundProduct::getRefundOrderNo, recordOrderNo));
                    // 对所有退款金额累加
                    refundAmount = refundAmount.add(productList.stream().map(OrderRefundProduct::getRefundAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 根据乘客id进行去重
                    List<String> passengerIds = productList.stream().map(OrderRefundProduct::getPassengerId).distinct().collect(Collectors.toList());
                    // A passenger refunded in two records is counted once. With 2 passengers,
                    // records refunding A and then A again leave the set at size 1, so the result
                    // is refundPart.
                    refundedPassengerIds.addAll(passengerIds);
                    // This counts distinct passenger ids across the refund records so far against
                    // all passengers on the order. Equality means those records covered everyone.
                    if (refundedPassengerIds.size() == passengerList.size()) {
                        // 如果退款子订单包含了全部乘客则将stage设置为refundAll
                        stage = "refundAll";
                    } else {
                        // 如果退款子订单未包含全部乘客则将stage设置为refundPart
                        stage = "refundPart";
                    }
                }
                // 设置退款时间（根据orderRecords的最近一条的时间设置refundtime）
                azGoNoticeReq.setRefundTime(getUtcTime(orderRecords.get(orderRecords.size() - 1).getCreateTime(), "Asia/Shanghai"));
            }
            //设置订单状态stage
            azGoNoticeReq.setOrderStatus(stage);
            //设置支付时间
            azGoNoticeReq.setPaymentTime(getUtcTime(payTime, "Asia/Shanghai"));
            //设置订单金额pay_price
            azGoNoticeReq.setOrderAmount(orderGeneral.getPayPrice());
            //设置支付金额
            if ("issued".equals(stage)) {
                // Issued orders report the full pay price as paid, and the refund time is
                // explicitly null.
                azGoNoticeReq.setPaymentAmount(orderGeneral.getPayPrice());
                azGoNoticeReq.setRefundTime(null);
            } else if ("refundPart".equals(stage) || "refundAll".equals(stage)) {
                // Paid amount is the pay price minus all summed refunds, floored at zero. A price
                // of 1000 with refunds of 300 and 200 gives 500, while refunds totalling 1200 give
                // 0 rather than -200.
                BigDecimal subtract = orderGeneral.getPayPrice().subtract(refundAmount);
                if (subtract.compareTo(BigDecimal.ZERO) < 0) {
                    subtract = BigDecimal.ZERO;
                }
                azGoNoticeReq.setPaymentAmount(subtract);
            } else if ("complete".equals(stage)) {
                // Completed orders are treated like issued ones: full pay price and no refund
                // time.
                azGoNoticeReq.setPaymentAmount(orderGeneral.getPayPrice());
                azGoNoticeReq.setRefundTime(null);
            }
            //设置支付货币
            azGoNoticeReq.setPaymentCurrency(orderGeneral.getPayCurrency());

            //设置订单出票时间
            LocalDateTime issuedTime = orderGeneral.getIssuedTime();
            // Issue and payment times are stored in Shanghai local time, so they get that zone's
            // offset. Flight times below use the airport's own zone instead.
            azGoNoticeReq.setIssueTime(getUtcTime(issuedTime,"Asia/Shanghai"));
            // One "DEP-ARR" pair per flight row, comma-joined in query order, for example
            // "AAA-BBB,BBB-AAA" for two legs. The same string feeds the signature.
            azGoNoticeReq.setJourney(orderFlightList.stream()
                    .map(info -> info.getDepAirportCode()+"-"+info.getArrAirportCode())
                    .collect(Collectors.joining(",")));
            //成人数量
            int adultNum = 0;
            int childNum = 0;
            int infantNum = 0;
            // Types other than ADT, CHD and INF are not counted in any bucket. The equals call is
            // made on the type value, so a passenger with no type throws and ends the run.
            for (OrderPassenger orderPassenger : passengerList) {
                if(orderPassenger.getPassengerType().equals("ADT")){
                    adultNum++;
                }else if (orderPassenger.getPassengerType().equals("CHD")){
                    childNum++;
                }else if(orderPassenger.getPassengerType().equals("INF")){
                    infantNum++;
                }
            }
            azGoNoticeReq.setAdtNum(adultNum);
            azGoNoticeReq.setChdNum(childNum);
            azGoNoticeReq.setInfNum(infantNum);

            //设置出发日期时间
            String depTime = orderFlightList.get(0).getDepTime();
            // Departure comes from the first flight row. An order with no flight rows throws
            // IndexOutOfBoundsException here, and a time not in 12-digit yyyyMMddHHmm form throws
            // on parse.
            LocalDateTime departureLocalDateTime = LocalDateTime.parse(depTime, formatter);
            String depAirportCode = orderFlightList.get(0).getDepAirportCode();

            // The search can return several airports; only one whose code equals depAirportCode,
            // ignoring case, supplies the time zone.
            List<Ccap> departureAirports = ccapSearchClient.searchResult(depAirportCode, "en");

            // 检查是否缺少基础数据
            if (departureAirports.isEmpty()) {
                // This only logs; an empty result also yields an empty Optional below, which is
                // what actually skips the order.
                log.info("AzGoParamConvert类,convert方法,orderNo:{},depAirportCode:{} 由于缺少基础数据 不能取时区", orderNo,depAirportCode);
            }

            // 查找出发机场的代码匹配项
            Optional<Ccap> matchedDepartureAirport = departureAirports.stream()
                    .filter(ccap -> ccap.getAirportCode().equalsIgnoreCase(depAirportCode))
                    .findFirst();

            // 检查是否缺少基础数据
            if (!matchedDepartureAirport.isPresent()) {
                log.info("AzGoParamConvert类,convert方法,orderNo:{} ,depAirportCode:{}由于缺少基础数据 不能取时区 optional is null", orderNo, depAirportCode);
                // Skipping means no notice is posted for this order in this run, and the loop
                // moves to the next order.
                continue;
            }

            // 获取时区ID，并使用它来设置出发时间
            String departureTimeZoneId = matchedDepartureAirport.get().getTimeZone();
            // The local departure time is interpreted in the departure airport's zone, so a 14:30
            // departure in a +09:00 zone is sent with that offset.
            azGoNoticeReq.setDepartDateTime(getUtcTime(departureLocalDateTime, departureTimeZoneId));

            //设置到达时间
            String arrTime = orderFlightList.get(orderFlightList.size()-1).getArrTime();
            // Arrival comes from the last flight row, so for multi-leg trips the notice spans
            // first departure to final arrival.
            LocalDateTime arriveLocalDateTime = LocalDateTime.parse(arrTime, formatter);
            String arrAirportCode = orderFlightList.get(orderFlightList.size() - 1).getArrAirportCode();

            List<Ccap> arriveAirports = ccapSearchClient.searchResult(arrAirportCode, "en");

            // 检查是否缺少基础数据
            if (arriveAirports.isEmpty()) {
                log.info("AzGoParamConvert类,convert方法,orderNo:{},arrAirportCode:{} 由于缺少基础数据 不能取时区", orderNo, arrAirportCode);
            }

            // 查找到达机场的代码匹配项
            Optional<Ccap> matchedArriveAirport = arriveAirports.stream()
                    .filter(ccap -> ccap.getAirportCode().equalsIgnoreCase(arrAirportCode))
                    .findFirst();

            // 检查是否缺少基础数据
            if (!matchedArriveAirport.isPresent()) {
                log.info("AzGoParamConvert类,convert方法,orderNo:{},arrAirportCode:{} 由于缺少基础数据 不能取时区 optional is null", orderNo, arrAirportCode);
                // Same rule as departure: without a matching arrival airport the order is skipped
                // and not posted.
                continue;
            }

            // 获取时区ID，并使用它来设置到达时间
            String arriveTimeZoneId = matchedArriveAirport.get().getTimeZone();
            // The local arrival time is interpreted in the arrival airport's zone, which can
            // differ from the departure zone.
            azGoNoticeReq.setArrivalDateTime(getUtcTime(arriveLocalDateTime, arriveTimeZoneId));

            //设置azTraceId
            azGoNoticeReq.setAzTraceId(orderGeneral.getAzTraceId());
            //设置票号
            // 处理ticketNoFinal以确保没有空值
            String ticketNoFinal = orderTicketList.stream()
                    .map(orderTicket -> {
                        // One entry per ticket row, with "-" kept as a placeholder so positions
                        // stay aligned with the PNR list built below.
                        String ticketNo = orderTicket.getTicketNo();
                        // 如果ticketNo不为null且不为空，则返回原始值；否则返回"-"
                        return (ticketNo != null && !ticketNo.isEmpty()) ? ticketNo : "-";
                    })
                    .collect(Collectors.joining(","));

            // 日志记录最终结果
            log.info("AzGoParamConvert类,convert方法,orderNo:{} ticketNoFinal:{}", orderNo, ticketNoFinal);
            azGoNoticeReq.setTicketNo(ticketNoFinal);

            //设置PNR
            String pnrFinal = orderTicketList.stream()
                    .map(orderTicket -> {
                        // Built from the same ticket rows in the same order, so the nth PNR
                        // belongs to the nth ticket number.
                        String pnr = orderTicket.getPnr();
                        return (pnr != null && !pnr.isEmpty()) ? pnr : "-";
                    })
                    .collect(Collectors.joining(","));

            // 日志记录最终结果
            log.info("AzGoParamConvert类,convert方法,orderNo:{} pnrFinal:{}", orderNo, pnrFinal);
            azGoNoticeReq.setPnr(pnrFinal);

            //出发机场
            azGoNoticeReq.setDepartureAirport(depAirportCode);

            //出发城市
            String depCityCode = orderFlightList.get(0).getDepCityCode();
            // City codes come from the same first and last flight rows as the airport codes, so
            // both ends of the notice describe the same legs.
            azGoNoticeReq.setDepartureCity(depCityCode);

            //到达机场
            azGoNoticeReq.setArriveAirport(arrAirportCode);

            //到达城市
            String arrCityCode = orderFlightList.get(orderFlightList.size() - 1).getArrCityCode();
            azGoNoticeReq.setArriveCity(arrCityCode);
            // 设置航空公司名称
            StringBuilder airlineNames = new StringBuilder();
            // One remote airline lookup per segment, even when carriers repeat, so names stay
            // position-aligned with the flight numbers and carrier codes below.
            for (OrderSegment orderSegment : orderSegmentList) {
                String carrier = orderSegment.getCarrier();
                Airline airline = airlineSearchClient.searchByAirline(carrier, "en");

                String airlineName;
                // A missing airline or missing name becomes "-" instead of dropping the entry,
                // which would shift the positions.
                if (airline != null && airline.getAirlineName() != null) {
                    airlineName = airline.getAirlineName();
                } else {
                    airlineName = "-"; // 如果 airline 或 airlineName 为 null，使用"-"
                }

                // 添加逗号并拼接到结果中
                if (airlineNames.length() > 0) {
                    // A comma is added before every entry but the first, so two segments yield
                    // "NameA,NameB".
                    airlineNames.append(",");
                }
                airlineNames.append(airlineName);
            }

            String airlineName = airlineNames.toString();
            log.info("AzGoParamConvert类,convert方法,orderNo:{} airlineName:{}", orderNo,airlineName);
            azGoNoticeReq.setAirlineName(airlineName);

            //设置航班号
            String flightNoFinal = orderSegmentList.stream()
                    .map(segment -> {
                        // The "-" placeholder keeps one entry per segment, matching the airline
                        // name and code lists.
                        String flightNo = segment.getFlightNo();
                        return (flightNo != null && !flightNo.isEmpty()) ? flightNo : "-";
                    })
                    .collect(Collectors.joining(","));

            azGoNoticeReq.setFlightNo(flightNoFinal);
            //设置航空公司二字码
            String carrierFinal = orderSegmentList.stream()
                    .map(segment -> {
                        String carrier = segment.getCarrier();
                        return (carrier != null && !carrier.isEmpty()) ? carrier : "-";
                    })
                    .collect(Collectors.joining(","));

            // 日志记录最终结果
            log.info("AzGoParamConvert类,convert方法,orderNo:{} carrierFinal:{}", orderNo, carrierFinal);
            // Carrier codes are joined in segment order, so entry n lines up with flight number n
            // and airline name n.
            azGoNoticeReq.setAirlineCode(carrierFinal);
            //舱位
            azGoNoticeReq.setSeatClass(3);
            //航程类型
            String tripType = orderFlightList.get(0).getTripType();
            // Only "one way" and "round trip" set flightWay; any other trip type leaves it unset
            // in the request.
            if("one way".equals(tripType)){
                azGoNoticeReq.setFlightWay(1);
            }else if ("round trip".equals(tripType)){
                azGoNoticeReq.setFlightWay(2);
            }
            // 设置签名（用前面的参数拼接后进行HmacSHA256签名）
            azGoNoticeReq.setSign(this.getSign(orderNo,azGoNoticeReq.getAzTraceId(), azGoNoticeReq.getJourney(),
                    azGoNoticeReq.getPaymentTime(),azGoNoticeReq.getPaymentCurrency()));

            // 推送给azGo系统
            log.info("AzGoParamConvert类,convert方法,orderNo:{} azGoNoticeReq:{}", orderNo, JSON.toJSONString(azGoNoticeReq));
            // Each order gets up to 3 post attempts with 5-second pauses between them. Orders are
            // sent one after another, so every failing order can add about 10 seconds to the run.
            int maxRetries = 3;  // 最大重试次数
            int retryCount = 0;
            int delayBetweenRetries = 5000;  // 每次重试间隔为5秒
            AzGoResponse azGoResponse = null;
            // Signing happens once before this loop, so every attempt sends the same JSON body and
            // signature.
            while (retryCount < maxRetries) {
                try {
                    // 调用AzGo回调接口
                    azGoResponse = HttpClientUtil.doPostJsonStr(
                            azGoCallbackUrl+"/supplierAggregation/iwoflyFlightOrder",
                            JSON.toJSONString(azGoNoticeReq), null);
                    log.info("AzGoParamConvert类,convert方法,orderNo:{} azGoResponse:{}",orderNo,JSON.toJSONString(azGoResponse));
                    // Success needs a non-null response whose code is exactly 200; any other code
                    // counts as a failed attempt, just like an exception.
                    if (azGoResponse != null && azGoResponse.getCode() == 200) {
                        // 请求成功，跳出循环
                        break;
                    }
                    // 请求失败，增加重试计数并进行重试
                    retryCount++;
                    // No sleep follows the final failed attempt; the loop ends and the next order
                    // proceeds without a successful post.
                    if(retryCount < maxRetries){
                        log.info("orderNo:{},请求失败,等待5秒后重试... 第 retryCount:{} 次重试",orderNo,retryCount);
                        Thread.sleep(delayBetweenRetries);  // 等待5秒
                    }else{
                        log.error("orderNo:{},请求失败，已达到最大重试次数",orderNo);
                    }
                } catch (Exception e) {
                    // An interrupt restores the thread's flag and is rethrown, which stops this
                    // order loop and, through convert's catch, every remaining stage.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    retryCount++;
                    if(retryCount<maxRetries){
                        log.info("orderNo:{},发生异常，等待5秒后重试... 第 retryCount:{} 次重试",orderNo,retryCount);
                        try {
                            Thread.sleep(delayBetweenRetries);  // 等待5秒，防止立即重试
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            throw ie;
                        }
                    }else{
                        log.error("orderNo:{},请求失败，已达到最大重试次数",orderNo);
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * 转换utc格式
     */
    public String getUtcTime(LocalDateTime localDateTime,String zoneId) {
        // Keeps the wall-clock time and appends the zone's offset rather than shifting it to UTC.
        // For example, 14:30 in Asia/Shanghai becomes "…T14:30:00+0800".
        log.info("AzGoParamConvert类,getUtcTime方法,localDateTime:{} zoneId:{}",localDateTime,zoneId);
        String utcTime = null;
        try {
            ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.of(zoneId));
            // Pattern letter Z prints the offset as four digits without a colon, such as +0800 or
            // -0500.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
            utcTime = zonedDateTime.format(formatter);
        } catch (Exception e) {
            // A null time, for example an order without a pay time, or an unknown zone id ends up
            // here, and the caller receives null for that field.
            log.error("AzGoParamConvert类,getUtcTime方法,localDateTime:{} zoneId:{} 转换失败",localDateTime,zoneId,e);
        }
        return utcTime;
    }

    /**
     * 使用AzGo密钥对参数进行HmacSHA256签名
     */
    public String getSign(String orderNo, String azTraceId,String journey,String paymentTime,String paymentCurrency) {
        // The signature covers only order number, trace id, journey, payment time and currency, so
        // all of them must be set on the request before this call, as getAzGoNoticeReq does.
        try {
            log.info("AzGoParamConvert类,getSign方法,orderNo:{} azTraceId:{} journey:{} paymentTime:{} paymentCurrency:{}",orderNo,azTraceId,journey
                    ,paymentTime,paymentCurrency);
            // Field order and names are fixed. A null argument is concatenated as the text "null",
            // so a missing payment time still produces a signature over that text.
            String message = "orderNo=" + orderNo + "&azTraceId=" + azTraceId + "&journey=" + journey
                    + "&paymentTime=" + paymentTime + "&paymentCurrency=" + paymentCurrency;
            log.info("AzGoParamConvert类,getSign方法,message:{}",message);
            Mac hmac = Mac.getInstance("HmacSHA256");
            // Key and message bytes both use the platform default charset, so any non-ASCII text
            // must encode the same way on the receiving side.
            SecretKeySpec secretKey = new SecretKeySpec(azGoKey.getBytes(), "HmacSHA256");
            hmac.init(secretKey);

            byte[] digest = hmac.doFinal(message.getBytes());
            // A HmacSHA256 digest is 32 bytes, which standard Base64 with padding turns into a
            // 44-character string.
            String sign = Base64.getEncoder().encodeToString(digest);
            log.info("AzGoParamConvert类,getSign方法,生成签名成功,sign:{},orderNo:{} azTraceId:{} journey:{} paymentTime:{} paymentCurrency:{}",sign,orderNo,azTraceId,journey
                    ,paymentTime,paymentCurrency);
            return sign;
        } catch (Exception e) {
            log.error("AzGoParamConvert类,getSign方法,orderNo:{} 生成签名失败",orderNo,e);
            // On failure the method returns null, and the caller still posts the request with a
            // null sign.
            return null;
        }
    }

}
