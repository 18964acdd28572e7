/*
 * Serializable request carrying an original order number and a brand, for short URL generation.
 */
package com.pribedor.flight.reservation.model.req.shorturl;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

@Data
public class GenerateShortUrlRq implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Neither field has a validation constraint, so either may arrive null.
     */
    @ApiModelProperty("原始订单号")
    private String originalOrder;

    @ApiModelProperty("品牌")
    private String brand;
}
