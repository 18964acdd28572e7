/*
 * Serializable request that carries a short code and a brand, for a short URL redirect.
 */
package com.pribedor.flight.reservation.model.req.shorturl;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ShortUrlRedirectRq implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("短Code")
    @NotBlank
    private String shortCode;

    @ApiModelProperty("品牌")
    private String brand;
}
