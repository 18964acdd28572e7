/*
 * Persists and reads ancillary bundle orders attached to a flight order: one header row per bundle
 * order, plus item rows linked to it by the bundle order number. Pre-sale writes are guarded by
 * the general order's status. allowAgainAction only reports that guard, while create and reset
 * throw ReservationException when it trips. Creation first soft-deletes the active bundle order of
 * the same pre-/after-sale kind, then inserts the new items and header, so repeated calls replace
 * that bundle rather than add to it. Nothing here removes rows physically: deletion is the
 * logicalDelete flag set to 1, and status updates and reads touch only rows where it is still 0.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.airytrip.enums.AncillaryBundleTypeEnum;
import com.pribedor.airytrip.enums.ServiceBundleItemTypeEnum;
import com.pribedor.airytrip.util.GsonUtils;
import com.pribedor.ancillary.model.dto.ancillaryBundle.Bundle;
import com.pribedor.ancillary.model.dto.ancillaryBundle.PackageItem;
import com.pribedor.flight.reservation.dao.AncillaryBundleOrderItemMapper;
import com.pribedor.flight.reservation.dao.AncillaryBundleOrderMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrder;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrderItem;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.basic.AncillaryBundle;
import com.pribedor.flight.reservation.model.enums.OrderChannelEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.exception.ReservationException;
import com.pribedor.flight.reservation.model.req.AncillaryBundleOrderReq;
import com.pribedor.flight.reservation.model.req.CheckAncillaryBundleOrderAgainActionReq;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component whose three write methods each run in one transaction rolled back on any
 * Exception, so header and item changes commit or fail together.
 */
@Component
public class AncillaryBundleDomainRepository {
    private static final Logger log = LoggerFactory.getLogger(AncillaryBundleDomainRepository.class);
    @Autowired
    private AncillaryBundleOrderMapper ancillaryBundleOrderMapper;
    @Autowired
    private AncillaryBundleOrderItemMapper ancillaryBundleOrderItemMapper;
    @Autowired
    private IAncillaryBundleOrderItemService ancillaryBundleOrderItemService;

    @Autowired
    private IOrderPassengerService orderPassengerService;

    /**
     * Marker placed between the flight order number and the sequence in bundle order numbers built
     * by createAncillaryBundleOrder.
     */
    private static final String ANCILLARY_BUNDLE_PREFIX = "ABD";
    /**
     * Prefix of each item's ancillaryBundleNo, followed by a UUIDGenerator value, so item numbers
     * do not depend on the count used for bundle order numbers.
     */
    private static final String ANCILLARY_BUNDLE_ITEM_PREFIX = "ABIP";


    @Autowired
    private IOrderGeneralService orderGeneralService;

    /**
     * General-order status codes from payment success onward, plus closed. While the flight order
     * holds any of them, pre-sale bundle changes are refused by allowAgainAction,
     * createAncillaryBundleOrder and resetAncillaryBundleOrder.
     */
    private static final List<Integer> finalStatusList = Arrays.asList(OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(), OrderStatusEnum.ISSUING.getGeneralOrderCode(),
        OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode(), OrderStatusEnum.ISSUED.getGeneralOrderCode(),
        OrderStatusEnum.CLOSED.getGeneralOrderCode());

