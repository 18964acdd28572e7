package com.gloryfares.framework.serviceframework.filter;

import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;

import java.util.HashMap;
import java.util.Map;

import org.apache.dubbo.common.constants.CommonConstants;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

// Stand-in for the framework's provider filter that fills the ProductContext of a Dubbo call from its attachments
// (traceId, azTraceId, brand, meta, market, lang, userId, cid, clickId, userAgent; keys case-insensitive).
// A call without any of these attachments leaves the thread's context alone; after a call the previous context is back.
@Activate(group = CommonConstants.PROVIDER)
public class ProductContextFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        Map<String, String> a = new HashMap<>();
        invocation.getObjectAttachments().forEach((k, v) -> {
            if (k != null && v != null) {
                a.put(k.toLowerCase(), String.valueOf(v));
            }
        });
        String[] keys = {"traceid", "aztraceid", "brand", "meta", "market", "lang", "userid", "cid", "clickid", "useragent"};
        boolean present = false;
        for (String key : keys) {
            present |= a.containsKey(key);
        }
        if (!present) {
            return invoker.invoke(invocation);
        }
        ProductContext context = new ProductContext();
        context.setTraceId(a.get("traceid"));
        context.setAzTraceId(a.get("aztraceid"));
        PlatformContext platform = context.getPlatformContext();
        platform.setBrand(a.get("brand"));
        platform.setMeta(a.get("meta"));
        platform.setMarket(a.get("market"));
        platform.setLang(a.get("lang"));
        platform.setUserId(a.get("userid"));
        platform.setCid(a.get("cid"));
        platform.setClickId(a.get("clickid"));
        context.getEnvironment().setUserAgent(a.get("useragent"));
        ProductContext previous = ProductContextHolder.getProductContext();
        ProductContextHolder.setProductContext(context);
        try {
            return invoker.invoke(invocation);
        } finally {
            ProductContextHolder.setProductContext(previous);
        }
    }
}
