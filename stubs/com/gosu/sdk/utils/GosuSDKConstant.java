package com.gosu.sdk.utils;

/**
 * Stand-in for the Gosu SDK's constants (the SDK is not served by any registry).
 */
public class GosuSDKConstant {

    // request code of the floating customer-service button's permission screen
    public static final int FLOATING_RQ_CODE = 1009;
}
