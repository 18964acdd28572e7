/*
 * Carries an order's flights, passengers and special-customer level, and turns them into a SHA-256
 * fingerprint written as lowercase hex. getBeOdSHA256Hash builds one canonical string from three
 * parts in turn: each flight via processFlight, which renders each of its segments via
 * processSegment, then the passengers, then specialQuality. The string is logged with the current
 * trace id before it is hashed. Segments, passengers and baggage entries are sorted first, so
 * their incoming order does not change the hash, while flights keep list order. equals and
 * hashCode compare the three fields directly, list order included.
 */
package com.pribedor.flight.reservation.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.Segment;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeOdVo implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(BeOdVo.class);

    private static final long serialVersionUID = 1L;

    /**
     * 航班
     */
    private List<Flight> flights;

    /**
     * 乘机人
     */
    private List<Passenger> passengers;

    /**
     * 特殊客户级别
     */
    private Integer specialQuality;

    /**
     * 计算大订单sha-256参数
     *
     * @param beOdVo
     * @return
     */
    public String getBeOdSHA256Hash(BeOdVo beOdVo) {
        // Every value is read from the argument, not from this instance's fields. A null or empty
        // flights or passengers list adds nothing, but specialQuality is always appended, as
        // "specialQuality=null" when unset.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();

            // 处理 flights 参数
            if (CollectionUtils.isNotEmpty(beOdVo.getFlights())) {
                for (Flight flight : beOdVo.getFlights()) {
                    String flightString = processFlight(flight);
                    sb.append(flightString);
                }
            }

            // 处理 passengers 参数
            if (CollectionUtils.isNotEmpty(beOdVo.getPassengers())) {
                // Passengers are ordered by lastName followed by firstName, so input order does
                // not matter. Two passengers with the same joined name compare as equal, and only
                // the first one added is kept and hashed.
                Set<Passenger> passengerSet = new TreeSet<>(Comparator.comparing(p -> p.getLastName() + p.getFirstName()));
                passengerSet.addAll(beOdVo.getPassengers());
                for (Passenger passenger : passengerSet) {
                    sb.append(passenger.toString());
                }
            }

            // 处理 specialQuality 参数
            sb.append("specialQuality=").append(beOdVo.getSpecialQuality());

            // 记录日志
            log.info("traceId:{} ,复用输出:{}", ProductContextHolder.getProductContext().getTraceId(), sb.toString());

            // 计算 SHA-256 哈希值
            byte[] hash = digest.digest(sb.toString().getBytes(StandardCharsets.UTF_8));

            // SHA-256 yields 32 bytes, so the result is always 64 hex characters.
            return bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is the only exception caught; in that case the caller gets
            // null instead of a hash.
            return null; // Return null if an exception occurs
        }
    }


    // 辅助方法：处理segment参数
    private String processSegment(Segment segment) {
        // Fields are written as name=value pairs in a fixed order with no separator between pairs,
        // and null values appear as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append("arrAirport=").append(segment.getArrAirport());
        sb.append("arrTerminal=").append(segment.getArrTerminal());
        sb.append("arrTime=").append(segment.getArrTime());
        sb.append("cabin=").append(segment.getCabin());
        sb.append("cabinClass=").append(segment.getCabinClass());
        sb.append("carrier=").append(segment.getCarrier());
        sb.append("codeShare=" + segment.getCodeShare());
        sb.append("depAirport=" + segment.getDepAirport());
        sb.append("depTerminal=" + segment.getDepTerminal());
        sb.append("depTime=" + segment.getDepTime());
        sb.append("duration=" + segment.getDuration());
        sb.append("fareBasis=" + segment.getFareBasis());
        sb.append("flightNumber=" + segment.getFlightNumber());
        sb.append("operatingCarrier=" + segment.getOperatingCarrier());
        sb.append("operatingFlightNo=" + segment.getOperatingFlightNo());
        sb.append("supplier=" + segment.getSupplier());
        String supplierBaggageInfo = segment.getSupplierBaggageInfo();
        if (StringUtils.isNotBlank(supplierBaggageInfo)) {
            //supplierBaggageInfo json字符串转json对象按第一层排序
            JSONArray supplierBaggageInfoArrJ = JSON.parseArray(supplierBaggageInfo);
            // Entries are ordered by serviceType followed by passengerType, and entries sharing
            // that pair collapse to the first one added. A missing field reads as "null" in the
            // key, e.g. "nullADT".
            Set<JSONObject> sortedBaggageInfos = new TreeSet<>(Comparator.comparing(baggageInfoJ -> baggageInfoJ.getString("serviceType") + baggageInfoJ.getString("passengerType")));
            for (int i = 0; i < supplierBaggageInfoArrJ.size(); i++) {
                sortedBaggageInfos.add(supplierBaggageInfoArrJ.getJSONObject(i));
            }
            for (JSONObject sortedSegment : sortedBaggageInfos) {
                // serviceId is dropped from each kept entry before it is serialised, so entries
                // that differ only in serviceId hash alike. This edits the freshly parsed object,
                // not the segment's stored string.
                sortedSegment.remove("serviceId");
                sb.append(sortedSegment.toJSONString());
            }

        }
        return sb.toString();
    }

    // 辅助方法：处理flight参数
    private String processFlight(Flight flight) {
        StringBuilder sb = new StringBuilder();
        sb.append("nationality=").append(flight.getNationality());
        if (flight.getSegments() != null) {
            // Segments are ordered by departure time; two segments with an equal depTime compare
            // as equal, and only the first one added is rendered.
            Set<Segment> sortedSegments = new TreeSet<>(Comparator.comparing(Segment::getDepTime));
            sortedSegments.addAll(flight.getSegments());
            for (Segment segment : sortedSegments) {
                sb.append(processSegment(segment));
            }
        }
        sb.append("tripType=").append(flight.getTripType());
        sb.append("duration=").append(flight.getDuration());
        sb.append("depAirportCode=").append(flight.getDepAirportCode());
        sb.append("arrAirportCode=").append(flight.getArrAirportCode());
        sb.append("depTime=").append(flight.getDepTime());
        sb.append("arrTime=").append(flight.getArrTime());
        return sb.toString();
    }

    /**
     * 将字节数组转换为十六进制字符串
     *
     * @param bytes
     * @return
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255, e.g. byte -1 becomes 255 and
            // prints as "ff".
            String hex = Integer.toHexString(0xff & b);
            // Single-digit values get a leading zero, e.g. 10 prints "a" and becomes "0a", which
            // keeps two characters per byte.
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public List<Flight> getFlights() {
        return flights;
    }


    public List<Passenger> getPassengers() {
        return passengers;
    }


    public Integer getSpecialQuality() {
        return specialQuality;
    }


    public BeOdVo setFlights(List<Flight> flights) {
        this.flights = flights;
        return this;
    }


    public BeOdVo setPassengers(List<Passenger> passengers) {
        this.passengers = passengers;
        return this;
    }


    public BeOdVo setSpecialQuality(Integer specialQuality) {
        this.specialQuality = specialQuality;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BeOdVo)) return false;
        BeOdVo other = (BeOdVo) o;
        // canEqual lets a subclass refuse equality with a plain BeOdVo, which keeps the check
        // symmetric.
        if (!other.canEqual(this)) return false;
        Object this$specialQuality = this.getSpecialQuality(), other$specialQuality = other.getSpecialQuality();
        if (this$specialQuality == null ? other$specialQuality != null : !this$specialQuality.equals(other$specialQuality))
            return false;
        Object this$flights = this.getFlights(), other$flights = other.getFlights();
        if (this$flights == null ? other$flights != null : !this$flights.equals(other$flights)) return false;
        // List.equals is order-sensitive, so two objects whose passenger lists differ only in
        // order are not equal, even though getBeOdSHA256Hash can give them the same fingerprint.
        Object this$passengers = this.getPassengers(), other$passengers = other.getPassengers();
        if (this$passengers == null ? other$passengers != null : !this$passengers.equals(other$passengers))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof BeOdVo;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result*59 plus its hash, with 43 for null; with all three
        // fields null the result is ((1*59+43)*59+43)*59+43 = 357642.
        final int PRIME = 59;
        int result = 1;
        Object $specialQuality = this.getSpecialQuality();
        result = result * PRIME + ($specialQuality == null ? 43 : $specialQuality.hashCode());
        Object $flights = this.getFlights();
        result = result * PRIME + ($flights == null ? 43 : $flights.hashCode());
        Object $passengers = this.getPassengers();
        result = result * PRIME + ($passengers == null ? 43 : $passengers.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the raw lists in their stored order, not in the sorted form used for hashing.
        return "BeOdVo(flights=" + this.getFlights() + ", passengers=" + this.getPassengers() + ", specialQuality=" + this.getSpecialQuality() + ")";
    }
}
