/*
 * Holds a tag that Gson reads from JSON and lets it travel in a Parcel, with its three strings
 * written and read in the same order. It has no database table.
 */
package pt.aldalor.backend.database.tables.tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Tag of a product or an info: a key for filtering, a name and a colour ("#RRGGBB") to show.
 */
public class Tag implements Parcelable {
    @SerializedName("key")
    private String key;
    @SerializedName("name")
    private String name;
    @SerializedName("color")
    private String color;

    public Tag() {
    }

    protected Tag(Parcel in) {
        key = in.readString();
        name = in.readString();
        color = in.readString();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order key, name, colour must match the Parcel constructor, which reads the strings
        // back in sequence without names.
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(color);
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
