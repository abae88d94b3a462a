/*
 * The two gender values, MALE and FEMALE.
 */
package com.brabebex;

public enum  Gender {
    MALE,
    FEMALE
}
