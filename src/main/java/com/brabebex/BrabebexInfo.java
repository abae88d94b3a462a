/*
 * Immutable audience details that getData adds to the ad request; a null gender or an age of 0 or
 * less leaves that parameter out.
 */
package com.brabebex;

public class BrabebexInfo {

    private Gender gender;
    private int minAge;
    private int maxAge;

    public BrabebexInfo(Gender gender, int minAge, int maxAge) {
        this.gender = gender;
        this.minAge = minAge;
        this.maxAge = maxAge;
    }

    public Gender getGender() {
        return gender;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public int getMinAge() {
        return minAge;
    }

    public enum Gender {
        MALE,
        FEMALE
    }

}
