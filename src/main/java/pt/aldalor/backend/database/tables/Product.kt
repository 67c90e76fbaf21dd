/*
 * Holds one product record, which Gson fills from the JSON keys named in SerializedName and which
 * travels between Android components as a Parcelable. A Parcel stores no field names, so
 * writeToParcel and the Parcel constructor must handle the fields in the same order: id, name,
 * description, reference, price, two highlight flags, images, category, tags, orderValue,
 * quantity, isActive, thumbnailUrl. Every setter except quantity's is private, so the other fields
 * change only through parsing or unparceling.
 */
package pt.aldalor.backend.database.tables

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.tag.Tag

/**
 * The lateinit fields stay unset until Gson or the Parcel constructor assigns them, and reading
 * one earlier throws UninitializedPropertyAccessException.
 */
class Product (): Parcelable {

    @SerializedName("id")
    var id: Int = 0
        private set
    @SerializedName("name")
    lateinit var name: String
        private set
    @SerializedName("description")
    lateinit var description: String
        private set
    @SerializedName("reference")
    lateinit var reference: String
        private set
    @SerializedName("price")
    var price: Float = 0.0f
        private set
    /**
     * The JvmName gives Java callers the getter name getisHighlighted.
     */
    @SerializedName("isHighlighted")
    @get:JvmName("getisHighlighted")
    var isHighlighted: Boolean = false
        private set
    @SerializedName("isTodaysHighlight")
    @get:JvmName("getIsTodaysHighlight")
    var isTodaysHighlight: Boolean = false
        private set
    @SerializedName("productCategory")
    lateinit var productCategory: ProductCategory
        private set
    @SerializedName("images")
    lateinit var images: ArrayList<Image>
        private set
    @SerializedName("productTags")
    lateinit var productTags: ArrayList<Tag>
        private set
    @SerializedName("orderValue")
    var orderValue: Int = 0
        private set
    /**
     * This is the only property with a public setter.
     */
    @SerializedName("quantity")
    var quantity: Int = 0
    @SerializedName("isActive")
    @get:JvmName("getIsActive")
    var isActive: Boolean = true
        private set
    @SerializedName("thumbnailUrl")
    var thumbnailUrl: String = ""
        private set

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        // If the parcel holds a null string here, the !! throws NullPointerException.
        name = parcel.readString()!!
        description = parcel.readString()!!
        reference = parcel.readString()!!
        price = parcel.readFloat()
        // Each flag takes one byte, with 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isHighlighted = parcel.readByte() != 0.toByte()
        isTodaysHighlight = parcel.readByte() != 0.toByte()
        // readTypedList fills a list that already exists, so each list is created first.
        images = ArrayList()
        parcel.readTypedList(images, Image.CREATOR)
        // The category comes after the images, matching the write order.
        productCategory = parcel.readParcelable<ProductCategory>(ProductCategory::class.java.classLoader)!!
        productTags = ArrayList()
        parcel.readTypedList(productTags, Tag.CREATOR)
        orderValue = parcel.readInt()
        quantity = parcel.readInt()
        isActive = parcel.readByte() != 0.toByte()
        thumbnailUrl = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(reference)
        parcel.writeFloat(price)
        parcel.writeByte(if (isHighlighted) 1 else 0)
        parcel.writeByte(if (isTodaysHighlight) 1 else 0)
        parcel.writeTypedList(images)
        // writeParcelable also writes the class name, which is why the reader passes a class
        // loader.
        parcel.writeParcelable(productCategory, flags)
        parcel.writeTypedList(productTags)
        parcel.writeInt(orderValue)
        parcel.writeInt(quantity)
        parcel.writeByte(if (isActive) 1 else 0)
        parcel.writeString(thumbnailUrl)
    }

    /**
     * Returns 0 because the written fields include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android calls this to rebuild a Product, and newArray returns an array of nulls of the
     * requested size.
     */
    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            return Product(parcel)
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }
}
