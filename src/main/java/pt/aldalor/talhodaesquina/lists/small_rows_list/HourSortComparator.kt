/*
 * Orders hour strings by integer value, so "9" precedes "10"; non-numeric strings throw.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

internal object HourSortComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val i1 = o1.toInt()
        val i2 = o2.toInt()
        if (i1 == i2) {
            return 0
        }
        return if (i1 < i2) -1 else 1
    }

}
