package app.enums

/** The read-only list of an enum's entries. */
class EnumEntryList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>() {
    override val size: Int get() = entries.size

    override fun get(index: Int): E = entries[index]
}
