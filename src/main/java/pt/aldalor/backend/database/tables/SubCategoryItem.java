/*
 * Describes a subcategory that Gson fills from JSON, ORMLite stores in the Subcategory table, and
 * Android passes between components as a Parcelable. Beyond Item's columns, only theme, lastUpdate
 * and orderValue are stored. parent_id, event_ID, keywords, description2, createdBy and
 * lastUpdateBy come from JSON only. infosStored is ORMLite's collection of InfoItem rows whose
 * subCategoryItem refers to this row.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Subcategory")
public class SubCategoryItem extends Item implements Parcelable {

    /**
     * Column names for queries, equal to the field names orderValue and theme.
     */
    public static final String ORDER_VALUE = "orderValue";
    public static final String THEME = "theme";


    @SerializedName("parent_ID")
    private int parent_id;
    @SerializedName("event_ID")
    private int event_ID;
    @SerializedName("keywords")
    private String keywords;
    @SerializedName("description2")
    private String description2;
    @SerializedName("createdBy")
    private String createdBy;
    @SerializedName("lastUpdateBy")
    private String lastUpdateBy;
    /**
     * The JSON key "parentName" is stored under the field and column name theme.
     */
    @SerializedName("parentName")
    @DatabaseField
    private String theme;

    @SerializedName("lastUpdateAt")
    @DatabaseField
    private String lastUpdate;
    @SerializedName("orderValue")
    @DatabaseField
    private Integer orderValue;

    @ForeignCollectionField
    private ForeignCollection<InfoItem> infosStored;

    public SubCategoryItem() {
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(Integer orderValue) {
        this.orderValue = orderValue;
    }

    /**
     * Reads lastUpdate, then theme, matching writeToParcel; orderValue, infosStored and Item's
     * fields are not parceled and come back as defaults.
     */
    protected SubCategoryItem(Parcel in) {
        lastUpdate = in.readString();
        theme = in.readString();
    }

    public static final Creator<SubCategoryItem> CREATOR = new Creator<SubCategoryItem>() {
        @Override
        public SubCategoryItem createFromParcel(Parcel in) {
            return new SubCategoryItem(in);
        }

        @Override
        public SubCategoryItem[] newArray(int size) {
            return new SubCategoryItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        dest.writeString(theme);
    }
}
