package com.yd.elvetia.gameboxlib;

/**
 * The queue server receives the ordinal, so the order must stay.
 */
public enum MemberLevel {
    NORMAL,
    VIP
}
