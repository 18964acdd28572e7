package com.pribedor.airytrip.enums;

// Stand-in for the airytrip meta fee settlement types.
public enum SettlementType {
    CPC, CPA, eCPC
}
