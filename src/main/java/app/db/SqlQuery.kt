package app.db

import androidx.sqlite.db.SupportSQLiteProgram

/** A query's text and the binding of its arguments to a statement. */
interface SqlQuery {
    fun bind(statement: SupportSQLiteProgram)

    fun sql(): String
}
