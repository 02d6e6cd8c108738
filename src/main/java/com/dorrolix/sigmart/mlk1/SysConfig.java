package com.dorrolix.sigmart.mlk1;

public class SysConfig {
    public static final String INCOMING_CALL_NOTIFICATION_CHANNEL = "incoming_call";
    // Content notifications use id 1, so the call has its own.
    public static final int INCOMING_CALL_NOTIFICATION_ID = 2;
    public static final long INCOMING_CALL_NOTIFICATION_TIMEOUT_MS = 30000;
    public static final int MAX_LOCAL_CAMERA_NUM = 4;
}
