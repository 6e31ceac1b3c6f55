/*
 * Serializable postal address with a display name, separate first and last names, street, city,
 * state, postcode, country and a default-address flag. It is a plain holder with a getter and
 * setter for each field.
 */
package app.model;

import java.io.Serializable;

public class ShippingAddress implements Serializable {
    /**
     * name is independent of firstName and lastName: setting either part does not rebuild it, and
     * setName does not split into them.
     */
    private String name;
    private String firstName;
    private String lastName;
    private String street;
    private String city;
    private String state;
    private String postcode;
    private String country;
    /**
     * Boxed Boolean, so an address never marked reads null rather than false.
     */
    private Boolean defaultAddress;

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCountry() {
        return country;
    }

    public Boolean getDefaultAddress() {
        return defaultAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDefaultAddress(Boolean defaultAddress) {
        this.defaultAddress = defaultAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
