/*
 * Talks to a JSON HTTP API to log in, list tablets, load a player bootstrap, list app releases,
 * make download links and send runtime calls. Each public suspend call builds a path or payload
 * and runs inside ioResult on the IO dispatcher. It sends through getJson or postJson, which share
 * openConnection and readAndClose, then passes the body to a parse function. A non-2xx status
 * becomes ApiRequestException, and a 2xx body must carry code SUCCESS plus a data field. Every
 * error except cancellation comes back as a failed Result instead of being thrown to the caller.
 */
package `fun`.willow.twofish.player

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun loginToServer(
    apiBase: String,
    phone: String,
    password: String,
): Result<LoginSession> = ioResult {
    // The phone is trimmed but the password is sent exactly as typed; the null token means no
    // Authorization header is sent.
    val payload = JSONObject()
        .put("phone", phone.trim())
        .put("password", password)
    parseLoginSession(postJson(apiBase, AUTH_LOGIN_PATH, payload, token = null))
}

suspend fun listTablets(
    apiBase: String,
    token: String,
    tabletId: Long?,
    page: Int,
    pageSize: Int,
): Result<TabletPage> = ioResult {
    // With page 2, pageSize 20 and tabletId 7, the path becomes
    // /admin/tablets?page=2&pageSize=20&id=7; with a null tabletId the id parameter is left out.
    val query = StringBuilder()
        .append("?page=").append(page)
        .append("&pageSize=").append(pageSize)
    if (tabletId != null) {
        query.append("&id=").append(tabletId)
    }
    parseTabletPage(getJson(apiBase, "$TABLET_LIST_PATH$query", token))
}

suspend fun loadPlayerBootstrap(
    apiBase: String,
    token: String,
    tabletId: Long,
): Result<PlayerBootstrap> = ioResult {
    val payload = JSONObject().put("tabletId", tabletId)
    parsePlayerBootstrap(postJson(apiBase, PLAYER_BOOTSTRAP_PATH, payload, token))
}

suspend fun listAppReleases(
    apiBase: String,
    token: String,
): Result<List<AppRelease>> = ioResult {
    parseAppReleases(getJson(apiBase, PLAYER_APP_RELEASES_PATH, token))
}

suspend fun createAppReleaseDownloadURL(
    apiBase: String,
    token: String,
    releaseId: Long,
): Result<AppReleaseDownloadURL> = ioResult {
    // For releaseId 42 the path is /player/app-releases/42/download-url, and the body is an empty
    // JSON object.
    parseAppReleaseDownloadURL(
        postJson(
            apiBase,
            "$PLAYER_APP_RELEASES_PATH/$releaseId$PLAYER_APP_RELEASE_DOWNLOAD_SUFFIX",
            JSONObject(),
            token,
        )
    )
}

