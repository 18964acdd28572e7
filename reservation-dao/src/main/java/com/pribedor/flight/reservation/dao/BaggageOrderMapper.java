/*
 * Maps BaggageOrder rows with inherited MyBatis-Plus CRUD, plus one lookup of a baggage order
 * number by main order number and four flag columns.
 */
package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.BaggageOrder;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * existsByOrderNo yields the first matching baggage_order_no, or null when no row matches; with no
 * ORDER BY, the database picks which row is returned when several match.
 */
@Mapper
public interface BaggageOrderMapper extends BaseMapper<BaggageOrder> {

    /**
     * Number of the first baggage order of this main order with these flags, or null if none.
     */
    @Select("SELECT baggage_order_no FROM baggage_order WHERE order_no = #{orderNo} AND included = #{included}"
            + " AND is_after_sale = #{isAfterSale} AND is_product_package = #{isProductPackage} AND logical_delete = #{logicalDelete} LIMIT 1")
    String existsByOrderNo(@Param("orderNo") String orderNo, @Param("included") int included, @Param("isAfterSale") int isAfterSale,
                           @Param("isProductPackage") int isProductPackage, @Param("logicalDelete") int logicalDelete);
}
