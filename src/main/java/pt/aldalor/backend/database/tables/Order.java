/*
 * Holds one order as Gson maps it, from delivery and billing address ids through payment fields to
 * the product list and status. Most accessors return fields unchanged. getCreatedAt and
 * getLastUpdateAt instead parse a UTC timestamp and return it as day-month-year hours:minutes in
 * the device's default time zone. getLastUpdateAt answers "N/A" for a null or empty value.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Order {

    @SerializedName("id")
    private int id;
    @SerializedName("appUserId")
    private int appUserId;
    /**
     * A primitive float, so a missing key leaves 0, whereas total is a boxed Float and stays null.
     */
    @SerializedName("deliveryFee")
    private float deliveryFee;
    @SerializedName("addressId")
    private int addressId;
    @SerializedName("billingAddressId")
    private int billingAddressId;
    /**
     * Boxed, so it is null when the JSON lacks "total", and unboxing it then throws
     * NullPointerException.
     */
    @SerializedName("total")
    private Float total;
    @SerializedName("currency")
    private String currency;
    /**
     * paymentMethodNonce, transactionId and paymentIntentId are passed through as opaque strings;
     * nothing here checks or derives them.
     */
    @SerializedName("paymentMethodNonce")
    private String paymentMethodNonce;
    @SerializedName("sandbox")
    private Boolean sandbox;
    @SerializedName("status")
    private int status;
    @SerializedName("notes")
    private String notes;
    /**
     * Read by getCreatedAt in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; setCreatedAt stores any
     * string without checking it.
     */
    @SerializedName("createdAt")
    private String createdAt;
    @SerializedName("lastUpdateAt")
    private String lastUpdateAt;
    @SerializedName("products")
    private List<Product> products;
    @SerializedName("deliveryMethod")
    private int deliveryMethod;
    @SerializedName("paymentType")
    private int paymentType;
    /**
     * Kept as the raw string; unlike createdAt, its getter does not reformat it.
     */
    @SerializedName("deliveryDateTime")
    private String deliveryDateTime;
    @SerializedName("transactionId")
    private String transactionId;
    @SerializedName("paymentIntentId")
    private String paymentIntentId;

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public int getAppUserId() {
        return appUserId;
    }

    public int getAddressId() {
        return addressId;
    }

    public int getBillingAddressId() {
        return billingAddressId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    public Boolean getSandbox() {
        return sandbox;
    }

    public int getId() {
        return id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public float getDeliveryFee() {
        return deliveryFee;
    }

    public Float getTotal() {
        return total;
    }

    /**
     * Expects createdAt to be non-null and to match the input pattern. The 'Z' marks UTC, so the
     * time is shown in the device's zone, e.g. "…T14:05:09.123Z" ends in "14:05" on a UTC device.
     */
    public String getCreatedAt() {
        Date d = null;

        try {
             // The quoted 'Z' matches only the letter, so the zone comes from setTimeZone on the
             // next line; without it the text would be read in the device zone and the time would
             // shift.
             SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
             utc.setTimeZone(TimeZone.getTimeZone("UTC"));
             d = utc.parse(createdAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // This formatter has no zone set, so "…T23:30:00.000Z" parses as 23:30 UTC and prints as
        // the next day at 00:30 on a UTC+1 device.
        String dateStr = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(d);

        return dateStr;
    }

    public int getStatus() {
        return status;
    }

    public String getNotes() {
        return notes;
    }

    public String getLastUpdateAt() {
        // Null and empty strings skip parsing and yield "N/A".
        if(lastUpdateAt != null && !lastUpdateAt.equals("")) {
            Date d = null;
            try {
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                d = utc.parse(lastUpdateAt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Same pattern pair as getCreatedAt: a UTC time shown in the device's zone.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            String dateStr = df.format(d);
            String out = df.format(d);
            return out;
        }else
            return "N/A";


    }

    public List<Product> getProducts() {
        return products;
    }

    public int getDeliveryMethod() {
        return deliveryMethod;
    }

    public String getDeliveryDateTime(){return deliveryDateTime;}

    public String getPaymentIntentId() {
        return paymentIntentId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setDeliveryFee(float deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public void setTotal(Float total) {
        this.total = total;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setLastUpdateAt(String lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public void setDeliveryMethod(int deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    public void setAppUserId(int appUserId) {
        this.appUserId = appUserId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    public void setBillingAddressId(int billingAddressId) {
        this.billingAddressId = billingAddressId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPaymentMethodNonce(String paymentMethodNonce) {
        this.paymentMethodNonce = paymentMethodNonce;
    }

    public void setSandbox(Boolean sandbox) {
        this.sandbox = sandbox;
    }

    public void setDeliveryDateTime(String deliveryDateTime) {
        this.deliveryDateTime = deliveryDateTime;
    }

    public void setPaymentIntentId(String paymentIntentId) {
        this.paymentIntentId = paymentIntentId;
    }
}
