/*
 * Turns a supplier's schedule-change notice into a stored schedule-change order, lets customers
 * confirm such orders, and assembles a before-and-after view of an order's segments.
 * dealScheduleChangeOrderNotify maps the supplier order number to the internal order and rejects
 * repeated origin flight numbers. It classifies the change with determineScheduleChangeType and
 * inserts one header row plus one segment row per notified segment. Airport data from collectCCap
 * fills city and country codes and, through getLocalDateTimeByMap, the converted times.
 * confirmScheduleChange later moves headers from waiting to confirmed, and
 * collectScheduleChangeInfo reads both row kinds back, joining them on the original segment id.
 */
package com.pribedor.flight.reservation.domain;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.airytrip.change.resp.ScheduleChangeOrderDetailResp;
import com.pribedor.airytrip.change.resp.ScheduleChangeSegmentInfo;
import com.pribedor.airytrip.order.basic.SegmentDetail;
import com.pribedor.flight.reservation.dao.OrderBizAirSupplierMapper;
import com.pribedor.flight.reservation.dao.OrderGeneralMapper;
import com.pribedor.flight.reservation.dao.OrderScheduleChangeMapper;
import com.pribedor.flight.reservation.dao.OrderScheduleChangeSegmentMapper;
import com.pribedor.flight.reservation.dao.OrderSegmentMapper;
import com.pribedor.flight.reservation.dao.OrderTicketMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderScheduleChange;
import com.pribedor.flight.reservation.entity.OrderScheduleChangeSegment;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ScheduleChangeOrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ScheduleChangeSourceEnum;
import com.pribedor.flight.reservation.model.enums.ScheduleChangeTypeEnum;
import com.pribedor.flight.reservation.model.req.FlightScheduleChangeReq;
import com.pribedor.flight.reservation.model.req.FlightScheduleChangeSegmentInfo;
import com.pribedor.flight.reservation.model.resp.ScheduleChangeOrderNoResp;
import com.pribedor.infra.InfraResult;
import com.pribedor.infra.client.ccap.Ccap;
import com.pribedor.infra.client.ccap.CcapSearchClient;
import com.pribedor.infra.req.CountryCityAirportCodeReq;
import com.pribedor.infra.resp.CountryCityAirportCodeInfo;
import com.pribedor.infra.service.api.CcapService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton that holds no per-call state: every method works only on its arguments, the
 * injected mappers and remote clients, and the two immutable formatters below.
 */
@Service
public class FlightScheduleChangeDomain {

  private static final Logger log = LoggerFactory.getLogger(FlightScheduleChangeDomain.class);

  @Autowired private OrderSegmentMapper orderSegmentMapper;

  @Autowired private OrderBizAirSupplierMapper orderBizAirSupplierMapper;

  @Autowired private OrderScheduleChangeMapper orderScheduleChangeMapper;

  @Autowired private OrderGeneralMapper orderGeneralMapper;

  @Autowired private OrderTicketMapper orderTicketMapper;

  @Autowired private CcapSearchClient ccapSearchClient;

  @Autowired private OrderScheduleChangeSegmentMapper orderScheduleChangeSegmentMapper;

  /**
   * Sends the text alerts raised when a notice has repeated flight numbers or needs manual
   * handling.
   */
  @Autowired private DingNoticeDomain dingNoticeDomain;

  /**
   * Parses the supplier's compact new departure and arrival times: twelve digits for year, month,
   * day, hour and minute, with no separators.
   */
  private static final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

  /**
   * Renders stored segment times for the detail view, in the form year-month-day
   * hour:minute:second.
   */
  private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * With check=false, Dubbo does not fail at startup when no provider is available; the failure
   * only surfaces when a call is made.
   */
  @DubboReference(version = "1.0.0", check = false)
  private CcapService ccapService;

  @Autowired private IOrderBizAirService orderBizAirService;

  @Autowired private IOrderContactService orderContactService;

