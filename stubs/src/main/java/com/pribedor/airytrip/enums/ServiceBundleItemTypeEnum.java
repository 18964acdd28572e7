package com.pribedor.airytrip.enums;

// Stand-in for the airytrip kinds of item in an ancillary bundle (the ancillary products).
public enum ServiceBundleItemTypeEnum {
    CHECKIN, SEAT, BAGGAGE, SMS, BRB, VLG, CIM, AH, E_SIM
}
