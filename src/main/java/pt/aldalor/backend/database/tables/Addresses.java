/*
 * Wraps a Gson response that carries a list of Address objects and one delivery fee under the keys
 * "addresses" and "deliveryFee"; both fields stay null when their key is absent.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Addresses {

    @SerializedName("addresses")
    private ArrayList<Address> addresses;
    @SerializedName("deliveryFee")
    private Float deliveryFee;

    public ArrayList<Address> getAddresses() {
        return addresses;
    }

    public Float getDeliveryFee() {
        return deliveryFee;
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
    }

    public void setDeliveryFee(Float deliveryFee) {
        this.deliveryFee = deliveryFee;
    }
}
