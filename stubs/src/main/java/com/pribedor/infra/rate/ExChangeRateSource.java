package com.pribedor.infra.rate;

// Stand-in for the infra exchange-rate sources.
public enum ExChangeRateSource {
    BOC, VISA, QUNAR, SINOPAC, HNCB, XE, XE_COM, REUTERS, MASTER_CARD, NBCB, VCB, NONE, INGENICO, MANUAL, EXCHANGE_RATE,
    CTRIP_RATE, JHW
}
