/*
 * Carries a capture outcome: message text, count, and login-required flag.
 */
package com.bradavex.app.data

data class CaptureResult(val message: String, val count: Int, val needLogin: Boolean)
