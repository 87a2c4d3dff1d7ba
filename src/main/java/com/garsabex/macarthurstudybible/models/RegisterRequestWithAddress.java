/*
 * Extends the registration body with six address fields that Gson writes alongside the inherited
 * ones. It is built from an existing request through the copy constructor, and the address setters
 * are then called; address fields left unset stay null.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.annotations.SerializedName;

/**
 * A RegisterRequest with the postal address of the mailing-list opt-in.
 */
public class RegisterRequestWithAddress extends RegisterRequest {
    @SerializedName("Street1")
    private String mStreet1;

    @SerializedName("Street2")
    private String mStreet2;

    @SerializedName("City")
    private String mCity;

    @SerializedName("StateOrProvince")
    private String mStateOrProvince;

    @SerializedName("Zipcode")
    private String mZipcode;

    @SerializedName("Country")
    private String mCountry;

    /**
     * Carries over every field already entered on the plain request, so only the address needs
     * filling in afterwards.
     */
    public RegisterRequestWithAddress(RegisterRequest registerRequest) {
        super(registerRequest);
    }

    public void setStreet1(String street1) {
        mStreet1 = street1;
    }

    public void setStreet2(String street2) {
        mStreet2 = street2;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setStateOrProvince(String stateOrProvince) {
        mStateOrProvince = stateOrProvince;
    }

    public void setZipcode(String zipcode) {
        mZipcode = zipcode;
    }

    public void setCountry(String country) {
        mCountry = country;
    }
}
