package app.welvevel.net

import java.io.IOException

/** A non-2xx response: HTTP status + the backend's short `error` code. */
class ApiError(val status: Int, val code: String) : IOException("$status $code")
