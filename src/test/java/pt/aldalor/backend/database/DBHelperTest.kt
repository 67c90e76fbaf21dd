/*
 * Checks the local database's filtered queries on rows that are built from JSON with Gson and
 * stored through the DAOs. One test covers which publicity counts as active. The other covers how
 * info items are filtered by a column, narrowed by tag and ordered.
 */
package pt.aldalor.backend.database

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.PUB_BANNER
import pt.aldalor.talhodaesquina.PUB_INTERSTITIAL

@RunWith(RobolectricTestRunner::class)
class DBHelperTest {
    private val db get() = App.instance.database

    @Test
    fun activePublicityIsOfTheTypeActiveAndWithinItsDates() {
        // The JSON is built by hand so that a missing start or end date is written as a JSON null
        // rather than as a quoted string.
        fun save(id: Int, type: Int, active: Boolean, start: String?, end: String?) =
            db.publicityDao.create(Gson().fromJson("{\"id\":$id,\"type\":$type,\"active\":$active,\"startDate\":${start?.let { "\"$it\"" }},\"endDate\":${end?.let { "\"$it\"" }}}", Publicity::class.java))
        save(1, PUB_BANNER, true, "2020-01-01T00:00:00", "2099-01-01T00:00:00")
        save(2, PUB_BANNER, false, null, null)
        save(3, PUB_BANNER, true, "2098-01-01T00:00:00", null)
        save(4, PUB_BANNER, true, null, "2021-01-01T00:00:00")
        save(5, PUB_INTERSTITIAL, true, null, null)
        save(6, PUB_BANNER, true, null, null)
        // Only 1, inside its dates, and 6, with no dates, are active banners. 2 is inactive, 3 has
        // not started yet, 4 has already ended and 5 is an interstitial. A limit of -1 gives both,
        // and a limit of 1 gives only the first.
        assertEquals(listOf(1, 6), db.queryForActivePublicityWithType(PUB_BANNER, -1).map { it.id })
        assertEquals(listOf(1), db.queryForActivePublicityWithType(PUB_BANNER, 1).map { it.id })
    }

    @Test
    fun infosAreFilteredTaggedAndOrdered() {
        for ((id, tag, order) in listOf(Triple(1, "SC", 3), Triple(2, "PET", 1), Triple(3, "SC", 2))) {
            db.infoDao.create(Gson().fromJson("{\"id\":$id,\"category\":\"Chefs\",\"tag\":\"$tag\",\"orderValue\":$order}", InfoItem::class.java))
        }
        db.infoDao.create(Gson().fromJson("{\"id\":4,\"category\":\"Sobre\",\"orderValue\":0}", InfoItem::class.java))
        // The Chefs items ascending by orderValue come out as 2 (1), 3 (2), 1 (3). With tag SC and
        // descending order they come out as 1 then 3. Item 4 is in another category and never
        // appears.
        assertEquals(listOf(2, 3, 1), db.getInfoItemsFiltered("category", "Chefs", -1, "orderValue", true).map { it.id })
        assertEquals(listOf(1, 3), db.getInfoItemsFilteredAndTagged("category", "Chefs", -1, "orderValue", false, "SC").map { it.id })
        val one = db.infoDao.queryForId(1)
        // Two separate reads of id 1 are equal and hash alike, so the set holds one element.
        // equals returns false for null and for a string.
        assertEquals(1, setOf(one, db.infoDao.queryForId(1)).size)
        assertFalse(one.equals(null) || one.equals("1"))
    }
}
