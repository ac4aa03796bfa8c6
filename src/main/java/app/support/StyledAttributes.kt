/*
 * Wraps a TypedArray from obtainStyledAttributes together with its context, so color state lists
 * can be loaded through the context. Callers read their values and then must call recycle.
 */
package app.support

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.core.content.ContextCompat

class StyledAttributes(private val context: Context, val array: TypedArray) {
    /** A color state list resource is loaded through the context, a plain color as it is. */
    fun getColorStateList(index: Int): ColorStateList? {
        // A resource id of 0 means the attribute holds no reference, such as a literal color, so
        // the array's own value is used.
        val resourceId = array.getResourceId(index, 0)
        if (resourceId != 0) {
            ContextCompat.getColorStateList(context, resourceId)?.let { return it }
        }
        return array.getColorStateList(index)
    }

    fun recycle() = array.recycle()

    companion object {
        @JvmStatic
        fun obtain(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int) =
            StyledAttributes(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
    }
}
