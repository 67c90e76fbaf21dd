package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;

/**
 * A 360 degree image: its name, the link of its preview and the path of the downloaded file.
 */
public class Image360Item {
    @SerializedName("name")
    private String name;
    @SerializedName("sourceLink")
    private String sourceLink;
    @SerializedName("filePath")
    private String filePath;

    public String getName() {
        return name;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public String getFilePath() {
        return filePath;
    }
}
