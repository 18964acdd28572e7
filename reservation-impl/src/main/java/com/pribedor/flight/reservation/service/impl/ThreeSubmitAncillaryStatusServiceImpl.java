/*
 * Applies a partner's status callback for baggage, check-in or seat products to merchant-side
 * items and orders and to the matching product-side items and orders. submitAncillaryStatus
 * validates the request's type and product, then ancillary loads live merchant items whose
 * merchantOrderNoRelate is one of the request's platformOrder values and passes them to baggage or
 * checkInSeat. Those two match each detail to items by route and passenger name, update both item
 * tables on common-pool tasks, and join all the tasks before returning. updateStatus then reloads
 * the items and rolls their statuses up, first into merchant orders and then from merchant orders
 * into product orders. Each roll-up uses the same rule: every member issued gives issued, any
 * failure gives failure, and every member closed gives closed.
 */
package com.pribedor.flight.reservation.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.flight.reservation.domain.ancillary.IBaggageOrderItemService;
import com.pribedor.flight.reservation.domain.ancillary.IBaggageOrderService;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderItemService;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.SubmitAncillaryStatusAncillaryStatusEnum;
import com.pribedor.flight.reservation.model.enums.SubmitAncillaryStatusProductTypeEnum;
import com.pribedor.flight.reservation.model.enums.SubmitAncillaryStatusRequestTypeEnum;
import com.pribedor.flight.reservation.model.req.three.Ancillary;
import com.pribedor.flight.reservation.model.req.three.SeatRowColumnInfo;
import com.pribedor.flight.reservation.model.req.three.SubmitAncillaryStatusReq;
import com.pribedor.flight.reservation.service.ThreeSubmitAncillaryStatusService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposed as a Dubbo service. The work runs through serviceTemplate, inherited from
 * AbstractServiceImpl, which is handed a check step and an action step.
 */
@DubboService(version = "1.0.0")
public class ThreeSubmitAncillaryStatusServiceImpl extends AbstractServiceImpl implements ThreeSubmitAncillaryStatusService {

    private static final Logger log = LoggerFactory.getLogger(ThreeSubmitAncillaryStatusServiceImpl.class);

    /**
     * Merchant-side services. The item services are read by platform order number and written one
     * item at a time; the order services are read by the product roll-up and written in bulk by
     * the merchant roll-up.
     */
    @Resource
    private IMerchantBaggageItemService merchantBaggageItemService;
    @Resource
    private IMerchantBaggageOrderService merchantBaggageOrderService;
    @Resource
    private IMerchantCheckinSeatItemService merchantCheckinSeatItemService;
    @Resource
    private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;
    /**
     * Segment and passenger services are used only to build the lookup maps that decide whether a
     * detail matches an item.
     */
    @Resource
    private IOrderSegmentService iOrderSegmentService;
    @Resource
    private IOrderPassengerService iOrderPassengerService;
    /**
     * Product-side services. The item services get one write per matched merchant item; the order
     * services receive only the roll-up result.
     */
    @Resource
    private IBaggageOrderItemService baggageOrderItemService;
    @Resource
    private ICheckinSeatOrderItemService checkinSeatOrderItemService;
    @Resource
    private IBaggageOrderService baggageOrderService;
    @Resource
    private ICheckinSeatOrderService checkinSeatOrderService;

