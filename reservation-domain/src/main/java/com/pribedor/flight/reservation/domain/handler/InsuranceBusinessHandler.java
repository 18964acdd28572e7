package com.pribedor.flight.reservation.domain.handler;

public interface InsuranceBusinessHandler<I,O> {


    O process(I i );
}
