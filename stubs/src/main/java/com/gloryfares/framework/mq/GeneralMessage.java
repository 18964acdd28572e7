package com.gloryfares.framework.mq;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the gloryfares MQ message envelope: carries one business object.
// On the wire the body is the biz value as fastjson and the user property BIZ_CLASS names its class.
@Data
public class GeneralMessage<T> implements Serializable {
    public static final String BIZ_CLASS = "bizClass";

    private T bizValue;
}
