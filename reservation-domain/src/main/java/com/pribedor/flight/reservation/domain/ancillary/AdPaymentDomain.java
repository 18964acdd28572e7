/*
 * Serializes the creation of ad payment orders per product type and booking with a Redisson lock,
 * then hands the work and the expiry check to AdPaymentDomainRepository. Creation failures are
 * logged but not thrown. Callers therefore get null both when the lock is busy and when creation
 * fails.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentCreateInfo;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredDTO;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredStatusDTO;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class AdPaymentDomain {

    private final static Logger log = LoggerFactory.getLogger(AdPaymentDomain.class);

    @Autowired
    private AdPaymentDomainRepository adPaymentDomainRepository;
    @Autowired
    private RedissonClient redissonClient;

    private static final String SEPARATOR = "-";

    /**
     * The lock key joins a fixed prefix, the product type and the booking number with hyphens. Two
     * product types for one booking can be created at the same time, while repeats of the same
     * pair wait for each other.
     */
    public String createAdPaymentOrder(AdPaymentCreateInfo adPaymentCreateInfo) {

        //分布式支付锁
        String lockKey = "adPayment"+SEPARATOR+adPaymentCreateInfo.getProductType() + SEPARATOR + adPaymentCreateInfo.getOrderNo();
        RLock adPaymentLock = redissonClient.getLock(lockKey);
        String adPaymentOrderNo = null;

        //执行时长
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();

            //尝试加锁
            if (adPaymentLock.tryLock(10, TimeUnit.SECONDS)) {

                // Runs only if the lock is acquired within 10 seconds; otherwise the result stays
                // null. The value is the payment URL that the repository returns.
                adPaymentOrderNo = adPaymentDomainRepository.existOrderNoCreateAdPayment(adPaymentCreateInfo);

            }

        } catch (Exception e) {
            log.error("createAdPaymentOrder error:", e);
            // Restores the interrupt flag that was cleared when tryLock's wait was interrupted.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
        } finally {
            // The holder check avoids an IllegalMonitorStateException when tryLock failed or
            // threw.
            if (adPaymentLock.isHeldByCurrentThread())
                adPaymentLock.unlock();
            stopWatch.stop();
        }

        log.info("createAdPaymentOrder cost:{}", stopWatch.getTotalTimeMillis());
        return adPaymentOrderNo;
    }

    public AdPaymentExpiredStatusDTO existAdPaymentNoExpired(AdPaymentExpiredDTO adPaymentExpiredDTO) {

        return adPaymentDomainRepository.existAdPaymentNoExpired(adPaymentExpiredDTO);
    }
}
