package com.pribedor.airytrip.util;

import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;

import java.math.BigDecimal;
import java.math.RoundingMode;

// Stand-in for the airytrip price helper: carries a price up to the decimals its currency keeps.
public final class DealPriceUtil {

    private DealPriceUtil() {
    }

    /** The price rounded up (away from zero) to the scale of the carry rule; 12.341 at two decimals gives 12.35. */
    public static BigDecimal dealPrice(BigDecimal price, CurrenyCarryEnum carry) {
        if (price == null) {
            return null;
        }
        return price.setScale(carry == null ? CurrenyCarryEnum.DEFAULT.getScale() : carry.getScale(), RoundingMode.UP);
    }
}
