/*
 * Request body for reporting ancillary delivery status: one product type and one request scene
 * apply to every Ancillary entry in the list, and each entry carries a per-passenger, per-segment
 * outcome.
 */
package com.pribedor.flight.reservation.model.req.three;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(description = "submitAncillaryStatus请求")
public class SubmitAncillaryStatusReq extends BaseModel {

    @NotBlank
    @ApiModelProperty(value = "产品类型：Bag行李，Check值机，Seat选座", required = true, example = "Bag")
    private String productType;

    /**
     * Primitive int, so an omitted request type is read as 0, the issuing scene.
     */
    @ApiModelProperty("请求类型：0 出票场景，1 取消场景")
    @NotNull
    private int requestType;

    @ApiModelProperty("增值产品交付状态")
    private List<Ancillary> ancillaryStatusDetailList;
}
