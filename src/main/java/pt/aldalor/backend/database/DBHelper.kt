/*
 * Keeps the app's content in an SQLite file through OrmLite and answers the queries that the
 * screens and BackOffice use. Tables are created from TABLES on first open. On a version change
 * every table is dropped and recreated, so an upgrade wipes downloaded content. Each writable
 * connection turns foreign keys on when it opens, and Option's cascading delete depends on that.
 * DAOs are made on first use, and getHelper hands out one shared helper per application context.
 */
package pt.aldalor.backend.database

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The local content: infos, agenda, points of interest, publicity, images and options.
 * A limit of -1 means no limit.
 */
class DBHelper private constructor(val context: Context) :
    OrmLiteSqliteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Each DAO is fetched from OrmLite on first access and then reused for the life of the helper.
     */
    val infoDao: Dao<InfoItem, Int> by lazy { getDao(InfoItem::class.java) }
    val calendarDao: Dao<CalendarItem, Int> by lazy { getDao(CalendarItem::class.java) }
    val interestPointsDao: Dao<InterestPoint, Int> by lazy { getDao(InterestPoint::class.java) }
    val publicityDao: Dao<Publicity, Int> by lazy { getDao(Publicity::class.java) }
    val imageDao: Dao<Image, Int> by lazy { getDao(Image::class.java) }
    val optionDao: Dao<Option, Int> by lazy { getDao(Option::class.java) }

    override fun onCreate(database: SQLiteDatabase?, connectionSource: ConnectionSource) {
        // Tables are made in TABLES order, and the if-not-exists form leaves a table that is
        // already present as it is.
        for (table in TABLES) TableUtils.createTableIfNotExists(connectionSource, table)
    }

    override fun onUpgrade(database: SQLiteDatabase?, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        // Drops go in the reverse of creation order, so Option goes before the InfoItem table it
        // references. The true flag ignores errors such as a missing table. All stored rows are
        // lost.
        for (table in TABLES.reversed()) TableUtils.dropTable<Any, Any>(connectionSource, table as Class<Any>, true)
        onCreate(database, connectionSource)
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        if (!db.isReadOnly) db.execSQL("PRAGMA foreign_keys=ON;")
    }

    /** Active publicity of a type whose dates include now. */
    fun queryForActivePublicityWithType(type: Int, limit: Long): MutableList<Publicity> {
        // Dates are stored as text, so now is formatted as text and compared as a string. A null
        // start or end counts as open, so a row with neither bound is shown whenever its active
        // flag is set.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        val query = publicityDao.queryBuilder().orderBy("id", true)
        val where = query.where()
        where.and(where.eq(Publicity.TYPE, type), where.eq(Publicity.ACTIVE, true),
            where.or(where.isNull(Publicity.START_DATE), where.le(Publicity.START_DATE, now)),
            where.or(where.isNull(Publicity.END_DATE), where.ge(Publicity.END_DATE, now)))
        // A negative limit, such as -1, leaves the query unbounded.
        if (limit >= 0) query.limit(limit)
        return query.query()
    }

    fun getInfoItemsFiltered(column: String, value: String?, limit: Long, orderBy: String, ascending: Boolean): MutableList<InfoItem> =
        getInfoItemsFilteredAndTagged(column, value, limit, orderBy, ascending, null)

    /** Infos whose column equals the value, and whose tag equals the given one when there is one. */
    fun getInfoItemsFilteredAndTagged(column: String, value: String?, limit: Long, orderBy: String, ascending: Boolean, tag: String?): MutableList<InfoItem> {
        val query = infoDao.queryBuilder().orderBy(orderBy, ascending)
        val where = query.where()
        // A null value is matched with IS NULL, because an SQL equality never matches NULL.
        if (value == null) where.isNull(column) else where.eq(column, value)
        if (tag != null) where.and().eq(Item.TAG, tag)
        if (limit >= 0) query.limit(limit)
        return query.query()
    }

    fun getHighlights(limit: Long): List<InfoItem> {
        val query = infoDao.queryBuilder().orderBy(InfoItem.ORDER_VALUE, true)
        // The highlighted column counts as set unless it is null, empty or the text false.
        query.where().isNotNull("highlighted").and().ne("highlighted", "").and().ne("highlighted", "false")
        if (limit >= 0) query.limit(limit)
        return query.query()
    }

    /**
     * Images are found by the owner's runtime class name and id, the same pair BackOffice writes
     * through setOwner. An InfoItem with id 7 owns the rows with ownerType InfoItem and ownerId 7.
     * Ordering by localId gives the order the images were inserted.
     */
    fun lookupImagesFor(item: Item): List<Image> =
        imageDao.queryBuilder().orderBy("localId", true).where()
            .eq(Image.OWNER_TYPE, item.javaClass.simpleName).and().eq(Image.OWNER_ID, item.id).query()

    fun lookupFirstImageFor(item: Item): Image? = lookupImagesFor(item).firstOrNull()

    companion object {
        private const val DATABASE_NAME = "content.db"
        private const val DATABASE_VERSION = 1
        private val TABLES = listOf(
            SubCategoryItem::class.java, InfoItem::class.java, Option::class.java, CalendarItem::class.java,
            InterestPoint::class.java, Publicity::class.java, Image::class.java
        )
        private var helper: DBHelper? = null

        /** One helper per application context. */
        @JvmStatic
        @Synchronized
        fun getHelper(context: Context, preferences: SharedPreferences): DBHelper {
            val current = helper
            // Synchronized, so two threads can't build two helpers. The cached helper is reused
            // only while it was made for the same application context; otherwise a new one
            // replaces it.
            if (current != null && current.context === context.applicationContext) return current
            return DBHelper(context.applicationContext).also { helper = it }
        }
    }
}
