/*
 * Numeric ascending comparator for hour strings, giving the same order as HourSortComparator.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

internal object SortedHourComparator: Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val i1 = o1.toInt()
        val i2 = o2.toInt()
        return i1.compareTo(i2)
    }

}
