/*
 * Reads the meta fee policy list cached in Redis under a fixed key and parses it into typed
 * objects for policy code.
 */
package com.pribedor.flight.reservation.domain.policy;

import com.alibaba.fastjson.JSONArray;
import com.pribedor.airytrip.pojo.metaManagement.MetaFeeInfo;
import com.pribedor.flight.reservation.domain.util.RedisCacheUtil;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

@Repository
public class ReportMetaFeeRepository {


    @Resource
    private RedisCacheUtil redisCacheUtil;

    public List<MetaFeeInfo> getMetaFeePolicy(){
        List<MetaFeeInfo> metaFeeInfoList=JSONArray.parseArray(redisCacheUtil.getCacheObject("metaFeePolicy"),MetaFeeInfo.class);
        // A null parse result is replaced by an immutable empty list, so callers can iterate
        // without null checks but must not add to it.
        if(metaFeeInfoList==null){
            return Collections.emptyList();
        }
        return metaFeeInfoList;
    }
}
