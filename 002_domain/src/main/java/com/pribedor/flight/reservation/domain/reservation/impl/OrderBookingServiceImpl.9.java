package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.google.common.collect.Lists;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.resp.GeneralOrder;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleBaggage;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleProSegment;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleRouting;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleRule;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Baggage;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Rule;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Turns provider routings into block-sale routings, supplies a mock booking result, and reads a
 * stored order together with its supplier rows into a GeneralOrder.
 */
@Service
public class OrderBookingServiceImpl implements IOrderBookingService {
    private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;

    /**
     * Formats times as "yyyy-MM-dd HH:mm:ss" on a 24-hour clock with no zone or offset.
     * DateTimeFormatter is immutable, so one shared static instance can be used from any thread.
     */
    private static final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Any exception thrown while copying is logged and swallowed, and the routing built so far is
     * returned, so callers never see a failure. Fields set before the failing step keep their
     * values and later ones stay unset. A null routing gets past the log call and fails at the
     * first getter inside the try, so it yields an empty BlockSaleRouting.
     */
    public BlockSaleRouting buildOldOrderRouting(Routing routing) {
        // 构建旧订单路由
        log.info("buildOldOrderRouting routing:{}", JSON.toJSONString(routing));
        BlockSaleRouting blockSaleRouting = new BlockSaleRouting();
        try {
            blockSaleRouting.setAdultPrice(routing.getAdultPrice());
            blockSaleRouting.setAdultTax(routing.getAdultTax());
            blockSaleRouting.setAdultTaxType(routing.getAdultTaxType());
            blockSaleRouting.setApplyType(routing.getApplyType());
            blockSaleRouting.setChildPrice(routing.getChildPrice());
            blockSaleRouting.setChildTax(routing.getChildTax());
            blockSaleRouting.setChildTaxType(routing.getChildTaxType());
            blockSaleRouting.setInfantPrice(routing.getInfantPrice());
            blockSaleRouting.setInfantTax(routing.getInfantTax());
            blockSaleRouting.setCombineIndexs(routing.getCombineIndexs());
            blockSaleRouting.setCurrency(routing.getCurrency());
            blockSaleRouting.setData(routing.getData());

            List<ProSegment> fromSegments = routing.getFromSegments();
            // With no outbound segments, fromSegments is left unset on the result, unlike
            // retSegments below, which always gets a list.
            if (!CollectionUtils.isEmpty(fromSegments)) {
                List<BlockSaleProSegment> blockSaleFromSegments = new ArrayList<>();
                for (ProSegment fromSegment : fromSegments) {
                    BlockSaleProSegment blockSaleProSegment = new BlockSaleProSegment();
                    blockSaleProSegment.setRouteType(fromSegment.getRouteType());
                    blockSaleProSegment.setSegmentIndex(fromSegment.getSegmentIndex());
                    blockSaleProSegment.setAircraftCode(fromSegment.getAircraftCode());
                    blockSaleProSegment.setAirlineCode(fromSegment.getAirlineCode());
                    blockSaleProSegment.setArrAirport(fromSegment.getArrAirport());
                    blockSaleProSegment.setOperatingCarrier(fromSegment.getOperatingCarrier());
                    blockSaleProSegment.setOperatingFlightNo(fromSegment.getOperatingFlightNo());
                    blockSaleProSegment.setArrTime(fromSegment.getArrTime());
                    // The single baggage entry is copied only when present. Otherwise the
                    // segment's baggage stays unset.
                    Baggage baggage = fromSegment.getBaggage();
                    if(baggage!=null){
                        BlockSaleBaggage blockSaleBaggage = new BlockSaleBaggage();
                        blockSaleBaggage.setFreeBaggagePiece(baggage.getFreeBaggagePiece());
                        blockSaleBaggage.setFreeBaggageWeight(baggage.getFreeBaggageWeight());
                        blockSaleBaggage.setPassengerType(baggage.getPassengerType());
                        blockSaleProSegment.setBaggage(blockSaleBaggage);
                    }



                    // baggageList and baggages are copied separately with identical rules. Null
                    // entries are dropped, so the copy can be shorter than the source and can even
                    // be empty. An empty or null source leaves the target list unset.
                    List<Baggage> baggageList = fromSegment.getBaggageList();
                    if(!CollectionUtils.isEmpty(baggageList)){
                        List<BlockSaleBaggage> blockSaleBaggageList = new ArrayList<>();
                        for (Baggage baggage1 : baggageList) {
                            if(baggage1!=null){
                                BlockSaleBaggage blockSaleBaggage1 = new BlockSaleBaggage();
                                blockSaleBaggage1.setFreeBaggagePiece(baggage1.getFreeBaggagePiece());
                                blockSaleBaggage1.setFreeBaggageWeight(baggage1.getFreeBaggageWeight());
                                blockSaleBaggage1.setPassengerType(baggage1.getPassengerType());
                                blockSaleBaggageList.add(blockSaleBaggage1);
                            }
                        }
                        blockSaleProSegment.setBaggageList(blockSaleBaggageList);
                    }

                    List<Baggage> baggages = fromSegment.getBaggages();
                    if(!CollectionUtils.isEmpty(baggages)){
                        List<BlockSaleBaggage> blockSaleBaggages = new ArrayList<>();
                        for (Baggage baggage1 : baggages) {
                            if(baggage1!=null){
                                BlockSaleBaggage blockSaleBaggage1 = new BlockSaleBaggage();
                                blockSaleBaggage1.setFreeBaggagePiece(baggage1.getFreeBaggagePiece());
                                blockSaleBaggage1.setFreeBaggageWeight(baggage1.getFreeBaggageWeight());
                                blockSaleBaggage1.setPassengerType(baggage1.getPassengerType());
                                blockSaleBaggages.add(blockSaleBaggage1);
                            }
                        }
                        blockSaleProSegment.setBaggages(blockSaleBaggages);
                    }


                    blockSaleProSegment.setCabin(fromSegment.getCabin());
                    blockSaleProSegment.setCabinClass(fromSegment.getCabinClass());
                    blockSaleProSegment.setCarrier(fromSegment.getCarrier());
                    blockSaleProSegment.setCodeShare(fromSegment.isCodeShare());
                    blockSaleProSegment.setDepAirport(fromSegment.getDepAirport());
                    blockSaleProSegment.setDepTime(fromSegment.getDepTime());
                    blockSaleProSegment.setFareBasis(fromSegment.getFareBasis());
                    blockSaleProSegment.setFlightNumber(fromSegment.getFlightNumber());
                    blockSaleProSegment.setGroup(fromSegment.getGroup());
                    blockSaleProSegment.setStopCities(fromSegment.getStopCities());
                    blockSaleProSegment.setDepTerminal(fromSegment.getDepTerminal());
                    blockSaleProSegment.setArrTerminal(fromSegment.getArrTerminal());
                    blockSaleProSegment.setStopAirports(fromSegment.getStopAirports());
                    blockSaleProSegment.setDuration(fromSegment.getDuration());

                    blockSaleFromSegments.add(blockSaleProSegment);
                }
                blockSaleRouting.setFromSegments(blockSaleFromSegments);
            }

            // 构建返程
            List<ProSegment> retSegments = routing.getRetSegments();
            // The return list is created before the emptiness check, so a one-way routing still
            // ends up with an empty retSegments list, never null.
            List<BlockSaleProSegment> blockSaleRetSegments = new ArrayList<>();
            if (!CollectionUtils.isEmpty(retSegments)) {
                for (ProSegment retSegment : retSegments) {
                    BlockSaleProSegment blockSaleRetSegment = new BlockSaleProSegment();

                    blockSaleRetSegment.setRouteType(retSegment.getRouteType());
                    blockSaleRetSegment.setSegmentIndex(retSegment.getSegmentIndex());
                    blockSaleRetSegment.setAircraftCode(retSegment.getAircraftCode());
                    blockSaleRetSegment.setAirlineCode(retSegment.getAirlineCode());
                    blockSaleRetSegment.setArrAirport(retSegment.getArrAirport());
                    blockSaleRetSegment.setOperatingCarrier(retSegment.getOperatingCarrier());
                    blockSaleRetSegment.setOperatingFlightNo(retSegment.getOperatingFlightNo());
                    blockSaleRetSegment.setArrTime(retSegment.getArrTime());
                    Baggage baggage = retSegment.getBaggage();
                    if(baggage!=null){
                        BlockSaleBaggage blockSaleBaggage = new BlockSaleBaggage();
                        blockSaleBaggage.setFreeBaggagePiece(baggage.getFreeBaggagePiece());
                        blockSaleBaggage.setFreeBaggageWeight(baggage.getFreeBaggageWeight());
                        blockSaleBaggage.setPassengerType(baggage.getPassengerType());
                        blockSaleRetSegment.setBaggage(blockSaleBaggage);
                    }


                    List<Baggage> baggageList = retSegment.getBaggageList();
                    if(!CollectionUtils.isEmpty(baggageList)){
                        List<BlockSaleBaggage> blockSaleBaggageList = new ArrayList<>();
                        for (Baggage baggage1 : baggageList) {
                            if(baggage1!=null){
                                BlockSaleBaggage blockSaleBaggage1 = new BlockSaleBaggage();
                                blockSaleBaggage1.setFreeBaggagePiece(baggage1.getFreeBaggagePiece());
                                blockSaleBaggage1.setFreeBaggageWeight(baggage1.getFreeBaggageWeight());
                                blockSaleBaggage1.setPassengerType(baggage1.getPassengerType());
                                blockSaleBaggageList.add(blockSaleBaggage1);
                            }
                        }
                        blockSaleRetSegment.setBaggageList(blockSaleBaggageList);
                    }

                    List<Baggage> baggages = retSegment.getBaggages();
                    if(!CollectionUtils.isEmpty(baggages)){
                        List<BlockSaleBaggage> blockSaleBaggages = new ArrayList<>();
                        for (Baggage baggage1 : baggages) {
                            if(baggage1!=null){
                                BlockSaleBaggage blockSaleBaggage1 = new BlockSaleBaggage();
                                blockSaleBaggage1.setFreeBaggagePiece(baggage1.getFreeBaggagePiece());
                                blockSaleBaggage1.setFreeBaggageWeight(baggage1.getFreeBaggageWeight());
                                blockSaleBaggage1.setPassengerType(baggage1.getPassengerType());
                                blockSaleBaggages.add(blockSaleBaggage1);
                            }
                        }
                        blockSaleRetSegment.setBaggages(blockSaleBaggages);
                    }


                    blockSaleRetSegment.setCabin(retSegment.getCabin());
                    blockSaleRetSegment.setCabinClass(retSegment.getCabinClass());
                    blockSaleRetSegment.setCarrier(retSegment.getCarrier());
                    blockSaleRetSegment.setCodeShare(retSegment.isCodeShare());
                    blockSaleRetSegment.setDepAirport(retSegment.getDepAirport());
                    blockSaleRetSegment.setDepTime(retSegment.getDepTime());
                    blockSaleRetSegment.setFareBasis(retSegment.getFareBasis());
                    blockSaleRetSegment.setFlightNumber(retSegment.getFlightNumber());
                    blockSaleRetSegment.setGroup(retSegment.getGroup());
                    blockSaleRetSegment.setStopCities(retSegment.getStopCities());
                    blockSaleRetSegment.setDepTerminal(retSegment.getDepTerminal());
                    blockSaleRetSegment.setArrTerminal(retSegment.getArrTerminal());
                    blockSaleRetSegment.setStopAirports(retSegment.getStopAirports());
                    blockSaleRetSegment.setDuration(retSegment.getDuration());

                    blockSaleRetSegments.add(blockSaleRetSegment);
                }
            }
            blockSaleRouting.setRetSegments(blockSaleRetSegments);

            blockSaleRouting.setNationality(routing.getNationality());
            blockSaleRouting.setNationalityType(routing.getNationalityType());
            blockSaleRouting.setPriceType(routing.getPriceType());
            // Penalties are never copied from the source routing. The result always carries a
            // fresh empty list.
            blockSaleRouting.setPenalties(Lists.newArrayList());

            Rule rule = routing.getRule();
            // Without a rule on the source, the result's rule stays unset. Only the listed change,
            // refund and no-show fields are carried over.
            if (rule != null) {
                BlockSaleRule blockSaleRule = new BlockSaleRule();

                blockSaleRule.setChangeBeforeDep(rule.getChangeBeforeDep());
                blockSaleRule.setChangeBeforeDepFee(rule.getChangeBeforeDepFee());
                blockSaleRule.setCurrency(rule.getCurrency());
                blockSaleRule.setNoShowChange(rule.getNoShowChange());
                blockSaleRule.setNoShowChangeAfter(rule.getNoShowChangeAfter());
                blockSaleRule.setNoShowChangeAfterFee(rule.getNoShowChangeAfterFee());
                blockSaleRule.setNoShowChangeFee(rule.getNoShowChangeFee());
                blockSaleRule.setNoShowRefund(rule.getNoShowRefund());
                blockSaleRule.setNoShowRefundAfter(rule.getNoShowRefundAfter());
                blockSaleRule.setNoShowRefundAfterFee(rule.getNoShowRefundAfterFee());
                blockSaleRule.setNoShowRefundFee(rule.getNoShowRefundFee());
                blockSaleRule.setPartEndorse(rule.getPartEndorse());
                blockSaleRule.setPartEndorsePrice(rule.getPartEndorsePrice());
                blockSaleRule.setPartRefund(rule.getPartRefund());
                blockSaleRule.setPartRefundFee(rule.getPartRefundFee());
                blockSaleRule.setRefundBeforeDep(rule.getRefundBeforeDep());
                blockSaleRule.setRefundBeforeDepFee(rule.getRefundBeforeDepFee());

                blockSaleRouting.setRule(blockSaleRule);
            }

            blockSaleRouting.setSuitAge(routing.getSuitAge());
            blockSaleRouting.setTag(routing.getTag());
            blockSaleRouting.setTicketInvoiceType(routing.getTicketInvoiceType());
            blockSaleRouting.setTicketTimeLimit(routing.getTicketTimeLimit());
            blockSaleRouting.setLcc(routing.getLcc());
            blockSaleRouting.setProviderName(routing.getProviderName());
            blockSaleRouting.setOfferType(routing.getOfferType());
        } catch (Exception e) {
            log.error("buildOldOrderRouting error:", e);
        }

        return blockSaleRouting;
    }

