/*
 * Reads and updates the ancillary sub-orders attached to a flight order: baggage, check-in seat,
 * insurance, service package, bundle and extra orders. Each is stored as an order row with item
 * rows, and baggage, check-in seat, insurance and extra orders also have merchant order and item
 * rows. Query methods build response models from these rows, find sub-orders of issued or ad-paid
 * orders whose stored status is not yet final, and look up payment or insurance details. A status
 * change is applied either to every live sub-order of an order or, in after-sale mode, to the one
 * sub-order picked by a prefix found in its number. A shared static list of settled status codes,
 * filled in afterPropertiesSet, lets each status writer ignore repeated payment messages;
 * checkAlterAncillaryOrderStatus is a separate read-only check that alterAncillaryOrderStatus does
 * not call itself.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.pribedor.airytrip.enums.ServicePackageTypeEnum;
import com.pribedor.flight.reservation.dao.AncillaryBundleOrderItemMapper;
import com.pribedor.flight.reservation.dao.AncillaryBundleOrderMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderItemMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderItemMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.ExtraOrderItemMapper;
import com.pribedor.flight.reservation.dao.ExtraOrderMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantBaggageItemMapper;
import com.pribedor.flight.reservation.dao.MerchantBaggageOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatItemMapper;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantExtraItemMapper;
import com.pribedor.flight.reservation.dao.MerchantExtraOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderItemMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderMapper;
import com.pribedor.flight.reservation.domain.adpayment.IOrderAdService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.AdOrderWithGeneralAndFlight;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrder;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrderItem;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.ExtraOrder;
import com.pribedor.flight.reservation.entity.ExtraOrderItem;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.MerchantExtraItem;
import com.pribedor.flight.reservation.entity.MerchantExtraOrder;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderGeneralWithFlight;
import com.pribedor.flight.reservation.entity.ServiceOrderItem;
import com.pribedor.flight.reservation.model.basic.CheckinSeat;
import com.pribedor.flight.reservation.model.basic.Insurance;
import com.pribedor.flight.reservation.model.basic.Service;
import com.pribedor.flight.reservation.model.enums.AncillaryOrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.BaggageCategoryEnum;
import com.pribedor.flight.reservation.model.enums.CheckinSeatTypeEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ServiceProductTypeEnum;
import com.pribedor.flight.reservation.model.req.AncillaryOrderRealTimeReq;
import com.pribedor.flight.reservation.model.req.AncillaryOrderReq;
import com.pribedor.flight.reservation.model.resp.AncillaryOrder;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderInfo;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderPayInfo;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderRealTimeInfo;
import com.pribedor.flight.reservation.model.resp.AncillaryOrderTypeInfo;
import com.pribedor.flight.reservation.model.resp.BaggageOrder;
import com.pribedor.flight.reservation.model.resp.CheckinSeatOrder;
import com.pribedor.flight.reservation.model.resp.InsuranceOrder;
import com.pribedor.flight.reservation.model.resp.ServiceOrder;
import com.pribedor.flight.reservation.model.resp.UnissuedAncillaryOrderResp;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * Spring singleton that holds every mapper for the six ancillary families. It implements
 * InitializingBean so that afterPropertiesSet can fill finalStatusList once injection is done and
 * before any status write runs.
 */
@Component
public class AncillaryDomainRepository implements InitializingBean {


    private static final Logger log = LoggerFactory.getLogger(AncillaryDomainRepository.class);

    /**
     * Mapper for the customer-side baggage order rows. Every read in this class adds
     * logical_delete = 0, so soft-deleted rows are never returned or updated through a query.
     */
    @Autowired
    private BaggageOrderMapper baggageOrderMapper;

    /**
     * Mapper for baggage item rows. They are linked to their order by baggage_order_no, and status
     * writes copy the order's product status onto every item with that number.
     */
    @Autowired
    private BaggageOrderItemMapper baggageOrderItemMapper;

    /**
     * Merchant-side baggage item rows. They are found by merchant_baggage_order_no, which is
     * matched against the customer baggage order number, and they receive the supplier status
     * code, not the product code.
     */
    @Autowired
    private MerchantBaggageItemMapper merchantBaggageItemMapper;

    /**
     * Merchant baggage order rows, keyed by the same baggage_order_no as the customer row. Status
     * writes give them the supplier status code and the same pay and issue times.
     */
    @Autowired
    private MerchantBaggageOrderMapper merchantBaggageOrderMapper;

    /**
     * Check-in seat order rows. Their numbers are recognised by the CKI prefix wherever this class
     * dispatches on a sub-order number.
     */
    @Autowired
    private CheckinSeatOrderMapper checkinSeatOrderMapper;

    /**
     * Check-in seat item rows, linked by checkin_seat_order_no. The status query in
     * getAncillaryOrderStatus also filters these items on the requested status.
     */
    @Autowired
    private CheckinSeatOrderItemMapper checkinSeatOrderItemMapper;

    /**
     * Merchant check-in seat order rows, updated by checkin_seat_order_no with the supplier status
     * code.
     */
    @Autowired
    private MerchantCheckinSeatOrderMapper merchantCheckinSeatOrderMapper;

    /**
     * Merchant check-in seat item rows, matched through merchant_checkin_seat_order_no against the
     * customer check-in seat order number.
     */
    @Autowired
    private MerchantCheckinSeatItemMapper merchantCheckinSeatItemMapper;

    /**
     * Insurance order rows, recognised by the INS prefix. In the unissued report they are returned
     * in the protection-orders list.
     */
    @Autowired
    private InsuranceOrderMapper insuranceOrderMapper;

    /**
     * Insurance item rows, linked by insurance_order_no. realTimeAncillaryOrder queries this table
     * directly by order number and insurance type, without going through the order rows.
     */
    @Autowired
    private InsuranceOrderItemMapper insuranceOrderItemMapper;

    /**
     * Merchant insurance order rows, updated by insurance_order_no with the supplier status code
     * and the pay and issue times.
     */
    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;

    /**
     * Merchant insurance item rows, matched through merchant_insurance_order_no against the
     * customer insurance order number.
     */
    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;

    /**
     * Service package order rows, recognised by the SPG prefix. They have no merchant counterpart
     * here, so their status writes touch only the order and item tables.
     */
    @Autowired
    private ServiceOrderMapper serviceOrderMapper;

    /**
     * Service package item rows, linked by service_order_no. They carry the product status only.
     */
    @Autowired
    private ServiceOrderItemMapper serviceOrderItemMapper;

    /**
     * Bundle order rows, recognised by the ABD prefix. Unlike the other families, the unissued
     * checks treat a bundle as settled at PAYMENT_SUCCESS rather than ISSUED, and they do not
     * filter bundles on an after-sale flag.
     */
    @Autowired
    private AncillaryBundleOrderMapper ancillaryBundleOrderMapper;

    /**
     * Bundle item rows, linked by ancillary_bundle_order_no. No merchant tables exist for bundles
     * in this class.
     */
    @Autowired
    private AncillaryBundleOrderItemMapper ancillaryBundleOrderItemMapper;

    /**
     * Extra product order rows, recognised by the EXT prefix. Unlike the other families, their
     * default status query is built with a lambda wrapper.
     */
    @Autowired
    private ExtraOrderMapper extraOrderMapper;

    /**
     * Extra product item rows, linked by extra_order_no and given the product status code.
     */
    @Autowired
    private ExtraOrderItemMapper extraOrderItemMapper;

    /**
     * Merchant extra order rows, keyed by extra_order_no, which receive the supplier status code
     * and the pay and issue times.
     */
    @Autowired
    private MerchantExtraOrderMapper merchantExtraOrderMapper;

    /**
     * Merchant extra item rows, matched through merchant_extra_order_no against the customer extra
     * order number.
     */
    @Autowired
    private MerchantExtraItemMapper merchantExtraItemMapper;

    /**
     * Service for the main order table. It supplies the paged list of issued orders with flight
     * data and, through lambdaQuery, the main order status used by checkAlterAncillaryOrderStatus.
     */
    @Autowired
    private IOrderGeneralService orderGeneralService;

    /**
     * Service for ad payment orders. Its paid orders supply the single ancillary number that
     * unissuedAdpAncillaryOrder checks.
     */
    @Autowired
    private IOrderAdService orderAdService;

    /**
     * Type markers searched for with contains, not startsWith, so a marker anywhere in the number
     * selects the branch. Branches are tried in a fixed order (BG, CKI, INS, then SPG or ABD and
     * EXT), and the first hit wins. For example, INS77 fails the BG and CKI tests and takes the
     * insurance branch.
     */
    private static final String BAGGAGE_PREFIX = "BG";
    private static final String CHECKIN_SEAT_PREFIX = "CKI";
    private static final String INSURANCE_PREFIX = "INS";
    private static final String SERVICE_PREFIX = "SPG";
    private static final String BUNDLE_PREFIX = "ABD";
    private static final String EXTRA_PREFIX = "EXT";

    /**
     * Product status codes that count as at or past payment. It is static and empty until
     * afterPropertiesSet adds five codes. The status writers consult it only when the incoming
     * status is PAYMENT_SUCCESS, so a duplicate payment message cannot move a row back or reset
     * its pay time.
     */
    private static final List<Integer> finalStatusList = new ArrayList<>();

