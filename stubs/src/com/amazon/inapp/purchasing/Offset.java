/*
 * Stand-in for the Amazon in-app purchasing SDK v1 (no registry serves it): a position in the purchase
 * updates, saved and restored as a string.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

    private final String value;

    private Offset(String value) {
        this.value = value;
    }

    public static Offset fromString(String value) {
        return new Offset(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
