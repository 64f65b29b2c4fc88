package com.drabedor.android.twofa.model;

import java.io.Serializable;

/**
 * Config.setCustomerInfo and TwoFaSession.setCustomerInfo copy each field by hand, so a new field
 * must be added there as well. Validation requires a phone or an encrypted phone; a plain phone
 * must look like +91XXXXXXXXXX.
 */
public class CustomerInfo implements Serializable {
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String encryptedPhone;
    private Address address;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEncryptedPhone() {
        return encryptedPhone;
    }

    public void setEncryptedPhone(String encryptedPhone) {
        this.encryptedPhone = encryptedPhone;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
