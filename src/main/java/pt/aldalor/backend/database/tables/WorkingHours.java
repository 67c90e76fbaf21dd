/*
 * Holds one day's opening hours as Gson maps them: a day-of-week number, morning and evening
 * opening and closing times kept as plain strings, and a closed flag. Getters and setters pass
 * values through unchanged, with no parsing or range checks, so the times keep whatever text
 * format the JSON used.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;

public class WorkingHours {

    @SerializedName("dayOfWeek")
    private int dayOfWeek;
    @SerializedName("morningOpeningHours")
    private String morningOpeningHours;
    @SerializedName("morningClosingHours")
    private String morningClosingHours;
    @SerializedName("eveningOpeningHours")
    private String eveningOpeningHours;
    @SerializedName("eveningClosingHours")
    private String eveningClosingHours;
    /**
     * Boxed, so it is null when the JSON lacks "isClosed"; getClosed returns that null, and
     * unboxing it then throws NullPointerException.
     */
    @SerializedName("isClosed")
    private Boolean isClosed;

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getMorningOpeningHours() {
        return morningOpeningHours;
    }

    public String getMorningClosingHours() {
        return morningClosingHours;
    }

    public String getEveningOpeningHours() {
        return eveningOpeningHours;
    }

    public String getEveningClosingHours() {
        return eveningClosingHours;
    }

    public Boolean getClosed() {
        return isClosed;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setMorningOpeningHours(String morningOpeningHours) {
        this.morningOpeningHours = morningOpeningHours;
    }

    public void setMorningClosingHours(String morningClosingHours) {
        this.morningClosingHours = morningClosingHours;
    }

    public void setEveningOpeningHours(String eveningOpeningHours) {
        this.eveningOpeningHours = eveningOpeningHours;
    }

    public void setEveningClosingHours(String eveningClosingHours) {
        this.eveningClosingHours = eveningClosingHours;
    }

    public void setClosed(Boolean closed) {
        isClosed = closed;
    }
}
