package com.pribedor.provider.aggregator.model.enums;

// Stand-in for the provider aggregator's providers and their codes.
public enum ProviderEnum {
    GLORY_HOLIDAY("GloryHoliday"),
    JUST_GO("JustGo"),
    JUST_GO_LCC("JustGoLCC"),
    GORDIAN_WIDGET("gordian");

    private final String providerCode;

    ProviderEnum(String providerCode) {
        this.providerCode = providerCode;
    }

    public String getProviderCode() {
        return providerCode;
    }
}
