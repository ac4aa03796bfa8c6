package app.styleable

object Styleables {
    /** Indices 1, 2 and 3 are the drawable, its tint and tint mode; ascending, as obtainStyledAttributes needs. */
    @JvmField
    val IMAGE_VIEW = intArrayOf(
        android.R.attr.background,
        android.R.attr.src,
        android.R.attr.tint,
        android.R.attr.tintMode,
    )
}
