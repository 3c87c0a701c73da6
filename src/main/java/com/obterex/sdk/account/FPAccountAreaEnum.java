package com.obterex.sdk.account;

/**
 * The game's region: CN (mainland China) or GLOBAL.
 */
public enum FPAccountAreaEnum {
    CN,
    GLOBAL
}
