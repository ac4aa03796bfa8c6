package app.sql

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteProgram

object QueryBinder {
    /** Binds argument i at index i + 1 by its type, as SimpleSQLiteQuery does; null args bind nothing. */
    @JvmStatic
    fun bindArgs(statement: SupportSQLiteProgram, args: Array<Any?>?) = SimpleSQLiteQuery.bind(statement, args)
}
