package com.bradavex.app.net

/** GitHub binding handshake: the URL to open and the id to poll with. */
data class GithubStart(val authUrl: String, val pollId: String)
