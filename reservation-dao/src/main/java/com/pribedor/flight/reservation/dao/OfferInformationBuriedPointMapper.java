package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.OfferInformationBuriedPoint;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OfferInformationBuriedPointMapper extends BaseMapper<OfferInformationBuriedPoint> {

    /**
     * MyBatis-Plus insert already leaves null fields out of the statement, so it is the selective insert.
     */
    default int insertSelective(OfferInformationBuriedPoint row) {
        return insert(row);
    }
}
