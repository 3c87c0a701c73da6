package com.obterex.sdk.account.bean;

/**
 * A game of the account, for the user center's game list (the landscape panel shows none).
 */
public class FPGame {
}