    /**
     * Returns a successful result without contacting any provider. The status is 0, the message is
     * empty, seats are 0 and the currency is fixed to "RMB". The order number and PNR come from
     * separate calls, so they are generated independently.
     */
    public ProviderResult<OrderResult> mock(Routing routing){
        OrderResult orderResult = new OrderResult();
        orderResult.setStatus(0);
        orderResult.setMsg("");
        orderResult.setMaxSeats(0);
        orderResult.setRouting(routing);
        orderResult.setSessionId(UUIDGenerator.getUUID());
        orderResult.setOrderNo(generateRandomString());
        orderResult.setPnrCode(generateRandomString());
        orderResult.setCurrency("RMB");
        return ProviderResult.success(orderResult);
    }

    /**
     * Builds a six-character code: a fixed "F" followed by five characters drawn from the 36
     * letters and digits. The loop runs for i = 1 to 5, giving 36^5 = 60,466,176 possible codes.
     * Nothing checks for repeats, so two calls can return the same value.
     */
    public String generateRandomString() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder("F");
        for (int i = 1; i < 6; i++) {
            int index = random.nextInt(characters.length());
            sb.append(characters.charAt(index));
        }
        return sb.toString();
    }

    @Override
    public GeneralOrder getGeneralOrder(String orderNo) {
        // Both null and whitespace-only numbers are rejected before any query runs.
        if(StringUtils.isBlank(orderNo)) {
            throw new IllegalArgumentException("orderNo is empty");
        }

        // A blank orderNo has already been rejected, so the query always has a real value to
        // match.
        LambdaQueryWrapper<OrderGeneral> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(OrderGeneral::getOrderNo, orderNo);
        // When no row matches, the method returns null instead of throwing, and callers must
        // handle a null result.
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(queryWrapper);
        if(ObjectUtils.isEmpty(orderGeneral)) {
            return null;
        }

        LambdaQueryWrapper<OrderBizAirSupplier> query = new LambdaQueryWrapper<>();
        query.eq(OrderBizAirSupplier::getOrderNo, orderNo);
        List<OrderBizAirSupplier> bizAirSuppliers = iOrderBizAirSupplierService.list(query);

        GeneralOrder generalOrder = new GeneralOrder();
        // The copy must come before the explicit setters below, so their values replace anything
        // copied under the same property name. Date fields that differ in type from the target are
        // not copied at all and are only filled below.
        BeanUtils.copyProperties(orderGeneral, generalOrder);
        generalOrder.setGeneralOrderCode(orderGeneral.getOrderStatus());
        generalOrder.setGeneralOrderMsg(OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus()).getGeneralOrderMsg());
        // Create time comes from initiateCreateTime, not from a createTime column. This field and
        // updateTime are formatted without a null check, so both must be present on every stored
        // order.
        generalOrder.setCreateTime(orderGeneral.getInitiateCreateTime().format(fmt));
        generalOrder.setUpdateTime(orderGeneral.getUpdateTime().format(fmt));
        // Issued and pay times are optional. When they are absent the response field is null, not
        // an empty string.
        generalOrder.setIssuedTime(ObjectUtils.isEmpty(orderGeneral.getIssuedTime()) ? null : orderGeneral.getIssuedTime().format(fmt));
        generalOrder.setPayTime(ObjectUtils.isEmpty(orderGeneral.getPayTime()) ? null : orderGeneral.getPayTime().format(fmt));
        // With no supplier rows, supplier and providerName keep whatever the property copy gave
        // them.
        if(CollectionUtils.isNotEmpty(bizAirSuppliers)) {
            // Values are joined with commas in the order the rows come back, so two rows "A" and
            // "B" give "A,B". A null supplier on any row is written as the text "null". Both
            // joined lists come from the same rows, so their positions line up.
            generalOrder.setSupplier(bizAirSuppliers.stream().map(OrderBizAirSupplier::getSupplier).collect(Collectors.joining(",")));
            generalOrder.setProviderName(bizAirSuppliers.stream().map(OrderBizAirSupplier::getProviderName).collect(Collectors.joining(",")));
        }
        generalOrder.setOrderAfterSale(orderGeneral.getOrderAfterSale());
        return generalOrder;
    }
}
