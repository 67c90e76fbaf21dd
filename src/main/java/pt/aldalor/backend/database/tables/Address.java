/*
 * Holds one delivery address as a Gson-mapped object, with each field bound by @SerializedName to
 * a JSON key of the same spelling. Text fields start as empty strings, so an address built in code
 * and never filled serializes with "" rather than null. isPrimary is a boxed Boolean and stays
 * null until it is set. Getters and setters pass values through unchanged, and isPrimary has two
 * getter/setter pairs that read and write the same field.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;

public class Address {

    @SerializedName("id")
    private int id;
    @SerializedName("appUserId")
    public int appUserId;
    @SerializedName("friendlyName")
    public String friendlyName = "";
    @SerializedName("streetAddress")
    public String streetAddress = "";
    @SerializedName("postalCode")
    public String postalCode = "";
    @SerializedName("city")
    public String city = "";
    @SerializedName("notes")
    public String notes = "";
    @SerializedName("isPrimary")
    public Boolean isPrimary;
    @SerializedName("deliveryOutOfRange")
    public boolean deliveryOutOfRange;
    @SerializedName("country")
    public String country = "";

    public int getId() {
        return id;
    }

    public int getAppUserId() {return appUserId;}

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getNotes() {
        return notes;
    }

    public Boolean getIsPrimary() {
        return isPrimary;
    }

    public String getCountry() {
        return country;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Boolean getPrimary() {
        return isPrimary;
    }

    public boolean isDeliveryOutOfRange() {
        return deliveryOutOfRange;
    }

    public void setAppUserId(int appUserId) {
        this.appUserId = appUserId;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setIsPrimary(Boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Writes the same field as setIsPrimary, so either setter has the same effect.
     */
    public void setPrimary(Boolean primary) {
        isPrimary = primary;
    }

    public void setDeliveryOutOfRange(boolean deliveryOutOfRange) {
        this.deliveryOutOfRange = deliveryOutOfRange;
    }
}