    /**
     * Returns true for after-sale requests without reading the order. For pre-sale requests it
     * loads the general order by number and returns false when that order's status is in
     * finalStatusList. createAncillaryBundleOrder repeats the same check, so a caller that skips
     * this method gets an exception instead of a write.
     */
    public boolean allowAgainAction(CheckAncillaryBundleOrderAgainActionReq request) {
        if (!request.isAfterSale()) {
            OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, request.getOrderNo()).one();
            if (finalStatusList.contains(one.getOrderStatus())) {
                log.warn("已经支付的订单不允许再次操作售前辅营 orderNo:{}",request.getOrderNo());
                return false;
            }
        }
        return true;
    }


    /**
     * Writes a new bundle order and its items for a flight order and returns the generated bundle
     * order number, which every new item also carries. The steps run in order: status guard,
     * soft-delete of the previous active bundle of the same sale type, numbering, item batch save,
     * then header insert.
     */
    @Transactional(rollbackFor = Exception.class)
    public String createAncillaryBundleOrder(AncillaryBundleOrderReq ancillaryBundleOrderReq) {
        String orderNo = ancillaryBundleOrderReq.getOrderNo();
        String bizNo = ancillaryBundleOrderReq.getBizNo();
        Boolean isAfterSale = ancillaryBundleOrderReq.getIsAfterSale();
        // Only pre-sale requests are guarded, so after-sale bundles can still be created once the
        // order is paid.
        if (!isAfterSale) {
            OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
            if (finalStatusList.contains(one.getOrderStatus())) {
                log.info("已经支付的订单不允许再次操作售前辅营 orderNo:{}",orderNo);
                throw new ReservationException("could not change this order's product");
            }
        }
        //  查询当前订单下未删除且售前/售后类型相同的辅营订单
        AncillaryBundleOrder ancillaryBundleOrder = ancillaryBundleOrderMapper.selectOne(new LambdaQueryWrapper<AncillaryBundleOrder>().eq(AncillaryBundleOrder::getOrderNo, orderNo)
            .eq(AncillaryBundleOrder::getIsAfterSale, isAfterSale ? 1 : 0)
            .eq(AncillaryBundleOrder::getLogicalDelete, 0));
        // The previous active bundle of the same sale type and all its items are flagged deleted
        // before the new one is written. Being in the same transaction, the replacement is undone
        // if the later inserts fail.
        if (ancillaryBundleOrder != null && StringUtils.isNotEmpty(ancillaryBundleOrder.getAncillaryBundleOrderNo())) {
            //  如果存在则删除掉
            AncillaryBundleOrder bundleOrder = new AncillaryBundleOrder();
            bundleOrder.setLogicalDelete(1);
            // The blank entity carries only logicalDelete, so under MyBatis-Plus's default
            // non-null update strategy no other column of the matched rows is touched.
            ancillaryBundleOrderMapper.update(bundleOrder, new LambdaUpdateWrapper<AncillaryBundleOrder>().eq(AncillaryBundleOrder::getOrderNo, orderNo)
                .eq(AncillaryBundleOrder::getAncillaryBundleOrderNo, ancillaryBundleOrder.getAncillaryBundleOrderNo()));

            //  根据辅营订单号将itemOrder子项目信息删除
            AncillaryBundleOrderItem ancillaryBundleOrderItem = new AncillaryBundleOrderItem();
            ancillaryBundleOrderItem.setLogicalDelete(1);
            ancillaryBundleOrderItemMapper.update(ancillaryBundleOrderItem, new LambdaUpdateWrapper<AncillaryBundleOrderItem>()
                .eq(AncillaryBundleOrderItem::getOrderNo, orderNo)
                .eq(AncillaryBundleOrderItem::getAncillaryBundleOrderNo, ancillaryBundleOrder.getAncillaryBundleOrderNo()));
        }

        //  查询总共有多少个子订单 当前订单件数 + 1
        Long selectCount = ancillaryBundleOrderMapper.selectCount(new LambdaQueryWrapper<AncillaryBundleOrder>().eq(AncillaryBundleOrder::getOrderNo, orderNo));
        // The count has no logicalDelete or sale-type filter, so deleted and after-sale rows still
        // count and a replacement always gets a fresh sequence. Example: order F123 with two
        // earlier bundle rows gives count 2, countAddOne 3 and the number F123ABD03.
        Long countAddOne = selectCount + 1l;
        String ancillaryBundleOrderUUID = orderNo + ANCILLARY_BUNDLE_PREFIX + "0" + countAddOne;

        //  packageSelection -> packageItem 封装子项目ItemOrder信息
        List<AncillaryBundleOrderItem> ancillaryBundleOrderItemList = new ArrayList<>();
        // With a null or empty bundle list no items are saved, and orderProfit below stays zero.
        if (CollectionUtil.isNotEmpty(ancillaryBundleOrderReq.getBundleList())) {
            ancillaryBundleOrderItemList = ancillaryBundleOrderReq.getBundleList().stream().map(ancillaryBundle -> {
                AncillaryBundleOrderItem ancillaryBundleOrderItem = new AncillaryBundleOrderItem();
                ancillaryBundleOrderItem.setOrderNo(orderNo);
                ancillaryBundleOrderItem.setBizNo(bizNo);
                ancillaryBundleOrderItem.setAncillaryBundleNo(ANCILLARY_BUNDLE_ITEM_PREFIX + UUIDGenerator.getUUID());
                //  设置子项目对应的套餐订单号
                ancillaryBundleOrderItem.setAncillaryBundleOrderNo(ancillaryBundleOrderUUID);
                // Items and header both start at INITIALIZED's product code, and
                // alterAncillaryBundleOrder later moves them together.
                ancillaryBundleOrderItem.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
                //  辅营类型
                ancillaryBundleOrderItem.setBundleCategory(ancillaryBundle.getBundleCategory().name());
                //  辅营供应商原始订单号 AirYTrip
                ancillaryBundleOrderItem.setBundleCategoryOrderNo(ancillaryBundle.getBundleCategoryOrderNo());
                //  子产品明细规格描述 AirYTrip
                ancillaryBundleOrderItem.setBundleSpecifications(ancillaryBundle.getBundleSpecifications());
                //  子产品明细规则 AirYTrip
                PackageItem packageItem = ancillaryBundle.getRuleDetailMap();
                //  将子产品规则转为JSON存储
                ancillaryBundleOrderItem.setRuleDetailMap(GsonUtils.toJson(packageItem));
                //  售价取AirYTrip返回的售价
                ancillaryBundleOrderItem.setCostPrice(BigDecimalUtil.customRound(ancillaryBundle.getCostPrice(), 2));
                // Every amount goes through BigDecimalUtil.customRound with scale 2 before
                // storage, so later sums work on two-decimal values.
                ancillaryBundleOrderItem.setMarkUpPrice(BigDecimalUtil.customRound(ancillaryBundle.getMarkUpPrice(), 2));
                ancillaryBundleOrderItem.setSalePrice(BigDecimalUtil.customRound(ancillaryBundle.getSalePrice(), 2));
                // The per-person price comes from the item's rule rather than the bundle itself,
                // so getRuleDetailMap must not be null here.
                ancillaryBundleOrderItem.setPerPersonItemPrice(BigDecimalUtil.customRound(packageItem.getSalesDiscountPrice(), 2));
                ancillaryBundleOrderItem.setItemProfit(BigDecimalUtil.customRound(ancillaryBundle.getItemProfit(), 2));
                ancillaryBundleOrderItem.setCreateUser("ADMIN");
                ancillaryBundleOrderItem.setCreateTime(LocalDateTime.now());
                ancillaryBundleOrderItem.setLogicalDelete(0);
                return ancillaryBundleOrderItem;
            }).collect(Collectors.toList());

            // saveBatch runs inside this method's transaction. If the header insert below fails,
            // these items roll back with it.
            ancillaryBundleOrderItemService.saveBatch(ancillaryBundleOrderItemList);
        }

        AncillaryBundleOrder ancillaryBundleEntity = new AncillaryBundleOrder();
        ancillaryBundleEntity.setAncillaryBundleOrderNo(ancillaryBundleOrderUUID);
        ancillaryBundleEntity.setOrderNo(ancillaryBundleOrderReq.getOrderNo());
        ancillaryBundleEntity.setBizNo(bizNo);
        //  付款单号初始为空
        ancillaryBundleEntity.setPaymentNo("");
        ancillaryBundleEntity.setBundleType(ancillaryBundleOrderReq.getBundleType().getCode());
        ancillaryBundleEntity.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
        ancillaryBundleEntity.setIsAfterSale(isAfterSale ? 1 : 0);
        String channel;
        // After-sale bundles are tagged with the MMB channel and pre-sale ones with IN_FUNNEL;
        // none of the reads in this class filter on the channel.
        if (isAfterSale) {
            //  售后渠道
            channel = OrderChannelEnum.MMB.getValue();
        } else {
            channel = OrderChannelEnum.IN_FUNNEL.getValue();
        }
        ancillaryBundleEntity.setChannel(channel);
        //  货币币种
        ancillaryBundleEntity.setCurrency(ancillaryBundleOrderReq.getCurrency());
        //  汇率
        ancillaryBundleEntity.setExchangeRate(GsonUtils.toJson(ancillaryBundleOrderReq.getExchangeRate()));
        ancillaryBundleEntity.setTotalPromotionPrice(BigDecimalUtil.customRound(ancillaryBundleOrderReq.getTotalPromotionPrice(), 2));
        ancillaryBundleEntity.setTotalSalePrice(BigDecimalUtil.customRound(ancillaryBundleOrderReq.getTotalSalePrice(), 2));
        //  获取子项目利润相加之和
        BigDecimal orderProfit = ancillaryBundleOrderItemList.stream().map(AncillaryBundleOrderItem::getItemProfit).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Rounds the sum of already-rounded item profits; for example, 1.25 and 2.40 give 3.65,
        // and an order with no items gets 0.
        ancillaryBundleEntity.setOrderProfit(BigDecimalUtil.customRound(orderProfit, 2));

        Bundle bundleOrder = ancillaryBundleOrderReq.getBundleOrderRuleDetailMap();
        //  取bundleOrderRuleDetailMap->packages[0]->purchasePrice
        com.pribedor.ancillary.model.dto.ancillaryBundle.Package bundlePackage = bundleOrder.getPackages().get(0);
        // Only the first package is read, and get(0) is called without a size check, so the
        // request must carry at least one package.
        ancillaryBundleEntity.setPerPersonPrice(BigDecimalUtil.customRound(bundlePackage.getPurchasePrice(), 2));
        ancillaryBundleEntity.setRuleDetailMap(GsonUtils.toJson(bundleOrder));
        //  bundleOrderRuleDetailMap->packages[0]->salesDiscountPercentage
        ancillaryBundleEntity.setDiscountRate(bundlePackage.getSalesDiscountPercentage());
        //  出票时间取请求中的issueDateTime
        ancillaryBundleEntity.setIssuedTime(ancillaryBundleOrderReq.getIssueDateTime());
        ancillaryBundleEntity.setCreateUser("ADMIN");
        ancillaryBundleEntity.setCreateTime(LocalDateTime.now());
        ancillaryBundleEntity.setLogicalDelete(0);
        // The header is inserted last, after its items are saved, and shares their
        // ancillaryBundleOrderNo.
        ancillaryBundleOrderMapper.insert(ancillaryBundleEntity);

        return ancillaryBundleOrderUUID;
    }

    /**
     * 重置辅营订单数据-即删除订单及子项订单
     */
    @Transactional(rollbackFor = Exception.class)
    public String resetAncillaryBundleOrder(AncillaryBundleOrderReq ancillaryBundleOrderReq) {
        String orderNo = ancillaryBundleOrderReq.getOrderNo();
        // Unlike create, this guard applies whatever the request's isAfterSale says. Only the
        // pre-sale (isAfterSale 0) active bundle is looked up below, so after-sale bundles are
        // never reset here.
        OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
        if (finalStatusList.contains(one.getOrderStatus())) {
            log.info("已经支付的订单不允许再次操作售前辅营 orderNo:{}",orderNo);
            throw new ReservationException("could not change this order's product");
        }
        AncillaryBundleOrder existAncillaryBundleOrder = ancillaryBundleOrderMapper.selectOne(new LambdaQueryWrapper<AncillaryBundleOrder>().eq(AncillaryBundleOrder::getOrderNo, orderNo).eq(AncillaryBundleOrder::getIsAfterSale, 0).eq(AncillaryBundleOrder::getLogicalDelete, 0));
        log.info("resetAncillaryBundleOrder: {}", JSON.toJSONString(existAncillaryBundleOrder));

        // commons-lang3 ObjectUtils.isNotEmpty is true for any non-null entity, so this branch
        // runs whenever an active pre-sale bundle was found.
        if (ObjectUtils.isNotEmpty(existAncillaryBundleOrder)) {
            String ancillaryBundleOrderNo = existAncillaryBundleOrder.getAncillaryBundleOrderNo();
            // One timestamp is shared by the header and its items, so both soft-deletes carry the
            // same updateTime.
            LocalDateTime now = LocalDateTime.now();
            // 将套餐主项目订单删除
            AncillaryBundleOrder ancillaryBundleOrder = new AncillaryBundleOrder();
            ancillaryBundleOrder.setLogicalDelete(1);
            ancillaryBundleOrder.setUpdateTime(now);
            //  1.根据orderNo和辅营订单号更新AncillaryBundleOrder，标记为删除
            ancillaryBundleOrderMapper.update(ancillaryBundleOrder, new LambdaUpdateWrapper<AncillaryBundleOrder>().eq(AncillaryBundleOrder::getOrderNo, orderNo).eq(AncillaryBundleOrder::getAncillaryBundleOrderNo, ancillaryBundleOrderNo));

            // 将套餐子项目订单删除
            AncillaryBundleOrderItem ancillaryBundleOrderItem = new AncillaryBundleOrderItem();
            ancillaryBundleOrderItem.setLogicalDelete(1);
            ancillaryBundleOrderItem.setUpdateTime(now);
            //  2.根据orderNo和辅营订单号更新AncillaryBundleOrderItem，标记为删除
            ancillaryBundleOrderItemMapper.update(ancillaryBundleOrderItem, new LambdaUpdateWrapper<AncillaryBundleOrderItem>().eq(AncillaryBundleOrderItem::getOrderNo, orderNo).eq(AncillaryBundleOrderItem::getAncillaryBundleOrderNo, ancillaryBundleOrderNo));

            log.info("{} ancillaryBundle order has been reset", ancillaryBundleOrderNo);
            // The result is a plain message naming the reset bundle number; when nothing active
            // was found, the message names the flight order instead.
            return ancillaryBundleOrderNo + " ancillaryBundle order has been reset";

        }
        return orderNo + " No purchase ancillaryBundleOrderNo";
    }

    @Transactional(rollbackFor = Exception.class)
    public int alterAncillaryBundleOrder(String orderNo, OrderStatusEnum orderStatusEnum) {
        int productOrderStatus = orderStatusEnum.getProductOrderCode();

        //  1、更新当前orderNo下未删除的辅营订单状态
        AncillaryBundleOrder ancillaryBundleOrder = new AncillaryBundleOrder();
        // orderNo on the entity equals the wrapper's filter, so that column is rewritten with the
        // same value; only the status actually changes.
        ancillaryBundleOrder.setOrderNo(orderNo);
        ancillaryBundleOrder.setStatus(productOrderStatus);
        ancillaryBundleOrderMapper.update(ancillaryBundleOrder, new LambdaUpdateWrapper<AncillaryBundleOrder>().eq(AncillaryBundleOrder::getOrderNo, orderNo).eq(AncillaryBundleOrder::getLogicalDelete, 0));

        //  2、更新当前orderNo下未删除的子项目订单状态
        AncillaryBundleOrderItem ancillaryBundleOrderItem = new AncillaryBundleOrderItem();
        ancillaryBundleOrderItem.setOrderNo(orderNo);
        ancillaryBundleOrderItem.setStatus(productOrderStatus);
        ancillaryBundleOrderItemMapper.update(ancillaryBundleOrderItem, new LambdaUpdateWrapper<AncillaryBundleOrderItem>().eq(AncillaryBundleOrderItem::getOrderNo, orderNo).eq(AncillaryBundleOrderItem::getLogicalDelete, 0));

        return 200;
    }


    /**
     * Builds one response per non-deleted header, then loads the order's non-deleted items and
     * attaches each to the header with the same bundle order number. Headers come back in the
     * order the mapper returns them.
     */
    public List<com.pribedor.flight.reservation.model.resp.AncillaryBundleOrder> getAncillaryBundleOrder(String orderNo) {
        List<com.pribedor.flight.reservation.model.resp.AncillaryBundleOrder> ancillaryBundleOrderRespList = new ArrayList<>();
        //  1、查询未删除的订单主信息
        List<AncillaryBundleOrder> serviceOrderList = ancillaryBundleOrderMapper.selectList(new LambdaQueryWrapper<AncillaryBundleOrder>().eq(AncillaryBundleOrder::getOrderNo, orderNo).eq(AncillaryBundleOrder::getLogicalDelete, 0));
        serviceOrderList.stream().forEach(ancillaryBundleOrder -> {
            com.pribedor.flight.reservation.model.resp.AncillaryBundleOrder ancillaryBundleOrderResp = new com.pribedor.flight.reservation.model.resp.AncillaryBundleOrder();
            ancillaryBundleOrderResp.setOrderNo(ancillaryBundleOrder.getOrderNo());
            ancillaryBundleOrderResp.setBundleType(AncillaryBundleTypeEnum.getEnum(ancillaryBundleOrder.getBundleType()));
            // fromProductOrderCode maps the stored product code back to an enum and exposes its
            // name, reversing the getProductOrderCode used when writing.
            ancillaryBundleOrderResp.setStatus(OrderStatusEnum.fromProductOrderCode(ancillaryBundleOrder.getStatus()).name());
            ancillaryBundleOrderResp.setAncillaryBundleOrderNo(ancillaryBundleOrder.getAncillaryBundleOrderNo());
            ancillaryBundleOrderResp.setCurrency(ancillaryBundleOrder.getCurrency());
            ancillaryBundleOrderResp.setPerPersonPrice(ancillaryBundleOrder.getPerPersonPrice());
            ancillaryBundleOrderResp.setTotalPromotionPrice(ancillaryBundleOrder.getTotalPromotionPrice());
            ancillaryBundleOrderResp.setTotalSalePrice(ancillaryBundleOrder.getTotalSalePrice());
            // Parses back into a Bundle the JSON that create stored from the request's
            // bundleOrderRuleDetailMap.
            ancillaryBundleOrderResp.setBundleOrderRuleDetailMap(GsonUtils.fromJson(ancillaryBundleOrder.getRuleDetailMap(), Bundle.class));
            ancillaryBundleOrderRespList.add(ancillaryBundleOrderResp);
        });

        //  2、查询未删除的子项目订单
        List<AncillaryBundle> bundleList = new ArrayList<>();
        List<AncillaryBundleOrderItem> baggageOrderItemList = ancillaryBundleOrderItemMapper.selectList(new LambdaQueryWrapper<AncillaryBundleOrderItem>().eq(AncillaryBundleOrderItem::getOrderNo, orderNo).eq(AncillaryBundleOrderItem::getLogicalDelete, 0));
        baggageOrderItemList.stream().forEach(ancillaryBundleOrderItem -> {
            AncillaryBundle ancillaryBundleOrderItemResp = new AncillaryBundle();
            ancillaryBundleOrderItemResp.setAncillaryBundleNo(ancillaryBundleOrderItem.getAncillaryBundleNo());
            // valueOf reverses the name() stored at creation; a stored category that is not a
            // ServiceBundleItemTypeEnum constant throws IllegalArgumentException.
            ancillaryBundleOrderItemResp.setBundleCategory(ServiceBundleItemTypeEnum.valueOf(ancillaryBundleOrderItem.getBundleCategory()));
            ancillaryBundleOrderItemResp.setAncillaryBundleOrderNo(ancillaryBundleOrderItem.getAncillaryBundleOrderNo());
            ancillaryBundleOrderItemResp.setStatus(OrderStatusEnum.fromProductOrderCode(ancillaryBundleOrderItem.getStatus()).name());
            ancillaryBundleOrderItemResp.setPerPersonItemPrice(ancillaryBundleOrderItem.getPerPersonItemPrice());
            ancillaryBundleOrderItemResp.setSalePrice(ancillaryBundleOrderItem.getSalePrice());
            ancillaryBundleOrderItemResp.setPromotionPrice(ancillaryBundleOrderItem.getPromotionPrice());
            ancillaryBundleOrderItemResp.setRuleDetailMap(GsonUtils.fromJson(ancillaryBundleOrderItem.getRuleDetailMap(), PackageItem.class));
            bundleList.add(ancillaryBundleOrderItemResp);
        });

        //  3、按辅营订单号将子项目挂到对应的订单上
        Map<String, List<AncillaryBundle>> map = bundleList.stream().collect(Collectors.groupingBy(AncillaryBundle::getAncillaryBundleOrderNo, Collectors.toList()));
        ancillaryBundleOrderRespList.stream().forEach(serviceOrderResp -> {
            // A header with no active items gets null from map.get here, not an empty list.
            List<AncillaryBundle> bundleListResp = map.get(serviceOrderResp.getAncillaryBundleOrderNo());
            serviceOrderResp.setAncillaryBundleList(bundleListResp);
        });
        return ancillaryBundleOrderRespList;
    }
}
