package app.db

/** A query's text and the binding of its arguments to a statement. */
interface SqlQuery {
    fun bind(statement: SqlStatement)

    fun sql(): String
}
