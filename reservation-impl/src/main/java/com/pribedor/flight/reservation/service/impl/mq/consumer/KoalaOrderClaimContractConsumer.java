/*
 * Consumes order numbers from a RocketMQ topic in orderly mode and asks a remote insurance service
 * to claim a Koala contract for each one. Each message loads the air order for its brand and the
 * order's active Koala insurance items, taking the first item's policy number as the contract id.
 * The remote result is only logged, and any exception is caught and logged inside the listener.
 */
package com.pribedor.flight.reservation.service.impl.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.dao.OrderBizAirMapper;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary.koala.contracts.KoalaContractsRequestInfo;
import com.pribedor.provider.aggregator.model.koala.contracts.KoalaContractsResponse;
import com.pribedor.provider.aggregator.service.ancillary.InsuranceService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RocketMQMessageListener(topic = "Topic_Claim_Contract", consumerGroup = "koala-order-contract",consumeMode = ConsumeMode.ORDERLY)
@Slf4j
public class KoalaOrderClaimContractConsumer implements RocketMQListener<String> {

    @Autowired
    private OrderBizAirMapper orderBizAirMapper;

    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;

    /**
     * With check disabled, Dubbo creates this reference at startup even when no provider is
     * available yet.
     */
    @DubboReference(version = "1.0.0", check = false)
    private InsuranceService insuranceService;

    @Override
    public void onMessage(String orderNo) {
        log.info("KoalaOrderClaimContractConsumer onMessage:{}", orderNo);
        try {
            KoalaContractsRequestInfo koalaContractsRequestInfo = new KoalaContractsRequestInfo();
            // MyBatis-Plus selectOne expects at most one row per order number and throws if
            // several match.
            OrderBizAir orderBizAir = orderBizAirMapper.selectOne(new LambdaQueryWrapper<OrderBizAir>()
                    .eq(OrderBizAir::getOrderNo,orderNo));

            // The provider column is compared to the enum's name string, and a logical-delete
            // value of 0 keeps only rows that are not marked deleted.
            List<MerchantInsuranceItem> merchantInsuranceItemList = merchantInsuranceItemMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceItem>()
                    .eq(MerchantInsuranceItem::getMerchantOrderNo, orderNo)
                    .eq(MerchantInsuranceItem::getProvider, InsuranceProviderEnum.Koala.name())
                    .eq(MerchantInsuranceItem::getLogicalDelete, 0));

            // 封装请求方法
            koalaContractsRequestInfo.setBrand(orderBizAir.getBrand());
            // An empty item list makes get(0) throw IndexOutOfBoundsException, which is caught and
            // logged below.
            koalaContractsRequestInfo.setContractId(merchantInsuranceItemList.get(0).getPolicyNumber());

            ProviderResult<KoalaContractsResponse> koalaContractsResponseProviderResult = insuranceService.koalaClaimContract(koalaContractsRequestInfo);
            // Neither outcome changes stored data; both are only logged.
            if (koalaContractsResponseProviderResult.isSuccess()) {
                log.info("KoalaOrderClaimContractConsumer onMessage koalaContractsResponseProviderResult success : {}",JSON.toJSONString(koalaContractsResponseProviderResult));
            } else {
                log.info("KoalaOrderClaimContractConsumer onMessage koalaContractsResponseProviderResult error : {}",JSON.toJSONString(koalaContractsResponseProviderResult));
            }
        } catch (Exception e) {
            // Because every exception is caught here, onMessage returns normally, so the listener
            // container counts the message as consumed.
            log.error("KoalaOrderClaimContractConsumer onMessage error:", e);
        }
        // Logged on both the success and the caught-exception path.
        log.info("KoalaOrderClaimContractConsumer onMessage end:{}", orderNo);
    }
}
