package com.pribedor.infra.client.util;

// Stand-in for the infra language types; msg is the language code an order keeps (lower case).
public enum LangTypeEnum {
    ENGLISH("en"),
    CHINESE("zh"),
    CHINESE_TRADITIONAL("tw"),
    NORWAY("nb"),
    SOUTH_KOREA("ko"),
    ITALY("it"),
    FRANCE("fr"),
    SPAIN("es"),
    GERMANY("de"),
    MALAYSIA("my");

    private final String msg;

    LangTypeEnum(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    /** The language of this code (ignoring case); ENGLISH for an unknown or missing code. */
    public static LangTypeEnum valueOfMsg(String msg) {
        for (LangTypeEnum e : values()) {
            if (e.msg.equalsIgnoreCase(msg)) {
                return e;
            }
        }
        return ENGLISH;
    }
}
