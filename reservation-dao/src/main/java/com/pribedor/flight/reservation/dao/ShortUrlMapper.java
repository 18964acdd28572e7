/*
 * Mapper for ShortUrl rows: generic CRUD comes from BaseMapper, plus one counter-increment update.
 */
package com.pribedor.flight.reservation.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pribedor.flight.reservation.entity.ShortUrl;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ShortUrlMapper extends BaseMapper<ShortUrl> {

    /**
     * The increment runs inside the SQL, so there is no read-modify-write in Java; returns the
     * rows matched, 0 when no brand and code pair matches.
     */
    @Update("UPDATE short_url SET access_count = access_count + 1 WHERE brand = #{brand} AND short_code = #{shortCode}")
    int incrementAccess(@Param("shortCode") String shortCode, @Param("brand") String brand);
}
