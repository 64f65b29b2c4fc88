/*
 * Holds the six parts of a customer address as final strings, all set by the one constructor and
 * read back through plain getters. Because no setter exists, a reference to an Address can be
 * handed on without any later change showing up elsewhere.
 */
package com.drabedor.android.twofa.model;

import java.io.Serializable;

/**
 * The customer's address. It cannot be changed once built, so the copies made by Config and
 * TwoFaSession can share it.
 */
public class Address implements Serializable {
    private final String addressLine1;
    private final String addressLine2;
    private final String city;
    private final String state;
    private final String country;
    private final String zipCode;

    /**
     * No argument is checked or trimmed, so any part may be null or empty and is kept as given.
     */
    public Address(String addressLine1, String addressLine2, String city, String state,
                   String country, String zipCode) {
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.zipCode = zipCode;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getZipCode() {
        return zipCode;
    }
}
