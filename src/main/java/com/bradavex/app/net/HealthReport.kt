package com.bradavex.app.net

/** The cloud half of the health check: whether it passed, a headline and
 *  the details. */
data class HealthReport(val ok: Boolean, val headline: String, val detail: String)
