/*
 * Enumerates currency codes as plain constants with no fields or methods.
 */
package com.teltario.lib.cv.parse.model;

public enum Price {
    TWD,
    PLN,
    SGD,
    IDR,
    PHP,
    EUR,
    RON,
    HUF,
    RUB,
    MYR,
    CZK,
    VND,
    THB,
    HKD,
    DKK,
    BGN,
    GBP,
    SEK,
    INR,
    USD,
    JPY,
    KRW,
}
