/*
 * Deep-copies a map of exchange rates. clone walks each entry and keeps the key, while each value
 * goes through currencyExchangeRateToCurrencyExchangeRate. That method builds a new rate object
 * and sends its source enum through exChangeRateSourceToExChangeRateSource. Nulls are passed
 * through at every level, so a null map, a null value or a null source stays null in the copy.
 */
package com.pribedor.flight.reservation.domain.util.mapstruct;

import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.rate.ExChangeRateSource;

import java.util.HashMap;
import java.util.Map;

public class CloningMapperImpl implements CloningMapper {

    @Override
    public Map<String, CurrencyExchangeRate> clone(Map<String, CurrencyExchangeRate> in) {
        if ( in == null ) {
            return null;
        }

        // The capacity is sized so the entries fit under HashMap's default 0.75 load factor
        // without a resize. For 30 entries, 30/.75 = 40, plus 1 gives 41. For 5 entries, (int)
        // 6.66 = 6, plus 1 gives 7, which is raised to the 16 floor.
        Map<String, CurrencyExchangeRate> map = new HashMap<String, CurrencyExchangeRate>( Math.max( (int) ( in.size() / .75f ) + 1, 16 ) );

        for ( java.util.Map.Entry<String, CurrencyExchangeRate> entry : in.entrySet() ) {
            String key = entry.getKey();
            // String keys are immutable and are reused as they are. Only the values are rebuilt,
            // and a null value is stored as null.
            CurrencyExchangeRate value = currencyExchangeRateToCurrencyExchangeRate( entry.getValue() );
            map.put( key, value );
        }

        return map;
    }

    /**
     * Enum constants are shared singletons, so this maps each listed constant to itself. Any
     * constant not listed in the switch reaches default and throws IllegalArgumentException, which
     * aborts the whole clone call.
     */
    protected ExChangeRateSource exChangeRateSourceToExChangeRateSource(ExChangeRateSource exChangeRateSource) {
        if ( exChangeRateSource == null ) {
            return null;
        }

        ExChangeRateSource exChangeRateSource1;

        switch ( exChangeRateSource ) {
            case BOC: exChangeRateSource1 = ExChangeRateSource.BOC;
                break;
            case VISA: exChangeRateSource1 = ExChangeRateSource.VISA;
                break;
            case QUNAR: exChangeRateSource1 = ExChangeRateSource.QUNAR;
                break;
            case SINOPAC: exChangeRateSource1 = ExChangeRateSource.SINOPAC;
                break;
            case HNCB: exChangeRateSource1 = ExChangeRateSource.HNCB;
                break;
            case XE: exChangeRateSource1 = ExChangeRateSource.XE;
                break;
            case XE_COM: exChangeRateSource1 = ExChangeRateSource.XE_COM;
                break;
            case REUTERS: exChangeRateSource1 = ExChangeRateSource.REUTERS;
                break;
            case MASTER_CARD: exChangeRateSource1 = ExChangeRateSource.MASTER_CARD;
                break;
            case NBCB: exChangeRateSource1 = ExChangeRateSource.NBCB;
                break;
            case VCB: exChangeRateSource1 = ExChangeRateSource.VCB;
                break;
            case NONE: exChangeRateSource1 = ExChangeRateSource.NONE;
                break;
            case INGENICO: exChangeRateSource1 = ExChangeRateSource.INGENICO;
                break;
            case MANUAL: exChangeRateSource1 = ExChangeRateSource.MANUAL;
                break;
            case EXCHANGE_RATE: exChangeRateSource1 = ExChangeRateSource.EXCHANGE_RATE;
                break;
            case CTRIP_RATE: exChangeRateSource1 = ExChangeRateSource.CTRIP_RATE;
                break;
            case JHW: exChangeRateSource1 = ExChangeRateSource.JHW;
                break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + exChangeRateSource );
        }

        return exChangeRateSource1;
    }

    /**
     * Only the rate and its source are copied onto the new instance. The rate value is assigned
     * straight from the getter.
     */
    protected CurrencyExchangeRate currencyExchangeRateToCurrencyExchangeRate(CurrencyExchangeRate currencyExchangeRate) {
        if ( currencyExchangeRate == null ) {
            return null;
        }

        CurrencyExchangeRate currencyExchangeRate1 = new CurrencyExchangeRate();

        currencyExchangeRate1.setExChangeRate( currencyExchangeRate.getExChangeRate() );
        currencyExchangeRate1.setExChangeRateSource( exChangeRateSourceToExChangeRateSource( currencyExchangeRate.getExChangeRateSource() ) );

        return currencyExchangeRate1;
    }
}
