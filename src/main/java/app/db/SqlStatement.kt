package app.db

typealias SqlStatement = androidx.sqlite.db.SupportSQLiteProgram
