package app.request

/** Status 0 means success with value. */
class RequestResult(val status: Int, val value: Any?)
