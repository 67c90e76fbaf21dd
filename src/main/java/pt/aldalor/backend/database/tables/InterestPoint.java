/*
 * Describes a point of interest that Gson parses from upper-case JSON keys and ORMLite stores in
 * the InterestPoint table. Coordinates are kept as strings. pathToFile and distance carry no
 * @SerializedName and have setters for code to fill. getDistance turns the stored distance into a
 * short label in metres or kilometres, and getSummary and getMarker turn null into an empty
 * string.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;

@DatabaseTable(tableName = "InterestPoint")
public class InterestPoint extends Item {

    /**
     * CREATED, LAST_UPDT and TAG repeat values declared on Item; referenced through InterestPoint,
     * these hide Item's constants.
     */
    public static final String CREATED = "createdOn";
    public static final String LAST_UPDT = "lastUpdate";
    public static final String ORDER_VALUE_POINT = "orderValue";
    public static final String TAG = "tag";

    @SerializedName("THEMEID")
    @DatabaseField
    private String themeId;
    @SerializedName("THEME")
    @DatabaseField
    private String theme;
    @SerializedName("MARKER")
    @DatabaseField
    private String pointMarker;
    @SerializedName("OPT1")
    @DatabaseField
    private String option1;
    @SerializedName("OPT2")
    @DatabaseField
    private String option2;
    @SerializedName("OPT3")
    @DatabaseField
    private String option3;
    @SerializedName("OPT4")
    @DatabaseField
    private String option4;
    @SerializedName("ORDER_VALUE")
    @DatabaseField
    private Integer orderValue;
    @SerializedName("LATITUDE")
    @DatabaseField
    private String latitude;
    @SerializedName("LONGITUDE")
    @DatabaseField
    private String longitude;
    @SerializedName("LAST_UPDATE_ON")
    @DatabaseField
    private String lastUpdate;
    @SerializedName("LOCATION")
    @DatabaseField
    private String location;
    @SerializedName("SUMMARY")
    @DatabaseField
    private String summary;
    @DatabaseField
    private String pathToFile;

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }


    /**
     * Package-private and persisted; getDistance treats exactly 0 as unknown and shows nothing.
     */
    @DatabaseField
    double distance;


    /**
     * Values over 1000 become kilometres with one decimal, so 2340 gives "2.3km"; exactly 0 gives
     * ""; anything else is truncated to whole metres, so 999.7 gives "999m" and exactly 1000 gives
     * "1000m". DecimalFormat uses the default locale's separator, so the result can read "2,3km".
     */
    public String getDistance() {
        double newDistance;
        if (this.distance > (1000))
        {
            newDistance = (distance /1000);
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            return decimalFormat.format(newDistance) + "km";
        }else if(distance == 0){
            return "";
        }else {
            return (int) (this.distance) + "m";
        }
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getLatitude() {
        return latitude;
    }
    public void setLatitude(String latitude){this.latitude = latitude; }

    public String getLongitude() {
        return longitude;
    }
    public void setLongitude(String longitude){this.longitude = longitude; }

    public String getSummary() {
        if(summary == null){
            return "";
        }
        return summary;
    }

    public String getMarker() {
        if(pointMarker == null){
            return "";
        }
        return pointMarker;
    }

    /**
     * Unlike getMarker, returns null when no marker is stored.
     */
    public String getPointMarker() {
        return pointMarker;
    }

    public String getLocation() {
        return location;
    }
}
