package com.bradavex.app.net

import android.util.Base64
import com.bradavex.app.data.SettingsStore
import com.bradavex.app.data.TodoDraft
import java.io.BufferedReader
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/** HTTP+Bearer 客户端（原生 HttpURLConnection，无第三方依赖）。 */
class ApiClient(private val settings: SettingsStore) {

    /**
     * displayName is sent only when it is not blank (see auth()).
     */
    fun register(username: String, password: String, displayName: String): AccountProfile =
        auth("/api/auth/register", username, password, displayName)

    /**
     * The empty displayName makes auth() leave the field out of the body.
     */
    fun login(username: String, password: String): AccountProfile =
        auth("/api/auth/login", username, password, "")

    /** 开始 GitHub OAuth：返回授权页 URL 与轮询 ID。bind=true 时附加 bind=1 并带上登录凭证。 */
    fun githubStart(bind: Boolean = false): GithubStart {
        // With bind=true the request carries the stored token, so open() throws ApiException
        // before connecting if nobody is logged in.
        val suffix = if (bind) "?bind=1" else ""
        val json = request("GET", "/api/auth/github/start$suffix", auth = bind)
        // getString runs outside request(), so a missing authUrl or pollId surfaces as
        // JSONException, not ApiException.
        return GithubStart(json.getString("authUrl"), json.getString("pollId"))
    }

    /** 轮询 GitHub 登录状态。 */
    fun githubPoll(pollId: String): JSONObject =
        request("GET", "/api/auth/github/poll?id=${URLEncoder.encode(pollId, Charsets.UTF_8.name())}", auth = false)

    /** 用轮询返回的 {token,user} 写入本机并返回 profile。 */
    fun completeSession(json: JSONObject): AccountProfile {
        // Both fields are checked and the profile is parsed before anything is written, so a bad
        // payload leaves settings unchanged.
        val token = json.optString("token").ifBlank { throw ApiException("登录没有返回凭证") }
        val userJson = json.optJSONObject("user") ?: throw ApiException("登录没有返回账号")
        val profile = toProfile(userJson)
        settings.token = token
        return remember(profile)
    }

    /**
     * Unlike updateProfile, the fetched profile is not passed to remember(), so settings keep
     * their old values.
     */
    fun me(): AccountProfile = toProfile(request("GET", "/api/me"))

    fun updateProfile(displayName: String): AccountProfile {
        val json = request("PATCH", "/api/me", JSONObject().put("displayName", displayName))
        return remember(toProfile(json))
    }

    fun saveAi(baseUrl: String, model: String, apiKey: String): AccountProfile {
        // Values are trimmed before sending, and the AI config in the server's reply is applied
        // locally through remember().
        val body = JSONObject().put(
            "ai",
            JSONObject()
                .put("baseUrl", baseUrl.trim())
                .put("model", model.trim())
                .put("apiKey", apiKey.trim()),
        )
        return remember(toProfile(request("PATCH", "/api/me", body)))
    }

    /**
     * The response body is ignored; only a failure, raised as ApiException, is visible to the
     * caller.
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        request(
            "POST",
            "/api/auth/password",
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword),
        )
    }

    /** 检查服务端是否可用。 */
    fun health(): String = probe(settings.serverUrl).headline

    fun probe(serverUrl: String): HealthReport {
        val base = serverUrl.trim().trimEnd('/')
        // The scheme check runs before URL parsing, so a value like "host:8080" returns at once
        // without touching the network.
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            return HealthReport(false, "服务端工作异常：地址不正确", "")
        }

