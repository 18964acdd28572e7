/*
 * Persists ancillary service orders (headers) and their items through MyBatis-Plus, keyed by the
 * flight order number. Creation runs in one transaction: it soft-deletes any live header with the
 * same after-sale flag together with that header's items, builds a sequential service-order
 * number, batch-saves one item per requested service and finally inserts the header. Status
 * changes rewrite all live headers and items of an order together. Reads attach live items to
 * their headers by service-order number. The reads and status updates filter on logical_delete =
 * 0, and replaced rows are marked 1.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.airytrip.enums.ServicePackageTypeEnum;
import com.pribedor.flight.reservation.dao.ServiceOrderItemMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderMapper;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.ServiceOrder;
import com.pribedor.flight.reservation.entity.ServiceOrderItem;
import com.pribedor.flight.reservation.model.basic.Service;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ServiceProductTypeEnum;
import com.pribedor.flight.reservation.model.req.ServiceOrderReq;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ServiceDomainRepository {

    @Autowired
    private ServiceOrderMapper serviceOrderMapper;

    @Autowired
    private ServiceOrderItemMapper serviceOrderItemMapper;

    /**
     * Used only for the batch insert of items; single-row inserts and updates go through the two
     * mappers.
     */
    @Autowired
    private IServiceOrderItemService iServiceOrderItemService;

    /**
     * Middle part of every service-order number built in createServiceOrder.
     */
    private final static String ANCILLARY_SERVICE_PREFIX = "SPG";

    /**
     * Prefix of every item's service number.
     */
    private final static String ANCILLARY_SERVICE_ITEM_PREFIX = "ASIP";

    /**
     * With rollbackFor set to Exception, checked exceptions also undo the soft-deletes and
     * inserts. Spring's default rolls back only on unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    public String createServiceOrder(ServiceOrderReq serviceOrderReq) {
        String orderNo = serviceOrderReq.getOrderNo();
        String bizNo = serviceOrderReq.getBizNo();
        // 查询该订单的服务单是否已存在
        ServiceOrder serviceOrderResult = serviceOrderMapper.selectOne(new QueryWrapper<ServiceOrder>().eq("order_no", orderNo)
                .eq("is_after_sale", serviceOrderReq.getIsAfterSale() ? 1 : 0)
                .eq("logical_delete", 0));
        // 如果服务单号不为空，则逻辑删除该服务单及其明细
        if (serviceOrderResult != null && (StringUtils.isNotEmpty(serviceOrderResult.getServiceOrderNo()))){
            // The count below includes soft-deleted rows, so the replaced service order is still
            // counted and the new number never equals an earlier one.
            ServiceOrder serviceOrder = new ServiceOrder();
            // The entity sets only logical_delete, so with MyBatis-Plus's default not-null update
            // strategy that is the only column written.
            serviceOrder.setLogicalDelete(1);
            serviceOrderMapper.update(serviceOrder, new UpdateWrapper<ServiceOrder>().eq("order_no", orderNo)
                    .eq("service_order_no", serviceOrderResult.getServiceOrderNo()));

            ServiceOrderItem serviceOrderItem = new ServiceOrderItem();
            serviceOrderItem.setLogicalDelete(1);
            // The replaced header's items are soft-deleted by the same order and service-order
            // number pair, so no live item is left pointing at a deleted header.
            serviceOrderItemMapper.update(serviceOrderItem, new UpdateWrapper<ServiceOrderItem>().eq("order_no", orderNo)
                    .eq("service_order_no", serviceOrderResult.getServiceOrderNo()));
        }

        // 构建服务单编号，规则：订单号 + 固定前缀 + 0 + 自增编号
        Long selectCount = serviceOrderMapper.selectCount(new QueryWrapper<ServiceOrder>().eq("order_no", orderNo));
        Long countAddOne = selectCount + 1;
        // Order number + "SPG" + a literal "0" + (count of all rows, deleted included, + 1). The
        // "0" is not padding: order "A1" with one earlier service order gives "A1SPG02", and with
        // nine gives "A1SPG010".
        String serviceOrderUUID = orderNo + ANCILLARY_SERVICE_PREFIX + 0 + countAddOne;

        // 创建服务单明细对象列表
        List<ServiceOrderItem> serviceOrderItemList = serviceOrderReq.getServiceList()
                .stream()
                .map(service -> {
                    // Each requested service becomes one item row under the new service-order
                    // number. An empty service list yields no items and then fails at the
                    // service-type lookup below.
                    ServiceOrderItem serviceOrderItemEntity = new ServiceOrderItem();
                    serviceOrderItemEntity.setOrderNo(orderNo);
                    serviceOrderItemEntity.setBizNo(bizNo);
                    // Item numbers are random, so they stay distinct.
                    serviceOrderItemEntity.setServiceNo(ANCILLARY_SERVICE_ITEM_PREFIX + UUIDGenerator.getUUID());
                    serviceOrderItemEntity.setServiceOrderNo(serviceOrderUUID);
                    serviceOrderItemEntity.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
                    serviceOrderItemEntity.setServiceCategory(service.getServiceCategory().name());
                    serviceOrderItemEntity.setServiceSpecifications(service.getServiceSpecifications());
                    // The rule map is stored as a JSON string and parsed back into a Map by
                    // getServiceOrder.
                    serviceOrderItemEntity.setRuleDetailMap(JSONObject.toJSONString(service.getRuleDetailMap()));
                    serviceOrderItemEntity.setSalePrice(BigDecimalUtil.customRound(service.getSalePrice(), 2));
                    serviceOrderItemEntity.setPromotionPrice(BigDecimalUtil.customRound(service.getSalePrice(), 2));
                    serviceOrderItemEntity.setCreateUser("ADMIN");
                    serviceOrderItemEntity.setCreateTime(LocalDateTime.now());
                    serviceOrderItemEntity.setLogicalDelete(0);
                    return serviceOrderItemEntity;
                }).collect(Collectors.toList());

        // 先保存所有的服务单明细对象
        iServiceOrderItemService.saveBatch(serviceOrderItemList);

        ServiceOrder serviceOrderEntity = new ServiceOrder();
        serviceOrderEntity.setServiceOrderNo(serviceOrderUUID);
        serviceOrderEntity.setOrderNo(serviceOrderReq.getOrderNo());
        serviceOrderEntity.setBizNo(bizNo);
        // Payment number and exchange rate start as empty strings at creation.
        serviceOrderEntity.setPaymentNo("");
        serviceOrderEntity.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
        serviceOrderEntity.setIsAfterSale(serviceOrderReq.getIsAfterSale() ? 1 : 0);
        // The level of the package, from the items' service category (the same names as ServiceProductTypeEnum).
        serviceOrderEntity.setServiceType(ServiceProductTypeEnum.fromMsg(serviceOrderReq.getServiceList().get(0).getServiceCategory().name()).getCode());
        serviceOrderEntity.setCurrency(serviceOrderReq.getCurrency());
        serviceOrderEntity.setExchangeRate("");
        serviceOrderEntity.setTotalPromotionPrice(BigDecimalUtil.customRound(serviceOrderReq.getTotalPromotionPrice(), 2));
        serviceOrderEntity.setTotalSalePrice(BigDecimalUtil.customRound(serviceOrderReq.getTotalSalePrice(), 2));
        serviceOrderEntity.setRuleDetailMap(JSONObject.toJSONString(serviceOrderReq.getBaggageOrderRuleDetailMap()));
        serviceOrderEntity.setIssuedTime(serviceOrderReq.getIssueDateTime());
        serviceOrderEntity.setCreateUser("ADMIN");
        serviceOrderEntity.setCreateTime(LocalDateTime.now());
        serviceOrderEntity.setLogicalDelete(0);

        serviceOrderMapper.insert(serviceOrderEntity);

        // Returned to ServiceDomain, which passes it on to its caller.
        return serviceOrderUUID;
    }

    @Transactional(rollbackFor = Exception.class)
    public int alterServiceOrder(String orderNo, OrderStatusEnum orderStatusEnum){
        int productOrderStatus = orderStatusEnum.getProductOrderCode();
        ServiceOrder serviceOrder = new ServiceOrder();
        serviceOrder.setOrderNo(orderNo);
        serviceOrder.setStatus(productOrderStatus);
        serviceOrderMapper.update(serviceOrder, new UpdateWrapper<ServiceOrder>().eq("order_no", orderNo).eq("logical_delete", 0));

        ServiceOrderItem serviceOrderItem = new ServiceOrderItem();
        serviceOrderItem.setOrderNo(orderNo);
        serviceOrderItem.setStatus(productOrderStatus);
        serviceOrderItemMapper.update(serviceOrderItem, new UpdateWrapper<ServiceOrderItem>().eq("order_no", orderNo).eq("logical_delete", 0));
        // The result is the constant 200, whatever the two update counts were.
        return 200;
    }

    /**
     * Builds the response in two passes. Live headers of the order become response objects, then
     * live items are converted and attached to the header with the matching service-order number.
     */
    public List<com.pribedor.flight.reservation.model.resp.ServiceOrder> getServiceOrder(String orderNo){
        List<com.pribedor.flight.reservation.model.resp.ServiceOrder> serviceOrderRespList = new ArrayList<>();
        List<ServiceOrder> serviceOrderList = serviceOrderMapper.selectList(new QueryWrapper<ServiceOrder>().eq("order_no", orderNo).eq("logical_delete", 0));
        serviceOrderList.stream().forEach(serviceOrder -> {
            com.pribedor.flight.reservation.model.resp.ServiceOrder serviceOrderResp = new com.pribedor.flight.reservation.model.resp.ServiceOrder();
            serviceOrderResp.setOrderNo(serviceOrder.getOrderNo());
            // Converts the stored numeric status code back to its enum name for the response.
            serviceOrderResp.setStatus(OrderStatusEnum.fromProductOrderCode(serviceOrder.getStatus()).name());
            serviceOrderResp.setServiceOrderNo(serviceOrder.getServiceOrderNo());
            serviceOrderResp.setCurrency(serviceOrder.getCurrency());
            serviceOrderResp.setTotalPromotionPrice(serviceOrder.getTotalPromotionPrice());
            serviceOrderResp.setTotalSalePrice(serviceOrder.getTotalSalePrice());
            serviceOrderResp.setServiceOrderRuleDetailMap(JSONObject.parseObject(serviceOrder.getRuleDetailMap(), Map.class));
            serviceOrderRespList.add(serviceOrderResp);
        });

        List<Service> serviceList = new ArrayList<>();
        // Loads items for the whole order, across all of its service orders, in one query.
        List<ServiceOrderItem> baggageOrderItemList = serviceOrderItemMapper.selectList(new QueryWrapper<ServiceOrderItem>().eq("order_no", orderNo).eq("logical_delete", 0));
        baggageOrderItemList.stream().forEach(serviceOrderItem -> {
            Service serviceOrderItemResp = new Service();
            serviceOrderItemResp.setServiceNo(serviceOrderItem.getServiceNo());
            // Reverses the name() stored at creation. A stored name that is not a
            // ServicePackageTypeEnum constant makes valueOf throw IllegalArgumentException.
            serviceOrderItemResp.setServiceCategory(ServicePackageTypeEnum.valueOf(serviceOrderItem.getServiceCategory()));
            serviceOrderItemResp.setServiceOrderNo(serviceOrderItem.getServiceOrderNo());
            serviceOrderItemResp.setStatus(OrderStatusEnum.fromProductOrderCode(serviceOrderItem.getStatus()).name());
            serviceOrderItemResp.setSalePrice(serviceOrderItem.getSalePrice());
            serviceOrderItemResp.setPromotionPrice(serviceOrderItem.getPromotionPrice());
            serviceOrderItemResp.setRuleDetailMap(JSONObject.parseObject(serviceOrderItem.getRuleDetailMap(), Map.class));
            serviceList.add(serviceOrderItemResp);
        });

        // 将 serviceList 按 serviceOrderNo 分组
        Map<String, List<Service>> map =
                serviceList.stream().collect(Collectors.groupingBy(Service::getServiceOrderNo, Collectors.toList()));

        // 将服务明细列表分配给对应的服务单
        serviceOrderRespList.stream().forEach(serviceOrderResp -> {
            // A header with no live items receives null rather than an empty list.
            List<Service> serviceListResp = map.get(serviceOrderResp.getServiceOrderNo());
            serviceOrderResp.setServiceList(serviceListResp);
        });
        return serviceOrderRespList;
    }
}
