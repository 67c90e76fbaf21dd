package pt.aldalor.backend.database.tables.option;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * A name and value pair of an info (stored in "Option") or of a user (kept in the preferences).
 */
@DatabaseTable(tableName = "Option")
public class Option {
    @DatabaseField(generatedId = true)
    private transient int localId;
    @SerializedName("name")
    @DatabaseField
    private String name;
    @SerializedName("value")
    @DatabaseField
    private String value;
    @DatabaseField(foreign = true, columnDefinition = "integer references Info(id) on delete cascade")
    private transient InfoItem info;

    public Option() {
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setInfo(InfoItem info) {
        this.info = info;
    }
}
