package com.pribedor.gateway.api.fight.util;

import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;

import java.math.BigDecimal;

// Stand-in for the gateway's price helper (same carry rule as the airytrip one).
public final class DealPriceUtil {

    private DealPriceUtil() {
    }

    public static BigDecimal dealPrice(BigDecimal price, CurrenyCarryEnum carry) {
        return com.pribedor.airytrip.util.DealPriceUtil.dealPrice(price, carry);
    }
}
