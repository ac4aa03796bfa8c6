package n

import android.content.Context
import android.content.res.Resources
import androidx.core.graphics.TypefaceCompatUtil
import java.io.File
import java.io.InputStream

/** Font staging: a temp file in the cache dir, filled from a stream or a raw resource. */
object o0_2 {
    @JvmStatic
    fun l(context: Context): File? = TypefaceCompatUtil.getTempFile(context)

    @JvmStatic
    fun d(file: File, stream: InputStream): Boolean = TypefaceCompatUtil.copyToFile(file, stream)

    @JvmStatic
    fun c(file: File, resources: Resources, id: Int): Boolean = TypefaceCompatUtil.copyToFile(file, resources, id)
}