  /**
   * Everything runs in one transaction, so a runtime exception thrown after the header insert (for
   * example, a segment lookup that finds nothing) also rolls the header back. Early error returns
   * happen before any write, except when classification returns null, which also happens before
   * the insert.
   */
  @Transactional
  public ReservationResult dealScheduleChangeOrderNotify(FlightScheduleChangeReq req) {
    log.info(
        "dealScheduleChangeOrderNotify:{}，ProductContext:{}",
        JSON.toJSONString(req),
        JSON.toJSONString(ProductContextHolder.getProductContext()));
    // The request's order number is the supplier's own number. It is only used to find the
    // internal order through the supplier link table.
    String supplierNo = req.getOrderNo();
    List<FlightScheduleChangeSegmentInfo> segmentInfos = req.getChangDetail();
    OrderBizAirSupplier orderBizAirSupplier =
        orderBizAirSupplierMapper.selectOne(
            new LambdaQueryWrapper<OrderBizAirSupplier>()
                .eq(OrderBizAirSupplier::getSupplierOrderNo, supplierNo));
    if (orderBizAirSupplier == null) {
      return ReservationResult.error(60001, "未找到供应商订单,供应商订单号：" + supplierNo);
    }
    String orderNo = orderBizAirSupplier.getOrderNo();

    // Only repeated origin flight numbers are rejected here. Each notified segment is later
    // matched to a stored segment by flight number alone, so a repeat would make that match
    // ambiguous.
    boolean hasDuplicateSegment = hasDuplicateOriginFlightNo(segmentInfos);
    if (hasDuplicateSegment) {
      String text =
          "订单:" + orderNo + ",供应商航变信息有误，请联系供应确认有效航变信息并告知用户";
      dingNoticeDomain.sendScheduleChangeMessageText(text);

      return ReservationResult.error(60001, "航变通知出现重复的航段信息,订单号：" + orderNo);
    }
    // The number of earlier schedule-change rows for this order sets the sequence suffix of the
    // new schedule-change order number.
    Long count =
        orderScheduleChangeMapper.selectCount(
            new LambdaQueryWrapper<OrderScheduleChange>().eq(OrderScheduleChange::getOrderNo, orderNo));
    OrderGeneral orderGeneral =
        orderGeneralMapper.selectOne(
            new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
    List<OrderSegment> orderSegmentList =
        orderSegmentMapper.selectList(
            new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getOrderNo, orderNo));
    List<OrderTicket> orderTicketList =
        orderTicketMapper.selectList(
            new LambdaQueryWrapper<OrderTicket>().eq(OrderTicket::getOrderNo, orderNo));
    // The first stored segment supplies the carrier and departure time for the header. This
    // assumes the order has at least one segment.
    OrderSegment orderSegment = orderSegmentList.get(0);
    // Sequence example: with 0 earlier rows, count becomes 1 and the number is the order number
    // plus "SC01". With 11 earlier rows it becomes 12 and the suffix is "SC12", with no padding
    // above 9.
    count = count + 1;
    OrderScheduleChange orderScheduleChange = new OrderScheduleChange();
    String scheduleOrderNo;
    if (count > 9) {
      scheduleOrderNo = orderNo + "SC" + count;
      orderScheduleChange.setScheduleOrderNo(scheduleOrderNo);
    } else {
      scheduleOrderNo = orderNo + "SC0" + count;
      orderScheduleChange.setScheduleOrderNo(scheduleOrderNo);
    }
    orderScheduleChange.setOrderNo(orderNo);
    orderScheduleChange.setSupplierOrderNo(supplierNo);
    // A null result only comes from an exception inside the classifier, and it aborts the call
    // before anything is written.
    ScheduleChangeTypeEnum scheduleChangeTypeEnum =
        determineScheduleChangeType(orderNo, segmentInfos, orderSegmentList);
    if (scheduleChangeTypeEnum == null) {
      return ReservationResult.error(60001, "航变类型识别失败,订单号：" + orderNo);
    }
    log.info("dealScheduleChangeOrderNotify方法,orderNo:{},scheduleChangeTypeEnum:{}", orderNo,
        scheduleChangeTypeEnum.getCode());
    if (ScheduleChangeTypeEnum.RESUME.equals(scheduleChangeTypeEnum) ||
        ScheduleChangeTypeEnum.OTHERS.equals(scheduleChangeTypeEnum)) {
      // 待人工处理
      orderScheduleChange.setOrderStatus(
          ScheduleChangeOrderStatusEnum.PENDING.getScheduleChangeOrderCode());
    } else {
      // Every type except RESUME and OTHERS waits for the customer. confirmScheduleChange acts
      // only on rows that are in this status.
      orderScheduleChange.setOrderStatus(
          ScheduleChangeOrderStatusEnum.WAITING_CUSTOMER_CONFIRMATION.getScheduleChangeOrderCode());
    }
    orderScheduleChange.setScheduleType(scheduleChangeTypeEnum.getCode());
    // The order's cid is stored in the header's meta field.
    orderScheduleChange.setMeta(orderGeneral.getCid());
    orderScheduleChange.setSource(ScheduleChangeSourceEnum.API_NOTICE_FROM_SUPPLIER.getCode());
    // Tickets that share a PNR add it only once. For example, three tickets with PNRs A, A and B
    // give "A,B"; the airline PNR string is built the same way.
    String pnr = orderTicketList.stream().map(OrderTicket::getPnr).distinct().collect(Collectors.joining(","));
    String airPnr = orderTicketList.stream().map(OrderTicket::getAirPnr).distinct().collect(Collectors.joining(","));
    orderScheduleChange.setPnr(pnr);
    orderScheduleChange.setAirPnr(airPnr);
    orderScheduleChange.setMarketingAirline(orderSegment.getCarrier());
    orderScheduleChange.setDepartureTime(orderSegment.getDepDateTime());
    orderScheduleChange.setSupplierName(orderBizAirSupplier.getSupplier());
    orderScheduleChange.setChangeDate(req.getChangeDate());
    orderScheduleChange.setCreateTime(LocalDateTime.now());
    orderScheduleChange.setUpdateTime(LocalDateTime.now());
    orderScheduleChange.setStatusUpdateTime(LocalDateTime.now());
    orderScheduleChange.setCreateUser("Admin");
    orderScheduleChange.setUpdateUser("Admin");
    orderScheduleChange.setIsLogicDelete(0);
    orderScheduleChange.setUserOrderStatus(orderGeneral.getOrderStatus());
    // The header is inserted before the segment rows. The segment rows refer to it only through
    // scheduleOrderNo, not through a generated key.
    orderScheduleChangeMapper.insert(orderScheduleChange);

    // Airport data is looked up once per distinct new airport. Airports whose lookup failed are
    // missing from the map, and the segment rows then keep city and country codes empty for them.
    Map<String, Ccap> ccapMap = collectCCap(orderNo, segmentInfos);
    log.info("dealScheduleChangeOrderNotify方法,orderNo:{},ccapMap:{}", orderNo, JSON.toJSONString(ccapMap));
    for (FlightScheduleChangeSegmentInfo segmentInfo : segmentInfos) {
      Integer scType = segmentInfo.getChangeType();
      String originFlightNo = segmentInfo.getOriginFlightNo();
      // Matches the notified segment to a stored segment of the same order by its original flight
      // number. The original segment id recorded here is the key collectScheduleChangeInfo later
      // joins on.
      OrderSegment orderSegmentByFlightNo =
          orderSegmentMapper.selectOne(
              new LambdaQueryWrapper<OrderSegment>()
                  .eq(OrderSegment::getOrderNo, orderNo)
                  .eq(OrderSegment::getFlightNo, originFlightNo));
      OrderScheduleChangeSegment orderScheduleChangeSegment = new OrderScheduleChangeSegment();
      orderScheduleChangeSegment.setScheduleOrderNo(scheduleOrderNo);
      orderScheduleChangeSegment.setOrderNo(orderNo);
      // Each change segment gets a fresh UUID, separate from the segment it replaces.
      orderScheduleChangeSegment.setSegmentId(UUIDGenerator.getUUID());
      orderScheduleChangeSegment.setOriginalSegmentId(orderSegmentByFlightNo.getSegmentId());
      // The raw supplier change code is stored per segment (1 cancelled, 2 or 3 delayed or
      // changed, 4 resume, 5 others). The detail view maps it back to labels.
      orderScheduleChangeSegment.setSegmentStatus(scType);
      orderScheduleChangeSegment.setFlightNo(segmentInfo.getNewFlightNo());
      String newDepartureAirport = segmentInfo.getNewDepartureAirport();
      orderScheduleChangeSegment.setDepAirportCode(newDepartureAirport);
      String newArriveAirport = segmentInfo.getNewArriveAirport();
      orderScheduleChangeSegment.setArrAirportCode(newArriveAirport);
      if (ccapMap.containsKey(newDepartureAirport)) {
        Ccap ccap = ccapMap.get(newDepartureAirport);
        orderScheduleChangeSegment.setDepCityCode(ccap.getCityCode());
        orderScheduleChangeSegment.setDepCountryCode(ccap.getCountryCode());
      }
      if (ccapMap.containsKey(newArriveAirport)) {
        Ccap ccap = ccapMap.get(newArriveAirport);
        orderScheduleChangeSegment.setArrCityCode(ccap.getCityCode());
        orderScheduleChangeSegment.setArrCountryCode(ccap.getCountryCode());
      }
      orderScheduleChangeSegment.setDepTerminal(segmentInfo.getNewDepartureTerminal());
      orderScheduleChangeSegment.setArrTerminal(segmentInfo.getNewArriveTerminal());

      // Blank times are skipped, so a cancelled segment may carry no times at all. A value that
      // does not fit the twelve-digit pattern throws and rolls back the whole notice.
      String newDepartureTime = segmentInfo.getNewDepartureTime();
      if (StringUtils.isNotBlank(newDepartureTime)) {
        LocalDateTime depDateTime = LocalDateTime.parse(newDepartureTime, fmt);
        orderScheduleChangeSegment.setDepDateTime(depDateTime);
        // The raw supplier time is kept as given, and the Db field gets the same instant converted
        // to Asia/Shanghai. The Db field stays null when the airport's zone is unknown.
        orderScheduleChangeSegment.setDepTimeDb(
            getLocalDateTimeByMap(orderNo, ccapMap, newDepartureAirport, depDateTime));
      }
      String newArriveTime = segmentInfo.getNewArriveTime();
      if (StringUtils.isNotBlank(newArriveTime)) {
        LocalDateTime arrDateTime = LocalDateTime.parse(newArriveTime, fmt);
        orderScheduleChangeSegment.setArrDateTime(arrDateTime);
        orderScheduleChangeSegment.setArrTimeDb(
            getLocalDateTimeByMap(orderNo, ccapMap, newArriveAirport, arrDateTime));
      }
      orderScheduleChangeSegment.setCreateTime(LocalDateTime.now());
      orderScheduleChangeSegment.setUpdateTime(LocalDateTime.now());
      orderScheduleChangeSegment.setCreateUser("Admin");
      orderScheduleChangeSegment.setUpdateUser("Admin");
      orderScheduleChangeSegmentMapper.insert(orderScheduleChangeSegment);
    }

    // The manual-handling alert is sent only after all rows are written, and only for the two
    // types that were put into PENDING.
    if (ScheduleChangeTypeEnum.RESUME.equals(scheduleChangeTypeEnum) ||
        ScheduleChangeTypeEnum.OTHERS.equals(scheduleChangeTypeEnum)) {
      String text =
          "订单:" + orderNo + ",航变需人工介入";
      dingNoticeDomain.sendScheduleChangeMessageText(text);
    }

    return ReservationResult.success();
  }