    /**
     * 查询子订单信息
     */
    public AncillaryOrder getAncillaryOrderStatus(AncillaryOrderReq ancillaryOrderReq) {
        // Builds the response from four families only: baggage, check-in seat, insurance and
        // service. Bundle and extra orders are not read here. Each family runs one query for its
        // order rows and then one item query per order row, so an order with three baggage rows
        // costs four baggage queries.
        AncillaryOrder ancillaryOrder = new AncillaryOrder();
        String orderNo = ancillaryOrderReq.getOrderNo();
        // The request's status enum is turned into its product code, and only rows stored with
        // exactly that code are returned. A request for ISSUED therefore leaves out rows that are
        // still ISSUING.
        int status = ancillaryOrderReq.getStatus().getProductOrderCode();
        List<BaggageOrder> baggageOrderRespList = new ArrayList<>();
        // Matches on order number, the exact product status code and logical_delete = 0. When
        // nothing matches, the forEach does nothing and the list set on the response is empty, not
        // null.
        List<com.pribedor.flight.reservation.entity.BaggageOrder> baggageOrderList = baggageOrderMapper.selectList(new QueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>().eq("order_no", orderNo).eq("status", status).eq("logical_delete", 0));
        baggageOrderList.stream().forEach(baggageOrder -> {
            BaggageOrder baggageOrderResp = new BaggageOrder();
            baggageOrderResp.setBaggageOrderNo(baggageOrder.getBaggageOrderNo());
            baggageOrderResp.setStatus(AncillaryOrderStatusEnum.fromValue(baggageOrder.getStatus()).toString());
            baggageOrderResp.setOrderNo(baggageOrder.getOrderNo());
            // The stored flags are numeric: 0 maps to false and any other value maps to true. For
            // example, included = 2 still reads as true.
            baggageOrderResp.setIncluded(baggageOrder.getIncluded() == 0 ? false : true);
            baggageOrderResp.setIsAfterSale(baggageOrder.getIsAfterSale() == 0 ? false : true);
            baggageOrderResp.setCurrency(baggageOrder.getCurrency());
            baggageOrderResp.setTotalPromotionPrice(baggageOrder.getTotalPromotionPrice());
            baggageOrderResp.setTotalSalePrice(baggageOrder.getTotalSalePrice());
            baggageOrderResp.setBaggageOrderRuleDetailMap(JSONObject.parseObject(baggageOrder.getRuleDetailMap(), Map.class));
            // Reads the product-package column. An empty value gives false, 1 gives true, and any
            // other number gives false, so only the exact value 1 marks the baggage as
            // ticket-self.
            baggageOrderResp.setIsTicketSelf(ObjectUtils.isEmpty(baggageOrder.getIsProductPackage()) ? false : baggageOrder.getIsProductPackage() == 1 ? true : false);
            List<com.pribedor.flight.reservation.model.basic.Baggage> baggageList = new ArrayList<>();
            // The baggage item query filters only on order number and deletion, not on status. All
            // live items of a matching baggage order are returned, while the check-in, insurance
            // and service item queries below also require the requested status.
            List<BaggageOrderItem> baggageOrderItemList = baggageOrderItemMapper.selectList(new QueryWrapper<BaggageOrderItem>().eq("baggage_order_no", baggageOrder.getBaggageOrderNo()).eq("logical_delete", 0));
            baggageOrderItemList.stream().forEach(baggageOrderItem -> {
                com.pribedor.flight.reservation.model.basic.Baggage baggageOrderItemResp = new com.pribedor.flight.reservation.model.basic.Baggage();
                baggageOrderItemResp.setBaggageNo(baggageOrderItem.getBaggageNo());
                baggageOrderItemResp.setBaggageOrderNo(baggageOrderItem.getBaggageOrderNo());
                baggageOrderItemResp.setFlightNo(baggageOrderItem.getFlightNo());
                baggageOrderItemResp.setSegmentNo(baggageOrderItem.getSegmentNo());
                baggageOrderItemResp.setPassengerNo(baggageOrderItem.getPassengerNo());
                // The stored category is looked up by its message through valueOfMsg, and the
                // response carries the enum constant name instead of the stored text.
                baggageOrderItemResp.setBaggageCategory(BaggageCategoryEnum.valueOfMsg(baggageOrderItem.getBaggageCategory()).name());
                baggageOrderItemResp.setBaggageSpecifications(baggageOrderItem.getBaggageSpecifications());
                baggageOrderItemResp.setStatus(AncillaryOrderStatusEnum.fromValue(baggageOrderItem.getStatus()).toString());
                baggageOrderItemResp.setRuleDetailMap(JSONObject.parseObject(baggageOrderItem.getRuleDetailMap(), Map.class));
                baggageOrderItemResp.setCostPrice(baggageOrderItem.getSalePrice());
                baggageOrderItemResp.setPromotionPrice(baggageOrderItem.getMarkUpPrice());
                baggageOrderItemResp.setSalePrice(baggageOrderItem.getPromotionPrice());
                baggageList.add(baggageOrderItemResp);
            });
            baggageOrderResp.setBaggageList(baggageList);
            baggageOrderRespList.add(baggageOrderResp);
        });
        ancillaryOrder.setBaggageOrderList(baggageOrderRespList);

        List<CheckinSeatOrder> checkinSeatOrderRespList = new ArrayList<>();
        // Same filter as the baggage query: the order number, the requested product status code
        // and only rows that are not deleted.
        List<com.pribedor.flight.reservation.entity.CheckinSeatOrder> checkinSeatOrderList = checkinSeatOrderMapper.selectList(new QueryWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder>().eq("order_no", orderNo).eq("status", status).eq("logical_delete", 0));
        checkinSeatOrderList.stream().forEach(checkinSeatOrder -> {
            CheckinSeatOrder checkinSeatOrderResp = new CheckinSeatOrder();
            checkinSeatOrderResp.setOrderNo(checkinSeatOrder.getOrderNo());
            checkinSeatOrderResp.setIsAfterSale(checkinSeatOrder.getIsAfterSale()==0 ? false : true);
            // The order status is the constant name from AncillaryOrderStatusEnum.fromValue,
            // applied to the stored numeric status.
            checkinSeatOrderResp.setStatus(AncillaryOrderStatusEnum.fromValue(checkinSeatOrder.getStatus()).name());
            checkinSeatOrderResp.setCheckinSeatOrderNo(checkinSeatOrder.getCheckinSeatOrderNo());
            checkinSeatOrderResp.setCurrency(checkinSeatOrder.getCurrency());
            checkinSeatOrderResp.setTotalPromotionPrice(checkinSeatOrder.getTotalPromotionPrice());
            checkinSeatOrderResp.setTotalSalePrice(checkinSeatOrder.getTotalSalePrice());
            checkinSeatOrderResp.setCheckinRuleDetailMap(JSONObject.parseObject(checkinSeatOrder.getRuleDetailMap(), Map.class));
            List<com.pribedor.flight.reservation.model.basic.CheckinSeat> checkinSeatList = new ArrayList<>();
            // Items are also filtered on the requested status. A check-in order whose items hold a
            // different code is still returned, but with an empty seat list.
            List<CheckinSeatOrderItem> checkinSeatOrderItemList = checkinSeatOrderItemMapper.selectList(new QueryWrapper<CheckinSeatOrderItem>().eq("checkin_seat_order_no", checkinSeatOrder.getCheckinSeatOrderNo()).eq("status", status).eq("logical_delete",0));
            checkinSeatOrderItemList.stream().forEach(checkinSeatOrderItem -> {
                com.pribedor.flight.reservation.model.basic.CheckinSeat checkinSeatItemResp = new CheckinSeat();
                checkinSeatItemResp.setCheckinNo(checkinSeatOrderItem.getCheckinSeatNo());
                checkinSeatItemResp.setPassengerNo(checkinSeatOrderItem.getPassengerNo());
                checkinSeatItemResp.setCheckinSeatType(CheckinSeatTypeEnum.valueOf(checkinSeatOrderItem.getCheckinSeatItemType()).name());
                checkinSeatItemResp.setSeatType(checkinSeatOrderItem.getSeatType());
                checkinSeatItemResp.setCheckinSeatOrderNo(checkinSeatOrderItem.getCheckinSeatOrderNo());
                checkinSeatItemResp.setRuleDetailMap(JSONObject.parseObject(checkinSeatOrderItem.getRuleDetailMap(), Map.class));
                checkinSeatItemResp.setCostPrice(checkinSeatOrderItem.getSalePrice());
                checkinSeatItemResp.setSalePrice(checkinSeatOrderItem.getSalePrice());
                checkinSeatItemResp.setPromotionPrice(checkinSeatOrderItem.getSalePrice());
                checkinSeatItemResp.setSegmentNo(checkinSeatOrderItem.getSegmentNo());
                checkinSeatItemResp.setRuleDetailMap(JSONObject.parseObject(checkinSeatOrderItem.getRuleDetailMap(), Map.class));
                checkinSeatList.add(checkinSeatItemResp);
            });
            checkinSeatOrderResp.setCheckinSeatList(checkinSeatList);
            checkinSeatOrderRespList.add(checkinSeatOrderResp);
        });
        ancillaryOrder.setCheckinSeatOrderList(checkinSeatOrderRespList);

        List<InsuranceOrder> insuranceOrderRespList = new ArrayList<>();
        // Insurance orders matching the order number and requested status. Their items below are
        // also filtered on that status.
        List<com.pribedor.flight.reservation.entity.InsuranceOrder> insuranceOrderList = insuranceOrderMapper.selectList(new QueryWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>().eq("order_no", orderNo).eq("status", status).eq("logical_delete", 0));
        insuranceOrderList.stream().forEach(insuranceOrder -> {
            InsuranceOrder insuranceOrderResp = new InsuranceOrder();
            insuranceOrderResp.setOrderNo(insuranceOrder.getOrderNo());
            insuranceOrderResp.setIsAfterSale(insuranceOrder.getIsAfterSale()==0 ? false : true);
            insuranceOrderResp.setStatus(AncillaryOrderStatusEnum.fromValue(insuranceOrder.getStatus()).name());
            insuranceOrderResp.setInsuranceOrderNo(insuranceOrder.getInsuranceOrderNo());
            insuranceOrderResp.setCurrency(insuranceOrder.getCurrency());
            insuranceOrderResp.setTotalPromotionPrice(insuranceOrder.getTotalPromotionPrice());
            insuranceOrderResp.setTotalSalePrice(insuranceOrder.getTotalSalePrice());
            insuranceOrderResp.setInsuranceOrderRuleDetailMap(JSONObject.parseObject(insuranceOrder.getRuleDetailMap(), Map.class));
            List<com.pribedor.flight.reservation.model.basic.Insurance> insuranceList = new ArrayList<>();
            // Items are linked by insurance_order_no, and they must also hold the requested status
            // and be not deleted.
            List<InsuranceOrderItem> insuranceOrderItemList = insuranceOrderItemMapper.selectList(new QueryWrapper<InsuranceOrderItem>().eq("insurance_order_no", insuranceOrder.getInsuranceOrderNo()).eq("status", status).eq("logical_delete", 0));
            insuranceOrderItemList.stream().forEach(insuranceOrderItem ->{
                com.pribedor.flight.reservation.model.basic.Insurance insuranceOrderItemResp = new Insurance();
                insuranceOrderItemResp.setInsuranceNo(insuranceOrderItem.getInsuranceNo());
                insuranceOrderItemResp.setPassengerNo(insuranceOrderItem.getPassengerNo());
                insuranceOrderItemResp.setInsuranceType(insuranceOrderItem.getInsuranceType());
                insuranceOrderItemResp.setInsuranceOrderNo(insuranceOrderItem.getInsuranceOrderNo());
                insuranceOrderItemResp.setStatus(AncillaryOrderStatusEnum.fromValue(insuranceOrderItem.getStatus()).name());
                insuranceOrderItemResp.setRuleDetailMap(JSONObject.parseObject(insuranceOrderItem.getRuleDetailMap(), Map.class));
                insuranceOrderItemResp.setCostPrice(insuranceOrderItem.getSalePrice());
                insuranceOrderItemResp.setSalePrice(insuranceOrderItem.getPromotionPrice());
                insuranceOrderItemResp.setPromotionPrice(insuranceOrderItem.getPromotionPrice());
                insuranceList.add(insuranceOrderItemResp);
            });
            insuranceOrderResp.setInsuranceList(insuranceList);
            insuranceOrderRespList.add(insuranceOrderResp);
        });
        ancillaryOrder.setInsuranceOrderList(insuranceOrderRespList);

        List<ServiceOrder> serviceOrderRespList = new ArrayList<>();
        // Service package orders matching the order number and requested status. The numeric
        // service type is turned into ServiceProductTypeEnum through fromCode.
        List<com.pribedor.flight.reservation.entity.ServiceOrder> serviceOrderList = serviceOrderMapper.selectList(new QueryWrapper<com.pribedor.flight.reservation.entity.ServiceOrder>().eq("order_no", orderNo).eq("status", status).eq("logical_delete", 0));
        serviceOrderList.stream().forEach(serviceOrder -> {
            ServiceOrder serviceOrderResp = new ServiceOrder();
            serviceOrderResp.setOrderNo(serviceOrder.getOrderNo());
            serviceOrderResp.setStatus(AncillaryOrderStatusEnum.fromValue(serviceOrder.getStatus()).name());
            serviceOrderResp.setServiceOrderNo(serviceOrder.getServiceOrderNo());
            serviceOrderResp.setServiceProductType(ServiceProductTypeEnum.fromCode(serviceOrder.getServiceType()));
            serviceOrderResp.setCurrency(serviceOrder.getCurrency());
            serviceOrderResp.setTotalPromotionPrice(serviceOrder.getTotalPromotionPrice());
            serviceOrderResp.setTotalSalePrice(serviceOrder.getTotalSalePrice());
            serviceOrderResp.setServiceOrderRuleDetailMap(JSONObject.parseObject(serviceOrder.getRuleDetailMap(), Map.class));
            List<com.pribedor.flight.reservation.model.basic.Service> serviceList = new ArrayList<>();
            // Service items must hold the requested status. Their category string is resolved with
            // ServicePackageTypeEnum.valueOf.
            List<ServiceOrderItem> serviceOrderItemList = serviceOrderItemMapper.selectList(new QueryWrapper<ServiceOrderItem>().eq("service_order_no", serviceOrder.getServiceOrderNo()).eq("status", status).eq("logical_delete", 0));
            serviceOrderItemList.stream().forEach(serviceOrderItem ->{
                Service serviceOrderItemResp = new Service();
                serviceOrderItemResp.setServiceNo(serviceOrderItem.getServiceNo());
                serviceOrderItemResp.setServiceCategory(ServicePackageTypeEnum.valueOf(serviceOrderItem.getServiceCategory()));
                serviceOrderItemResp.setServiceOrderNo(serviceOrderItem.getServiceOrderNo());
                serviceOrderItemResp.setStatus(AncillaryOrderStatusEnum.fromValue(serviceOrderItem.getStatus()).name());
                serviceOrderItemResp.setCostPrice(serviceOrderItem.getSalePrice());
                serviceOrderItemResp.setSalePrice(serviceOrderItem.getPromotionPrice());
                serviceOrderItemResp.setPromotionPrice(serviceOrderItem.getPromotionPrice());
                serviceOrderItemResp.setRuleDetailMap(JSONObject.parseObject(serviceOrderItem.getRuleDetailMap(), Map.class));
                serviceList.add(serviceOrderItemResp);
            });
            serviceOrderResp.setServiceList(serviceList);
            serviceOrderRespList.add(serviceOrderResp);
        });
        ancillaryOrder.setServiceOrderList(serviceOrderRespList);
        // All four lists are always set. A family with no matching rows comes back as an empty
        // list.
        return ancillaryOrder;
    }

