package app.common

typealias JobElement = kotlinx.coroutines.Job
