package D

/** A font face: weight c and italic d. */
class k_2(val c: Int, val d: Boolean)