        val started = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/api/health").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
            }
            val status = conn.responseCode
            val latency = System.currentTimeMillis() - started
            // errorStream can be null; orEmpty() then yields an empty body.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            if (status !in 200..299) {
                return HealthReport(false, "服务端工作异常：HTTP $status", "")
            }
            val json = try {
                JSONObject(raw)
            } catch (_: Exception) {
                return HealthReport(false, "服务端工作异常", "")
            }
            // A body lacking "ok", or holding false, counts as unhealthy even with HTTP 200.
            if (!json.optBoolean("ok")) {
                return HealthReport(false, "服务端工作异常", "")
            }
            return HealthReport(true, "服务端工作正常", "")
        } catch (_: UnknownHostException) {
            return HealthReport(false, "服务端工作异常：无法解析地址", "")
        } catch (_: SocketTimeoutException) {
            return HealthReport(false, "服务端工作异常：连接超时", "")
        } catch (_: ConnectException) {
            return HealthReport(false, "服务端工作异常：连接被拒绝", "")
        } catch (_: Exception) {
            return HealthReport(false, "服务端工作异常：无法连接", "")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * A zero count with "duplicate" true becomes a 409 ApiException; a zero count without it is
     * returned as 0.
     */
    fun ingest(text: String?, imagePaths: List<String>): Int {
        val json = request("POST", "/api/ingest", shareBody(text, imagePaths), readTimeout = 90_000)
        val count = json.optInt("count")
        if (count == 0 && json.optBoolean("duplicate")) {
            throw ApiException("这条还在待办里", 409)
        }
        return count
    }

    fun parse(text: String?, imagePaths: List<String>): String {
        // Parsing gets a 180-second read timeout, twice that of ingest.
        val json = request("POST", "/api/parse", shareBody(text, imagePaths), readTimeout = 180_000)
        // Falls back to the whole reply as a JSON string when "raw" is missing or blank.
        return json.optString("raw").ifBlank { json.toString() }
    }

    /**
     * Only the first four paths are read, each fully into memory. shareBody runs before request()
     * is entered, so a read error reaches the caller unwrapped. A null text is sent as JSON null.
     */
    private fun shareBody(text: String?, imagePaths: List<String>): JSONObject {
        val images = JSONArray()
        imagePaths.take(4).forEach { path ->
            images.put(Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP))
        }
        return JSONObject()
            .put("text", text ?: JSONObject.NULL)
            .put("images", images)
    }

    fun listTodos(): List<RemoteTodo> {
        val todos = request("GET", "/api/todos").optJSONArray("todos") ?: return emptyList()
        return buildList {
            for (i in 0 until todos.length()) {
                todos.optJSONObject(i)?.let { add(toRemote(it)) }
            }
        }
    }

    fun createTodo(
        draft: TodoDraft,
        completedAt: Long? = null,
        createdAt: Long? = null,
    ): RemoteTodo =
        toRemote(
            request(
                "POST",
                "/api/todos",
                toJson(draft, includeImage = true).apply {
                    // createdAt and completedAt are added only when non-null, so the server sees
                    // them as absent rather than null.
                    createdAt?.let { put("createdAt", it) }
                    completedAt?.let { put("completedAt", it) }
                },
                readTimeout = 45_000,
            ),
        )

    fun updateTodo(serverId: String, draft: TodoDraft, completedAt: Long?): RemoteTodo {
        // Images are left out, and a null completedAt is sent as an explicit JSON null.
        val body = toJson(draft, includeImage = false)
            .put("completedAt", completedAt ?: JSONObject.NULL)
        return toRemote(request("PATCH", "/api/todos/$serverId", body))
    }

    fun deleteTodo(serverId: String) {
        request("DELETE", "/api/todos/$serverId")
    }

    /** 下载服务端图片到本地文件（GET，需鉴权）。 */
    fun downloadImage(imageUrl: String, dest: File) {
        // The token is attached only for relative paths or URLs on the configured server, so
        // images on other hosts are fetched without Authorization.
        val conn = open(imageUrl, "GET", auth = isServerUrl(imageUrl), readTimeout = 30_000)
        try {
            val status = conn.responseCode
            // The status is checked before mkdirs, so a failed download creates no directories or
            // file.
            if (status !in 200..299) throw ApiException("图片下载失败", conn.responseCode)
            dest.parentFile?.mkdirs()
            conn.inputStream.use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
        } finally {
            conn.disconnect()
        }
    }

    // ---- 内部 ----

    private fun auth(path: String, u: String, p: String, displayName: String): AccountProfile {
        // The username is trimmed but the password is sent exactly as typed.
        val body = JSONObject().put("username", u.trim()).put("password", p)
        if (displayName.isNotBlank()) body.put("displayName", displayName.trim())
        val json = request("POST", path, body, auth = false)
        val token = json.optString("token").ifBlank { throw ApiException("登录没有返回凭证") }
        val userJson = json.optJSONObject("user") ?: throw ApiException("登录没有返回账号")
        val profile = toProfile(userJson)
        settings.token = token
        return remember(profile)
    }

    private fun remember(profile: AccountProfile): AccountProfile {
        settings.username = profile.username
        settings.userId = profile.id
        settings.displayName = profile.displayName
        settings.applyAi(profile.ai.baseUrl, profile.ai.model, profile.ai.apiKey)
        return profile
    }

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        readTimeout: Int = 20_000,
    ): JSONObject {
        // open() sits outside the try, so its missing-login ApiException and any URL parsing error
        // escape without being rewrapped.
        val conn = open(path, method, auth, readTimeout)
        try {
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                // Fixed-length mode needs the UTF-8 byte count, not the character count; "待办" is 2
                // characters but 6 bytes.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(bytes) }
            }
            val status = conn.responseCode
            val raw = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // Only authenticated calls clear the session on 401, so a failed login leaves the
            // stored session alone.
            if (status == 401 && auth) {
                settings.expireSession()
            }
            if (status !in 200..299) {
                throw ApiException(errorMessage(status, raw), status)
            }
            // An empty 2xx body becomes an empty JSONObject. A non-JSON body throws and is
            // rewrapped by the generic catch below.
            return if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } catch (e: ApiException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw ApiException("服务响应超时")
        } catch (e: UnknownHostException) {
            throw ApiException("连不上识办服务，请检查地址和网络")
        } catch (e: Exception) {
            // An exception without a message gives an ApiException with an empty message.
            throw ApiException(e.message ?: "")
        } finally {
            conn.disconnect()
        }
    }

    private fun open(path: String, method: String, auth: Boolean, readTimeout: Int = 20_000): HttpURLConnection {
        val url = if (path.startsWith("http")) path else settings.serverUrl.trimEnd('/') + path
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 12_000
        conn.readTimeout = readTimeout
        conn.setRequestProperty("Accept", "application/json")
        if (auth) {
            val token = settings.token
            // The token check runs before any connection is made.
            if (token.isBlank()) throw ApiException("请先登录识办账号")
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        return conn
    }

    private fun isServerUrl(url: String): Boolean {
        // Relative paths always resolve against the server, so they count as matching.
        if (!url.startsWith("http")) return true
        return try {
            val target = URL(url)
            val base = URL(settings.serverUrl.trim())
            val targetPort = if (target.port == -1) target.defaultPort else target.port
            val basePort = if (base.port == -1) base.defaultPort else base.port
            target.protocol.equals(base.protocol, ignoreCase = true) &&
                target.host.equals(base.host, ignoreCase = true) &&
                targetPort == basePort
        } catch (_: Exception) {
            false
        }
    }

    private fun errorMessage(status: Int, raw: String): String {
        // Uses the JSON "error" field, or the raw body when it is not JSON. If that is blank, the
        // result is "请求失败（HTTP 500）" for status 500.
        val detail = try {
            JSONObject(raw).optString("error")
        } catch (_: Exception) {
            raw
        }.ifBlank { "请求失败（HTTP $status）" }
        // 401 时凭证已失效，会话由 request() 中的 expireSession() 处理。
        return if (status == 401) "登录已失效，请重新登录" else detail
    }

    /**
     * Nullable draft fields are written as JSON null so the keys are always present.
     */
    private fun toJson(draft: TodoDraft, includeImage: Boolean): JSONObject {
        val obj = JSONObject()
            .put("content", draft.content)
            .put("timeMillis", draft.timeMillis ?: JSONObject.NULL)
            .put("timeText", draft.timeText ?: JSONObject.NULL)
            .put("location", draft.location ?: JSONObject.NULL)
            .put("importance", draft.importance)
            .put("necessity", draft.necessity)
            .put("note", draft.note ?: JSONObject.NULL)
            .put("sourceText", draft.sourceText ?: JSONObject.NULL)
        if (includeImage) {
            // Paths whose files no longer exist are dropped before the four-image cap is applied.
            // The first image is also sent as imageBase64.
            val paths = draft.imagePaths.filter { File(it).exists() }.take(4)
            if (paths.isNotEmpty()) {
                val arr = JSONArray()
                for (path in paths) arr.put(Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP))
                obj.put("imageBase64", arr.getString(0))
                obj.put("imagesBase64", arr)
            }
        }
        return obj
    }

    private fun toProfile(j: JSONObject): AccountProfile {
        val username = j.optString("username")
        val id = j.optString("id")
        // A blank displayName falls back to the username.
        val displayName = j.optString("displayName").ifBlank { username }
        val aiJson = j.optJSONObject("ai")
        val ai = if (aiJson != null) {
            AiConfig(
                baseUrl = aiJson.optString("baseUrl").ifBlank { SettingsStore.DEFAULT_AI_URL },
                model = aiJson.optString("model").ifBlank { SettingsStore.DEFAULT_AI_MODEL },
                apiKey = aiJson.optString("apiKey"),
                configured = aiJson.optBoolean("configured"),
                source = aiJson.optString("source"),
            )
        } else {
            // With no "ai" object the profile gets default URL and model, no key, and source
            // "none".
            AiConfig(SettingsStore.DEFAULT_AI_URL, SettingsStore.DEFAULT_AI_MODEL, "", false, "none")
        }
        return AccountProfile(id, username, displayName, ai)
    }

    /**
     * Missing importance and necessity default to "medium" and "should". createdAt and updatedAt
     * both become 0 when absent.
     */
    private fun toRemote(j: JSONObject): RemoteTodo {
        val urls = imageUrls(j)
        return RemoteTodo(
            id = j.optString("id"),
            content = j.optString("content"),
            timeMillis = j.optLongOrNull("timeMillis"),
            timeText = j.optText("timeText"),
            location = j.optText("location"),
            importance = j.optString("importance").ifBlank { "medium" },
            necessity = j.optString("necessity").ifBlank { "should" },
            note = j.optText("note"),
            sourceText = j.optText("sourceText"),
            imageUrl = j.optText("imageUrl"),
            createdAt = j.optLong("createdAt"),
            completedAt = j.optLongOrNull("completedAt"),
            updatedAt = j.optLongOrNull("updatedAt") ?: 0L,
            imageUrls = urls,
        )
    }

    /**
     * A non-empty "imageUrls" array wins, with blank entries dropped. Otherwise the single
     * "imageUrl" is used if present, else the list is empty.
     */
    private fun imageUrls(j: JSONObject): List<String> {
        val arr = j.optJSONArray("imageUrls")
        val urls = mutableListOf<String>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val url = arr.optString(i).trim()
                if (url.isNotEmpty()) urls.add(url)
            }
        }
        if (urls.isNotEmpty()) return urls
        return listOfNotNull(j.optText("imageUrl"))
    }

    // 缺失、为 null 或去空白后为空时返回 null。
    private fun JSONObject.optText(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).trim().ifBlank { null }

    /**
     * Keeps a missing or null value apart from a real 0. A non-numeric value still gives optLong's
     * 0.
     */
    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (!has(key) || isNull(key)) null else optLong(key)
}
