package com.pribedor.quotation.model.context.enums;

// Stand-in for the quotation service's carry rules: how many decimals a price in a currency keeps.
public enum CurrenyCarryEnum {
    DEFAULT(null, 2),
    JPY("JPY", 0),
    KRW("KRW", 0),
    TWD("TWD", 0),
    HUF("HUF", 0),
    IDR("IDR", 0),
    VND("VND", 0);

    private final String currency;
    private final int scale;

    CurrenyCarryEnum(String currency, int scale) {
        this.currency = currency;
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    /** The rule of this currency (ignoring case); DEFAULT (two decimals) for any other. */
    public static CurrenyCarryEnum getByCurrey(String currency) {
        for (CurrenyCarryEnum e : values()) {
            if (e.currency != null && e.currency.equalsIgnoreCase(currency)) {
                return e;
            }
        }
        return DEFAULT;
    }
}
