package app.concurrent

typealias TaskExecutor = java.util.concurrent.Executor
