/*
 * Declares the short-link operations: generateShortUrl maps an order and a brand to a short link,
 * and redirect resolves a code back to its long URL.
 */
package com.pribedor.flight.reservation.domain.shorturl;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.ShortUrl;

/**
 * <p>
 * 短链表 服务类
 * </p>
 *
 */
public interface IShortUrlService extends IService<ShortUrl> {
    String generateShortUrl(String originalOrder,String brand);

    String redirect(String shortCode,String brand);
}
