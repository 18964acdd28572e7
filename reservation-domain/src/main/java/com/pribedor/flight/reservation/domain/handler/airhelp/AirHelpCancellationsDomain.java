/*
 * Cancels an order's AirHelp insurance. It first sends a cancellation to the provider, then looks
 * for a live AirHelp merchant insurance order. Only when that record exists and the provider
 * reports success does it mark four tables cancelled in one transaction and return "Y". Every
 * other path returns "N" and changes nothing locally. The provider call comes before the local
 * lookup, so the cancellation is sent even when no local record matches.
 */
package com.pribedor.flight.reservation.domain.handler.airhelp;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpCancellationRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpOKResponse;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.service.airhelp.AirHelpService;

import java.time.LocalDateTime;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AirHelpCancellationsDomain {

    private static final Logger log = LoggerFactory.getLogger(AirHelpCancellationsDomain.class);

    @DubboReference(check = false, version = "1.0.0")
    AirHelpService airHelpService;
    @Autowired
    private InsuranceOrderMapper insuranceOrderMapper;
    @Autowired
    private InsuranceOrderItemMapper insuranceOrderItemMapper;
    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;
    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;

    /**
     * The transaction covers only the database updates. If an update throws after the provider
     * succeeded, the rows roll back but the remote cancellation stands.
     */
    @Transactional
    public String cancellations(String orderNo){
        log.info("airhelp cancel request orderNo {}",orderNo);
        AirHelpCancellationRequest request = new AirHelpCancellationRequest();
        AirHelpCancellationRequest.CancellationPoJo cancellationPoJo = new AirHelpCancellationRequest.CancellationPoJo();
        // The timestamp is the server's local time in ISO-8601 form, with no zone offset.
        cancellationPoJo.setCancelled_at(LocalDateTime.now().toString());
        cancellationPoJo.setCancelled_by("other");
        request.getData().setCancellation(cancellationPoJo);
        request.getData().setOrderNo(orderNo);

        ProviderResult<AirHelpOKResponse> airHelpRes = airHelpService.cancellation(request);
        log.info("airhelp cancel response data {}",JSONObject.toJSONString(airHelpRes));
        // Matches on order number, not logically deleted (0) and provider "AirHelp". More than one
        // matching row makes selectOne throw.
        MerchantInsuranceOrder merchantInsuranceOrder = merchantInsuranceOrderMapper.selectOne(new LambdaQueryWrapper<MerchantInsuranceOrder>().eq(MerchantInsuranceOrder::getOrderNo,orderNo)
                .eq(MerchantInsuranceOrder::getLogicalDelete,0).eq(MerchantInsuranceOrder::getProvider, "AirHelp"));
        if(merchantInsuranceOrder != null){
            // The merchant record's insurance order number is the key for all four updates below.
            String insuranceOrderNo = merchantInsuranceOrder.getInsuranceOrderNo();
            // Any result other than provider success skips every update and returns "N".
            if(airHelpRes.getBusinessResultCode() == ProviderResultEnum.SUCCESS.getCode()){
                //更新保险订单表（insurance_order）：记录主订单的保险状态、出票信息等
                InsuranceOrder insuranceOrder = new InsuranceOrder();
                // By MyBatis-Plus default, update(entity, wrapper) writes only the entity's
                // non-null fields, so effectively only the status changes.
                insuranceOrder.setInsuranceOrderNo(insuranceOrderNo);
                // The insurance_order tables take the product-side status code; the merchant
                // tables below take the supplier-side code.
                insuranceOrder.setStatus(OrderStatusEnum.CANCELED.getProductOrderCode());
                insuranceOrderMapper.update(
                        insuranceOrder,
                        new UpdateWrapper<InsuranceOrder>()
                                .eq("insurance_order_no", insuranceOrderNo)
                                .eq("product_provider", "AirHelp")
                );
                //更新保险子订单表（insurance_order_item）：记录单个乘客的保险状态、保单信息
                InsuranceOrderItem insuranceOrderItem = new InsuranceOrderItem();
                insuranceOrderItem.setInsuranceOrderNo(insuranceOrderNo);
                insuranceOrderItem.setStatus(OrderStatusEnum.CANCELED.getProductOrderCode());
                // Filtered only by insurance_order_no, with no provider condition, so every item
                // row under that number is updated.
                insuranceOrderItemMapper.update(
                        insuranceOrderItem,
                        new UpdateWrapper<InsuranceOrderItem>().eq("insurance_order_no", insuranceOrderNo));
                log.info("airhelp cancel insuranceOrder update success insurance_order_no : {}",insuranceOrderNo);

                //更新商户保险主订单表（merchant_insurance_order）：记录与商户关联的保险主订单状态
                MerchantInsuranceOrder merchantInsurance = new MerchantInsuranceOrder();
                merchantInsurance.setInsuranceOrderNo(insuranceOrderNo);
                merchantInsurance.setStatus(OrderStatusEnum.CANCELED.getSupplierOrderCode());
                merchantInsuranceOrderMapper.update(
                        merchantInsurance,
                        new UpdateWrapper<MerchantInsuranceOrder>().eq("insurance_order_no", insuranceOrderNo)
                                .eq("provider", "AirHelp"));
                //更新商户保险子订单表（merchant_insurance_item）：记录单个乘客的商户保险状态、保单信息
                MerchantInsuranceItem merchantInsuranceItem = new MerchantInsuranceItem();
                // Merchant items are matched on merchant_insurance_order_no, compared here with
                // the insurance order number.
                merchantInsuranceItem.setMerchantInsuranceOrderNo(insuranceOrderNo);
                merchantInsuranceItem.setStatus(OrderStatusEnum.CANCELED.getSupplierOrderCode());
                merchantInsuranceItemMapper.update(
                        merchantInsuranceItem,
                        new UpdateWrapper<MerchantInsuranceItem>().eq("merchant_insurance_order_no", insuranceOrderNo)
                );
                log.info("airhelp cancel merchantInsuranceOrder update success insurance_order_no : {}",insuranceOrderNo);
                return "Y";
            }
            return "N";
        }else {
            return "N";
        }
    }
}
