/*
 * Chainable Lombok bean for one passenger price line, whose equals and hashCode also include
 * BaseModel's state.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.math.BigDecimal;

/**
 * 乘客价格明细
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class PriceInfo extends BaseModel {

    private String priceName;

    private BigDecimal price;

    private BigDecimal tax;

    /**
     * Amount is set on its own; changing price or tax here leaves it unchanged.
     */
    private BigDecimal amount;

    private String currency;
}
