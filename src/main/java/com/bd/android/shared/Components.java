/*
 * Defines one distinct bit per component as int flags, so a set of components is built with | and
 * tested with &; the _ALL constants are unions of their groups, and bit 0 is not used by any flag.
 */
package com.bd.android.shared;

public final class Components {

    public static final int NONE = 0b00000000000000;
    public static final int SCAN_ON_DEMAND = 0b00000000000010;
    public static final int SCAN_ON_MOUNT = 0b00000000000100;
    public static final int SCAN_ON_ACCESS = 0b00000000001000;
    public static final int SCAN_STORAGE = 0b00000000010000;
    /**
     * SCAN_ALL is 2 | 4 | 8 | 16 = 30, the union of the four scan flags above it.
     */
    public static final int SCAN_ALL = 0b00000000011110;

    public static final int WEB_SECURITY = 0b00000000100000;

    public static final int ANTITHEFT_SMS_WIPE = 0b00000001000000;
    public static final int ANTITHEFT_SMS_LOCATE = 0b00000010000000;
    public static final int ANTITHEFT_SMS_LOCK = 0b00000100000000;
    public static final int ANTITHEFT_SMS_SEND_MESSAGE = 0b00001000000000;
    public static final int ANTITHEFT_SMS_SCREAM = 0b00010000000000;
    public static final int ANTITHEFT_SMS_SIM_CHANGE = 0b00100000000000;
    public static final int ANTITHEFT_SMS_OTHER = 0b01000000000000;

    public static final int ANTITHEFT_SMS_ALL = ANTITHEFT_SMS_WIPE | ANTITHEFT_SMS_LOCATE | ANTITHEFT_SMS_LOCK
            | ANTITHEFT_SMS_SEND_MESSAGE | ANTITHEFT_SMS_SCREAM | ANTITHEFT_SMS_SIM_CHANGE | ANTITHEFT_SMS_OTHER;


    /**
     * The web anti-theft flags take bits 13 to 17, but not in declaration order: LOCATE is bit 13
     * (8192), WIPE bit 14 (16384), LOCK bit 15 (32768).
     */
    public static final int ANTITHEFT_LOCATE = 0b10_0000_0000_0000;
    public static final int ANTITHEFT_LOCK = 0b1000_0000_0000_0000;
    public static final int ANTITHEFT_WIPE = 0b100_0000_0000_0000;
    public static final int ANTITHEFT_SEND_MESSAGE = 0b1_0000_0000_0000_0000;
    public static final int ANTITHEFT_SCREAM = 0b10_0000_0000_0000_0000;


    public static final int ANTITHEFT_WEB_ALL = ANTITHEFT_LOCATE | ANTITHEFT_LOCK | ANTITHEFT_WIPE
            | ANTITHEFT_SEND_MESSAGE | ANTITHEFT_SCREAM;

    /**
     * Joins the web and SMS anti-theft groups, so (mask & ANTITHEFT_ALL) != 0 is true when any
     * anti-theft flag is set.
     */
    public static final int  ANTITHEFT_ALL = ANTITHEFT_LOCATE | ANTITHEFT_LOCK | ANTITHEFT_WIPE
            | ANTITHEFT_SEND_MESSAGE | ANTITHEFT_SCREAM | ANTITHEFT_SMS_ALL;

    public static final int APP_LOCK = 0b100_0000_0000_0000_0000;
    public static final int ACCOUNT_CHECKER = 0b1000_0000_0000_0000_0000;
}
