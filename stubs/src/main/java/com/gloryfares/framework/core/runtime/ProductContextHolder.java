package com.gloryfares.framework.core.runtime;

// Stand-in for the framework's thread-local holder of the ProductContext; never hands out null.
public final class ProductContextHolder {

    private static final ThreadLocal<ProductContext> HOLDER = ThreadLocal.withInitial(ProductContext::new);

    private ProductContextHolder() {
    }

    public static ProductContext getProductContext() {
        return HOLDER.get();
    }

    public static void setProductContext(ProductContext productContext) {
        if (productContext == null) {
            HOLDER.remove();
        } else {
            HOLDER.set(productContext);
        }
    }

    public static void clean() {
        HOLDER.remove();
    }
}