    /**
     * Entry point for the callback. It logs the whole request as JSON, runs validation and action
     * through the service template, and turns the CallbackResult into a ReservationResult.
     */
    public ReservationResult submitAncillaryStatus(SubmitAncillaryStatusReq req) {
        log.info("threeSubmitAncillaryStatus request {}", JSON.toJSONString(req));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                int requestType = req.getRequestType();
                String productType = req.getProductType();
                // A null from valueOf or nameOf means the value is not a known code or name.
                // Either way the request fails with code 5000 and a message naming the bad field.
                if (SubmitAncillaryStatusRequestTypeEnum.valueOf(requestType) == null) {
                    return CallbackResult.failure(
                            5000,
                            new Throwable(),"requestType param is error");
                }
                if (SubmitAncillaryStatusProductTypeEnum.nameOf(productType) == null) {
                    return CallbackResult.failure(
                            5000,
                            new Throwable(),"productType param is error");
                }
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                int requestType = req.getRequestType();
                String productType = req.getProductType();
                List<Ancillary> ancillaryStatusDetailList = req.getAncillaryStatusDetailList();
                try {
                    // ancillary blocks until every per-item task has finished, so the roll-up in
                    // finally sees the item statuses those tasks wrote.
                    ancillary(ancillaryStatusDetailList,requestType,productType);
                }catch (Exception e){
                    // Only exceptions thrown on this thread reach here. Per-item task failures are
                    // logged inside the tasks and never arrive here.
                    return CallbackResult.failure(
                            5000,
                            new Throwable(),e.getMessage());
                }finally {
                    // This runs even when ancillary throws, so a roll-up is still attempted for
                    // any items already updated. It reloads items from the database instead of
                    // reusing the lists ancillary loaded.
                    updateStatus(ancillaryStatusDetailList,productType);
                }
                // On success no business object is attached.
                return CallbackResult.success();
            }
        }, req);

        // A failed callback keeps its result code; both branches pass the business object through.
        return result.isSuccess() ?
                ReservationResult.success(result.getBusinessObject())
                : ReservationResult.error(result.getResultCode(), result.getBusinessObject());
    }

    /**
     * Rebuilds the platformOrder set, reloads live items and rolls up in two passes. The merchant
     * pass must come first, because the product pass reads the merchant order statuses it has just
     * written.
     */
    private void updateStatus(List<Ancillary> ancillaryStatusDetailList,String productType) {//更新状态
        // Duplicate platformOrder values collapse here, so a platform order listed in several
        // details is queried once.
        Set<String> platformOrderSet = ancillaryStatusDetailList.stream().map(Ancillary::getPlatformOrder).collect(Collectors.toSet());
        // Any productType other than the BAG name takes the check-in/seat branch, matching the
        // split in ancillary.
        if(productType.equals(SubmitAncillaryStatusProductTypeEnum.BAG.getName())){//行李
            List<MerchantBaggageItem> baggageItemList = merchantBaggageItemService.list(new LambdaQueryWrapper<MerchantBaggageItem>()
                    .eq(MerchantBaggageItem::getLogicalDelete,0)
                    .in(MerchantBaggageItem::getMerchantOrderNoRelate,platformOrderSet));
            updateMerchantStatusBag(baggageItemList);//更新商户行李子项状态
            updateProductStatusBag(baggageItemList);//更新产商品行李单状态
        }else {//值机或选座
            List<MerchantCheckinSeatItem> checkinSeatItemList = merchantCheckinSeatItemService.list(new LambdaQueryWrapper<MerchantCheckinSeatItem>()
                    .eq(MerchantCheckinSeatItem::getLogicalDelete,0)
                    .in(MerchantCheckinSeatItem::getMerchantOrderNoRelate,platformOrderSet));
            updateMerchantStatusCheckSet(checkinSeatItemList);//更新商户值机选座子项状态
            updateProductStatusCheckSet(checkinSeatItemList);//更新产商品值机单状态
        }
    }

    /**
     * Must run after updateMerchantStatusCheckSet. Merchant orders are selected by the items'
     * check-in/seat order number (checkinSeatOrderNo) and grouped by it. Each group then sets the
     * product order with that number, using the same rules with product codes.
     */
    private void updateProductStatusCheckSet(List<MerchantCheckinSeatItem> checkinSeatItemList) {//更新产商品值机单状态
        Set<String> merchantCheckinSeatOrderNoSet = checkinSeatItemList.stream().map(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo).collect(Collectors.toSet());
        // An empty item list ends here without querying.
        if(CollectionUtil.isEmpty(merchantCheckinSeatOrderNoSet)) {return;}
        List<MerchantCheckinSeatOrder> merchantCheckinSeatOrderList = merchantCheckinSeatOrderService.list(new LambdaQueryWrapper<MerchantCheckinSeatOrder>()
                .in(MerchantCheckinSeatOrder::getCheckinSeatOrderNo,merchantCheckinSeatOrderNoSet));
        // If no merchant order carries any of these numbers, product orders are left untouched.
        if(CollectionUtil.isEmpty(merchantCheckinSeatOrderList)) {return;}
        Map<String, List<MerchantCheckinSeatOrder>> merchantCheckinSeatOrderMap = merchantCheckinSeatOrderList.stream().collect(Collectors.groupingBy(MerchantCheckinSeatOrder::getCheckinSeatOrderNo));
        // Example: a group of three merchant orders with statuses ISSUED, ISSUED and
        // ISSUANCE_FAILURE fails the all-issued rule (2 of 3), so the failure rule fires and the
        // product order gets the ISSUANCE_FAILURE product code. A group of ISSUED and CLOSED with
        // no failure fits no rule and is left as it was.
        merchantCheckinSeatOrderMap.forEach((checkinSeatOrderNo,mcheckinSeatOrderList)->{
           List<Integer> issuedList = Lists.newArrayList();//出票成功
           List<Integer> issueFailList = Lists.newArrayList();//出票失败
           List<Integer> issueClosedList = Lists.newArrayList();//出票终态
            mcheckinSeatOrderList.forEach(mcheckinSeatOrder->{
                Integer status = mcheckinSeatOrder.getStatus();
                if(status.equals(OrderStatusEnum.ISSUED.getSupplierOrderCode())){
                    issuedList.add(status);
                }
                if(status.equals(OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode())){
                    issueFailList.add(status);
                }
                if(status.equals(OrderStatusEnum.CLOSED.getSupplierOrderCode())){
                    issueClosedList.add(status);
                }
            });
            if(issuedList.size() == mcheckinSeatOrderList.size()){//全部出票成功
               // Only status and updateTime are set on this entity, so with MyBatis-Plus's default
               // null-skipping update only those columns change. The wrapper targets every live
               // product order carrying this number, not one row by id.
               CheckinSeatOrder checkinSeatOrder = new CheckinSeatOrder();
               checkinSeatOrder.setUpdateTime(LocalDateTime.now());
               checkinSeatOrder.setStatus(OrderStatusEnum.ISSUED.getProductOrderCode());
               LambdaQueryWrapper<CheckinSeatOrder> eq = new LambdaQueryWrapper<CheckinSeatOrder>()
                        .eq(CheckinSeatOrder::getCheckinSeatOrderNo, checkinSeatOrderNo)
                        .eq(CheckinSeatOrder::getLogicalDelete, 0);
                checkinSeatOrderService.update(checkinSeatOrder,eq);
            }
            // A single failed merchant order is enough, whatever the statuses of the others.
            if(!issueFailList.isEmpty()){//出票失败
               CheckinSeatOrder checkinSeatOrder = new CheckinSeatOrder();
               checkinSeatOrder.setUpdateTime(LocalDateTime.now());
               checkinSeatOrder.setStatus(OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode());
               LambdaQueryWrapper<CheckinSeatOrder> eq = new LambdaQueryWrapper<CheckinSeatOrder>()
                        .eq(CheckinSeatOrder::getCheckinSeatOrderNo, checkinSeatOrderNo)
                        .eq(CheckinSeatOrder::getLogicalDelete, 0);
                checkinSeatOrderService.update(checkinSeatOrder,eq);
            }
            // Closed needs every merchant order closed. A partial cancellation changes nothing
            // here unless a member failed.
            if(issueClosedList.size() == mcheckinSeatOrderList.size()){//出票终态
               CheckinSeatOrder checkinSeatOrder = new CheckinSeatOrder();
               checkinSeatOrder.setUpdateTime(LocalDateTime.now());
               checkinSeatOrder.setStatus(OrderStatusEnum.CLOSED.getProductOrderCode());
               LambdaQueryWrapper<CheckinSeatOrder> eq = new LambdaQueryWrapper<CheckinSeatOrder>()
                        .eq(CheckinSeatOrder::getCheckinSeatOrderNo, checkinSeatOrderNo)
                        .eq(CheckinSeatOrder::getLogicalDelete, 0);
                checkinSeatOrderService.update(checkinSeatOrder,eq);
            }
        });

    }

    /**
     * Baggage counterpart of updateProductStatusCheckSet, and likewise must follow
     * updateMerchantStatusBag. Merchant baggage orders are selected by the items'
     * merchantBaggageOrderNo matched against baggageOrderNo and grouped by that number. Each
     * group's rolled-up status is written, as a product code with a fresh updateTime, to the live
     * BaggageOrder rows with that number.
     */
    private void updateProductStatusBag(List<MerchantBaggageItem> baggageItemList) {//更新产商品行李单状态
        Set<String> merchantBaggageOrderNoSet = baggageItemList.stream().map(MerchantBaggageItem::getMerchantBaggageOrderNo).collect(Collectors.toSet());
        if(CollectionUtil.isEmpty(merchantBaggageOrderNoSet)) {return;}
        List<MerchantBaggageOrder> merchantBaggageOrderList = merchantBaggageOrderService.list(new LambdaQueryWrapper<MerchantBaggageOrder>()
                .in(MerchantBaggageOrder::getBaggageOrderNo,merchantBaggageOrderNoSet));
        // Returns without writing when no merchant baggage order carries any of these numbers.
        if(CollectionUtil.isEmpty(merchantBaggageOrderList)) {return;}
        Map<String, List<MerchantBaggageOrder>> merchantBaggageOrderMap = merchantBaggageOrderList.stream().collect(Collectors.groupingBy(MerchantBaggageOrder::getBaggageOrderNo));
        merchantBaggageOrderMap.forEach((baggageOrderNo,mbaggageOrderList)->{
            List<Integer> issuedList = Lists.newArrayList();//出票成功
            List<Integer> issueFailList = Lists.newArrayList();//出票失败
            List<Integer> issueClosedList = Lists.newArrayList();//出票终态
            mbaggageOrderList.forEach(mbaggageOrder->{
                Integer status = mbaggageOrder.getStatus();
                if(status.equals(OrderStatusEnum.ISSUED.getSupplierOrderCode())){
                    issuedList.add(status);
                }
                if(status.equals(OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode())){
                    issueFailList.add(status);
                }
                if(status.equals(OrderStatusEnum.CLOSED.getSupplierOrderCode())){
                    issueClosedList.add(status);
                }
            });
            // Example: two merchant orders, both ISSUED, give an issuedList of size 2, equal to
            // the group size, so the product order becomes ISSUED. One ISSUED and one
            // ISSUANCE_FAILURE skips this rule and is caught by the failure rule below.
            if(issuedList.size() == mbaggageOrderList.size()){//全部出票成功
                BaggageOrder baggageOrder = new BaggageOrder();
                baggageOrder.setUpdateTime(LocalDateTime.now());
                baggageOrder.setStatus(OrderStatusEnum.ISSUED.getProductOrderCode());
                LambdaQueryWrapper<BaggageOrder> eq = new LambdaQueryWrapper<BaggageOrder>()
                        .eq(BaggageOrder::getBaggageOrderNo, baggageOrderNo)
                        .eq(BaggageOrder::getLogicalDelete, 0);
                baggageOrderService.update(baggageOrder,eq);
            }
            if(!issueFailList.isEmpty()){//出票失败
                BaggageOrder baggageOrder = new BaggageOrder();
                baggageOrder.setUpdateTime(LocalDateTime.now());
                baggageOrder.setStatus(OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode());
                LambdaQueryWrapper<BaggageOrder> eq = new LambdaQueryWrapper<BaggageOrder>()
                        .eq(BaggageOrder::getBaggageOrderNo, baggageOrderNo)
                        .eq(BaggageOrder::getLogicalDelete, 0);
                baggageOrderService.update(baggageOrder,eq);
            }
            // Every merchant order must be closed. Closing only some of them leaves the product
            // order as it was unless one of them failed.
            if(issueClosedList.size() == mbaggageOrderList.size()){//出票终态
                BaggageOrder baggageOrder = new BaggageOrder();
                baggageOrder.setUpdateTime(LocalDateTime.now());
                baggageOrder.setStatus(OrderStatusEnum.CLOSED.getProductOrderCode());
                LambdaQueryWrapper<BaggageOrder> eq = new LambdaQueryWrapper<BaggageOrder>()
                        .eq(BaggageOrder::getBaggageOrderNo, baggageOrderNo)
                        .eq(BaggageOrder::getLogicalDelete, 0);
                baggageOrderService.update(baggageOrder,eq);
            }
        });
    }

    /**
     * Rolls item statuses up into merchant check-in/seat orders, written as supplier codes. Items
     * are grouped by merchantOrderNoRelate, and that same value is used as the
     * merchantCheckinSeatOrderNo of the orders to update. Unlike the other roll-ups it sets only
     * status, so updateTime on these orders is left as is.
     */
    private void updateMerchantStatusCheckSet(List<MerchantCheckinSeatItem> checkinSeatItemList) {//更新商户值机选座子项状态
        // groupingBy on an empty list gives an empty map, so no update runs.
        Map<String, List<MerchantCheckinSeatItem>> checkinSeatItemMap = checkinSeatItemList.stream().collect(Collectors.groupingBy(MerchantCheckinSeatItem::getMerchantOrderNoRelate));
        checkinSeatItemMap.forEach((merchantOrderNoRelate,merchantCheckinSeatItemList)->{
            List<Integer> issuedList = Lists.newArrayList();//出票成功
            List<Integer> issueFailList = Lists.newArrayList();//出票失败
            List<Integer> issueClosedList = Lists.newArrayList();//出票终态
            // A status outside the three tracked codes, such as that of an item the callback did
            // not change, counts toward the group size but toward none of the lists. That blocks
            // both the all-issued and the all-closed rules for the group.
            for (MerchantCheckinSeatItem merchantCheckinSeatItem : merchantCheckinSeatItemList) {
                Integer status = merchantCheckinSeatItem.getStatus();
                if(status.equals(OrderStatusEnum.ISSUED.getSupplierOrderCode())){
                    issuedList.add(status);
                }
                if(status.equals(OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode())){
                    issueFailList.add(status);
                }
                if(status.equals(OrderStatusEnum.CLOSED.getSupplierOrderCode())){
                    issueClosedList.add(status);
                }
            }
            if(issuedList.size() == merchantCheckinSeatItemList.size()){//全部出票成功
                MerchantCheckinSeatOrder checkinSeatOrder = new MerchantCheckinSeatOrder();
                checkinSeatOrder.setStatus(OrderStatusEnum.ISSUED.getSupplierOrderCode());
                LambdaQueryWrapper<MerchantCheckinSeatOrder> eq = new LambdaQueryWrapper<MerchantCheckinSeatOrder>()
                        .eq(MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, merchantOrderNoRelate)
                        .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0);
                merchantCheckinSeatOrderService.update(checkinSeatOrder,eq);
            }
            // Example: items ISSUED and ISSUANCE_FAILURE in one merchant order give 1 of 2 issued,
            // so the first rule fails, and the non-empty failure list sets the order to
            // ISSUANCE_FAILURE.
            if(!issueFailList.isEmpty()){//出票失败
                MerchantCheckinSeatOrder checkinSeatOrder = new MerchantCheckinSeatOrder();
                checkinSeatOrder.setStatus(OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode());
                LambdaQueryWrapper<MerchantCheckinSeatOrder> eq = new LambdaQueryWrapper<MerchantCheckinSeatOrder>()
                        .eq(MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, merchantOrderNoRelate)
                        .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0);
                merchantCheckinSeatOrderService.update(checkinSeatOrder,eq);
            }
            if(issueClosedList.size() == merchantCheckinSeatItemList.size()){//出票终态
                MerchantCheckinSeatOrder checkinSeatOrder = new MerchantCheckinSeatOrder();
                checkinSeatOrder.setStatus(OrderStatusEnum.CLOSED.getSupplierOrderCode());
                LambdaQueryWrapper<MerchantCheckinSeatOrder> eq = new LambdaQueryWrapper<MerchantCheckinSeatOrder>()
                        .eq(MerchantCheckinSeatOrder::getMerchantCheckinSeatOrderNo, merchantOrderNoRelate)
                        .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0);
                merchantCheckinSeatOrderService.update(checkinSeatOrder,eq);
            }
        });
    }

    /**
     * Baggage counterpart of updateMerchantStatusCheckSet. Items grouped by merchantOrderNoRelate
     * set the live MerchantBaggageOrder whose merchantBaggageOrderNo equals that key, using
     * supplier codes and a fresh updateTime.
     */
    private void updateMerchantStatusBag(List<MerchantBaggageItem> baggageItemList) {//更新商户行李子项状态
        Map<String, List<MerchantBaggageItem>> merchantBaggageItemMap = baggageItemList.stream().collect(Collectors.groupingBy(MerchantBaggageItem::getMerchantOrderNoRelate));
        merchantBaggageItemMap.forEach((merchantOrderNoRelate,merchantBaggageItemList)->{
            List<Integer> issuedList = Lists.newArrayList();//出票成功
            List<Integer> issueFailList = Lists.newArrayList();//出票失败
            List<Integer> issueClosedList = Lists.newArrayList();//出票终态
            for (MerchantBaggageItem merchantBaggageItem : merchantBaggageItemList) {
                Integer status = merchantBaggageItem.getStatus();
                if(status.equals(OrderStatusEnum.ISSUED.getSupplierOrderCode())){
                    issuedList.add(status);
                }
                if(status.equals(OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode())){
                    issueFailList.add(status);
                }
                if(status.equals(OrderStatusEnum.CLOSED.getSupplierOrderCode())){
                    issueClosedList.add(status);
                }
            }
            if(issuedList.size() == merchantBaggageItemList.size()){//全部出票成功
                MerchantBaggageOrder merchantBaggageOrder = new MerchantBaggageOrder();
                merchantBaggageOrder.setStatus(OrderStatusEnum.ISSUED.getSupplierOrderCode());
                merchantBaggageOrder.setUpdateTime(LocalDateTime.now());
                LambdaQueryWrapper<MerchantBaggageOrder> eq = new LambdaQueryWrapper<MerchantBaggageOrder>()
                        .eq(MerchantBaggageOrder::getMerchantBaggageOrderNo, merchantOrderNoRelate)
                        .eq(MerchantBaggageOrder::getLogicalDelete, 0);
                merchantBaggageOrderService.update(merchantBaggageOrder,eq);
            }
            if(issueFailList.size() >0){//存在出票失败
                MerchantBaggageOrder merchantBaggageOrder = new MerchantBaggageOrder();
                merchantBaggageOrder.setStatus(OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode());
                merchantBaggageOrder.setUpdateTime(LocalDateTime.now());
                LambdaQueryWrapper<MerchantBaggageOrder> eq = new LambdaQueryWrapper<MerchantBaggageOrder>()
                        .eq(MerchantBaggageOrder::getMerchantBaggageOrderNo, merchantOrderNoRelate)
                        .eq(MerchantBaggageOrder::getLogicalDelete, 0);
                merchantBaggageOrderService.update(merchantBaggageOrder,eq);
            }
            // Same all-members rule as for issued. A mix of CLOSED and ISSUED items leaves the
            // merchant order unchanged.
            if(issueClosedList.size() == merchantBaggageItemList.size()){//出票终态
                MerchantBaggageOrder merchantBaggageOrder = new MerchantBaggageOrder();
                merchantBaggageOrder.setStatus(OrderStatusEnum.CLOSED.getSupplierOrderCode());
                merchantBaggageOrder.setUpdateTime(LocalDateTime.now());
                LambdaQueryWrapper<MerchantBaggageOrder> eq = new LambdaQueryWrapper<MerchantBaggageOrder>()
                        .eq(MerchantBaggageOrder::getMerchantBaggageOrderNo, merchantOrderNoRelate)
                        .eq(MerchantBaggageOrder::getLogicalDelete, 0);
                merchantBaggageOrderService.update(merchantBaggageOrder,eq);
            }
        });
    }

    /**
     * Loads live merchant items whose merchantOrderNoRelate is one of the request's platformOrder
     * values and dispatches on productType. Both branches return only after all of their per-item
     * tasks have been joined.
     */
    private void ancillary(List<Ancillary> ancillaryStatusDetailList, int requestType, String productType) {//回传
        Set<String> platformOrderSet = ancillaryStatusDetailList.stream().map(Ancillary::getPlatformOrder).collect(Collectors.toSet());
        // The same productType split as in updateStatus, so both phases work on the same item
        // table.
        if(productType.equals(SubmitAncillaryStatusProductTypeEnum.BAG.getName())){//行李
            List<MerchantBaggageItem> merchantBaggageItemList = merchantBaggageItemService.list(new LambdaQueryWrapper<MerchantBaggageItem>()
                    .eq(MerchantBaggageItem::getLogicalDelete,0)
                    .in(MerchantBaggageItem::getMerchantOrderNoRelate,platformOrderSet));
            baggage(ancillaryStatusDetailList,requestType,merchantBaggageItemList);
        }else {//值机或选座
            List<MerchantCheckinSeatItem> checkinSeatItemList = merchantCheckinSeatItemService.list(new LambdaQueryWrapper<MerchantCheckinSeatItem>()
                    .eq(MerchantCheckinSeatItem::getLogicalDelete,0)
                    .in(MerchantCheckinSeatItem::getMerchantOrderNoRelate,platformOrderSet));
            checkInSeat(ancillaryStatusDetailList,requestType,productType,checkinSeatItemList);
        }
    }

    /**
     * Matches each detail against the merchant items of its platformOrder and updates each match
     * on its own async task. Items are tied to segments through the item's flightNo, looked up
     * against the segments' flightId, and to passengers through passengerNo. A detail matches when
     * its dep and arr airports equal a segment's codes and its paxName equals the passenger's name
     * exactly.
     */
    private void baggage(List<Ancillary> ancillaryStatusDetailList, int requestType, List<MerchantBaggageItem> merchantBaggageItemList) {

        // With no live items for any platform order there is nothing to match.
        if(CollectionUtil.isEmpty(merchantBaggageItemList)) {return;}
        Map<String, List<MerchantBaggageItem>> merchantBaggageItemMap = merchantBaggageItemList.stream().collect(Collectors.groupingBy(MerchantBaggageItem::getMerchantOrderNoRelate));
        // One flightNo can map to several segments, so the detail's route is checked against each
        // segment listed under that flight id.
        Map<String, List<OrderSegment>> orderSegmentIdMap = buildOrderFlightIdMap(merchantBaggageItemList);//航段
        Set<String> passengerNoSet = merchantBaggageItemList.stream().filter(e-> StringUtils.isNotBlank(e.getPassengerNo())).map(MerchantBaggageItem::getPassengerNo).collect(Collectors.toSet());
        Map<String, String> passengerIdMap = buildPassengerIdMap(passengerNoSet);//乘机人
        // When no item has a passengerNo, buildPassengerIdMap returns null; when none of the ids
        // is found, it returns an empty map. Either way the method stops before starting any task,
        // since no name could match.
        if(CollectionUtil.isEmpty(passengerIdMap)) {return;}
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        ancillaryStatusDetailList.forEach(ancillaryStatusDetail->{
            // Detail fields are read on the calling thread and captured by the tasks.
            int status = ancillaryStatusDetail.getStatus();
            String depAirport = ancillaryStatusDetail.getDepAirport();
            String arrAirport = ancillaryStatusDetail.getArrAirport();
            String platformOrder = ancillaryStatusDetail.getPlatformOrder();
            String paxName = ancillaryStatusDetail.getPaxName();
            // This is empty when a detail's platformOrder matched no live merchant item, so that
            // detail is skipped.
            List<MerchantBaggageItem> merchantBaggageItems = merchantBaggageItemMap.getOrDefault(platformOrder, Collections.emptyList());
            merchantBaggageItems.forEach(baggageItem->{
                // runAsync with no executor runs on the common ForkJoinPool. There is one task for
                // each detail-and-item pair.
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    // Any exception thrown in the task is logged, with the detail and the item as
                    // JSON, and the task then completes normally. So the join below never throws
                    // because of a single item.
                    try {
                        List<OrderSegment> orderSegments = orderSegmentIdMap.get(baggageItem.getFlightNo());
                        String passengerName = passengerIdMap.get(baggageItem.getPassengerNo());
                        orderSegments.forEach(orderSegment->{
                            // paxName is compared with the 'lastName/firstName' string built by
                            // buildPassengerIdMap. For example, lastName DOE and firstName JANE
                            // matches only a paxName of exactly DOE/JANE.
                            if(depAirport.equals(orderSegment.getDepAirportCode())&&arrAirport.equals(orderSegment.getArrAirportCode())&&paxName.equals(passengerName)){//更新行李子项中状态
                                // Stays null unless the request type and status form one of three
                                // pairs: OUT with OUT_SUCCESS gives ISSUED, OUT with OUT_FAIL
                                // gives ISSUANCE_FAILURE, and CANCEL with CANCEL_SUCCESS gives
                                // CLOSED. The merchant item takes the supplier code and the
                                // product item takes the product code.
                                Integer baggageOrderItemStatus = null;
                                if(SubmitAncillaryStatusRequestTypeEnum.OUT.getCode().equals(requestType)){
                                    if(status == SubmitAncillaryStatusAncillaryStatusEnum.OUT_SUCCESS.getCode()){//出票成功
                                        baggageItem.setStatus(OrderStatusEnum.ISSUED.getSupplierOrderCode());
                                        baggageOrderItemStatus = OrderStatusEnum.ISSUED.getProductOrderCode();
                                    }else if(status == SubmitAncillaryStatusAncillaryStatusEnum.OUT_FAIL.getCode()){//出票失败
                                        baggageItem.setStatus(OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode());
                                        baggageOrderItemStatus = OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode();
                                    }
                                }
                                if(SubmitAncillaryStatusRequestTypeEnum.CANCEL.getCode().equals(requestType)){
                                    if(status == SubmitAncillaryStatusAncillaryStatusEnum.CANCEL_SUCCESS.getCode()){//取消成功
                                        baggageItem.setStatus(OrderStatusEnum.CLOSED.getSupplierOrderCode());
                                        baggageOrderItemStatus = OrderStatusEnum.CLOSED.getProductOrderCode();
                                    }
                                }
                                // The merchant item is saved even when no pair matched; then only
                                // its updateTime changes, and the roll-up counts its existing
                                // status.
                                baggageItem.setUpdateTime(LocalDateTime.now());
                                merchantBaggageItemService.updateById(baggageItem);
                                // The product item is found by order number, passenger, flight and
                                // supplier. The merchant item's provider is used as the supplier
                                // value.
                                LambdaQueryWrapper<BaggageOrderItem> wrapper = new LambdaQueryWrapper<BaggageOrderItem>()
                                        .eq(BaggageOrderItem::getBaggageOrderNo, baggageItem.getMerchantBaggageOrderNo())
                                        .eq(BaggageOrderItem::getPassengerNo, baggageItem.getPassengerNo())
                                        .eq(BaggageOrderItem::getFlightNo, baggageItem.getFlightNo())
                                        .eq(BaggageOrderItem::getSupplier, baggageItem.getProvider())
                                        .eq(BaggageOrderItem::getLogicalDelete, 0);
                                // getOne expects at most one row. MyBatis-Plus throws if several
                                // match, and the catch below logs that.
                                BaggageOrderItem baggageOrderItem = baggageOrderItemService.getOne(wrapper);
                                // A missing product item, or a status left null, skips the
                                // product-side write, but the merchant write above still stands.
                                if(!ObjectUtil.isEmpty(baggageOrderItem)&&baggageOrderItemStatus!=null){//更新产商品行李子项中状态
                                    baggageOrderItem.setUpdateTime(LocalDateTime.now());
                                    baggageOrderItem.setStatus(baggageOrderItemStatus);
                                    baggageOrderItemService.updateById(baggageOrderItem);
                                }
                            }
                        });
                    }catch (Exception e){
                        log.error("【baggage】update is error,ancillaryStatusDetail={},baggageItem={}",JSON.toJSONString(ancillaryStatusDetail),JSON.toJSONString(baggageItem),e);
                    }
                });
                futures.add(future);
            });
        });
        // Blocks until every task has finished, so that updateStatus afterwards reads the final
        // item statuses.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Check-in/seat counterpart of baggage, with three differences. Items link to a single segment
     * through segmentNo against segmentId. An item must also carry the item type derived from
     * productType. A parsable seat number in the detail also updates the item's seat row and
     * column.
     */
    private void checkInSeat(List<Ancillary> ancillaryStatusDetailList, int requestType, String productType, List<MerchantCheckinSeatItem> checkinSeatItemList) {
        Set<String> passengerNoSet = checkinSeatItemList.stream().filter(e-> StringUtils.isNotBlank(e.getPassengerNo())).map(MerchantCheckinSeatItem::getPassengerNo).collect(Collectors.toSet());
        Map<String, String> passengerIdMap = buildPassengerIdMap(passengerNoSet);
        // Stops before any task when no passenger name can be resolved, as in baggage.
        if(CollectionUtil.isEmpty(passengerIdMap)) {return;}
        Map<String, List<MerchantCheckinSeatItem>> checkinSeatItemMap = checkinSeatItemList.stream().collect(Collectors.groupingBy(MerchantCheckinSeatItem::getMerchantOrderNoRelate));
        Map<String, OrderSegment> orderSegmentIdMap = buildOrderSegmentIdMap(checkinSeatItemList);//航段
        // Stops when none of the items' segment numbers resolves to a segment.
        if(CollectionUtil.isEmpty(orderSegmentIdMap)) {return;}
        // 10000 is kept only when productType equals neither the CHECK name nor the SEAT name. In
        // that case only items whose checkinSeatItemType is 10000 can match.
        int checkinSeatItemType = 10000;//默认
        if(productType.equals(SubmitAncillaryStatusProductTypeEnum.CHECK.getName())){
            checkinSeatItemType = SubmitAncillaryStatusProductTypeEnum.CHECK.getCode();//值机
        }
        if(productType.equals(SubmitAncillaryStatusProductTypeEnum.SEAT.getName())){
            checkinSeatItemType = SubmitAncillaryStatusProductTypeEnum.SEAT.getCode();//座位
        }
        // Copied into an effectively final local so the task lambdas can capture it.
        int finalCheckinSeatItemType = checkinSeatItemType;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        ancillaryStatusDetailList.forEach(ancillaryStatusDetail->{
            int status = ancillaryStatusDetail.getStatus();
            String depAirport = ancillaryStatusDetail.getDepAirport();
            String arrAirport = ancillaryStatusDetail.getArrAirport();
            String paxName = ancillaryStatusDetail.getPaxName();
            String platformOrder = ancillaryStatusDetail.getPlatformOrder();
            String seatNo = ancillaryStatusDetail.getSeatNo();
            List<MerchantCheckinSeatItem> merchantCheckinSeatItems = checkinSeatItemMap.getOrDefault(platformOrder, Collections.emptyList());
            merchantCheckinSeatItems.forEach(checkinSeatItem-> {
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        // The segment and passenger lookups happen inside the task, so an
                        // exception from either one goes to the catch below.
                        OrderSegment orderSegment = orderSegmentIdMap.get(checkinSeatItem.getSegmentNo());
                        String passengerName = passengerIdMap.get(checkinSeatItem.getPassengerNo());
                        // Example: with productType equal to the SEAT name, a check-in item for
                        // the same route and passenger is skipped because its item type differs.
                        if(depAirport.equals(orderSegment.getDepAirportCode())&&arrAirport.equals(orderSegment.getArrAirportCode())&&paxName.equals(passengerName)
                                &&finalCheckinSeatItemType==checkinSeatItem.getCheckinSeatItemType()){//更新值机选座子项中状态
                            Integer checkinSeatOrderItemStatus = null;
                            if(SubmitAncillaryStatusRequestTypeEnum.OUT.getCode().equals(requestType)){
                                if(status == SubmitAncillaryStatusAncillaryStatusEnum.OUT_SUCCESS.getCode()){//出票成功
                                    checkinSeatItem.setStatus(OrderStatusEnum.ISSUED.getSupplierOrderCode());
                                    checkinSeatOrderItemStatus = OrderStatusEnum.ISSUED.getProductOrderCode();
                                }else if(status == SubmitAncillaryStatusAncillaryStatusEnum.OUT_FAIL.getCode()){//出票失败
                                    checkinSeatItem.setStatus(OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode());
                                    checkinSeatOrderItemStatus = OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode();
                                }
                            }
                            if(SubmitAncillaryStatusRequestTypeEnum.CANCEL.getCode().equals(requestType)){
                                if(status == SubmitAncillaryStatusAncillaryStatusEnum.CANCEL_SUCCESS.getCode()){//取消成功
                                    checkinSeatItem.setStatus(OrderStatusEnum.CLOSED.getSupplierOrderCode());
                                    checkinSeatOrderItemStatus = OrderStatusEnum.CLOSED.getProductOrderCode();
                                }
                            }
                           // isNoneBlank with one argument works like isNotBlank. The seat is
                           // applied whatever the request type or status, so a cancellation that
                           // carries a seat number also rewrites the row and column.
                           if(StringUtils.isNoneBlank(seatNo)){
                               SeatRowColumnInfo seatRowColumnInfo = getSeatRowColumn(seatNo);//行列
                               // A seat number that does not parse leaves the stored row and
                               // column as they were.
                               if(seatRowColumnInfo!=null){//更新座位行列
                                   checkinSeatItem.setSeatMapRow(seatRowColumnInfo.getSeatRow());
                                   checkinSeatItem.setSeatMapColumn(seatRowColumnInfo.getSeatColumn());
                               }
                           }
                            checkinSeatItem.setUpdateTime(LocalDateTime.now());
                            merchantCheckinSeatItemService.updateById(checkinSeatItem);
                            // The product item key also includes the item type and the seat type,
                            // both copied from the merchant item.
                            LambdaQueryWrapper<CheckinSeatOrderItem> wrapper = new LambdaQueryWrapper<CheckinSeatOrderItem>()
                                    .eq(CheckinSeatOrderItem::getCheckinSeatOrderNo, checkinSeatItem.getMerchantCheckinSeatOrderNo())
                                    .eq(CheckinSeatOrderItem::getPassengerNo, checkinSeatItem.getPassengerNo())
                                    .eq(CheckinSeatOrderItem::getSegmentNo, checkinSeatItem.getSegmentNo())
                                    .eq(CheckinSeatOrderItem::getCheckinSeatItemType, checkinSeatItem.getCheckinSeatItemType())
                                    .eq(CheckinSeatOrderItem::getSeatType, checkinSeatItem.getSeatType())
                                    .eq(CheckinSeatOrderItem::getLogicalDelete, 0);
                            CheckinSeatOrderItem checkinSeatOrderItem = checkinSeatOrderItemService.getOne(wrapper);
                            if(!ObjectUtil.isEmpty(checkinSeatOrderItem)&&checkinSeatOrderItemStatus != null) {//更新产商品值机选座子项中状态
                                checkinSeatOrderItem.setUpdateTime(LocalDateTime.now());
                                checkinSeatOrderItem.setStatus(checkinSeatOrderItemStatus);
                                checkinSeatOrderItemService.updateById(checkinSeatOrderItem);
                            }
                        }
                    } catch (Exception e) {
                        log.error("【checkInSeat】update is error,ancillaryStatusDetail={},checkinSeatItem={}",JSON.toJSONString(ancillaryStatusDetail),JSON.toJSONString(checkinSeatItem),e);
                    }

                });
                futures.add(future);
            });

        });
        // Same join as in baggage; the roll-up in updateStatus depends on it having completed.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Maps segmentId to segment for the items' non-blank segmentNo values, using one query. It
     * never returns null, and when two rows share a segmentId the first one listed is kept.
     */
    @NotNull
    private Map<String, OrderSegment> buildOrderSegmentIdMap(List<MerchantCheckinSeatItem> checkinSeatItemList) {
        Set<String> segmentNoSet = checkinSeatItemList.stream().filter(e->StringUtils.isNotBlank(e.getSegmentNo())).map(MerchantCheckinSeatItem::getSegmentNo).collect(Collectors.toSet());
        Map<String, OrderSegment> orderSegmentIdMap;
        // Skips the query when no item has a segment number, so no empty IN list is sent.
        if(!segmentNoSet.isEmpty()){
            List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>()
                    .in(OrderSegment::getSegmentId, segmentNoSet));
            orderSegmentIdMap = orderSegmentList.stream().collect(Collectors.toMap(
                    OrderSegment::getSegmentId,
                    Function.identity(),
                    (oldValue, newValue) -> oldValue
            ));
        }else {
            orderSegmentIdMap = new HashMap<>();
        }
        return orderSegmentIdMap;
    }

    /**
     * Groups segments by flightId for the baggage items' non-blank flightNo values, using one
     * query. It never returns null, and unlike the segment map each key holds every segment with
     * that flight id.
     */
    @NotNull
    private Map<String, List<OrderSegment>> buildOrderFlightIdMap(List<MerchantBaggageItem> merchantBaggageItemList) {
        // This empty map is always replaced by one of the two branches below.
        Map<String, List<OrderSegment>> result = Collections.emptyMap();
        Set<String> flightNoSet = merchantBaggageItemList.stream().filter(e->StringUtils.isNoneBlank(e.getFlightNo())).map(MerchantBaggageItem::getFlightNo).collect(Collectors.toSet());//航段
        if(!flightNoSet.isEmpty()){
            List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>()
                    .in(OrderSegment::getFlightId, flightNoSet));
            result = orderSegmentList.stream().collect(Collectors.groupingBy(OrderSegment::getFlightId));
        }else {
            result = new HashMap<>();
        }
        return result;
    }

    /**
     * Returns null, not an empty map, for an empty or null id set; callers test the result with
     * CollectionUtil.isEmpty, which accepts null. Otherwise it maps passengerId to
     * 'lastName/firstName' and keeps the first row for a repeated id. Ids with no passenger row
     * are absent, so looking them up later gives null, which never equals a paxName.
     */
    private Map<String, String> buildPassengerIdMap(Set<String> passengerNoSet) {
        if(CollectionUtil.isEmpty(passengerNoSet)){return  null;}
        List<OrderPassenger> passengerList = iOrderPassengerService.list(new LambdaQueryWrapper<OrderPassenger>()
                .in(OrderPassenger::getPassengerId, passengerNoSet));
        return passengerList.stream().collect(Collectors.toMap(
                OrderPassenger::getPassengerId,
                p -> p.getLastName() + "/" + p.getFirstName(),
                (existingValue, newValue) -> existingValue
        ));
    }

    /**
     * Splits a seat number into row digits and one upper-case column letter, and the whole string
     * must match. '12C' gives row '12' and column 'C', while '12c', 'C12' and '12AB' give null.
     * Any exception, such as the one from a null seat number, also gives null.
     */
    private SeatRowColumnInfo getSeatRowColumn(String seatNo) {
        try {
            Pattern pattern = Pattern.compile("(\\d+)([A-Z])");
            Matcher matcher = pattern.matcher(seatNo);
            if (!matcher.matches()) {
                return null;
            }
            // The row stays a string, so leading zeros are kept: '07A' gives row '07'.
            String seatRow = matcher.group(1);
            String seatColumn = matcher.group(2);

            SeatRowColumnInfo seatRowColumn = SeatRowColumnInfo.builder()
                    .seatRow(seatRow)
                    .seatColumn(seatColumn)
                    .build();
            return seatRowColumn;
        }catch (Exception e){
            return null;
        }
    }

}
