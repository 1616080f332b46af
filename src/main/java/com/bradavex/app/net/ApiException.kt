package com.bradavex.app.net

/** An API failure; [httpCode] is 0 when there was no HTTP status. */
class ApiException(message: String, val httpCode: Int = 0) : Exception(message)
