/*
 * Applies one fixed conversion chosen by kind: a fresh random int, keeping only Job elements, a
 * canonical file path, a shared empty result for a Context, a printable preference line, or a
 * nullable Long that defaults to zero. Each branch casts its input, so a value of the wrong type
 * throws ClassCastException.
 */
package app.sequence

import android.content.Context

import app.files.FilePath
import app.function.UnaryFunction
import app.preferences.PreferenceKey
import app.random.RandomSource
import app.results.EmptyResult

import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

class ValueMapper(private val kind: Int) : UnaryFunction {

    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> return RandomSource.shared.nextInt() + 65536
            1 -> {
                // Anything other than a Job maps to null, which ends a generator sequence
                // built on this mapper.
                val element = value as CoroutineContext.Element?
                return if (element is Job) element else null
            }
            2 -> {
                val file = value as File
                // canonicalFile resolves relative segments and links, and it may throw
                // IOException.
                val absolutePath = file.canonicalFile.absolutePath
                return FilePath(absolutePath)
            }
            3 -> {
                value as Context
                return EmptyResult.instance
            }
            4 -> {
                val entry = value as Map.Entry<*, *>
                val entryValue = entry.value
                val text = if (entryValue is ByteArray) {
                    entryValue.joinToString(separator = ", ", prefix = "[", postfix = "]")
                } else {
                    entry.value.toString()
                }
                // Example: a key named timeout with value 30 gives "  timeout = 30", and a
                // ByteArray holding 1 and 2 prints as [1, 2].
                return "  " + (entry.key as PreferenceKey).name + " = " + text
            }
            else -> return (value as Long?) ?: 0L
        }
    }
}