    /**
     * 查询出票成功的订单,筛选出还没完成出票的ancillary订单
     */
    public List<UnissuedAncillaryOrderResp> findAllUnissued() {
        // 保存未完成出票的ancillary订单
        List<UnissuedAncillaryOrderResp> result = new ArrayList<>();
        // 分页查询已出票的订单
        int page = 0;
        // Issued orders are fetched in batches of 1000 rather than all at once. Results are
        // collected in memory across every batch.
        int pageSize = 1000;
        List<OrderGeneralWithFlight> batchGenerals;
        // The loop ends only on an empty batch, not on a short one. If the service returns 1000,
        // 1000 and 500 rows and then nothing, it makes four calls and checks 2500 orders.
        do {
            batchGenerals = orderGeneralService.listIssuedWithFlight(page, pageSize);
            // Stops as soon as a batch is null or empty, before page is advanced, so the final
            // empty page is requested only once.
            if (CollectionUtil.isEmpty(batchGenerals)) {
                break;
            }

            for (OrderGeneralWithFlight generalWithFlight : batchGenerals) {
                // Runs the per-order check. A null result means no tracked family has an unsettled
                // sub-order, and that order is left out of the report.
                UnissuedAncillaryOrderResp resp = this.unissuedAncillaryOrder(generalWithFlight.getOrderNo());
                if (resp != null) {
                    // The issue and departure times come from the main order joined with its
                    // flight, not from the sub-order rows.
                    resp.setIssuedTime(generalWithFlight.getIssuedTime());
                    resp.setDepartureTime(generalWithFlight.getDepartureTime());
                    result.add(resp);
                }
            }
            // The page index starts at 0 and grows by one per batch. The meaning of the index is
            // set by listIssuedWithFlight.
            page++;
        } while (!batchGenerals.isEmpty());

        // 获取adp 订单
        List<AdOrderWithGeneralAndFlight> adGeneralFlights = orderAdService.listPaySuccessWithGenerate();
        if (CollectionUtil.isNotEmpty(adGeneralFlights)) {
            for (AdOrderWithGeneralAndFlight adGeneralFlight : adGeneralFlights) {
                // The product number column holds a JSON array of strings, and only its first
                // element is used. An empty array makes get(0) throw, which ends the whole report.
                String productNo = JSON.parseArray(adGeneralFlight.getProductNo(), String.class).get(0);
                UnissuedAncillaryOrderResp resp = this.unissuedAdpAncillaryOrder(adGeneralFlight.getOrderNo(), productNo);
                if (resp != null) {
                    // unissuedAdpAncillaryOrder does not set relatedOrderNo, so for ad rows it is
                    // set here to the ad order number instead of the main order number.
                    resp.setRelatedOrderNo(adGeneralFlight.getAdOrderNo());
                    resp.setIssuedTime(adGeneralFlight.getIssuedTime());
                    resp.setDepartureTime(adGeneralFlight.getDepartureTime());
                    result.add(resp);
                }
            }
        }
        // Combines entries for issued orders and for ad orders in that order. It returns an empty
        // list, never null, when nothing is pending.
        return result;
    }

