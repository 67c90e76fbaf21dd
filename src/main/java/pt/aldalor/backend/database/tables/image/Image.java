/*
 * Describes an image that is read by Gson and stored as an OrmLite row, and that can be passed
 * between Android components as a Parcelable. The owner type, owner id and generated local id are
 * transient, so Gson leaves them out; setOwner fills in the owner before the row is created. A
 * parcelled copy carries only url and sourceLink.
 */
package pt.aldalor.backend.database.tables.image;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Image of an item, product or category. Stored in the "Image" table with the type and id of the
 * item that owns it.
 */
@DatabaseTable(tableName = "Image")
public class Image implements Parcelable {
    public static final String OWNER_TYPE = "ownerType";
    public static final String OWNER_ID = "ownerId";

    /**
     * Generated by the database on create. DBHelper orders an owner's images by this value.
     */
    @DatabaseField(generatedId = true)
    private transient int localId;
    @SerializedName("url")
    @DatabaseField
    private String url;
    @SerializedName("sourceLink")
    @DatabaseField
    private String sourceLink;
    @DatabaseField(columnName = OWNER_TYPE)
    private transient String ownerType;
    @DatabaseField(columnName = OWNER_ID)
    private transient int ownerId;

    public Image() {
    }

    protected Image(Parcel in) {
        url = in.readString();
        sourceLink = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public void setOwner(String ownerType, int ownerId) {
        this.ownerType = ownerType;
        this.ownerId = ownerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order that the Parcel constructor reads them back. Changing one side
        // alone would mix up the two strings.
        dest.writeString(url);
        dest.writeString(sourceLink);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
