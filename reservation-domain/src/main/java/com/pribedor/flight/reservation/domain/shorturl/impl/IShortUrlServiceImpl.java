/*
 * Creates and resolves brand-specific short links for order-detail pages, with the database as the
 * record and Redis as a read cache. generateShortUrl reuses any row for the same brand and order.
 * Otherwise it inserts one under a hash-derived code, switching to a fallback code on duplicate
 * keys, and then caches the long URL. redirect reads the cache first, falls back to the database,
 * and bumps an access counter on each successful lookup. Both methods build keys with
 * buildCacheKey, so the key format must stay shared.
 */
package com.pribedor.flight.reservation.domain.shorturl.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.ShortUrlMapper;
import com.pribedor.flight.reservation.domain.shorturl.IShortUrlService;
import com.pribedor.flight.reservation.domain.util.ShortCodeGenerator;
import com.pribedor.flight.reservation.entity.ShortUrl;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 短链表 服务实现类
 * </p>
 *
 */
@Service
public class IShortUrlServiceImpl extends ServiceImpl<ShortUrlMapper, ShortUrl> implements IShortUrlService {
    private static final Logger log = LoggerFactory.getLogger(IShortUrlServiceImpl.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String generateShortUrl(String originalOrder, String brand) {
        // 检查是否已存在
        ShortUrl existing = this.lambdaQuery()
                .eq(ShortUrl::getBrand, brand)
                .eq(ShortUrl::getOriginalOrder, originalOrder)
                .one();
        // An existing row wins even if its code came from the fallback path, so repeated calls for
        // one order return the same link.
        if (existing != null) {
            return buildShortUrl(brand,existing.getShortCode());
        }

        // 生成短码
        String shortCode = ShortCodeGenerator.generate(originalOrder);
        // getDomain throws here for an unknown brand, before any insert is attempted.
        String longUrl = "https://" + getDomain(brand) + "/orderDetail?orderNumber=" + originalOrder;

        // 带重试的持久化
        int retry = 0;
        // The post-increment test allows at most three passes, and each pass may attempt two
        // inserts.
        while (retry++ < 3) {
            try {
                ShortUrl entity = new ShortUrl()
                        .setOriginalOrder(originalOrder)
                        .setShortCode(shortCode)
                        .setBrand(brand)
                        .setLongUrl(longUrl)
                        .setExpireTime(LocalDateTime.now().plus(30, ChronoUnit.DAYS));
                // Each row expires 30 days after creation. A unique-constraint clash surfaces as
                // DuplicateKeyException, which the catch below treats as either a code collision
                // or a concurrent insert.
                this.save(entity);
                break;
            } catch (DuplicateKeyException e) {
                log.info("originalOrder: {} save shortUrl DuplicateKeyException: {}", originalOrder, e.getMessage());
                // 检查是否其他事务成功插入
                existing = this.lambdaQuery()
                        .eq(ShortUrl::getBrand, brand)
                        .eq(ShortUrl::getOriginalOrder, originalOrder)
                        .one();
                // Another transaction may have inserted the same brand and order meanwhile;
                // returning its code keeps one link per order.
                if (existing != null) {
                    return buildShortUrl(brand,existing.getShortCode());
                }
                // 生成后备码重试
                shortCode = ShortCodeGenerator.fallbackCode(originalOrder);
                // Each fallback code mixes in a fresh snowflake id, so every retry tries a
                // different code. shortCode is reassigned, so the cache write and the return use
                // the last code tried.
                try {
                    ShortUrl fallbackEntity = new ShortUrl()
                            .setOriginalOrder(originalOrder)
                            .setShortCode(shortCode)
                            .setBrand(brand)
                            .setLongUrl(longUrl)
                            .setExpireTime(LocalDateTime.now().plus(30, ChronoUnit.DAYS));
                    this.save(fallbackEntity);
                    break;
                } catch (DuplicateKeyException e2) {
                    log.info("originalOrder: {} fallback save failed on attempt {}: {}",
                            originalOrder, retry, e2.getMessage());
                }
            }
        }

        // 最终缓存更新
        redisTemplate.opsForValue().set(
                buildCacheKey(brand, shortCode),
                longUrl,
                2 + new Random().nextInt(5),
                TimeUnit.DAYS
        );

        // The cache entry above lives 2 to 6 days (2 plus nextInt(5)), which staggers expiry so
        // links written together do not lapse together.
        return buildShortUrl(brand,shortCode);
    }

    @Override
    public String redirect(String shortCode, String brand) {
        // 1. 先查 Redis 缓存
        String cacheKey = buildCacheKey(brand, shortCode);
        // Any non-null value counts as a hit, including the empty placeholder stored for unknown
        // codes, which is returned as is.
        String longUrl = redisTemplate.opsForValue().get(cacheKey);
        if (longUrl != null) {
            updateAccessCount(shortCode,brand);
            return longUrl;
        }
        // selectByMap takes column names, so these keys must match the table's columns. If several
        // rows match, the first one is used.
        Map<String, Object> queryMap = new HashMap<>();
        queryMap.put("short_code", shortCode);
        queryMap.put("brand", brand);
        // 2. 查询数据库并更新缓存
        ShortUrl entity = baseMapper.selectByMap(queryMap).stream()
                .findFirst()
                .orElse(null);
        // A miss caches an empty string for five minutes so repeated lookups of a bad code stay
        // off the database, then throws a RuntimeException.
        if (entity == null) {
            // 空值缓存防穿透
            redisTemplate.opsForValue().set(cacheKey, "", 5, TimeUnit.MINUTES);
            throw new RuntimeException("Short URL not found");
        }
        redisTemplate.opsForValue().set(cacheKey,
                entity.getLongUrl(),
                2 + new Random().nextInt(5),
                TimeUnit.DAYS);
        updateAccessCount(shortCode,brand);
        return entity.getLongUrl();
    }
    /**
     * Delegates the counter increment to the mapper's incrementAccess for this code and brand.
     */
    @Async
    public void updateAccessCount(String shortCode, String brand) {
        baseMapper.incrementAccess(shortCode, brand);
    }

    private static String buildShortUrl(String brand,String code) {
        return "https://" + getDomain(brand) + "/s/" + code;
    }

    /**
     * The brand prefix keeps the same code under two brands in separate cache entries, for example
     * iwofly:abc.
     */
    private static String buildCacheKey(String brand, String code) {
        return brand + ":" + code;
    }

    private static String getDomain(String brand) {
        // A null brand throws NullPointerException from the string switch; any other unlisted
        // brand throws IllegalArgumentException.
        switch (brand) {
            case "iwofly":
                return "www.alpha-travel.example";
            case "iwofly_cn":
                return "www.alpha-travel-cn.example";
            case "sky_tours":
                return "test.beta-travel.example";
        }
        throw new IllegalArgumentException("Invalid brand");
    }
}
