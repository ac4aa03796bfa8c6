/*
 * Holds a tint list and mode; a null list clears the tint, a null mode means SRC_IN.
 */
package app.widget

import android.content.res.ColorStateList
import android.graphics.PorterDuff

class TintInfo(var tintList: ColorStateList?, var tintMode: PorterDuff.Mode?)