  /**
   * A stricter duplicate test than the one dealScheduleChangeOrderNotify calls, because it keys on
   * origin flight, origin departure airport and origin arrival airport together. Such a key is
   * flagged when it appears again with a different change type, or when the whole tuple (origin
   * plus new flight and airports) repeats. For example, F1 A to B listed twice with type 2, once
   * to F2 and once to F3, passes. The same two entries with types 2 and 1 fail.
   */
  public boolean hasDuplicateSegment(List<FlightScheduleChangeSegmentInfo> segmentInfos) {
    Map<String, Integer> flightInfoChangeTypeMap = new HashMap<>();
    Map<String, Boolean> fullFlightInfoMap = new HashMap<>();
    for (FlightScheduleChangeSegmentInfo segmentInfo : segmentInfos) {
      String originInfo =
          segmentInfo.getOriginFlightNo()
              + "_"
              + segmentInfo.getOriginDepartureAirport()
              + "_"
              + segmentInfo.getOriginArriveAirport();
      Integer currentChangeType = segmentInfo.getChangeType();

      // The first change type seen for an origin key is kept, and each later entry with that key
      // is compared against it.
      if (flightInfoChangeTypeMap.containsKey(originInfo)) {
        Integer storedChangeType = flightInfoChangeTypeMap.get(originInfo);
        if (!storedChangeType.equals(currentChangeType)) {
          return true; // 重复航段且类型不同
        }
      } else {
        flightInfoChangeTypeMap.put(originInfo, currentChangeType);
      }
      String fullInfo =
          originInfo
              + "_"
              + segmentInfo.getNewFlightNo()
              + "_"
              + segmentInfo.getNewDepartureAirport()
              + "_"
              + segmentInfo.getNewArriveAirport();

      if (fullFlightInfoMap.containsKey(fullInfo)) {
        return true; // 重复航段且新航段信息完全相同
      }
      fullFlightInfoMap.put(fullInfo, true);
    }
    return false;
  }

