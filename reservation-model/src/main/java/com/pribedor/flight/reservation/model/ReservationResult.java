/*
 * Wraps a ReservationResultEnum status and an optional payload, stored in the inherited
 * businessObject, behind static success and error factories. Integer codes are resolved through
 * ReservationResultEnum.valueOf, and a code that resolves to null falls back to FAILURE. A result
 * with no enum set, as from the no-argument constructor, reports false from isSuccess and
 * FAILURE's code from getBusinessResultCode.
 */
package com.pribedor.flight.reservation.model;

import com.gloryfares.framework.core.runtime.CommonResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;

import java.util.Objects;

public class ReservationResult<B> extends CommonResult {

    private ReservationResultEnum reservationResultEnum;

    /**
     * Leaves reservationResultEnum null, which the getters treat as failure until
     * setBusinessResultCode or setProviderResultEnum assigns a value.
     */
    public ReservationResult() {
    }

    private ReservationResult(ReservationResultEnum reservationResultEnum, B data) {
        this(reservationResultEnum);
        // The payload goes to CommonResult's businessObject rather than to a field of this class.
        super.businessObject = data;
    }

    private ReservationResult(ReservationResultEnum reservationResultEnum) {
        this.reservationResultEnum = reservationResultEnum;
    }

    public static <B> ReservationResult<B> success() {
        return new ReservationResult<>(ReservationResultEnum.SUCCESS);
    }

    public static <B> ReservationResult<B> success(B data) {
        return new ReservationResult<>(ReservationResultEnum.SUCCESS, data);
    }

    /**
     * With no code given, the status is the generic FAILURE value.
     */
    public static <B> ReservationResult<B> error() {
        return new ReservationResult<>(ReservationResultEnum.FAILURE);
    }

    public static <B> ReservationResult<B> error(ReservationResultEnum reservationResultEnum) {
        return new ReservationResult<>(reservationResultEnum);
    }

    public static <B> ReservationResult<B> error(int reservationResultCode) {
        // A code with no matching constant yields null here, so the result ends up as FAILURE and
        // the original number is not kept.
        ReservationResultEnum reservationResultEnum = ReservationResultEnum.valueOf(reservationResultCode);
        if (Objects.isNull(reservationResultEnum)) {
            // handle codes those are not pre-defed
            reservationResultEnum = ReservationResultEnum.FAILURE;
        }

        return new ReservationResult<>(reservationResultEnum);
    }

    public static <B> ReservationResult<B> error(int reservationResultCode, B data) {
        ReservationResultEnum reservationResultEnum = ReservationResultEnum.valueOf(reservationResultCode);
        if (Objects.isNull(reservationResultEnum)) {
            // handle codes those are not pre-defed
            reservationResultEnum = ReservationResultEnum.FAILURE;
        }

        return new ReservationResult<>(reservationResultEnum, data);
    }

    public boolean isSuccess() {
        if (Objects.isNull(reservationResultEnum)) {
            return false;
        }

        return reservationResultEnum.isSuccess();
    }

    public int getBusinessResultCode() {
        if (Objects.isNull(reservationResultEnum)) {
            return ReservationResultEnum.FAILURE.getCode();
        }
        return reservationResultEnum.getCode();
    }

    public void setBusinessResultCode(int businessResultCode) {
        // Mirrors the error(int) factories: an unknown code is stored as FAILURE, and
        // getBusinessResultCode then returns FAILURE's code, not the one passed in.
        reservationResultEnum = ReservationResultEnum.valueOf(businessResultCode);
        if (Objects.isNull(reservationResultEnum)) {
            // handle codes those are not pre-defed
            reservationResultEnum = ReservationResultEnum.FAILURE;
        }
    }

    public ReservationResultEnum getReservationResultEnum() {
        return reservationResultEnum;
    }

    public void setProviderResultEnum(ReservationResultEnum reservationResultEnum) {
        // Unlike setBusinessResultCode, this applies no fallback, so passing null returns the
        // result to the unset state, which is treated as failure.
        this.reservationResultEnum = reservationResultEnum;
    }
}
