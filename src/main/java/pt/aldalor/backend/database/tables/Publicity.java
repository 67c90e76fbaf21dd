/*
 * Maps one publicity record from the server's JSON through Gson and into a Publicity row through
 * OrmLite, with the server's id as primary key. DBHelper's active-publicity query filters on the
 * columns named by these constants. The two counters are kept on the device across server updates.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A house banner (type PUB_BANNER) or interstitial (PUB_INTERSTITIAL), shown while active and
 * between its start and end dates. Prints and clicks are counted on the device.
 */
@DatabaseTable(tableName = "Publicity")
public class Publicity {
    public static final String TYPE = "type";
    public static final String ACTIVE = "active";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";

    /**
     * The server's id is the primary key, so createOrUpdate replaces the row that has the same id.
     */
    @SerializedName("id")
    @DatabaseField(id = true)
    private int id;
    @SerializedName("type")
    @DatabaseField(columnName = TYPE)
    private int type;
    @SerializedName("image")
    @DatabaseField
    private String image;
    @SerializedName("url")
    @DatabaseField
    private String url;
    @SerializedName("weight")
    @DatabaseField
    private int weight;
    @SerializedName("active")
    @DatabaseField(columnName = ACTIVE)
    private boolean active;
    /**
     * Kept as text. The active query compares it with the current time as a string, and null means
     * no bound.
     */
    @SerializedName("startDate")
    @DatabaseField(columnName = START_DATE)
    private String startDate;
    @SerializedName("endDate")
    @DatabaseField(columnName = END_DATE)
    private String endDate;
    @SerializedName("autoClose")
    @DatabaseField
    private boolean autoClose;
    @SerializedName("autoCloseTime")
    @DatabaseField
    private int autoCloseTime;
    /**
     * Local counter. BackOffice copies it from the stored row into each incoming record before
     * createOrUpdate, because that call overwrites the whole row.
     */
    @DatabaseField
    private int numberOfPrints;
    @DatabaseField
    private int numberOfClicks;

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public int getIsAutoCloseTime() {
        return autoCloseTime;
    }

    public int getNumberOfPrints() {
        return numberOfPrints;
    }

    public void setNumberOfPrints(int numberOfPrints) {
        this.numberOfPrints = numberOfPrints;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }
}
