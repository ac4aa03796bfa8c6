package app.recycler

/**
 * flags holds four groups of 4 bits: child start against parent start (bits 0-3), child start
 * against parent end (4-7), child end against parent start (8-11) and child end against parent end
 * (12-15). In each group bit 1 accepts greater, bit 2 equal and bit 4 less; every group with a bit
 * set must accept its comparison.
 */
class BoundFlags {
    var flags = 0
    var parentStart = 0
    var parentEnd = 0
    var childStart = 0
    var childEnd = 0

    fun boundsMatch(): Boolean =
        groupHolds(0, childStart, parentStart) &&
            groupHolds(4, childStart, parentEnd) &&
            groupHolds(8, childEnd, parentStart) &&
            groupHolds(12, childEnd, parentEnd)

    private fun groupHolds(shift: Int, value: Int, bound: Int): Boolean {
        if (flags and (0xF shl shift) == 0) return true
        val comparison = if (value > bound) 1 else if (value == bound) 2 else 4
        return flags and (comparison shl shift) != 0
    }
}
