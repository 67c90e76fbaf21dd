/*
 * Describes one info entry that Gson parses from JSON, ORMLite stores in the Info table, and
 * Android passes between components as a Parcelable. Fields marked @DatabaseField are persisted;
 * options and tags arrive only from JSON, while optionsStored is ORMLite's view of Option rows
 * that point back here. Each row links to its Subcategory row through subCategoryItem, and its
 * column definition makes the database delete the row when that subcategory is deleted. Parceling
 * carries only a subset of the fields, written and read in the same order by writeToParcel and the
 * Parcel constructor.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.database.tables.tag.Tag;

@DatabaseTable(tableName = "Info")
public class InfoItem extends Item implements Parcelable {

    /**
     * Column names for ORMLite queries; they equal the field names, which ORMLite uses as column
     * names by default.
     */
    public static final String ORDER_VALUE = "orderValue";
    public static final String CATEGORY = "category";

    /**
     * foreignAutoRefresh makes ORMLite load the whole SubCategoryItem when this row is read,
     * instead of only its id.
     */
    @DatabaseField(foreign = true,columnDefinition= "integer references Subcategory(id) on delete cascade",foreignAutoRefresh = true)
    private SubCategoryItem subCategoryItem;
    @SerializedName("highlighted")
    @DatabaseField
    private String highlighted;
    /**
     * Filled by ORMLite from Option rows whose foreign field refers to this item; it is separate
     * from options, which Gson fills and the database does not store.
     */
    @ForeignCollectionField
    private ForeignCollection<Option> optionsStored;
    @SerializedName("options")
    private ArrayList<Option> options;
    @SerializedName("tags_many")
    private ArrayList<Tag> tagsIds;
    @SerializedName("language_ID")
    @DatabaseField
    private String languageId;
    @SerializedName("category")
    @DatabaseField
    private String category;
    @SerializedName("subcategory_ID")
    @DatabaseField
    private int subcategoryId;
    /**
     * published and sameTitle come from JSON only and have no column, so items read back from the
     * database hold false in both.
     */
    @SerializedName("published")
    private boolean published;
    @DatabaseField
    private String lastDate;
    @SerializedName("sameTitle")
    private boolean sameTitle;
    @SerializedName("displayTitle")
    @DatabaseField
    private boolean showTitle;
    @SerializedName("likes")
    @DatabaseField
    private int likes;
    @SerializedName("orderValue")
    @DatabaseField
    private Integer orderValue;
    @SerializedName("lastUpdateAt")
    @DatabaseField
    private String lastUpdate;

    @SerializedName("subcategoryName")
    @DatabaseField
    private String subcategoryName;

    public InfoItem() {
    }

    public List<Option> getOptions() {

        return options;
    }

    public ForeignCollection<Option> getOptionsStored() {
        return optionsStored;
    }

    public int getSubcategory() {
        return subcategoryId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastDate(String lastDate){this.lastDate = lastDate;}

    public String getLastDate() {
        return lastDate;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public String getCategory() {
        return category;
    }

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public SubCategoryItem getSubCategoryItem() {return subCategoryItem;}

    public void setSubCategoryItem(SubCategoryItem subCategoryItem) {this.subCategoryItem = subCategoryItem;}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other, or values shift into the wrong fields. Fields that are not written,
     * such as Item's id and title, options and subCategoryItem, come back as defaults.
     */
    protected InfoItem(Parcel in) {
        lastUpdate = in.readString();
        // A leading flag byte encodes null: 0 means orderValue was null, and 1 means an int
        // follows.
        if (in.readByte() == 0) {
            orderValue = null;
        } else {
            orderValue = in.readInt();
        }
        category = in.readString();
        subcategoryId = in.readInt();
        likes = in.readInt();
        showTitle = in.readByte() != 0;
        languageId = in.readString();
        lastDate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        // The flag lets the reader tell a null orderValue from 0; null writes just the byte 0,
        // while 5 writes 1 and then 5.
        if (orderValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(orderValue);
        }
        dest.writeString(category);
        dest.writeInt(subcategoryId);
        dest.writeInt(likes);
        dest.writeByte((byte) (showTitle ? 1 : 0));
        dest.writeString(languageId);
        dest.writeString(lastDate);
    }

    public static final Parcelable.Creator<InfoItem> CREATOR = new Parcelable.Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };

    public ArrayList<Tag> getTagsIds() {
        return tagsIds;
    }
}