    /**
     * 获取未完成出票的ancillary订单
     */
    public UnissuedAncillaryOrderResp unissuedAncillaryOrder(String orderNo) {

        // 保存查询结果
        UnissuedAncillaryOrderResp unissuedAncillaryOrderResp = new UnissuedAncillaryOrderResp();

        // 查询行李订单 BaggageOrder
        List<com.pribedor.flight.reservation.entity.BaggageOrder> baggageOrders = baggageOrderMapper.selectList(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>()
                .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getOrderNo, orderNo)
                .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getIsAfterSale, 0)
                .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getLogicalDelete, 0));
        // Only baggage rows that are not after-sale and not deleted are checked. After-sale
        // baggage orders never appear in this report.
        if (CollectionUtil.isNotEmpty(baggageOrders)) {
            // Keeps rows whose product code does not map to ISSUED. Rows that are CLOSED or still
            // ISSUING are therefore reported as pending.
            List<com.pribedor.flight.reservation.entity.BaggageOrder> nonIssuedBaggageOrders = baggageOrders.stream()
                    .filter(item -> OrderStatusEnum.ISSUED != OrderStatusEnum.fromProductOrderCode(item.getStatus()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(nonIssuedBaggageOrders)) {
                List<AncillaryOrderInfo> nonIssuedBaggageOrderInfos = nonIssuedBaggageOrders.stream()
                        .map(item -> {
                            AncillaryOrderInfo info = new AncillaryOrderInfo();
                            info.setOrderNo(item.getBaggageOrderNo());
                            // The reported status is the product-order message of the stored code,
                            // not the enum name.
                            info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(item.getStatus()).getProductOrderMsg());
                            return info;
                        })
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(nonIssuedBaggageOrderInfos)) {
                    unissuedAncillaryOrderResp.setBaggageOrders(nonIssuedBaggageOrderInfos);
                }
            }
        }

        // 查询值机选座订单 CheckinSeatOrder
        List<com.pribedor.flight.reservation.entity.CheckinSeatOrder> checkinSeatOrders = checkinSeatOrderMapper.selectList(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder>()
                .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getOrderNo, orderNo)
                .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getIsAfterSale, 0)
                .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getLogicalDelete, 0));
        // Check-in seat orders use the same rule as baggage: they must not be after-sale and not
        // deleted, and any status other than ISSUED counts as pending.
        if (CollectionUtil.isNotEmpty(checkinSeatOrders)) {
            List<com.pribedor.flight.reservation.entity.CheckinSeatOrder> nonIssuedCheckinSeatOrders = checkinSeatOrders.stream()
                    .filter(item -> OrderStatusEnum.ISSUED != OrderStatusEnum.fromProductOrderCode(item.getStatus()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(nonIssuedCheckinSeatOrders)) {
                List<AncillaryOrderInfo> nonIssuedCheckinSeatOrderInfos = nonIssuedCheckinSeatOrders.stream()
                        .map(item -> {
                            AncillaryOrderInfo info = new AncillaryOrderInfo();
                            info.setOrderNo(item.getCheckinSeatOrderNo());
                            info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(item.getStatus()).getProductOrderMsg());
                            return info;
                        })
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(nonIssuedCheckinSeatOrderInfos)) {
                    unissuedAncillaryOrderResp.setCheckinSeatOrders(nonIssuedCheckinSeatOrderInfos);
                }
            }
        }

        // 查询保险订单 InsuranceOrder
        List<com.pribedor.flight.reservation.entity.InsuranceOrder> insuranceOrders = insuranceOrderMapper.selectList(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>()
                .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getOrderNo, orderNo)
                .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getIsAfterSale, 0)
                .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getLogicalDelete, 0));
        // Insurance orders follow the same rule but are stored in the protection-orders list of
        // the response.
        if (CollectionUtil.isNotEmpty(insuranceOrders)) {
            List<com.pribedor.flight.reservation.entity.InsuranceOrder> nonIssuedProtectionOrders = insuranceOrders.stream()
                    .filter(item -> OrderStatusEnum.ISSUED != OrderStatusEnum.fromProductOrderCode(item.getStatus()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(nonIssuedProtectionOrders)) {
                List<AncillaryOrderInfo> nonIssuedProtectionOrderInfos = nonIssuedProtectionOrders.stream()
                        .map(item -> {
                            AncillaryOrderInfo info = new AncillaryOrderInfo();
                            info.setOrderNo(item.getInsuranceOrderNo());
                            info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(item.getStatus()).getProductOrderMsg());
                            return info;
                        })
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(nonIssuedProtectionOrderInfos)) {
                    unissuedAncillaryOrderResp.setProtectionOrders(nonIssuedProtectionOrderInfos);
                }
            }
        }

        // 查询套餐订单 AncillaryBundleOrder
        List<AncillaryBundleOrder> ancillaryBundleOrders = ancillaryBundleOrderMapper.selectList(new LambdaQueryWrapper<AncillaryBundleOrder>()
                .eq(AncillaryBundleOrder::getOrderNo, orderNo)
                .eq(AncillaryBundleOrder::getLogicalDelete, 0));
        // Bundle orders are matched on order number and deletion only, with no after-sale filter.
        // Every live bundle row of the order is considered.
        if (CollectionUtil.isNotEmpty(ancillaryBundleOrders)) {
            // For bundles the settled state is PAYMENT_SUCCESS, not ISSUED. A bundle stored as
            // ISSUED is reported as pending here.
            List<AncillaryBundleOrder> nonIssuedBundleOrders = ancillaryBundleOrders.stream()
                    .filter(item -> OrderStatusEnum.PAYMENT_SUCCESS != OrderStatusEnum.fromProductOrderCode(item.getStatus()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(nonIssuedBundleOrders)) {
                List<AncillaryOrderInfo> nonIssuedBundleOrderInfos = nonIssuedBundleOrders.stream()
                        .map(item -> {
                            AncillaryOrderInfo info = new AncillaryOrderInfo();
                            info.setOrderNo(item.getAncillaryBundleOrderNo());
                            info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(item.getStatus()).getProductOrderMsg());
                            return info;
                        })
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(nonIssuedBundleOrderInfos)) {
                    unissuedAncillaryOrderResp.setAncillaryBundleOrders(nonIssuedBundleOrderInfos);
                }
            }
        }

        // 查询附加品订单 ExtraOrder
        List<ExtraOrder> extraOrders = extraOrderMapper.selectList(new LambdaQueryWrapper<ExtraOrder>()
                .eq(ExtraOrder::getOrderNo, orderNo)
                .eq(ExtraOrder::getIsAfterSale, 0)
                .eq(ExtraOrder::getLogicalDelete, 0));
        // Extra orders use the ISSUED rule with the after-sale and deletion filters. Service
        // package orders are not checked by this method.
        if (CollectionUtil.isNotEmpty(extraOrders)) {
            List<ExtraOrder> nonIssuedExtraOrders = extraOrders.stream()
                    .filter(item -> OrderStatusEnum.ISSUED != OrderStatusEnum.fromProductOrderCode(item.getStatus()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(nonIssuedExtraOrders)) {
                List<AncillaryOrderInfo> nonIssuedExtraOrderInfos = nonIssuedExtraOrders.stream()
                        .map(item -> {
                            AncillaryOrderInfo info = new AncillaryOrderInfo();
                            info.setOrderNo(item.getExtraOrderNo());
                            info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(item.getStatus()).getProductOrderMsg());
                            return info;
                        })
                        .collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(nonIssuedExtraOrderInfos)) {
                    unissuedAncillaryOrderResp.setExtraOrders(nonIssuedExtraOrderInfos);
                }
            }
        }

        // 如果所有子订单列表都为空才返回null
        if (unissuedAncillaryOrderResp.isAllAncillaryListsEmpty()) {
            // Returns null only when every list reports empty through isAllAncillaryListsEmpty.
            // Callers must handle null as "nothing pending".
            return null;
        }

        // The related order number is set only on a non-null result, and it is the main order
        // number passed in.
        unissuedAncillaryOrderResp.setRelatedOrderNo(orderNo);
        return unissuedAncillaryOrderResp;
    }

    /**
     * Checks the single sub-order named by ancillaryOrderNo within the given main order. It
     * returns a response with at most one entry, or null when there is no pending sub-order. The
     * bundle rule is PAYMENT_SUCCESS, as in unissuedAncillaryOrder, and SPG numbers are not
     * handled, so a service package number falls through every branch and gives null. Unlike the
     * full scan, none of these lookups filter on after-sale.
     */
    public UnissuedAncillaryOrderResp unissuedAdpAncillaryOrder(String orderNo, String ancillaryOrderNo) {

        // 保存查询结果
        UnissuedAncillaryOrderResp unissuedAncillaryOrderResp = new UnissuedAncillaryOrderResp();
        // A blank number skips every branch and ends in null. Otherwise the first marker found in
        // the number chooses the table.
        if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(BAGGAGE_PREFIX)) {
            // 查询行李订单 BaggageOrder
            com.pribedor.flight.reservation.entity.BaggageOrder baggageOrder = baggageOrderMapper.selectOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>()
                    .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getOrderNo, orderNo)
                    .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getBaggageOrderNo, ancillaryOrderNo)
                    .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getLogicalDelete, 0));
            // A number that matches no live row of this order gives null from selectOne, and the
            // method returns null as well.
            if (ObjectUtil.isNotNull(baggageOrder)) {
                // 只过滤出status不等于ISSUED的订单
                if (OrderStatusEnum.ISSUED != OrderStatusEnum.fromProductOrderCode(baggageOrder.getStatus())) {
                    // 创建新的响应对象
                    List<AncillaryOrderInfo> nonIssuedBaggageOrderInfos = new ArrayList<>();

                    // Builds the single entry from the sub-order's own number and the
                    // product-order message of its stored status.
                    AncillaryOrderInfo info = new AncillaryOrderInfo();
                    info.setOrderNo(baggageOrder.getBaggageOrderNo());
                    info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(baggageOrder.getStatus()).getProductOrderMsg());
                    nonIssuedBaggageOrderInfos.add(info);
                    if (CollectionUtil.isNotEmpty(nonIssuedBaggageOrderInfos)) {
                        unissuedAncillaryOrderResp.setBaggageOrders(nonIssuedBaggageOrderInfos);
                    }
                }
            }
        } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(CHECKIN_SEAT_PREFIX)) {
            // 查询值机选座订单 CheckinSeatOrder
            com.pribedor.flight.reservation.entity.CheckinSeatOrder checkinSeatOrder = checkinSeatOrderMapper.selectOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder>()
                    .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getOrderNo, orderNo)
                    .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getCheckinSeatOrderNo, ancillaryOrderNo)
                    .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getLogicalDelete, 0));
            // A missing check-in seat row, or one already ISSUED, leaves the response empty.
            if (ObjectUtil.isNotNull(checkinSeatOrder)) {
                // 只过滤出status不等于ISSUED的订单
                if (OrderStatusEnum.ISSUED != OrderStatusEnum.fromProductOrderCode(checkinSeatOrder.getStatus())) {
                    // 创建新的响应对象
                    List<AncillaryOrderInfo> nonIssuedCheckinSeatOrderInfos = new ArrayList<>();

                    AncillaryOrderInfo info = new AncillaryOrderInfo();
                    info.setOrderNo(checkinSeatOrder.getCheckinSeatOrderNo());
                    info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(checkinSeatOrder.getStatus()).getProductOrderMsg());
                    nonIssuedCheckinSeatOrderInfos.add(info);
                    if (CollectionUtil.isNotEmpty(nonIssuedCheckinSeatOrderInfos)) {
                        unissuedAncillaryOrderResp.setCheckinSeatOrders(nonIssuedCheckinSeatOrderInfos);
                    }
                }
            }
        } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(INSURANCE_PREFIX)) {
            // 查询保险订单 InsuranceOrder
            com.pribedor.flight.reservation.entity.InsuranceOrder insuranceOrder = insuranceOrderMapper.selectOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>()
                    .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getOrderNo, orderNo)
                    .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getInsuranceOrderNo, ancillaryOrderNo)
                    .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getLogicalDelete, 0));
            // An insurance hit is reported in the protection-orders list, as in the full scan.
            if (ObjectUtil.isNotNull(insuranceOrder)) {
                // 只过滤出status不等于ISSUED的订单
                if (OrderStatusEnum.ISSUED != OrderStatusEnum.fromProductOrderCode(insuranceOrder.getStatus())) {
                    // 创建新的响应对象
                    List<AncillaryOrderInfo> nonIssuedProtectionOrderInfos = new ArrayList<>();

                    AncillaryOrderInfo info = new AncillaryOrderInfo();
                    info.setOrderNo(insuranceOrder.getInsuranceOrderNo());
                    info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(insuranceOrder.getStatus()).getProductOrderMsg());
                    nonIssuedProtectionOrderInfos.add(info);
                    if (CollectionUtil.isNotEmpty(nonIssuedProtectionOrderInfos)) {
                        unissuedAncillaryOrderResp.setProtectionOrders(nonIssuedProtectionOrderInfos);
                    }
                }
            }
        } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(BUNDLE_PREFIX)) {
            // 查询套餐订单 AncillaryBundleOrder
            AncillaryBundleOrder ancillaryBundleOrder = ancillaryBundleOrderMapper.selectOne(new LambdaQueryWrapper<AncillaryBundleOrder>()
                    .eq(AncillaryBundleOrder::getOrderNo, orderNo)
                    .eq(AncillaryBundleOrder::getAncillaryBundleOrderNo, ancillaryOrderNo)
                    .eq(AncillaryBundleOrder::getLogicalDelete, 0));
            // Bundles count as pending unless they are at PAYMENT_SUCCESS, so an ISSUED bundle is
            // returned here.
            if (ObjectUtil.isNotNull(ancillaryBundleOrder)) {
                // 只过滤出status不等于PAYMENT_SUCCESS的订单
                if (OrderStatusEnum.PAYMENT_SUCCESS != OrderStatusEnum.fromProductOrderCode(ancillaryBundleOrder.getStatus())) {
                    // 创建新的响应对象
                    List<AncillaryOrderInfo> nonIssuedBundleOrderInfos = new ArrayList<>();

                    AncillaryOrderInfo info = new AncillaryOrderInfo();
                    info.setOrderNo(ancillaryBundleOrder.getAncillaryBundleOrderNo());
                    info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(ancillaryBundleOrder.getStatus()).getProductOrderMsg());
                    nonIssuedBundleOrderInfos.add(info);
                    if (CollectionUtil.isNotEmpty(nonIssuedBundleOrderInfos)) {
                        unissuedAncillaryOrderResp.setAncillaryBundleOrders(nonIssuedBundleOrderInfos);
                    }
                }
            }
        } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(EXTRA_PREFIX)) {
            // 查询附加品订单 ExtraOrder
            ExtraOrder extraOrder = extraOrderMapper.selectOne(new LambdaQueryWrapper<ExtraOrder>()
                    .eq(ExtraOrder::getOrderNo, orderNo)
                    .eq(ExtraOrder::getExtraOrderNo, ancillaryOrderNo)
                    .eq(ExtraOrder::getLogicalDelete, 0));
            // Extra orders are pending unless ISSUED. The row must belong to orderNo and must not
            // be deleted.
            if (ObjectUtil.isNotNull(extraOrder)) {
                // 只过滤出status不等于ISSUED的订单
                if (OrderStatusEnum.ISSUED != OrderStatusEnum.fromProductOrderCode(extraOrder.getStatus())) {
                    // 创建新的响应对象
                    List<AncillaryOrderInfo> nonIssuedExtraOrderInfos = new ArrayList<>();

                    AncillaryOrderInfo info = new AncillaryOrderInfo();
                    info.setOrderNo(extraOrder.getExtraOrderNo());
                    info.setOrderStatus(OrderStatusEnum.fromProductOrderCode(extraOrder.getStatus()).getProductOrderMsg());
                    nonIssuedExtraOrderInfos.add(info);
                    if (CollectionUtil.isNotEmpty(nonIssuedExtraOrderInfos)) {
                        unissuedAncillaryOrderResp.setExtraOrders(nonIssuedExtraOrderInfos);
                    }
                }
            }
        }
        // 如果所有子订单列表都为空才返回null
        if (unissuedAncillaryOrderResp.isAllAncillaryListsEmpty()) {
            // No branch produced an entry: the number is blank or unknown, the row is missing, or
            // the row is already settled.
            return null;
        }
        return unissuedAncillaryOrderResp;
    }

    /**
     * 校验是否允许修改子订单状态
     */
    public Boolean checkAlterAncillaryOrderStatus(AncillaryOrderReq ancillaryOrderReq) {
        // Decides whether a requested status change may proceed. The only change it blocks is a
        // request for PAYMENT_FAILED when the order it checks is already PAYMENT_SUCCESS, ISSUING,
        // ISSUANCE_FAILURE or ISSUED. Every other request, including one for a row that is CLOSED,
        // returns true.
        String orderNo = ancillaryOrderReq.getOrderNo();
        String ancillaryOrderNo = ancillaryOrderReq.getAncillaryOrderNo();
        // Decides which status is checked: the main order's status in normal mode, or the one
        // sub-order picked by its number in after-sale mode.
        boolean afterSale = ancillaryOrderReq.isAfterSale();
        // Despite the name, this is the requested new status from the request, compared with the
        // status stored in the database.
        OrderStatusEnum currentStatus = ancillaryOrderReq.getStatus();
        OrderStatusEnum orderStatusEnum = null;

        // 非售后查询主订单状态,售后查询对应的子订单状态
        if (!afterSale) {
            // Looks up the main order by number with lambdaQuery().one(). The row must exist,
            // because its order status is read directly on the next line.
            OrderGeneral orderGeneral = orderGeneralService.lambdaQuery()
                    .eq(OrderGeneral::getOrderNo, orderNo)
                    .one();
            // Main orders store general order codes, so fromGeneralOrderCode is used here, while
            // sub-orders below use fromProductOrderCode.
            orderStatusEnum = OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus());

            // 检查是否过滤掉状态修改
            if ((OrderStatusEnum.PAYMENT_SUCCESS == orderStatusEnum || OrderStatusEnum.ISSUING == orderStatusEnum
                    ||OrderStatusEnum.ISSUANCE_FAILURE == orderStatusEnum || OrderStatusEnum.ISSUED == orderStatusEnum)
                    && OrderStatusEnum.PAYMENT_FAILED == currentStatus) {
                // For example, a main order at ISSUING that receives PAYMENT_FAILED is logged and
                // rejected, while ISSUED sent to the same order returns true.
                log.warn("OrderNo {} already in PAYMENT_SUCCESS status, ignore status update: {}", orderNo, currentStatus);
                return false; // 返回false表示状态修改被拦截
            }

        } else {
            // Dispatches on the marker in the sub-order number, in the same order as the writer. A
            // number with no known marker leaves orderStatusEnum null, which fails the guard and
            // returns true.
            if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(BAGGAGE_PREFIX)) {
                com.pribedor.flight.reservation.entity.BaggageOrder baggageOrder = baggageOrderMapper.selectOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>()
                        .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getOrderNo, orderNo)
                        .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getBaggageOrderNo, ancillaryOrderNo)
                        .eq(com.pribedor.flight.reservation.entity.BaggageOrder::getLogicalDelete, 0));
                // The sub-order must exist under this main order number and must not be deleted. A
                // missing row leaves the entity null and the status read throws.
                orderStatusEnum = OrderStatusEnum.fromProductOrderCode(baggageOrder.getStatus());
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(CHECKIN_SEAT_PREFIX)) {
                com.pribedor.flight.reservation.entity.CheckinSeatOrder checkinSeatOrder = checkinSeatOrderMapper.selectOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder>()
                        .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getOrderNo, orderNo)
                        .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getCheckinSeatOrderNo, ancillaryOrderNo)
                        .eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getLogicalDelete, 0));
                orderStatusEnum = OrderStatusEnum.fromProductOrderCode(checkinSeatOrder.getStatus());
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(INSURANCE_PREFIX)) {
                com.pribedor.flight.reservation.entity.InsuranceOrder insuranceOrder = insuranceOrderMapper.selectOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>()
                        .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getOrderNo, orderNo)
                        .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getInsuranceOrderNo, ancillaryOrderNo)
                        .eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getLogicalDelete, 0));
                orderStatusEnum = OrderStatusEnum.fromProductOrderCode(insuranceOrder.getStatus());
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(SERVICE_PREFIX)) {
                com.pribedor.flight.reservation.entity.ServiceOrder serviceOrder = serviceOrderMapper.selectOne(new LambdaQueryWrapper<com.pribedor.flight.reservation.entity.ServiceOrder>()
                        .eq(com.pribedor.flight.reservation.entity.ServiceOrder::getOrderNo, orderNo)
                        .eq(com.pribedor.flight.reservation.entity.ServiceOrder::getServiceOrderNo, ancillaryOrderNo)
                        .eq(com.pribedor.flight.reservation.entity.ServiceOrder::getLogicalDelete, 0));
                // Service packages are covered here and in the writer, though the unissued checks
                // leave them out.
                orderStatusEnum = OrderStatusEnum.fromProductOrderCode(serviceOrder.getStatus());
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(BUNDLE_PREFIX)) {
                AncillaryBundleOrder ancillaryBundleOrder = ancillaryBundleOrderMapper.selectOne(new LambdaQueryWrapper<AncillaryBundleOrder>()
                        .eq(AncillaryBundleOrder::getOrderNo, orderNo)
                        .eq(AncillaryBundleOrder::getAncillaryBundleOrderNo, ancillaryOrderNo)
                        .eq(AncillaryBundleOrder::getLogicalDelete, 0));
                // Bundles are checked against the same four blocking statuses as every other
                // family.
                orderStatusEnum = OrderStatusEnum.fromProductOrderCode(ancillaryBundleOrder.getStatus());
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(EXTRA_PREFIX)) {
                ExtraOrder extraOrder = extraOrderMapper.selectOne(new LambdaQueryWrapper<ExtraOrder>()
                        .eq(ExtraOrder::getOrderNo, orderNo)
                        .eq(ExtraOrder::getExtraOrderNo, ancillaryOrderNo)
                        .eq(ExtraOrder::getLogicalDelete, 0));
                orderStatusEnum = OrderStatusEnum.fromProductOrderCode(extraOrder.getStatus());
            }

            // 检查是否过滤掉状态修改
            if ((OrderStatusEnum.PAYMENT_SUCCESS == orderStatusEnum  || OrderStatusEnum.ISSUING == orderStatusEnum
                    ||OrderStatusEnum.ISSUANCE_FAILURE == orderStatusEnum || OrderStatusEnum.ISSUED == orderStatusEnum)
                    && OrderStatusEnum.PAYMENT_FAILED == currentStatus) {
                // The log records the main order number from the request, not the sub-order number
                // that was checked.
                log.warn("Ancillary orderNo {} already in PAYMENT_SUCCESS status, ignore status update: {}", ancillaryOrderReq.getOrderNo(), currentStatus);

                return false; // 返回false表示状态修改被拦截
            }
        }

        // Reached when the request is not PAYMENT_FAILED, when the stored status is outside the
        // blocking set, or when after-sale mode found no known marker.
        return true;
    }

    /**
     * 修改ancillary订单状态相关
     */
    @Transactional(rollbackFor = Exception.class)
    public void alterAncillaryOrderStatus(AncillaryOrderReq ancillaryOrderReq) {
        // Runs in one transaction that rolls back on any exception, so a failure in a later family
        // also undoes the rows already written for earlier families. It does not call
        // checkAlterAncillaryOrderStatus, and its only filter is the finalStatusList test inside
        // each writer for payment messages.
        String orderNo = ancillaryOrderReq.getOrderNo();
        OrderStatusEnum statusEnum = ancillaryOrderReq.getStatus();
        LocalDateTime statusAlterTime = ancillaryOrderReq.getStatusAlterTime();
        String ancillaryOrderNo = ancillaryOrderReq.getAncillaryOrderNo();
        boolean afterSale = ancillaryOrderReq.isAfterSale();
        // Pay and issue times are stamped only for these two target statuses. Any other status,
        // such as CLOSED, changes status codes and leaves both times as they are.
        boolean isPay = StringUtils.equals(OrderStatusEnum.PAYMENT_SUCCESS.name(), statusEnum.name());
        boolean isIssued = StringUtils.equals(OrderStatusEnum.ISSUED.name(), statusEnum.name());
        // One enum value gives two codes: the product code for customer order and item rows, and
        // the supplier code for merchant rows.
        int productOrderStatus = statusEnum.getProductOrderCode();
        int supplierOrderStatus = statusEnum.getSupplierOrderCode();

        // Each wrapper starts with order_no and logical_delete = 0. In after-sale mode one of them
        // is narrowed further with its sub-order number, while the others are built and not used.
        QueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder> baggageOrderWrapper = new QueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>().eq("order_no", orderNo).eq("logical_delete", 0);
        QueryWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder> checkinSeatOrderQueryWrapper = new QueryWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder>().eq("order_no", orderNo).eq("logical_delete", 0);
        QueryWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder> insuranceOrderQueryWrapper = new QueryWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>().eq("order_no", orderNo).eq("logical_delete", 0);
        QueryWrapper<com.pribedor.flight.reservation.entity.ServiceOrder> serviceOrderQueryWrapper = new QueryWrapper<com.pribedor.flight.reservation.entity.ServiceOrder>().eq("order_no", orderNo).eq("logical_delete", 0);
        QueryWrapper<AncillaryBundleOrder> ancillaryBundleOrderQueryWrapper = new QueryWrapper<AncillaryBundleOrder>().eq("order_no", orderNo).eq("logical_delete", 0);
        LambdaQueryWrapper<ExtraOrder> extraOrderQueryWrapper = new LambdaQueryWrapper<ExtraOrder>().eq(ExtraOrder::getOrderNo, orderNo).eq(ExtraOrder::getLogicalDelete, 0);
        // The normal path updates all six families for the order. A family with no rows makes its
        // writer do nothing.
        if (!afterSale){
            this.baggageOrderStatusUpdate(baggageOrderWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            this.checkinSeatOrderStatusUpdate(checkinSeatOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            this.insuranceOrderStatusUpdate(insuranceOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            this.serviceOrderStatusUpdate(serviceOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            this.ancillaryBundleOrderStatusUpdate(ancillaryBundleOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            this.extraOrderStatusUpdate(extraOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
        }else {
            // 判断子订单类型 支付修改对应子订单
            if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(BAGGAGE_PREFIX)) {
                // Adding the sub-order number limits the baggage writer to that one order. Its
                // items and merchant rows follow through the number taken from the selected row.
                baggageOrderWrapper.eq("baggage_order_no", ancillaryOrderNo);
                this.baggageOrderStatusUpdate(baggageOrderWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(CHECKIN_SEAT_PREFIX)) {
                checkinSeatOrderQueryWrapper.eq("checkin_seat_order_no", ancillaryOrderNo);
                this.checkinSeatOrderStatusUpdate(checkinSeatOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(INSURANCE_PREFIX)) {
                insuranceOrderQueryWrapper.eq("insurance_order_no", ancillaryOrderNo);
                this.insuranceOrderStatusUpdate(insuranceOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(SERVICE_PREFIX)) {
                serviceOrderQueryWrapper.eq("service_order_no", ancillaryOrderNo);
                this.serviceOrderStatusUpdate(serviceOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(BUNDLE_PREFIX)) {
                ancillaryBundleOrderQueryWrapper.eq("ancillary_bundle_order_no", ancillaryOrderNo);
                this.ancillaryBundleOrderStatusUpdate(ancillaryBundleOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(EXTRA_PREFIX)) {
                // Extra orders use a lambda wrapper, so the narrowing condition is added through
                // the getter reference instead of the column name.
                extraOrderQueryWrapper.eq(ExtraOrder::getExtraOrderNo, ancillaryOrderNo);
                this.extraOrderStatusUpdate(extraOrderQueryWrapper, productOrderStatus, supplierOrderStatus, statusAlterTime, isPay, isIssued);
            }
        }
    }

    /**
     * Writes the click id onto the live baggage, check-in seat, insurance and service package
     * orders of one order, in one transaction. Bundle, extra and merchant rows are not touched.
     */
    @Transactional(rollbackFor = Exception.class)
    public void insertAncillaryOrderClickId(String orderNo, String clickId) {
        com.pribedor.flight.reservation.entity.BaggageOrder baggageOrder = new com.pribedor.flight.reservation.entity.BaggageOrder();
        baggageOrder.setMetaClickId(clickId);
        // The entity carries only the click id, and the update wrapper selects every live baggage
        // row of the order, so every matching row gets the same value.
        baggageOrderMapper.update(baggageOrder, new LambdaUpdateWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>().eq(com.pribedor.flight.reservation.entity.BaggageOrder::getOrderNo, orderNo).eq(com.pribedor.flight.reservation.entity.BaggageOrder::getLogicalDelete, 0));
        com.pribedor.flight.reservation.entity.CheckinSeatOrder checkinSeatOrder = new com.pribedor.flight.reservation.entity.CheckinSeatOrder();
        checkinSeatOrder.setMetaClickId(clickId);
        checkinSeatOrderMapper.update(checkinSeatOrder, new LambdaUpdateWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder>().eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getOrderNo, orderNo).eq(com.pribedor.flight.reservation.entity.CheckinSeatOrder::getLogicalDelete, 0));
        com.pribedor.flight.reservation.entity.InsuranceOrder insuranceOrder = new com.pribedor.flight.reservation.entity.InsuranceOrder();
        insuranceOrder.setMetaClickId(clickId);
        insuranceOrderMapper.update(insuranceOrder, new LambdaUpdateWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>().eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getOrderNo, orderNo).eq(com.pribedor.flight.reservation.entity.InsuranceOrder::getLogicalDelete, 0));
        com.pribedor.flight.reservation.entity.ServiceOrder serviceOrder = new com.pribedor.flight.reservation.entity.ServiceOrder();
        serviceOrder.setMetaClickId(clickId);
        serviceOrderMapper.update(serviceOrder, new LambdaUpdateWrapper<com.pribedor.flight.reservation.entity.ServiceOrder>().eq(com.pribedor.flight.reservation.entity.ServiceOrder::getOrderNo, orderNo).eq(com.pribedor.flight.reservation.entity.ServiceOrder::getLogicalDelete, 0));
    }

    /**
     * Writes one status to each baggage order selected by the wrapper, then to its items, merchant
     * order and merchant items. Each selected row is handled independently inside the caller's
     * transaction.
     */
    private void baggageOrderStatusUpdate(QueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder> baggageOrderWrapper,int productOrderStatus,int supplierOrderStatus,LocalDateTime statusAlterTime,boolean isPay,boolean isIssued) {
        // 行李订单
        List<com.pribedor.flight.reservation.entity.BaggageOrder> baggageOrderList = baggageOrderMapper.selectList(baggageOrderWrapper);
        baggageOrderList.stream().forEach(baggageOrderStatus -> {
            // Skips only when the incoming status is a payment and the row already holds a settled
            // code. For example, a second PAYMENT_SUCCESS for a row at ISSUING returns early,
            // while ISSUED sent to a CLOSED row is still written.
            if (isPay && finalStatusList.contains(baggageOrderStatus.getStatus())) {
                // Logs the value bound to the wrapper's first condition, which for every wrapper
                // built by alterAncillaryOrderStatus is the order number.
                log.info("baggageOrder had paid but receive another payment msg orderNo:{}", baggageOrderWrapper.getParamNameValuePairs().get("MPGENVAL1"));
                return;
            }
            String baggageOrderNo = baggageOrderStatus.getBaggageOrderNo();
            com.pribedor.flight.reservation.entity.BaggageOrder baggageOrder = new com.pribedor.flight.reservation.entity.BaggageOrder();
            baggageOrder.setBaggageOrderNo(baggageOrderNo);
            // The new entity carries only the fields set here. The update therefore changes
            // status, and pay or issue time when flagged, and leaves the other columns as stored.
            baggageOrder.setStatus(productOrderStatus);
            if (isPay) {
                baggageOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                baggageOrder.setIssuedTime(statusAlterTime);
            }
            // Updates by baggage order number rather than by the original wrapper. Only the row
            // just read is changed, even if the wrapper matched it among others.
            baggageOrderMapper.update(baggageOrder, new UpdateWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>().eq("baggage_order_no", baggageOrderNo));
            BaggageOrderItem baggageOrderItem = new BaggageOrderItem();
            baggageOrderItem.setBaggageOrderNo(baggageOrderNo);
            baggageOrderItem.setStatus(productOrderStatus);
            // Every item of this baggage order gets the product status, with no timestamps.
            baggageOrderItemMapper.update(baggageOrderItem, new UpdateWrapper<BaggageOrderItem>().eq("baggage_order_no", baggageOrderNo));

            MerchantBaggageOrder merchantBaggageOrder = new MerchantBaggageOrder();
            merchantBaggageOrder.setBaggageOrderNo(baggageOrderNo);
            // Merchant rows take the supplier code, which can differ from the product code written
            // to the customer rows.
            merchantBaggageOrder.setStatus(supplierOrderStatus);
            if (isPay) {
                merchantBaggageOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                merchantBaggageOrder.setIssuedTime(statusAlterTime);
            }
            merchantBaggageOrderMapper.update(merchantBaggageOrder, new UpdateWrapper<MerchantBaggageOrder>().eq("baggage_order_no", baggageOrderNo));
            MerchantBaggageItem merchantBaggageItem = new MerchantBaggageItem();
            merchantBaggageItem.setMerchantBaggageOrderNo(baggageOrderNo);
            merchantBaggageItem.setStatus(supplierOrderStatus);
            // Merchant items are matched on merchant_baggage_order_no using the customer baggage
            // order number, so the two numbers are expected to be equal.
            merchantBaggageItemMapper.update(merchantBaggageItem, new UpdateWrapper<MerchantBaggageItem>().eq("merchant_baggage_order_no", baggageOrderNo));
        });
    }

    /**
     * Same sequence as the baggage writer, applied to check-in seat orders, their items and both
     * merchant tables.
     */
    private void checkinSeatOrderStatusUpdate(QueryWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder> checkinSeatOrderQueryWrapper,int productOrderStatus,int supplierOrderStatus,LocalDateTime statusAlterTime,boolean isPay,boolean isIssued){
        // 值机选座订单
        List<com.pribedor.flight.reservation.entity.CheckinSeatOrder> checkinSeatOrderList = checkinSeatOrderMapper.selectList(checkinSeatOrderQueryWrapper);
        checkinSeatOrderList.stream().forEach(checkinSeatOrderStatus -> {
            // Repeated payment messages are skipped for rows already at a settled code, and any
            // other status is written regardless of what is stored.
            if (isPay && finalStatusList.contains(checkinSeatOrderStatus.getStatus())) {
                log.info("checkinSeatOrder had paid but receive another payment msg orderNo:{}", checkinSeatOrderQueryWrapper.getParamNameValuePairs().get("MPGENVAL1"));
                return;
            }
            String checkinSeatOrderNo = checkinSeatOrderStatus.getCheckinSeatOrderNo();
            com.pribedor.flight.reservation.entity.CheckinSeatOrder checkinSeatOrder = new com.pribedor.flight.reservation.entity.CheckinSeatOrder();
            checkinSeatOrder.setCheckinSeatOrderNo(checkinSeatOrderNo);
            checkinSeatOrder.setStatus(productOrderStatus);
            if (isPay) {
                checkinSeatOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                checkinSeatOrder.setIssuedTime(statusAlterTime);
            }
            // The update is keyed by the check-in seat order number read from the selected row.
            checkinSeatOrderMapper.update(checkinSeatOrder, new UpdateWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder>().eq("checkin_seat_order_no", checkinSeatOrderNo));
            CheckinSeatOrderItem checkinSeatOrderItem = new CheckinSeatOrderItem();
            checkinSeatOrderItem.setCheckinSeatOrderNo(checkinSeatOrderNo);
            checkinSeatOrderItem.setStatus(productOrderStatus);
            checkinSeatOrderItemMapper.update(checkinSeatOrderItem, new UpdateWrapper<CheckinSeatOrderItem>().eq("checkin_seat_order_no", checkinSeatOrderNo));
            MerchantCheckinSeatOrder merchantCheckinSeatOrder = new MerchantCheckinSeatOrder();
            merchantCheckinSeatOrder.setCheckinSeatOrderNo(checkinSeatOrderNo);
            merchantCheckinSeatOrder.setStatus(supplierOrderStatus);
            if (isPay) {
                merchantCheckinSeatOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                merchantCheckinSeatOrder.setIssuedTime(statusAlterTime);
            }
            merchantCheckinSeatOrderMapper.update(merchantCheckinSeatOrder, new UpdateWrapper<MerchantCheckinSeatOrder>().eq("checkin_seat_order_no", checkinSeatOrderNo));
            MerchantCheckinSeatItem merchantCheckinSeatItem = new MerchantCheckinSeatItem();
            merchantCheckinSeatItem.setMerchantCheckinSeatOrderNo(checkinSeatOrderNo);
            merchantCheckinSeatItem.setStatus(supplierOrderStatus);
            // Merchant check-in items are matched through merchant_checkin_seat_order_no using the
            // customer check-in seat order number.
            merchantCheckinSeatItemMapper.update(merchantCheckinSeatItem, new UpdateWrapper<MerchantCheckinSeatItem>().eq("merchant_checkin_seat_order_no", checkinSeatOrderNo));
        });
    }

    /**
     * Same four-table sequence for insurance: order and items get the product code, and merchant
     * order and items get the supplier code.
     */
    private void insuranceOrderStatusUpdate(QueryWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder> insuranceOrderQueryWrapper,int productOrderStatus,int supplierOrderStatus,LocalDateTime statusAlterTime,boolean isPay,boolean isIssued){
        // 保险订单
        List<com.pribedor.flight.reservation.entity.InsuranceOrder> insuranceOrderList = insuranceOrderMapper.selectList(insuranceOrderQueryWrapper);
        insuranceOrderList.stream().forEach(insuranceOrderStatus ->{
            if (isPay && finalStatusList.contains(insuranceOrderStatus.getStatus())) {
                log.info("insuranceOrder had paid but receive another payment msg orderNo:{}", insuranceOrderQueryWrapper.getParamNameValuePairs().get("MPGENVAL1"));
                return;
            }
            String insuranceOrderNo = insuranceOrderStatus.getInsuranceOrderNo();
            com.pribedor.flight.reservation.entity.InsuranceOrder insuranceOrder = new com.pribedor.flight.reservation.entity.InsuranceOrder();
            insuranceOrder.setInsuranceOrderNo(insuranceOrderNo);
            insuranceOrder.setStatus(productOrderStatus);
            if (isPay) {
                insuranceOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                insuranceOrder.setIssuedTime(statusAlterTime);
            }
            // The order row is updated by insurance order number. Pay and issue times follow the
            // isPay and isIssued flags.
            insuranceOrderMapper.update(insuranceOrder, new UpdateWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>().eq("insurance_order_no", insuranceOrderNo));
            InsuranceOrderItem insuranceOrderItem = new InsuranceOrderItem();
            insuranceOrderItem.setInsuranceOrderNo(insuranceOrderNo);
            insuranceOrderItem.setStatus(productOrderStatus);
            insuranceOrderItemMapper.update(insuranceOrderItem, new UpdateWrapper<InsuranceOrderItem>().eq("insurance_order_no", insuranceOrderNo));
            MerchantInsuranceOrder merchantInsuranceOrder = new MerchantInsuranceOrder();
            merchantInsuranceOrder.setInsuranceOrderNo(insuranceOrderNo);
            merchantInsuranceOrder.setStatus(supplierOrderStatus);
            if (isPay) {
                merchantInsuranceOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                merchantInsuranceOrder.setIssuedTime(statusAlterTime);
            }
            merchantInsuranceOrderMapper.update(merchantInsuranceOrder, new UpdateWrapper<MerchantInsuranceOrder>().eq("insurance_order_no", insuranceOrderNo));
            MerchantInsuranceItem merchantInsuranceItem = new MerchantInsuranceItem();
            merchantInsuranceItem.setMerchantInsuranceOrderNo(insuranceOrderNo);
            merchantInsuranceItem.setStatus(supplierOrderStatus);
            // Merchant insurance items are matched through merchant_insurance_order_no using the
            // customer insurance order number.
            merchantInsuranceItemMapper.update(merchantInsuranceItem, new UpdateWrapper<MerchantInsuranceItem>().eq("merchant_insurance_order_no", insuranceOrderNo));
        });
    }

    /**
     * Service packages update only their order and item rows. The supplier code is accepted for
     * the uniform signature but no merchant table is written.
     */
    private void serviceOrderStatusUpdate(QueryWrapper<com.pribedor.flight.reservation.entity.ServiceOrder> serviceOrderQueryWrapper,int productOrderStatus,int supplierOrderStatus,LocalDateTime statusAlterTime,boolean isPay,boolean isIssued){
        //服务包
        List<com.pribedor.flight.reservation.entity.ServiceOrder> serviceOrderList = serviceOrderMapper.selectList(serviceOrderQueryWrapper);
        serviceOrderList.stream().forEach(serviceOrderStatus -> {
            if (isPay && finalStatusList.contains(serviceOrderStatus.getStatus())) {
                log.info("servicePackageOrder had paid but receive another payment msg orderNo:{}", serviceOrderQueryWrapper.getParamNameValuePairs().get("MPGENVAL1"));
                return;
            }
            String serviceOrderNo = serviceOrderStatus.getServiceOrderNo();
            com.pribedor.flight.reservation.entity.ServiceOrder serviceOrder = new com.pribedor.flight.reservation.entity.ServiceOrder();
            serviceOrder.setServiceOrderNo(serviceOrderNo);
            serviceOrder.setStatus(productOrderStatus);
            if (isPay) {
                serviceOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                serviceOrder.setIssuedTime(statusAlterTime);
            }
            // The pay and issue times are written only on the service order row. Items receive the
            // status alone.
            serviceOrderMapper.update(serviceOrder, new UpdateWrapper<com.pribedor.flight.reservation.entity.ServiceOrder>().eq("service_order_no", serviceOrderNo));
            ServiceOrderItem serviceOrderItem = new ServiceOrderItem();
            serviceOrderItem.setServiceOrderNo(serviceOrderNo);
            serviceOrderItem.setStatus(productOrderStatus);
            serviceOrderItemMapper.update(serviceOrderItem, new UpdateWrapper<ServiceOrderItem>().eq("service_order_no", serviceOrderNo));
        });
    }

    /**
     * Bundles update only their order and item rows, through lambda update wrappers keyed by the
     * bundle order number.
     */
    private void ancillaryBundleOrderStatusUpdate(QueryWrapper<AncillaryBundleOrder> ancillaryBundleOrderQueryWrapper, int productOrderStatus,int supplierOrderStatus,LocalDateTime statusAlterTime, boolean isPay, boolean isIssued){
        // 套餐
        List<AncillaryBundleOrder> ancillaryBundleOrderList = ancillaryBundleOrderMapper.selectList(ancillaryBundleOrderQueryWrapper);
        ancillaryBundleOrderList.stream().forEach(ancillaryBundleOrder -> {
            // The same payment guard applies, so a bundle already at PAYMENT_SUCCESS ignores a
            // second payment message.
            if (isPay && finalStatusList.contains(ancillaryBundleOrder.getStatus())) {
                log.info("ancillaryBundleOrder had paid but receive another payment msg orderNo:{}", ancillaryBundleOrderQueryWrapper.getParamNameValuePairs().get("MPGENVAL1"));
                return;
            }
            String ancillaryBundleOrderNo = ancillaryBundleOrder.getAncillaryBundleOrderNo();
            AncillaryBundleOrder bundleOrder = new AncillaryBundleOrder();
            bundleOrder.setAncillaryBundleOrderNo(ancillaryBundleOrderNo);
            bundleOrder.setStatus(productOrderStatus);
            if (isPay) {
                bundleOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                bundleOrder.setIssuedTime(statusAlterTime);
            }
            ancillaryBundleOrderMapper.update(bundleOrder, new LambdaUpdateWrapper<AncillaryBundleOrder>().eq(AncillaryBundleOrder::getAncillaryBundleOrderNo, ancillaryBundleOrderNo));

            AncillaryBundleOrderItem ancillaryBundleOrderItem = new AncillaryBundleOrderItem();
            ancillaryBundleOrderItem.setAncillaryBundleOrderNo(ancillaryBundleOrderNo);
            ancillaryBundleOrderItem.setStatus(productOrderStatus);
            ancillaryBundleOrderItemMapper.update(ancillaryBundleOrderItem, new LambdaUpdateWrapper<AncillaryBundleOrderItem>().eq(AncillaryBundleOrderItem::getAncillaryBundleOrderNo, ancillaryBundleOrderNo));

        });
    }

    /**
     * Extra orders update all four tables like baggage, but every wrapper here is lambda-based.
     * The guard logs the first bound parameter of the lambda query.
     */
    private void extraOrderStatusUpdate(LambdaQueryWrapper<ExtraOrder> extraOrderLambdaQueryWrapper, int productOrderStatus, int supplierOrderStatus, LocalDateTime statusAlterTime, boolean isPay, boolean isIssued){
        //额外产品
        List<ExtraOrder> extraOrderList = extraOrderMapper.selectList(extraOrderLambdaQueryWrapper);
        extraOrderList.stream().forEach(extraOrderStatus -> {
            if (isPay && finalStatusList.contains(extraOrderStatus.getStatus())) {
                log.info("extraOrder had paid but receive another payment msg orderNo:{}", extraOrderLambdaQueryWrapper.getParamNameValuePairs().get("MPGENVAL1"));
                return;
            }
            String extraOrderNo = extraOrderStatus.getExtraOrderNo();
            ExtraOrder extraOrder = new ExtraOrder();
            extraOrder.setExtraOrderNo(extraOrderNo);
            extraOrder.setStatus(productOrderStatus);
            if (isPay) {
                extraOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                extraOrder.setIssuedTime(statusAlterTime);
            }
            // Updates the extra order row by extra order number with the product status and any
            // flagged times.
            extraOrderMapper.update(extraOrder, new LambdaUpdateWrapper<ExtraOrder>().eq(ExtraOrder::getExtraOrderNo, extraOrderNo));
            ExtraOrderItem extraOrderItem = new ExtraOrderItem();
            extraOrderItem.setExtraOrderNo(extraOrderNo);
            extraOrderItem.setStatus(productOrderStatus);
            extraOrderItemMapper.update(extraOrderItem, new LambdaUpdateWrapper<ExtraOrderItem>().eq(ExtraOrderItem::getExtraOrderNo, extraOrderNo));

            MerchantExtraOrder merchantExtraOrder = new MerchantExtraOrder();
            merchantExtraOrder.setExtraOrderNo(extraOrderNo);
            merchantExtraOrder.setStatus(supplierOrderStatus);
            if (isPay) {
                merchantExtraOrder.setPayTime(statusAlterTime);
            }
            if (isIssued) {
                merchantExtraOrder.setIssuedTime(statusAlterTime);
            }
            // The merchant extra order receives the supplier code and the same pay or issue time
            // as the customer row.
            merchantExtraOrderMapper.update(merchantExtraOrder, new LambdaUpdateWrapper<MerchantExtraOrder>().eq(MerchantExtraOrder::getExtraOrderNo, extraOrderNo));

            MerchantExtraItem merchantExtraItem = new MerchantExtraItem();
            merchantExtraItem.setMerchantExtraOrderNo(extraOrderNo);
            merchantExtraItem.setStatus(supplierOrderStatus);
            // Merchant extra items are matched through merchant_extra_order_no using the customer
            // extra order number.
            merchantExtraItemMapper.update(merchantExtraItem, new LambdaUpdateWrapper<MerchantExtraItem>().eq(MerchantExtraItem::getMerchantExtraOrderNo, extraOrderNo));
        });

    }


    /**
     * 按子订单号前缀查询对应子订单的支付信息
     */
    public AncillaryOrderPayInfo getAncillaryOrderPayInfo(String ancillaryOrderNo) {
        // Only baggage, check-in seat and insurance numbers are handled. A blank number or any
        // other marker returns the empty object with no fields set.
        AncillaryOrderPayInfo ancillaryOrderPayInfo = new AncillaryOrderPayInfo();
        if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(BAGGAGE_PREFIX)) {
            // Looks up by sub-order number alone, with no main order number. The row must exist,
            // because its fields are read straight away.
            com.pribedor.flight.reservation.entity.BaggageOrder baggageOrder = baggageOrderMapper.selectOne(new QueryWrapper<com.pribedor.flight.reservation.entity.BaggageOrder>().eq("baggage_order_no", ancillaryOrderNo).eq("logical_delete", 0));
            ancillaryOrderPayInfo.setOrderNo(baggageOrder.getOrderNo());
            ancillaryOrderPayInfo.setAncillaryOrderNo(baggageOrder.getBaggageOrderNo());
            // The type string is the same literal as the prefix constant that chose this branch.
            ancillaryOrderPayInfo.setAncillaryType("BG");
            // Baggage reports its total promotion price as the amount, while check-in seat and
            // insurance report their total sale price.
            ancillaryOrderPayInfo.setAmount(baggageOrder.getTotalPromotionPrice().toString());
            ancillaryOrderPayInfo.setCurrency(baggageOrder.getCurrency());
        } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(CHECKIN_SEAT_PREFIX)) {
            com.pribedor.flight.reservation.entity.CheckinSeatOrder checkinSeatOrder = checkinSeatOrderMapper.selectOne(new QueryWrapper<com.pribedor.flight.reservation.entity.CheckinSeatOrder>().eq("checkin_seat_order_no", ancillaryOrderNo).eq("logical_delete", 0));
            ancillaryOrderPayInfo.setOrderNo(checkinSeatOrder.getOrderNo());
            ancillaryOrderPayInfo.setAncillaryOrderNo(checkinSeatOrder.getCheckinSeatOrderNo());
            ancillaryOrderPayInfo.setAncillaryType("CKI");
            // For check-in seats the amount is the total sale price converted with toString, and
            // the currency is taken from the same row.
            ancillaryOrderPayInfo.setAmount(checkinSeatOrder.getTotalSalePrice().toString());
            ancillaryOrderPayInfo.setCurrency(checkinSeatOrder.getCurrency());
        } else if (StringUtils.isNotBlank(ancillaryOrderNo) && ancillaryOrderNo.contains(INSURANCE_PREFIX)) {
            com.pribedor.flight.reservation.entity.InsuranceOrder insuranceOrder = insuranceOrderMapper.selectOne(new QueryWrapper<com.pribedor.flight.reservation.entity.InsuranceOrder>().eq("insurance_order_no", ancillaryOrderNo).eq("logical_delete", 0));
            ancillaryOrderPayInfo.setOrderNo(insuranceOrder.getOrderNo());
            ancillaryOrderPayInfo.setAncillaryOrderNo(insuranceOrder.getInsuranceOrderNo());
            ancillaryOrderPayInfo.setAncillaryType("INS");
            // Insurance also uses the total sale price. The amount is returned as text, as in the
            // other branches.
            ancillaryOrderPayInfo.setAmount(insuranceOrder.getTotalSalePrice().toString());
            ancillaryOrderPayInfo.setCurrency(insuranceOrder.getCurrency());
        }
        // Callers get a filled object only for the three handled prefixes with an existing row.
        return ancillaryOrderPayInfo;
    }

    /**
     * 按订单号和保险类型查询保险子订单
     */
    public AncillaryOrderRealTimeInfo realTimeAncillaryOrder(AncillaryOrderRealTimeReq ancillaryOrderRealTimeReq) {
        // Reads insurance items directly by order number and by any of the requested insurance
        // types, skipping deleted rows. Only the first matching item is reported, so if several
        // passengers or types match, only one insurance order number and type is returned.
        AncillaryOrderRealTimeInfo ancillaryOrderRealTimeInfo = new AncillaryOrderRealTimeInfo();
        // 直接查 InsuranceOrderItem表
        List<InsuranceOrderItem> insuranceOrderItemList = insuranceOrderItemMapper.selectList(new LambdaQueryWrapper<InsuranceOrderItem>()
                .eq(InsuranceOrderItem::getOrderNo, ancillaryOrderRealTimeReq.getOrderNo())
                .in(InsuranceOrderItem::getInsuranceType, ancillaryOrderRealTimeReq.getAncillaryType())
                .eq(InsuranceOrderItem::getLogicalDelete, 0));

        // With no matching item, the response is returned with no order number and no type info.
        if (CollectionUtil.isNotEmpty(insuranceOrderItemList)) {
            // The first item from the list is used for the order number, the insurance order
            // number and the type, so all three describe the same row.
            ancillaryOrderRealTimeInfo.setOrderNo(insuranceOrderItemList.get(0).getOrderNo());
            AncillaryOrderTypeInfo ancillaryOrderTypeInfo = new AncillaryOrderTypeInfo();
            ancillaryOrderTypeInfo.setAncillaryOrderNo(insuranceOrderItemList.get(0).getInsuranceOrderNo());
            ancillaryOrderTypeInfo.setAncillaryType(insuranceOrderItemList.get(0).getInsuranceType());
            ancillaryOrderRealTimeInfo.setAncillaryOrderTypeInfo(ancillaryOrderTypeInfo);
        }
        return ancillaryOrderRealTimeInfo;
    }

    /**
     * Called by Spring once the mapper fields are injected. It fills the shared list that every
     * status writer reads.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // These five codes are the ones treated as at or past payment when a payment message
        // arrives.
        finalStatusList.add(OrderStatusEnum.PAYMENT_SUCCESS.getProductOrderCode());
        finalStatusList.add(OrderStatusEnum.ISSUING.getProductOrderCode());
        finalStatusList.add(OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode());
        finalStatusList.add(OrderStatusEnum.ISSUED.getProductOrderCode());
        // CLOSED is included, so a closed sub-order is not reopened by a late payment message,
        // although other status messages can still change it.
        finalStatusList.add(OrderStatusEnum.CLOSED.getProductOrderCode());
    }
}