  /**
   * Returns true on the first origin flight number seen twice. Null flight numbers are never
   * counted as repeats, because the contains check is skipped for null, so several null entries
   * still pass.
   */
  public boolean hasDuplicateOriginFlightNo(List<FlightScheduleChangeSegmentInfo> segmentInfos) {
    Set<String> flightNoSet = new HashSet<>();
    for (FlightScheduleChangeSegmentInfo segmentInfo : segmentInfos) {
      String originFlightNo = segmentInfo.getOriginFlightNo();
      if (originFlightNo != null && flightNoSet.contains(originFlightNo)) {
        return true;
      }
      flightNoSet.add(originFlightNo);
    }
    return false;
  }

  /**
   * Returns the first rule that matches, in this order: any resume, any others, all cancelled,
   * then a plain or mixed schedule change split by whether the next future departure is within 24
   * hours. Any exception, including one from a null change code, is logged and turned into null.
   */
  public ScheduleChangeTypeEnum determineScheduleChangeType(
      String orderNo,
      List<FlightScheduleChangeSegmentInfo> segmentInfos,
      List<OrderSegment> orderSegmentList) {
    log.info("determineScheduleChangeType方法,orderNo:{},segmentInfos:{},orderSegmentList:{}",
        orderNo, JSON.toJSONString(segmentInfos), JSON.toJSONString(orderSegmentList));
    try {
      // 检查特殊类型
      boolean hasResume = false;
      boolean hasOthers = false;
      // Starts as true and is cleared by every code other than 1. An empty segment list therefore
      // counts as all cancelled and yields CANCELLATION.
      boolean allCancelled = true;
      boolean hasDelay = false;
      boolean hasCancellation = false;
      for (FlightScheduleChangeSegmentInfo segmentInfo : segmentInfos) {
        Integer scType = segmentInfo.getChangeType();
        // Switching on the boxed Integer unboxes it. A null change type throws here, which leads
        // to the null return below.
        switch (scType) {
          case 4:
            hasResume = true;
            allCancelled = false;
            break;
          case 5:
            hasOthers = true;
            allCancelled = false;
            break;
          case 2:
          case 3:
            hasDelay = true;
            allCancelled = false;
            break;
          case 1:
            hasCancellation = true;
            break;
          default:
            allCancelled = false;
        }
      }

      // Resume outranks others. A notice with codes 4 and 5 together is classed as RESUME.
      if (hasResume) {
        return ScheduleChangeTypeEnum.RESUME;
      }

      if (hasOthers) {
        return ScheduleChangeTypeEnum.OTHERS;
      }

      if (allCancelled) {
        return ScheduleChangeTypeEnum.CANCELLATION;
      }
      // Takes the first segment in list order whose stored Db time is still in the future, not the
      // earliest one. The Db times come from the order's stored segments, not from the notice.
      LocalDateTime firstDepartureTime = null;
      for(OrderSegment orderSegment : orderSegmentList){
        LocalDateTime depTime = orderSegment.getDepTimeDb();
        if(depTime != null && depTime.isAfter(LocalDateTime.now())){
          firstDepartureTime = depTime;
          break;
        }
      }
      long hours24Seconds = 24 * 60 * 60;
      ScheduleChangeTypeEnum scheduleChangeTypeEnum;
      if(firstDepartureTime != null){
        // Example: a departure 20 hours away gives 72,000 seconds, which is within 86,400, so it
        // counts as close to departure. 30 hours gives 108,000, which does not.
        Duration depAndNowDuration = Duration.between(LocalDateTime.now(), firstDepartureTime);
        long depAndNowDurationSeconds = depAndNowDuration.getSeconds();
        if(depAndNowDurationSeconds <= hours24Seconds){
          // Only a notice that mixes a delay (code 2 or 3) with a cancellation (code 1) gets a
          // cancellation variant. Delays alone take the plain variant.
          if(hasDelay && hasCancellation){
            scheduleChangeTypeEnum = ScheduleChangeTypeEnum.SCHEDULE_CHANGE_CANCELLATION_CLOSE_TO_DEPARTURE;
          }else{
            scheduleChangeTypeEnum = ScheduleChangeTypeEnum.SCHEDULE_CHANGE_CLOSE_TO_DEPARTURE;
          }
        }else{
          if(hasDelay && hasCancellation){
            scheduleChangeTypeEnum = ScheduleChangeTypeEnum.SCHEDULE_CHANGE_CANCELLATION;
          }else{
            scheduleChangeTypeEnum = ScheduleChangeTypeEnum.SCHEDULE_CHANGE;
          }
        }
      }else{
        // When no stored segment departs in the future, the type is always the plain
        // SCHEDULE_CHANGE, whatever codes were sent.
        scheduleChangeTypeEnum = ScheduleChangeTypeEnum.SCHEDULE_CHANGE;
      }
      return scheduleChangeTypeEnum;
    } catch (Exception e) {
      log.error("determineScheduleChangeType方法异常,orderNo:{}", orderNo, e);
      return null;
    }
  }

