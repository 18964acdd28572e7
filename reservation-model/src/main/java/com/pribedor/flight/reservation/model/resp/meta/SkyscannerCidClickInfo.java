/*
 * Lombok data model, built on BaseModel, that pairs one cid with its click count.
 */
package com.pribedor.flight.reservation.model.resp.meta;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@Data
@ApiModel("按站点查询每天的点击量")
public class SkyscannerCidClickInfo extends BaseModel {
    private static final long serialVersionUID = 1L;

    /**
     * The count beside it is a primitive long, so it reads zero until set, while cid stays null.
     */
    private String cid;

    // 点击次数
    private long count;

}
