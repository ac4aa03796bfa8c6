package app.sql

import app.db.SqlStatement

object QueryBinder {
    /** Binds argument i at index i + 1 by its type; null args bind nothing. */
    @JvmStatic
    fun bindArgs(statement: SqlStatement, args: Array<Any?>?) {
        if (args == null) return
        for ((i, arg) in args.withIndex()) {
            val index = i + 1
            when (arg) {
                null -> statement.bindNull(index)
                is ByteArray -> statement.bindBlob(index, arg)
                is Float -> statement.bindDouble(index, arg.toDouble())
                is Double -> statement.bindDouble(index, arg)
                is Long -> statement.bindLong(index, arg)
                is Int -> statement.bindLong(index, arg.toLong())
                is Short -> statement.bindLong(index, arg.toLong())
                is Byte -> statement.bindLong(index, arg.toLong())
                is String -> statement.bindString(index, arg)
                is Boolean -> statement.bindLong(index, if (arg) 1 else 0)
                else -> throw IllegalArgumentException(
                    "Cannot bind $arg at index $index: ${arg.javaClass.name} is not a null, blob, number, string or boolean",
                )
            }
        }
    }
}