  /**
   * Collects the new departure and arrival airports of all segments into a set, so each airport is
   * queried once. A failed lookup is logged and skipped, so callers must expect keys to be
   * missing.
   */
  public Map<String, Ccap> collectCCap(
      String orderNo, List<FlightScheduleChangeSegmentInfo> segmentInfos) {
    log.info("collectCCap方法,orderNo:{},segmentInfos:{}", orderNo, JSON.toJSONString(segmentInfos));
    Set<String> fromAndToSet = new HashSet<>();
    for (FlightScheduleChangeSegmentInfo segmentInfo : segmentInfos) {
      fromAndToSet.add(segmentInfo.getNewArriveAirport());
      fromAndToSet.add(segmentInfo.getNewDepartureAirport());
    }

    Map<String, Ccap> fromAndToMap = new HashMap<>();

    for (String fromAndTo : fromAndToSet) {
      try {
        // Only the new airports are looked up; the original airports are not needed here because
        // only new-segment fields are filled from this map.
        Ccap ccap = ccapSearchClient.searchByAirport(fromAndTo, "en");
        fromAndToMap.put(fromAndTo, ccap);
      } catch (Exception e) {
        log.error(
            "collectCCap-----查询三字码异常traceId:{},orderNo:{},",
            ProductContextHolder.getProductContext().getTraceId(),
            orderNo,
            e);
      }
    }
    return fromAndToMap;
  }

