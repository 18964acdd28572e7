/*
 * Describes the delivery outcome of one ancillary product for one passenger on one flight segment,
 * with validation marks on required fields; Lombok generates accessors, a builder and both
 * constructors.
 */
package com.pribedor.flight.reservation.model.req.three;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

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
public class Ancillary implements Serializable {
    @ApiModelProperty("增值平台订单号")
    @NotBlank
    private String platformOrder;

    /**
     * Held as a primitive int, so a status absent from input is read as 0 rather than null.
     */
    @ApiModelProperty("辅营状态：1出票成功，2出票失败，3取消成功")
    @NotNull
    private int status;

    @ApiModelProperty("乘客姓名，姓+/+名，示例：HAN/JIA")
    @NotBlank
    private String paxName;

    @ApiModelProperty("行程序号：1去程，2回程 值机选座必填")
    private int tripNo;

    @ApiModelProperty("航段的出发机场")
    @NotBlank
    private String depAirport;

    @ApiModelProperty("航段的到达机场")
    @NotBlank
    private String arrAirport;

    @ApiModelProperty("座位号，值机和选座必填")
    private String seatNo;

    @ApiModelProperty("增值出票备注")
    private String issuingRemark;
}
