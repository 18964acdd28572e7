/*
 * Declares short URL generation and redirect resolution; both answer with a String inside
 * ReservationResult.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.shorturl.GenerateShortUrlRq;
import com.pribedor.flight.reservation.model.req.shorturl.ShortUrlRedirectRq;

public interface ShortUrlService {

    public ReservationResult<String> generateShortUrl(GenerateShortUrlRq req);

    public ReservationResult<String> redirect(ShortUrlRedirectRq rq);
}