  /**
   * Reads the airport's time as wall-clock time in that airport's zone and returns the same
   * instant as Asia/Shanghai wall-clock time. For a zone at UTC+1, 10:00 local becomes 17:00. It
   * returns null when the airport is not in the map or the conversion throws, for example on an
   * unknown zone id.
   */
  public LocalDateTime getLocalDateTimeByMap(
      String orderNo,
      Map<String, Ccap> fromAndToMap,
      String airPortCode,
      LocalDateTime localDateTime) {
    log.info(
        "getLocalDateTime orderNo:{},airPortCode:{},localDateTime:{}",
        orderNo,
        airPortCode,
        localDateTime);
    try {
      if (fromAndToMap.containsKey(airPortCode)) {
        Ccap ccap = fromAndToMap.get(airPortCode);
        String timeZone = ccap.getTimeZone();
        log.info(
            "getLocalDateTime orderNo:{},airPortCode:{} ,departureTimeZoneId :{}",
            orderNo,
            airPortCode,
            timeZone);
        // ZoneId.of accepts region ids and offset ids. A null or unparsable zone string throws and
        // ends in the catch below.
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.of(timeZone));
        // 将机场当地时间转换为北京时间（Asia/Shanghai）
        ZonedDateTime beijingTime = zonedDateTime.withZoneSameInstant(ZoneId.of("Asia/Shanghai"));
        LocalDateTime localDateTimeResult = beijingTime.toLocalDateTime();
        log.info(
                        "getLocalDateTime orderNo:{},airPortCode:{} ,localDateTimeResult :{}",
                        orderNo,
                        airPortCode,
                         localDateTimeResult);
        return localDateTimeResult;
      } else {
        log.info(
            "getLocalDateTime orderNo:{},airPortCode:{} 由于缺少基础数据 不能计算时差",
            orderNo,
            airPortCode);
      }
    } catch (Exception e) {
      log.error(
          "getLocalDateTime orderNo:{},airPortCode:{} error:", orderNo, airPortCode, e);
    }
    return null;
  }

  /**
   * Confirms each listed schedule-change order independently; the method has no transaction of its
   * own. It returns success even when some or all rows did not match. An exception partway through
   * leaves earlier updates applied and returns error 60003.
   */
  public ReservationResult confirmScheduleChange(
      List<ScheduleChangeOrderNoResp> scheduleChangeOrderNoRespList) {
    log.info(
        "confirmScheduleChange方法,req:{}", JSON.toJSONString(scheduleChangeOrderNoRespList));
    if (CollectionUtils.isEmpty(scheduleChangeOrderNoRespList)) {
      return ReservationResult.error(60002, "需要确认航变的订单号为空");
    }
    try {
      for (ScheduleChangeOrderNoResp scheduleChangeOrderNoResp : scheduleChangeOrderNoRespList) {
        // A null status in the request throws on intValue and reaches the catch, so that element
        // and all later ones are not processed.
        Integer scheduleChangeOrderStatus =
            scheduleChangeOrderNoResp.getScheduleChangeOrderStatus();
        // The status in the request is checked first; the update also requires the stored status
        // to still be waiting for customer confirmation.
        if (ScheduleChangeOrderStatusEnum.WAITING_CUSTOMER_CONFIRMATION
                .getScheduleChangeOrderCode()
            == scheduleChangeOrderStatus.intValue()) {

          // The null entity means only the set clauses are written. Because the stored status is
          // part of the where clause, a row already confirmed, or in any other status, is left
          // unchanged, and running the call again does nothing.
          orderScheduleChangeMapper.update(
              null,
              new LambdaUpdateWrapper<OrderScheduleChange>()
                  .set(
                      OrderScheduleChange::getOrderStatus,
                      ScheduleChangeOrderStatusEnum.CUSTOMER_CONFIRMED.getScheduleChangeOrderCode())
                  .set(OrderScheduleChange::getStatusUpdateTime, LocalDateTime.now())
                  .eq(
                      OrderScheduleChange::getOrderStatus,
                      ScheduleChangeOrderStatusEnum.WAITING_CUSTOMER_CONFIRMATION
                          .getScheduleChangeOrderCode())
                  .eq(
                      OrderScheduleChange::getScheduleOrderNo,
                      scheduleChangeOrderNoResp.getScheduleChangeOrderNo()));
        }
      }
      return ReservationResult.success();
    } catch (Exception e) {
      log.error(
          "confirmScheduleChange方法 error req:{}", JSON.toJSONString(scheduleChangeOrderNoRespList), e);
      return ReservationResult.error(60003, "确认航变异常");
    }
  }

  /**
   * Returns null when no schedule-change order has the given number. When an exception occurs it
   * returns a response that may be partly filled, and it has no segment list at all if the failure
   * happens before the loop.
   */
  public ScheduleChangeOrderDetailResp collectScheduleChangeInfo(
      String orderNo, String scheduleChangeOrderNo) {
    log.info(
        "collectScheduleChangeInfo方法,orderNo:{},scheduleChangeOrderNo:{}",
        orderNo,
        scheduleChangeOrderNo);
    ScheduleChangeOrderDetailResp scheduleChangeOrderDetailResp =
        new ScheduleChangeOrderDetailResp();
    try {
      OrderScheduleChange orderScheduleChange =
          orderScheduleChangeMapper.selectOne(
              new LambdaQueryWrapper<OrderScheduleChange>()
                  .eq(OrderScheduleChange::getScheduleOrderNo, scheduleChangeOrderNo));
      if (orderScheduleChange == null) {
        return null;
      }
      List<ScheduleChangeSegmentInfo> list = new ArrayList<>();
      List<OrderScheduleChangeSegment> orderScheduleChangeSegments =
          orderScheduleChangeSegmentMapper.selectList(
              new LambdaQueryWrapper<OrderScheduleChangeSegment>()
                  .eq(OrderScheduleChangeSegment::getScheduleOrderNo, scheduleChangeOrderNo));
      // Keyed by the id of the original segment each change row replaces. Two change rows for the
      // same original id make toMap throw, which lands in the catch.
      Map<String, OrderScheduleChangeSegment> orderScheduleChangeSegmentMap =
          new HashMap<>();
      if (CollectionUtil.isNotEmpty(orderScheduleChangeSegments)) {
        orderScheduleChangeSegmentMap =
            orderScheduleChangeSegments.stream()
                    .collect(
                        Collectors.toMap(
                            OrderScheduleChangeSegment::getOriginalSegmentId,
                            orderScheduleChangeSegment -> orderScheduleChangeSegment));
      }
      // Segments are read by the orderNo argument. Nothing here checks that it matches the order
      // recorded on the schedule-change header.
      List<OrderSegment> orderSegmentList =
          orderSegmentMapper.selectList(
              new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getOrderNo, orderNo));
      for (OrderSegment orderSegment : orderSegmentList) {
        ScheduleChangeSegmentInfo scheduleChangeSegmentInfo = new ScheduleChangeSegmentInfo();
        SegmentDetail originalSegmentDetail = new SegmentDetail();
        originalSegmentDetail.setSegmentId(orderSegment.getSegmentId());
        originalSegmentDetail.setDepAirport(orderSegment.getDepAirportCode());
        originalSegmentDetail.setArrAirport(orderSegment.getArrAirportCode());
        originalSegmentDetail.setMarket(orderSegment.getCarrier());
        originalSegmentDetail.setOperating(orderSegment.getOperatingCarrier());
        originalSegmentDetail.setArrTime(orderSegment.getArrDateTime() != null ? orderSegment.getArrDateTime().format(dtf) : null);
        originalSegmentDetail.setDepTime(orderSegment.getDepDateTime() != null ? orderSegment.getDepDateTime().format(dtf) : null);
        originalSegmentDetail.setCabin(orderSegment.getCabin());
        originalSegmentDetail.setCabinClass(orderSegment.getCabinClass());
        originalSegmentDetail.setDepTerminal(orderSegment.getDepTerminal());
        originalSegmentDetail.setArrTerminal(orderSegment.getArrTerminal());
        originalSegmentDetail.setDepCityCode(orderSegment.getDepCityCode());
        originalSegmentDetail.setArrCityCode(orderSegment.getArrCityCode());
        originalSegmentDetail.setDepTimeDb(orderSegment.getDepTimeDb());
        originalSegmentDetail.setArrTimeDb(orderSegment.getArrTimeDb());
        originalSegmentDetail.setMarketFlightNo(orderSegment.getFlightNo());
        originalSegmentDetail.setOperatingFlightNo(orderSegment.getOperatingFlightNo());

        // Two remote lookups are made for each original segment, plus two more for each changed
        // segment, all just to get English city names.
        CountryCityAirportCodeReq depAirportCodeReq = new CountryCityAirportCodeReq();
        depAirportCodeReq.setAirportCode(orderSegment.getDepAirportCode());
        depAirportCodeReq.setLang("en");
        InfraResult<List<CountryCityAirportCodeInfo>> depDetail =
                ccapService.getCodeDetail(depAirportCodeReq);
        // On success the first returned entry is used. An empty list throws; a failed result
        // simply leaves the city name unset.
        if (depDetail.isSuccess()) {
          List<CountryCityAirportCodeInfo> countryCityAirportCodeInfos = depDetail.getBusinessObject();
          CountryCityAirportCodeInfo countryCityAirportCodeInfo = countryCityAirportCodeInfos.get(0);
          originalSegmentDetail.setDepCityName(countryCityAirportCodeInfo.getCityName());
        }

        CountryCityAirportCodeReq arrAirportCodeReq = new CountryCityAirportCodeReq();
        arrAirportCodeReq.setAirportCode(orderSegment.getArrAirportCode());
        arrAirportCodeReq.setLang("en");
        InfraResult<List<CountryCityAirportCodeInfo>> arrDetail =
                ccapService.getCodeDetail(arrAirportCodeReq);
        if (arrDetail.isSuccess()) {
          List<CountryCityAirportCodeInfo> countryCityAirportCodeInfos = arrDetail.getBusinessObject();
          CountryCityAirportCodeInfo countryCityAirportCodeInfo = countryCityAirportCodeInfos.get(0);
          originalSegmentDetail.setArrCityName(countryCityAirportCodeInfo.getCityName());
        }

        originalSegmentDetail.setDepCountryCode(orderSegment.getDepCountryCode());
        originalSegmentDetail.setArrCountryCode(orderSegment.getArrCountryCode());
        // Segments that the notice did not touch have no change row, so they get no status and no
        // changed-segment detail.
        if (orderScheduleChangeSegmentMap.containsKey(orderSegment.getSegmentId())) {
          OrderScheduleChangeSegment orderScheduleChangeSegment =
              orderScheduleChangeSegmentMap.get(orderSegment.getSegmentId());
          // Cancelled (1), resume (4) and others (5) mark only the original segment. Only codes 2
          // and 3 also build a changed-segment detail from the stored new values.
          if (orderScheduleChangeSegment.getSegmentStatus() == 1) {
            originalSegmentDetail.setSegmentStatus("Cancelled");
          } else if (orderScheduleChangeSegment.getSegmentStatus() == 4) {
            originalSegmentDetail.setSegmentStatus(ScheduleChangeTypeEnum.RESUME.getMsg());
          } else if(orderScheduleChangeSegment.getSegmentStatus() == 5){
            originalSegmentDetail.setSegmentStatus(ScheduleChangeTypeEnum.OTHERS.getMsg());
          }else if (orderScheduleChangeSegment.getSegmentStatus() == 2
              || orderScheduleChangeSegment.getSegmentStatus() == 3) {
            originalSegmentDetail.setSegmentStatus("Schedule Change");
            SegmentDetail changeSegmentDetail = new SegmentDetail();
            changeSegmentDetail.setSegmentId(orderScheduleChangeSegment.getSegmentId());
            changeSegmentDetail.setDepAirport(orderScheduleChangeSegment.getDepAirportCode());
            changeSegmentDetail.setArrAirport(orderScheduleChangeSegment.getArrAirportCode());
            changeSegmentDetail.setArrTime(orderScheduleChangeSegment.getArrDateTime() != null ? orderScheduleChangeSegment.getArrDateTime().format(dtf) : null);
            changeSegmentDetail.setDepTime(orderScheduleChangeSegment.getDepDateTime() != null ? orderScheduleChangeSegment.getDepDateTime().format(dtf) : null);
            changeSegmentDetail.setDepTerminal(orderScheduleChangeSegment.getDepTerminal());
            changeSegmentDetail.setArrTerminal(orderScheduleChangeSegment.getArrTerminal());
            changeSegmentDetail.setDepCityCode(orderScheduleChangeSegment.getDepCityCode());
            changeSegmentDetail.setArrCityCode(orderScheduleChangeSegment.getArrCityCode());
            changeSegmentDetail.setDepTimeDb(orderScheduleChangeSegment.getDepTimeDb());
            changeSegmentDetail.setArrTimeDb(orderScheduleChangeSegment.getArrTimeDb());
            // The change row stores only one flight number, so the operating flight number,
            // carrier and cabin fields are left unset on the changed detail.
            changeSegmentDetail.setMarketFlightNo(orderScheduleChangeSegment.getFlightNo());

            CountryCityAirportCodeReq changeDepAirportCodeReq = new CountryCityAirportCodeReq();
            changeDepAirportCodeReq.setAirportCode(orderScheduleChangeSegment.getDepAirportCode());
            changeDepAirportCodeReq.setLang("en");
            InfraResult<List<CountryCityAirportCodeInfo>> changeDepDetail =
                    ccapService.getCodeDetail(changeDepAirportCodeReq);
            if (changeDepDetail.isSuccess()) {
              List<CountryCityAirportCodeInfo> countryCityAirportCodeInfos = changeDepDetail.getBusinessObject();
              CountryCityAirportCodeInfo countryCityAirportCodeInfo = countryCityAirportCodeInfos.get(0);
              changeSegmentDetail.setDepCityName(countryCityAirportCodeInfo.getCityName());
            }

            CountryCityAirportCodeReq changeArrAirportCodeReq = new CountryCityAirportCodeReq();
            changeArrAirportCodeReq.setAirportCode(orderScheduleChangeSegment.getArrAirportCode());
            changeArrAirportCodeReq.setLang("en");
            InfraResult<List<CountryCityAirportCodeInfo>> changeArrDetail =
                    ccapService.getCodeDetail(changeArrAirportCodeReq);
            if (changeArrDetail.isSuccess()) {
              List<CountryCityAirportCodeInfo> countryCityAirportCodeInfos = changeArrDetail.getBusinessObject();
              CountryCityAirportCodeInfo countryCityAirportCodeInfo = countryCityAirportCodeInfos.get(0);
              changeSegmentDetail.setArrCityName(countryCityAirportCodeInfo.getCityName());
            }

            changeSegmentDetail.setDepCountryCode(orderScheduleChangeSegment.getDepCountryCode());
            changeSegmentDetail.setArrCountryCode(orderScheduleChangeSegment.getArrCountryCode());
            // The same response shows the original as "Schedule Change" and the replacement as
            // "Updated Schedule".
            changeSegmentDetail.setSegmentStatus("Updated Schedule");
            scheduleChangeSegmentInfo.setChangedSegment(changeSegmentDetail);
          }
        }
        scheduleChangeSegmentInfo.setOriginalSegment(originalSegmentDetail);
        list.add(scheduleChangeSegmentInfo);
        // The same list and type are set again on every pass, so the last pass wins. If the order
        // has no segments, both stay unset.
        scheduleChangeOrderDetailResp.setSegmentInfoList(list);
        scheduleChangeOrderDetailResp.setScheduleChangeType(
            ScheduleChangeTypeEnum.fromCode(orderScheduleChange.getScheduleType()).getMsg());
      }
    } catch (Exception e) {
      log.error(
          "collectScheduleChangeInfo方法 error,orderNo:{},scheduleChangeOrderNo:{},ProductContext:{}",
          orderNo,
          scheduleChangeOrderNo,
          JSON.toJSONString(ProductContextHolder.getProductContext()),
          e);
    }
    return scheduleChangeOrderDetailResp;
  }
}
