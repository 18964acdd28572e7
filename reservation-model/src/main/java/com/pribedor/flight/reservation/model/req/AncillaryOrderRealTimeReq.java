/*
 * Request for real-time ancillary order information, identified by an order number and an optional
 * list of ancillary type names. Accessors, equals, hashCode and toString are written by hand and
 * cover only these two fields, not any BaseModel state.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "辅营订单实时信息")
public class AncillaryOrderRealTimeReq extends BaseModel {

    @ApiModelProperty(value = "订单号", required = true)
    private String orderNo;

    @ApiModelProperty(value = "辅营类型", example = "Koala,AirHelp")
    private List<String> ancillaryType;

    public String getOrderNo() {
        return orderNo;
    }

    public List<String> getAncillaryType() {
        return ancillaryType;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setAncillaryType(List<String> ancillaryType) {
        this.ancillaryType = ancillaryType;
    }

    /**
     * Null-safe comparison of both fields. The canEqual check lets a subclass that overrides
     * canEqual refuse equality, so equals stays symmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof AncillaryOrderRealTimeReq))
            return false;
        final AncillaryOrderRealTimeReq other = (AncillaryOrderRealTimeReq) o;
        if (!other.canEqual(this))
            return false;
        final Object this$orderNo = this.getOrderNo();
        final Object other$orderNo = other.getOrderNo();
        if (this$orderNo == null ? other$orderNo != null : !this$orderNo.equals(other$orderNo))
            return false;
        final Object this$ancillaryType = this.getAncillaryType();
        final Object other$ancillaryType = other.getAncillaryType();
        // List.equals compares element by element and in order, so the same types in a different
        // order are not equal.
        if (this$ancillaryType == null ? other$ancillaryType != null : !this$ancillaryType.equals(other$ancillaryType))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AncillaryOrderRealTimeReq;
    }

    /**
     * Starts at 1, then for each field multiplies by 59 and adds that field's hash, or 43 when it
     * is null. With both fields null: (1*59+43)*59+43 = 6061.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $orderNo = this.getOrderNo();
        result = result * PRIME + ($orderNo == null ? 43 : $orderNo.hashCode());
        final Object $ancillaryType = this.getAncillaryType();
        result = result * PRIME + ($ancillaryType == null ? 43 : $ancillaryType.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AncillaryOrderRealTimeReq(orderNo=" + this.getOrderNo() + ", ancillaryType=" + this.getAncillaryType() + ")";
    }
}
