package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * 行程信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class Journey extends BaseModel {

    /**
     * 行程编号
     */
    private String journeyId;

    /**
     * 航班信息
     */
    private List<Flight> flights;

    /**
     * 乘机人列表
     */
    private List<Passenger> orderPassengerList;

}
