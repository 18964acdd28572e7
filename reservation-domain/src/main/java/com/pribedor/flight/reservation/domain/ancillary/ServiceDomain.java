/*
 * Creates, cancels and reads the ancillary service orders attached to a flight order number, and
 * hands all persistence to ServiceDomainRepository. Creation holds a Redisson distributed lock
 * keyed on the order number, so concurrent creations for one order made through this method run
 * one at a time. Any failure or lock timeout during creation shows up only as a null result plus a
 * log entry. Cancel and read calls go straight to the repository without locking.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.ServiceOrderReq;
import com.pribedor.flight.reservation.model.resp.ServiceOrder;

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
public class ServiceDomain {

    private final Logger logger = LoggerFactory.getLogger(ServiceDomain.class);

    @Resource
    private ServiceDomainRepository serviceDomainRepository;

    @Autowired
    private RedissonClient redissonClient;

    public String createServiceOrder(ServiceOrderReq serviceOrderReq){
        // One lock per flight order number: different orders never block each other. The same
        // order's count-then-insert in the repository is serialised for callers that come through
        // here.
        String lockKey = "ancillary-SPG" + serviceOrderReq.getOrderNo();
        RLock servicePackageLock = redissonClient.getLock(lockKey);
        String serviceOrderNo = null;
        StopWatch stopWatch = new StopWatch();
        try {
            stopWatch.start();
            // Waits at most 10 seconds. No lease time is given, so Redisson's watchdog keeps
            // renewing the lock while it is held. On timeout nothing is created and null is
            // returned.
            if (servicePackageLock.tryLock(10, TimeUnit.SECONDS)) {
                serviceOrderNo = serviceDomainRepository.createServiceOrder(serviceOrderReq);
            }
        } catch (Exception e) {
            logger.error("createServicePackageOrder error:", e);
            // The catch swallows the exception, so the interrupt flag is restored to let callers
            // still see the interruption.
            if (e instanceof InterruptedException) { Thread.currentThread().interrupt(); }
        } finally {
            // only release the lock if it was actually acquired
            if (servicePackageLock.isHeldByCurrentThread()) {
                servicePackageLock.unlock();
            }
            stopWatch.stop();
        }
        // The measured time includes any wait for the lock, not just the database work.
        logger.info("createServicePackageOrder cost:{}", stopWatch.getTotalTimeSeconds());

        // Null means the lock was not obtained or creation threw; otherwise this is the new
        // service-order number.
        return serviceOrderNo;
    }

    public int cancelServiceOrder(String orderNo){
        return serviceDomainRepository.alterServiceOrder(orderNo, OrderStatusEnum.CANCELED);
    }

    public List<ServiceOrder> getServiceOrder(String orderNo){
        return serviceDomainRepository.getServiceOrder(orderNo);
    }

}