// Runs the block on the IO dispatcher; cancellation is rethrown instead of wrapped.
private suspend fun <T> ioResult(block: () -> T): Result<T> = withContext(Dispatchers.IO) {
    try {
        // Catching Throwable also turns JSON parse errors, IO errors and ApiRequestException into
        // failures.
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

private fun getJson(apiBase: String, path: String, token: String?): String {
    val conn = openConnection(apiBase, path, "GET", token)
    return readAndClose(conn)
}

private fun postJson(apiBase: String, path: String, payload: JSONObject, token: String?): String {
    val conn = openConnection(apiBase, path, "POST", token)
    // Output must be enabled before the body is written, and use closes the writer so the payload
    // is flushed before readAndClose asks for the status.
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
        writer.write(payload.toString())
    }
    return readAndClose(conn)
}

private fun openConnection(apiBase: String, path: String, method: String, token: String?): HttpURLConnection {
    // Trailing slashes on the base are removed so that joining with a path that starts with a
    // slash gives one slash, not two.
    val fullUrl = apiBase.trimEnd('/') + path
    return (URL(fullUrl).openConnection() as HttpURLConnection).apply {
        connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        readTimeout = HTTP_READ_TIMEOUT_MS
        requestMethod = method
        setRequestProperty("Accept", "application/json")
        // A null or blank token sends no Authorization header, so runtimeRequest passing an empty
        // string acts like passing no token.
        if (!token.isNullOrBlank()) {
            setRequestProperty("Authorization", "Bearer $token")
        }
    }
}

private fun readAndClose(conn: HttpURLConnection): String {
    try {
        // The body is read before the status check so error bodies can be parsed; the finally
        // block disconnects even when this throws.
        val body = readResponseBody(conn)
        if (conn.responseCode !in 200..299) {
            throw parseApiRequestError(conn.responseCode, body)
        }
        return body
    } finally {
        conn.disconnect()
    }
}

private fun readResponseBody(conn: HttpURLConnection): String {
    // Error statuses are read from errorStream; if it is null, a plain IllegalStateException is
    // thrown instead of ApiRequestException.
    val stream = if (conn.responseCode in 200..299) {
        conn.inputStream
    } else {
        conn.errorStream ?: throw IllegalStateException("接口响应为空")
    }
    return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
}

fun parseLoginSession(body: String): LoginSession {
    val data = parseSuccessData(body, "登录失败")
    val userObj = data.optJSONObject("user") ?: throw IllegalStateException("登录响应缺少用户信息")
    // optString gives an empty string for a missing token, so a missing token and a blank token
    // are both rejected.
    val token = data.optString("token")
    if (token.isBlank()) {
        throw IllegalStateException("登录响应缺少 Token")
    }
    return LoginSession(
        token = token,
        user = parseLoginUser(userObj),
    )
}

fun parseTabletPage(body: String): TabletPage {
    val data = parseSuccessData(body, "加载平板列表失败")
    return TabletPage(
        items = parseTabletItems(data.optJSONArray("items") ?: JSONArray()),
        page = data.optInt("page"),
        pageSize = data.optInt("pageSize"),
        total = data.optLong("total"),
    )
}

fun parsePlayerBootstrap(body: String): PlayerBootstrap {
    val data = parseSuccessData(body, "读取剧本信息失败")
    val tabletObj = data.optJSONObject("tablet") ?: throw IllegalStateException("启动信息缺少平板")
    val roomObj = data.optJSONObject("room") ?: throw IllegalStateException("启动信息缺少房间")
    val scriptObj = data.optJSONObject("script") ?: throw IllegalStateException("启动信息缺少剧本")
    return PlayerBootstrap(
        tablet = BootstrapTablet(
            id = tabletObj.requirePositiveLong("id", "平板 ID 不正确"),
            remark = tabletObj.optString("remark"),
        ),
        room = BootstrapRoom(
            id = roomObj.requirePositiveLong("id", "房间 ID 不正确"),
            name = roomObj.requireNonBlankString("name", "房间名称为空"),
        ),
        script = BootstrapScript(
            scriptId = scriptObj.requirePositiveLong("scriptId", "剧本 ID 不正确"),
            name = scriptObj.requireNonBlankString("name", "剧本名称为空"),
            intro = scriptObj.requireNonBlankString("intro", "剧本介绍为空"),
        ),
    )
}

fun parseAppReleases(body: String): List<AppRelease> {
    val data = parseSuccessArray(body, "加载应用版本失败")
    return buildList {
        for (i in 0 until data.length()) {
            // Unlike parseTabletItems, a non-object entry fails the whole list; a bad third entry
            // is reported with the number 3.
            val item = data.optJSONObject(i) ?: throw IllegalStateException("应用版本列表第 ${i + 1} 项格式错误")
            add(
                AppRelease(
                    id = item.requirePositiveLong("id", "应用版本 ID 不正确"),
                    versionName = item.requireNonBlankString("versionName", "应用版本号为空"),
                    packageName = item.optString("packageName"),
                    fileSize = item.optLong("fileSize"),
                    sha256 = item.optString("sha256"),
                    changeLog = item.optString("changeLog"),
                    createdAt = item.optString("createdAt"),
                )
            )
        }
    }
}

fun parseAppReleaseDownloadURL(body: String): AppReleaseDownloadURL {
    val data = parseSuccessData(body, "生成下载地址失败")
    return AppReleaseDownloadURL(
        downloadUrl = data.requireNonBlankString("downloadUrl", "下载地址为空"),
        expiresAt = data.optString("expiresAt"),
    )
}

private fun parseSuccessData(body: String, defaultError: String): JSONObject {
    val json = JSONObject(body)
    // The code must equal SUCCESS exactly; if it is missing, the check fails and the server msg is
    // used, or the fallback when msg is absent.
    if (json.optString("code") != RESPONSE_CODE_SUCCESS) {
        throw IllegalStateException(json.optString("msg", defaultError))
    }
    return json.optJSONObject("data") ?: throw IllegalStateException("接口响应缺少数据")
}

private fun parseSuccessArray(body: String, defaultError: String): JSONArray {
    val json = JSONObject(body)
    if (json.optString("code") != RESPONSE_CODE_SUCCESS) {
        throw IllegalStateException(json.optString("msg", defaultError))
    }
    return json.optJSONArray("data") ?: throw IllegalStateException("接口响应缺少列表数据")
}

fun parseApiRequestError(status: Int, body: String): ApiRequestException {
    // A body that is not JSON gives a null code and the fallback message, but the HTTP status is
    // kept.
    val json = runCatching { JSONObject(body) }.getOrNull()
    return ApiRequestException(
        status = status,
        code = json?.optString("code"),
        message = json?.optString("msg", "接口调用失败") ?: "接口调用失败",
    )
}

fun isInputRejected(error: Throwable): Boolean {
    val e = error as? ApiRequestException ?: return false
    // All three checks must hold: INPUT_REJECTED with status 409 returns true, but the same code
    // with 500, or any other exception type, returns false.
    return e.code == RESPONSE_CODE_INPUT_REJECTED && e.status in setOf(400, 404, 409)
}

private fun parseLoginUser(user: JSONObject): LoginUser {
    val id = user.optLong("id")
    val phone = user.optString("phone")
    val nickname = user.optString("nickname")
    // A missing id reads as 0, and missing strings read as empty, so any absent field fails this
    // check.
    if (id <= 0 || phone.isBlank() || nickname.isBlank()) {
        throw IllegalStateException("登录响应用户信息不完整")
    }
    return LoginUser(id = id, phone = phone, nickname = nickname)
}

private fun parseTabletItems(items: JSONArray): List<TabletOption> {
    return buildList {
        for (i in 0 until items.length()) {
            // Entries that are not objects are skipped without error, so the list can be shorter
            // than the array.
            val item = items.optJSONObject(i) ?: continue
            add(
                TabletOption(
                    id = item.requirePositiveLong("id", "平板 ID 不正确"),
                    isActive = item.optBoolean("isActive"),
                    remark = item.optString("remark"),
                    roomId = item.optionalPositiveLong("roomId"),
                    roomName = item.optString("roomName"),
                )
            )
        }
    }
}

private fun JSONObject.optionalPositiveLong(key: String): Long? {
    // A missing key, JSON null, zero, a negative value or text that cannot be read as a number all
    // end up as null.
    val value = if (has(key) && !isNull(key)) optLong(key) else 0L
    return value.takeIf { it > 0 }
}

private fun JSONObject.requirePositiveLong(key: String, error: String): Long {
    // A missing or non-numeric key reads as 0 and fails the check, just as zero or a negative
    // value does.
    val value = optLong(key)
    if (value <= 0) {
        throw IllegalStateException(error)
    }
    return value
}

private fun JSONObject.requireNonBlankString(key: String, error: String): String {
    val value = optString(key)
    if (value.isBlank()) {
        throw IllegalStateException(error)
    }
    return value
}

private const val AUTH_LOGIN_PATH = "/auth/login"
private const val TABLET_LIST_PATH = "/admin/tablets"
private const val PLAYER_BOOTSTRAP_PATH = "/player/tablet/bootstrap"
private const val PLAYER_APP_RELEASES_PATH = "/player/app-releases"
private const val PLAYER_APP_RELEASE_DOWNLOAD_SUFFIX = "/download-url"
private const val HTTP_CONNECT_TIMEOUT_MS = 5000
private const val HTTP_READ_TIMEOUT_MS = 5000
private const val RESPONSE_CODE_SUCCESS = "SUCCESS"
/**
 * Unlike the other constants this one is public, so code outside this file can compare against it.
 */
const val RESPONSE_CODE_INPUT_REJECTED = "INPUT_REJECTED"

suspend fun runtimeRequest(apiBase: String, path: String, method: String, token: String?, payload: JSONObject?): Result<JSONObject> = ioResult {
    // Any method other than GET is sent as a POST, because postJson always sets POST; a null
    // payload becomes an empty object.
    parseSuccessData(if (method == "GET") getJson(apiBase, path, token.orEmpty()) else postJson(apiBase, path, payload ?: JSONObject(), token), "运行请求失败")
}

suspend fun enrollRuntimeDevice(apiBase: String, token: String, tabletId: Long): Result<String> = ioResult {
    val data = parseSuccessData(postJson(apiBase, "/player/tablet/enroll", JSONObject().put("tabletId", tabletId), token), "设备登记失败")
    // getString throws when deviceToken is missing, and ioResult turns that into a failed Result.
    data.getString("deviceToken")
}
