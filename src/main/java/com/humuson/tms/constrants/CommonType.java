package com.humuson.tms.constrants;

public enum CommonType {
    /** CHANNEL_TYPE of an auto-send row in the SMS result log */
    AUTO("AUTO");

    private final String code;

    CommonType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
