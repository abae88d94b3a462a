/*
 * Holds a gender and an age range, with no constructor or accessors.
 */
package com.brabebex;

public class Brabebex {

    private Gender gender;
    private int minAge;
    private int maxAge;

}
