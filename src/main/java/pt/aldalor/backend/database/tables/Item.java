/*
 * Holds the fields shared by the Gson- and ORMLite-mapped content types that extend it, with id as
 * the ORMLite primary key. Alternate JSON names are accepted for id, title and the HTML text, so
 * payloads with different key spellings fill the same field. Identity depends on id and concrete
 * class, and the start hour and date combine into one display string.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

public class Item {

    /**
     * Column-name constants equal to field names, which ORMLite uses as column names by default.
     */
    public static final String START_DATE = "start_date";
    public static final String START_HOUR = "start_hour";
    public static final String TAG = "tag";
    public static final String LAST_UPDT = "lastUpdate";
    public static final String CREATED = "createdOn";

    /**
     * Also read from "TRIALID"; id = true makes this the table key, so two items with the same id
     * map to one row.
     */
    @SerializedName(value = "id", alternate = {"TRIALID"})
    @DatabaseField(id = true)
    private int id;
    @SerializedName(value = "title", alternate = {"name"})
    @DatabaseField
    private String title;

    @DatabaseField
    private String start_date;
    @DatabaseField
    private String end_date;
    @DatabaseField
    private String start_hour;
    @DatabaseField
    private String end_hour;
    @SerializedName("createdAt")
    @DatabaseField
    private String createdOn;
    @SerializedName("description")
    @DatabaseField
    private String description;
    @SerializedName(value = "HTML_EDITOR", alternate = {"htmlDescription", "HTML"})
    @DatabaseField
    private String htmlEditor;
    @SerializedName("link")
    @DatabaseField
    private String link;
    @SerializedName("tag")
    @DatabaseField
    private String tag;
    /**
     * Not a database column, so images stays null when an item is read back from ORMLite.
     */
    @SerializedName("images_many")
    private ArrayList<Image> images;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        // Items are equal only when they are the same concrete class and share an id, so an
        // InfoItem and an InterestPoint that both have id 7 differ; hashCode returns the id alone,
        // so equal items hash alike.
        return obj != null && this.getClass().equals(obj.getClass()) && this.getId() == ((Item) obj).getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public String getStartHour() {
        return start_hour;
    }

    public void setStartDate(String start_date) {
        this.start_date = start_date;
    }

    public void setStartHour(String start_hour) {
        this.start_hour = start_hour;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    /**
     * Joins hour, then date, with a space, so hour "10:00" and date "D" give "10:00 D"; a null
     * part prints as "null".
     */
    public String getFormatedDate() {
        return getStartHour() + " " + getStartDate();
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }

    public String getHtml() {
        return htmlEditor;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }
}
