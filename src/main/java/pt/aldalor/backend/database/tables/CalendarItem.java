package pt.aldalor.backend.database.tables;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Agenda entry, stored in the "Calendar" table.
 */
@DatabaseTable(tableName = "Calendar")
public class CalendarItem extends Item {
    public CalendarItem() {
    }
}
