/*
 * Describes a product category that Gson parses, adding an image, a key and an order value to
 * Item's fields, and that Android passes between components as a Parcelable. Only orderValue and
 * image travel through the parcel, written and read in that order, so id, title and key come back
 * as defaults after unparceling.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import pt.aldalor.backend.database.tables.image.Image;

public class ProductCategory extends Item implements Parcelable {

    @SerializedName("image")
    public Image image;
    @SerializedName("key")
    public String key;
    @SerializedName("orderValue")
    private int orderValue;

    /**
     * Must read in the order writeToParcel writes; Image's class loader is passed so that
     * readParcelable can find the Image class.
     */
    protected ProductCategory(Parcel in) {
        orderValue = in.readInt();
        image = in.readParcelable(Image.class.getClassLoader());
    }

    public static final Creator<ProductCategory> CREATOR = new Creator<ProductCategory>() {
        @Override
        public ProductCategory createFromParcel(Parcel in) {
            return new ProductCategory(in);
        }

        @Override
        public ProductCategory[] newArray(int size) {
            return new ProductCategory[size];
        }
    };

    public Image getImage() {
        return image;
    }

    public int getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(int orderValue) {
        this.orderValue = orderValue;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orderValue);
        dest.writeParcelable(image, flags);
    }
}
