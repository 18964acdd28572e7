package com.pribedor.airytrip.enums;

// Stand-in for the airytrip service package levels.
public enum ServicePackageTypeEnum {
    BASIC, PREMIUM, PLATINUM
}
