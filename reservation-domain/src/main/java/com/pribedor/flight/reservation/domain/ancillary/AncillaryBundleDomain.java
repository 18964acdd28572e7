/*
 * Coordinates ancillary bundle orders for a booking. Creation and reset are wrapped in Redisson
 * locks keyed by booking number, and all data work goes to AncillaryBundleDomainRepository. Unlike
 * the ad payment flow, failures here are logged and rethrown, so callers see the exceptions. A
 * null result also comes back when a lock is not obtained within 10 seconds. Cancellation, lookup
 * and the repeat-action check pass straight through without locking.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.AncillaryBundleOrderReq;
import com.pribedor.flight.reservation.model.req.CheckAncillaryBundleOrderAgainActionReq;
import com.pribedor.flight.reservation.model.resp.AncillaryBundleOrder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class AncillaryBundleDomain {

    private final static Logger log = LoggerFactory.getLogger(AncillaryBundleDomain.class);

    @Resource
    private AncillaryBundleDomainRepository ancillaryBundleDomainRepository;

    @Autowired
    private RedissonClient redissonClient;


    /**
     * 在特定条件下，判断是否支持下单操作
     */
    public boolean allowAgainAction(CheckAncillaryBundleOrderAgainActionReq request) {
        return ancillaryBundleDomainRepository.allowAgainAction(request);
    }


    /**
     * The key is the prefix with the booking number appended directly, so concurrent creates for
     * one booking run one at a time. Reset uses a different key, so a reset does not wait on a
     * create.
     */
    public String createAncillaryBundleOrder(AncillaryBundleOrderReq ancillaryBundleOrderReq) throws Exception {

        //分布式支付锁
        String lockKey = "ancillary-ABD" + ancillaryBundleOrderReq.getOrderNo();
        RLock ancillaryBundleLock = redissonClient.getLock(lockKey);
        String serviceOrderNo = null;

        //执行时长
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();

            //尝试加锁
            if (ancillaryBundleLock.tryLock(10, TimeUnit.SECONDS)) {

                //1. handle ancillary bundle order
                serviceOrderNo = ancillaryBundleDomainRepository.createAncillaryBundleOrder(ancillaryBundleOrderReq);

            }
        } catch (InterruptedException e) {

            // Restores the interrupt flag before rethrowing, so callers still see the thread as
            // interrupted.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {

            log.error("createAncillaryBundleOrder error:", e);
            throw e;
        } finally {
            // Checked so that a failed or interrupted tryLock never leads to unlocking a lock this
            // thread does not hold.
            if (ancillaryBundleLock.isHeldByCurrentThread())
                ancillaryBundleLock.unlock();
            stopWatch.stop();
        }

        // This log reports seconds, while the reset method logs milliseconds.
        log.info("createAncillaryBundleOrder cost:{}", stopWatch.getTotalTimeSeconds());
        return serviceOrderNo;
    }


    /**
     * Mirrors the create path but locks resets per booking under a separate key; the same
     * 10-second wait applies and can leave the result null.
     */
    public String resetAncillaryBundleOrder(AncillaryBundleOrderReq ancillaryBundleOrderReq) throws Exception {

        String orderNo = ancillaryBundleOrderReq.getOrderNo();

        //分布式支付锁
        String lockKey = "ancillary-ABD-Reset" + orderNo;
        RLock checkinSeatLock = redissonClient.getLock(lockKey);
        String resetAncillaryBundleOrder = null;

        //执行时长
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();

            //尝试加锁
            if (checkinSeatLock.tryLock(10, TimeUnit.SECONDS)) {

                //1. handle ancillary bundle order
                resetAncillaryBundleOrder = ancillaryBundleDomainRepository.resetAncillaryBundleOrder(ancillaryBundleOrderReq);

            }
        } catch (InterruptedException e) {

            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {

            log.error("resetAncillaryBundleOrder error:", e);
            throw e;
        } finally {
            // Same holder check as the create path, for the reset lock.
            if (checkinSeatLock.isHeldByCurrentThread())
                checkinSeatLock.unlock();
            stopWatch.stop();
        }

        log.info("resetAncillaryBundleOrder cost:{}", stopWatch.getTotalTimeMillis());
        return resetAncillaryBundleOrder;
    }

    public int cancelServiceOrder(String orderNo) {

        // Passes CANCELED as the target status and returns the repository's int result unchanged;
        // no lock is taken here.
        return ancillaryBundleDomainRepository.alterAncillaryBundleOrder(orderNo, OrderStatusEnum.CANCELED);
    }

    public List<AncillaryBundleOrder> getAncillaryBundleOrder(String orderNo) {
        return ancillaryBundleDomainRepository.getAncillaryBundleOrder(orderNo);
    }
}
