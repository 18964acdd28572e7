/*
 * Builds an AirHelp booking request from an order's stored flight segments. process loads the
 * segments and passes them to covertFlightData. That method turns each segment into a flight entry
 * holding the carrier, flight number, airports and local times with UTC offsets, using time zones
 * from the CCAP airport search. process then stamps the order number on the booking. A segment
 * that fails anywhere in conversion is logged and left out, so the request can hold fewer flights
 * than segments, or none.
 */
package com.pribedor.flight.reservation.domain.handler.airhelp;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.pribedor.flight.reservation.dao.OrderSegmentMapper;
import com.pribedor.flight.reservation.domain.handler.InsuranceBusinessHandler;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.infra.client.ccap.Ccap;
import com.pribedor.infra.client.ccap.CcapSearchClient;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBaseRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookRequest;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  Airhelp 投保申报航班信息装配
 */
@Component("FlightsDataHandler")
public class FlightsDataHandler implements InsuranceBusinessHandler<String, AirHelpBaseRequest> {

    private static final Logger log = LoggerFactory.getLogger(FlightsDataHandler.class);

    @Autowired
    OrderSegmentMapper orderSegmentMapper;

    @Autowired
    CcapSearchClient ccapSearchClient;

    @Override
    public AirHelpBaseRequest process(String orderNo) {
        log.info("airHelp insurance booking assemble flights info start orderNo : {}",orderNo);
        // 航班信息分段表
        LambdaQueryWrapper<OrderSegment> queryWrapper = Wrappers.lambdaQuery();
        queryWrapper.eq(OrderSegment::getOrderNo,orderNo);
        List<OrderSegment> segments = orderSegmentMapper.selectList(queryWrapper);
        // An empty result is only logged. Processing continues and yields a booking with an empty
        // flight list.
        if(CollectionUtil.isEmpty(segments)){
            log.info("airHelp insurance booking segment info is empty orderNo : {}",orderNo);
        }
        // AirHelp 投保申报实体装配
        AirHelpBookRequest bookRequest = covertFlightData(segments);
        // covertFlightData always sets a booking, so this call has a non-null target.
        bookRequest.getBooking().setOrderNo(orderNo); // 订单号
        return bookRequest;
    }

    private AirHelpBookRequest covertFlightData(List<OrderSegment> segments){
        AirHelpBookRequest bookRequest = new AirHelpBookRequest();
        AirHelpBookRequest.BookingPoJo bookingPoJo = new AirHelpBookRequest.BookingPoJo();
        List<AirHelpBookRequest.FlightPoJo> flightPoJos = new ArrayList<>();
        // Each segment is wrapped in its own try, so one bad segment is dropped without stopping
        // the rest.
        segments.forEach(segment ->{
            AirHelpBookRequest.FlightPoJo flight = new AirHelpBookRequest.FlightPoJo();
            try {
                flight.setId(segment.getSegmentId()); // 航班id
                flight.setAirline_code(segment.getCarrier()); // 航程的航空公司代码
                // Drops the first two characters of the flight number, for example "CA1234"
                // becomes "1234".
                flight.setFlight_number(StrUtil.sub(segment.getFlightNo(),2,segment.getFlightNo().length())); // 航班号
                // 调用CCAP查询机场时区代码
                List<Ccap> ccaps = ccapSearchClient.searchResult(segment.getDepAirportCode(), "en");
                // An AtomicReference is used as a mutable holder the lambda can write to.
                AtomicReference<String> depTimeZone = new AtomicReference<>("");
                if(CollectionUtil.isNotEmpty(ccaps)){
                    ccaps.forEach(ccap ->{
                        // Only an exact airport-code match counts; if several results match, the
                        // last one wins.
                        if(ccap.getAirportCode().equals(segment.getDepAirportCode())){
                            depTimeZone.set(ccap.getTimeZone());
                            flight.setDeparture_timezone_id(depTimeZone.get());
                        }
                    });
                }
                flight.setDeparture_airport_code(segment.getDepAirportCode()); // 出发机场
                //时区转换为UTC
                ZoneOffset localZoneOffset = ZoneId.of(depTimeZone.get()).getRules().getOffset(segment.getDepDateTime());
                log.info("airHelp insurance booking assemble flights depDateTime UTC : {}",localZoneOffset);
                // The local time itself is not shifted to UTC; its offset is appended instead. For
                // example, 08:30 in a +08:00 zone becomes "...T08:30:00+08:00", and a zero offset
                // appends "Z".
                flight.setDeparture_date_time(segment.getDepDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + localZoneOffset); // 出发时间 格式：“yyyy-MM-dd’'T'‘HH:mm:ss”
                // 调用CCAP查询机场时区代码
                List<Ccap> ccapsArr = ccapSearchClient.searchResult(segment.getArrAirportCode(), "en");
                AtomicReference<String> arrTimeZone = new AtomicReference<>("");
                if(CollectionUtil.isNotEmpty(ccapsArr)){
                    ccapsArr.forEach(arr ->{
                        if(arr.getAirportCode().equals(segment.getArrAirportCode())){
                            arrTimeZone.set(arr.getTimeZone());
                            flight.setArrival_timezone_id(arrTimeZone.get()); // 到达时区
                        }
                    });
                }
                flight.setArrival_airport_code(segment.getArrAirportCode()); // 到达机场三字码
                //时区转换为UTC
                ZoneOffset localZoneOffsetArr = ZoneId.of(arrTimeZone.get()).getRules().getOffset(segment.getArrDateTime());
                log.info("airHelp insurance booking assemble flights arrDateTime UTC : {}",localZoneOffsetArr);
                flight.setArrival_date_time(segment.getArrDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + localZoneOffsetArr); // 到达时间
                // A flight is added only when every step above succeeded.
                flightPoJos.add(flight);
            }catch (Exception e){
                log.error("airHelp insurance booking assemble flights info error ",e);
            }
        });
        bookingPoJo.setFlights(flightPoJos);
        bookRequest.setBooking(bookingPoJo);
        log.info("airHelp insurance booking assemble flights info end bookRequest : {}", JSONObject.toJSONString(bookRequest));
        return bookRequest;
    }
}
