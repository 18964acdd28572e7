package com.pribedor.infra.enums;

// Stand-in for the infra policy types.
public enum PolicyTypeEnum {
    CURRENCY_POLICY
}
