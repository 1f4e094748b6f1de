// The backend stand-in: a plain, in-memory stand-in of the game and admin server that the app talks
// to (the real one is a game's server and can't be had here). It answers only the calls the app
// makes, on 127.0.0.1, in the shapes the client reads, from the state loaded from backend-data.json,
// and what the app sends changes what it gets back. Speech recognition can't be had either: a
// transcription is a text made from the recording's length. Run by itself with `main` (port in the
// system property twofish.backendPort; a line typed on its input sets the session's status, as the
// host would); the tests start one in their JVM on a free port and act as the host through its
// public members.
package `fun`.willow.twofish.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

private const val PackageName = "fun.willow.twofish.player"
private const val LeaseMillis = 30_000L

class Reply(val status: Int, val code: String, message: String) : Exception(message)

private class Participant(val participantId: String, val tabletId: Long, val nickname: String) {
    var entered = false
    var seatId = ""
    var token = ""
    var ackedCursor = 0L
    var preparedHash = ""
    val appliedKeys = mutableSetOf<String>()
}

private class Activity(val definition: JSONObject) {
    val id: String = definition.getString("activityId")
    val kind: String = definition.getString("kind")
    var status: String = definition.optString("status", "open")
    var version = 1
    val submissions = JSONArray()
    val consents = linkedMapOf<String, Boolean>()
    var rejectingParticipantId = ""
}

private class Lease(val participantId: String, val token: String, var expiresAt: Long)

class BackendStandIn(
    port: Int = 0,
    updateApk: File = File(System.getProperty("twofish.updateApk") ?: "target/aapt/update.apk"),
) {
    private val data = JSONObject(javaClass.getResource("/backend-data.json")!!.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val startedAt = System.currentTimeMillis()
    private val admin = data.getJSONObject("admin")
    private val adminTokens = mutableSetOf<String>()
    private val deviceTokens = mutableMapOf<String, Long>()
    private val downloadTickets = mutableMapOf<String, Long>()
    private val tablets = data.getJSONArray("tablets").objects().associateBy { it.getLong("id") }
    private val rooms = data.getJSONArray("rooms").objects().associateBy { it.getLong("id") }
    private val scripts = data.getJSONArray("scripts").objects().associateBy { it.getLong("scriptId") }
    private val session = data.getJSONObject("session")
    private val roles = session.getJSONArray("roles").objects()
    private val participants = linkedMapOf<String, Participant>()
    private val activities = session.getJSONArray("activities").objects().map(::Activity).associateBy { it.id }
    private val chats = mutableListOf<Pair<String, JSONObject>>()
    private val assets = linkedMapOf<String, ByteArray>()
    private val readingAssets = mutableMapOf<String, List<String>>()
    private val roleAssets = mutableMapOf<String, String>()
    private val releaseZips = mutableMapOf<Long, ByteArray>()
    private var cursor = 1L
    private var lease: Lease? = null

    /** The session's status, as the host sets it. */
    @Volatile var status: String = session.getString("status")
        set(value) {
            synchronized(this) { field = value; cursor++ }
        }

    /** Whether the host's broadcast is playing, which occupies the microphone. */
    @Volatile var playing = false

    /** The view's protocol version, as a server of another version would give it. */
    @Volatile var schemaVersion = 2

    /** How many times a device has connected. */
    @Volatile var connects = 0
        private set

    /** The next event is applied but its reply is lost (503), as on a dropped connection. */
    @Volatile var failNextEvent = false

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        session.getJSONArray("readings").objects().forEach { reading ->
            readingAssets[reading.getString("documentId")] =
                reading.optJSONArray("images")?.strings().orEmpty().map(::addImage)
        }
        roles.forEach { role -> roleAssets[role.getString("seatId")] = addImage(role.getString("color")) }
        session.getJSONArray("participants").objects().forEach { seated ->
            val tabletId = seated.getLong("tabletId")
            participants["p-$tabletId"] = Participant("p-$tabletId", tabletId, seated.getString("nickname")).apply {
                entered = seated.getBoolean("entered")
                seatId = seated.optString("seatId")
            }
        }
        activities.values.filter { it.kind == "trade_consent" }.forEach { trade ->
            trade.definition.getJSONObject("trade").getJSONArray("participants").strings().forEach { trade.consents[it] = false }
        }
        data.getJSONArray("releases").objects().forEach { release ->
            val version = release.getString("versionName")
            releaseZips[release.getLong("id")] = zip(mapOf("2fish-player-v$version.apk" to updateApk.readBytes()))
        }
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Who holds the microphone now, or "". */
    fun microphoneHolder(): String = synchronized(this) { lease?.takeIf { it.expiresAt >= System.currentTimeMillis() }?.participantId.orEmpty() }

    /** Another participant takes the microphone, as a second claimant would. */
    fun claimMicrophone(participantId: String): String = synchronized(this) { claim(participantId) }

    /** The host changes an activity, so answers against its old version become stale. */
    fun reviseActivity(activityId: String) = synchronized(this) { activities.getValue(activityId).version++; cursor++ }

    /** What was submitted to an activity: participantId, text and the version it answered. */
    fun submissions(activityId: String): JSONArray = synchronized(this) { JSONArray(activities.getValue(activityId).submissions.toString()) }

    /** Every player token stops working, as after a restart of the server. */
    fun expireSessions() = synchronized(this) { participants.values.forEach { it.token = "" } }

    fun ackedCursor(participantId: String): Long = synchronized(this) { participants[participantId]?.ackedCursor ?: 0L }

    fun preparedHash(participantId: String): String = synchronized(this) { participants[participantId]?.preparedHash.orEmpty() }

    private fun handle(exchange: HttpExchange) {
        val (status, body, type) = try {
            val answer = synchronized(this) { route(exchange) }
            if (answer is ByteArray) Triple(200, answer, "application/octet-stream")
            else Triple(200, JSONObject().put("code", "SUCCESS").put("data", answer).toString().toByteArray(), "application/json")
        } catch (reply: Reply) {
            Triple(reply.status, JSONObject().put("code", reply.code).put("msg", reply.message).toString().toByteArray(), "application/json")
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bytes = exchange.requestBody.readBytes()
        val body by lazy { JSONObject(String(bytes).ifBlank { "{}" }) }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        fun admin() { if (bearer !in adminTokens) throw Reply(401, "UNAUTHORIZED", "管理员登录已失效，请重新登录") }
        val releaseDownload = Regex("/player/app-releases/(\\d+)/download-url").matchEntire(path)
        return when {
            method == "POST" && path == "/auth/login" -> login(body)
            method == "GET" && path == "/admin/tablets" -> { admin(); tabletPage(query) }
            method == "POST" && path == "/player/tablet/bootstrap" -> { admin(); bootstrap(tablet(body.optLong("tabletId"))) }
            method == "POST" && path == "/player/tablet/enroll" -> { admin(); enroll(tablet(body.optLong("tabletId"))) }
            method == "GET" && path == "/player/app-releases" -> { admin(); releases() }
            method == "POST" && releaseDownload != null -> { admin(); downloadUrl(releaseDownload.groupValues[1].toLong()) }
            method == "GET" && path.startsWith("/downloads/") -> download(path.removePrefix("/downloads/").substringBefore('/'))
            method == "POST" && path == "/player/runtime/connect" -> connect(body.optString("deviceToken"))
            path.startsWith("/player/runtime/") -> {
                val player = participants.values.firstOrNull { it.token.isNotEmpty() && it.token == bearer }
                    ?: throw Reply(401, "UNAUTHORIZED", "设备会话已失效")
                runtime(method, path.removePrefix("/player/runtime/"), player, { body }, bytes, exchange)
            }
            else -> throw Reply(404, "NOT_FOUND", "接口不存在")
        }
    }

    private fun runtime(method: String, call: String, player: Participant, body: () -> JSONObject, bytes: ByteArray, exchange: HttpExchange): Any = when {
        method == "GET" && call == "view" -> view(player)
        method == "POST" && call == "ack" -> { player.ackedCursor = body().getLong("deliveryCursor"); JSONObject() }
        method == "GET" && call == "resources" -> manifest()
        method == "GET" && call.startsWith("resources/") ->
            assets[call.removePrefix("resources/")] ?: throw Reply(404, "NOT_FOUND", "资源不存在")
        method == "POST" && call == "resources/prepared" -> {
            if (body().getString("packageHash") != manifest().getString("packageHash")) {
                throw Reply(409, "RESOURCE_MISMATCH", "资源包不一致")
            }
            player.preparedHash = body().getString("packageHash")
            JSONObject()
        }
        method == "POST" && call == "events" -> event(player, body())
        method == "POST" && call == "microphone" -> microphone(player, body())
        method == "POST" && call == "transcribe" -> {
            val held = lease
            if (held == null || held.participantId != player.participantId || held.token != exchange.requestHeaders.getFirst("X-Voice-Token") ||
                held.expiresAt < System.currentTimeMillis()
            ) throw Reply(409, "MICROPHONE_LEASE_INVALID", "麦克风租约无效")
            if (bytes.isEmpty()) throw Reply(400, "EMPTY_AUDIO", "录音为空")
            // Nothing is recognized here: the text only states the recording's length at 32,000
            // bytes a second, so 32,000 bytes give 1.0 秒, where a real transcription would return
            // the spoken words.
            JSONObject().put("text", "语音提问（%.1f 秒）".format(bytes.size / 32_000.0))
        }
        else -> throw Reply(404, "NOT_FOUND", "接口不存在")
    }

    private fun login(body: JSONObject): JSONObject {
        if (body.optString("phone") != admin.getString("phone") || body.optString("password") != admin.getString("password")) {
            throw Reply(401, "LOGIN_FAILED", "手机号或密码错误")
        }
        val token = newToken().also { adminTokens += it }
        return JSONObject().put("token", token).put(
            "user",
            JSONObject().put("id", admin.getLong("id")).put("phone", admin.getString("phone")).put("nickname", admin.getString("nickname")),
        )
    }

    private fun tabletPage(query: Map<String, String>): JSONObject {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = query["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val matching = tablets.values.filter { tablet -> query["id"]?.let { it.toLongOrNull() == tablet.getLong("id") } ?: true }
        val items = matching.drop((page - 1) * pageSize).take(pageSize).map { tablet ->
            val room = tablet.optLong("roomId").let(rooms::get)
            JSONObject().put("id", tablet.getLong("id")).put("isActive", tablet.optBoolean("isActive", true))
                .put("remark", tablet.getString("remark")).put("roomId", room?.getLong("id") ?: JSONObject.NULL)
                .put("roomName", room?.getString("name").orEmpty())
        }
        return JSONObject().put("items", JSONArray(items)).put("page", page).put("pageSize", pageSize).put("total", matching.size)
    }

    private fun tablet(id: Long): JSONObject = tablets[id] ?: throw Reply(404, "TABLET_NOT_FOUND", "平板不存在")

    private fun bootstrap(tablet: JSONObject): JSONObject {
        val room = rooms[tablet.optLong("roomId")] ?: throw Reply(409, "TABLET_UNBOUND", "平板 ${tablet.getLong("id")} 尚未绑定房间")
        val script = scripts.getValue(room.getLong("scriptId"))
        return JSONObject()
            .put("tablet", JSONObject().put("id", tablet.getLong("id")).put("remark", tablet.getString("remark")))
            .put("room", JSONObject().put("id", room.getLong("id")).put("name", room.getString("name")))
            .put("script", script)
    }

    private fun enroll(tablet: JSONObject): JSONObject {
        bootstrap(tablet)
        val token = newToken().also { deviceTokens[it] = tablet.getLong("id") }
        return JSONObject().put("deviceToken", token)
    }

    private fun releases() = JSONArray(data.getJSONArray("releases").objects().map { release ->
        val zip = releaseZips.getValue(release.getLong("id"))
        JSONObject(release.toString()).put("packageName", PackageName).put("fileSize", zip.size).put("sha256", sha256(zip))
    })

    private fun downloadUrl(releaseId: Long): JSONObject {
        val release = data.getJSONArray("releases").objects().firstOrNull { it.getLong("id") == releaseId }
            ?: throw Reply(404, "RELEASE_NOT_FOUND", "版本不存在")
        val ticket = newToken().also { downloadTickets[it] = releaseId }
        return JSONObject().put("downloadUrl", "$baseUrl/downloads/$ticket/2fish-v${release.getString("versionName")}.zip")
            .put("expiresAt", OffsetDateTime.now().plusMinutes(10).toString())
    }

    private fun download(ticket: String): ByteArray =
        downloadTickets[ticket]?.let(releaseZips::get) ?: throw Reply(404, "NOT_FOUND", "下载地址无效")

    private fun connect(deviceToken: String): JSONObject {
        val tabletId = deviceTokens[deviceToken] ?: throw Reply(401, "DEVICE_UNKNOWN", "设备未登记")
        val tablet = tablet(tabletId)
        if (tablet.optLong("roomId") != session.getLong("roomId")) throw Reply(404, "NO_SESSION", "房间暂无场次")
        val player = participants.getOrPut("p-$tabletId") {
            Participant("p-$tabletId", tabletId, tablet.getString("remark").ifBlank { "平板 $tabletId" })
        }
        player.token = newToken()
        connects++
        return JSONObject().put("gameSessionId", session.getLong("gameSessionId"))
            .put("participantId", player.participantId).put("token", player.token)
    }

    private fun holder(seatId: String) = participants.values.firstOrNull { it.seatId == seatId }

    private fun selection() = activities.values.firstOrNull { it.kind == "role_selection" && it.status == "open" }

    private fun view(player: Participant): JSONObject {
        val entry = JSONObject().put("entered", player.entered)
            .put("count", participants.values.count { it.entered }).put("capacity", roles.size)
            .put("rolesReady", roles.all { holder(it.getString("seatId")) != null })
            .put("selected", roles.count { holder(it.getString("seatId")) != null })
        selection()?.takeIf { player.entered }?.let { entry.put("selection", JSONObject().put("activityId", it.id).put("version", it.version)) }
        val roleViews = roles.map { role ->
            val seatId = role.getString("seatId")
            JSONObject().put("seatId", seatId).put("name", role.getString("name")).put("brief", role.getString("brief"))
                .put("participantId", holder(seatId)?.participantId.orEmpty()).put("tabletId", holder(seatId)?.tabletId ?: 0)
                .put("profileDocumentId", "role-$seatId").put("media", media(listOf(roleAssets.getValue(seatId))))
        }
        val components = JSONArray()
        session.getJSONArray("readings").objects().forEach { reading ->
            val documentId = reading.getString("documentId")
            val media = media(readingAssets.getValue(documentId))
            if (reading.optBoolean("audio")) media.put(JSONObject().put("assetId", "").put("mimeType", "audio/wav"))
            components.put(JSONObject().put("kind", "reading").put("componentId", "reading-$documentId")
                .put("documentId", documentId).put("text", reading.getString("text")).put("media", media))
        }
        activities.values.forEach { components.put(activityComponent(it)) }
        session.getJSONArray("components").objects().forEach { components.put(it) }
        chats.filter { (sender, chat) -> chat.getString("channel") == "public" || sender == player.participantId }
            .forEach { (_, chat) -> components.put(JSONObject().put("kind", "chat").put("chat", chat)) }
        return JSONObject().put("schemaVersion", schemaVersion).put("deliveryCursor", cursor)
            .put("gameSessionId", session.getLong("gameSessionId")).put("participantId", player.participantId)
            .put("status", status).put("scriptName", scripts.getValue(rooms.getValue(session.getLong("roomId")).getLong("scriptId")).getString("name"))
            .put("seatName", roles.firstOrNull { it.getString("seatId") == player.seatId }?.getString("name").orEmpty())
            .put("entry", entry).put("roles", JSONArray(roleViews)).put("components", components)
    }

    private fun activityComponent(activity: Activity): JSONObject {
        val definition = activity.definition
        val now = System.currentTimeMillis()
        val state = JSONObject().put("activityId", activity.id).put("kind", activity.kind).put("status", activity.status)
            .put("version", activity.version).put("sealed", definition.optBoolean("sealed"))
            .put("documentId", definition.optString("documentId"))
            .put("remainingMs", if (definition.has("remainingMs")) (startedAt + definition.getLong("remainingMs") - now).coerceAtLeast(0) else JSONObject.NULL)
            .put("deadline", if (definition.has("deadlineInMs")) OffsetDateTime.now().plusNanos((startedAt + definition.getLong("deadlineInMs") - now) * 1_000_000).toString() else JSONObject.NULL)
        val component = JSONObject().put("kind", "activity").put("componentId", "activity-${activity.id}")
            .put("text", definition.getString("text")).put("activity", state)
        definition.optJSONArray("options")?.let { component.put("options", it) }
        definition.optJSONObject("trade")?.let { trade ->
            val view = JSONObject(trade.toString()).put("activityId", activity.id)
                .put("status", when (activity.status) { "settled" -> "settled"; "cancelled" -> "cancelled"; else -> "pending" })
                .put("participants", JSONArray(trade.getJSONArray("participants").strings().map { id ->
                    val participant = participants[id]
                    JSONObject().put("participantId", id).put("nickname", participant?.nickname.orEmpty())
                        .put("seatName", roles.firstOrNull { it.getString("seatId") == participant?.seatId }?.getString("name") ?: id)
                }))
                .put("consents", JSONArray(activity.consents.map { (id, accepted) -> JSONObject().put("participantId", id).put("accepted", accepted) }))
            if (activity.rejectingParticipantId.isNotEmpty()) view.put("rejectingParticipantId", activity.rejectingParticipantId)
            component.put("trade", view)
        }
        return component
    }

    private fun manifest(): JSONObject = JSONObject()
        .put("packageHash", sha256(assets.keys.joinToString("").toByteArray()))
        .put("assets", JSONArray(assets.map { (id, bytes) -> JSONObject().put("assetId", id).put("byteSize", bytes.size).put("mimeType", "image/png") }))

    private fun event(player: Participant, body: JSONObject): JSONObject {
        val key = body.getString("idempotencyKey")
        if (key in player.appliedKeys) return JSONObject().put("duplicate", true)
        val text = body.optString("text")
        fun rejected(message: String, status: Int = 409): Nothing = throw Reply(status, "INPUT_REJECTED", message)
        fun activity(): Activity {
            val activity = activities[body.optString("activityId")] ?: rejected("活动不存在", 404)
            if (body.optInt("expectedActivityVersion") != activity.version) rejected("活动已更新，请刷新后重新提交")
            if (activity.status != "open") rejected("活动已结束")
            return activity
        }
        when (body.getString("type")) {
            "enter_game" -> {
                if (status != "running") rejected("游戏尚未开始")
                if (!player.entered && participants.values.count { it.entered } >= roles.size) rejected("本场人数已满")
                player.entered = true
            }
            "select_role" -> {
                val selection = activity()
                if (selection.kind != "role_selection" || !player.entered) rejected("现在不能选择角色")
                if (roles.none { it.getString("seatId") == text } || holder(text) != null) rejected("角色已被选择")
                player.seatId = text
                if (roles.all { holder(it.getString("seatId")) != null }) selection.status = "closed"
            }
            "public_chat", "private_chat" -> {
                if (text.isBlank() || text.length > 200) rejected("发言需要 1 到 200 字", 400)
                val channel = body.getString("type").removeSuffix("_chat")
                val chat = JSONObject().put("eventId", key).put("channel", channel).put("nickname", player.nickname).put("text", text)
                if (channel == "public") chat.put("state", "recorded") else chat.put("state", "answered").put("reply", "已收到你的问题：$text")
                chats += player.participantId to chat
            }
            "submission" -> {
                val activity = activity()
                if (activity.kind == "trade_consent") {
                    if (player.participantId !in activity.consents) rejected("你不是这笔交易的一方")
                    when (text) {
                        "accept" -> activity.consents[player.participantId] = true
                        "reject" -> { activity.status = "cancelled"; activity.rejectingParticipantId = player.participantId }
                        else -> rejected("交易只接受同意或拒绝", 400)
                    }
                    if (activity.consents.values.all { it }) activity.status = "settled"
                    activity.version++
                } else {
                    if (activity.kind == "sealed_amount" && text.trim().toBigDecimalOrNull() == null) rejected("密封金额需要是数字", 400)
                    activity.submissions.put(JSONObject().put("participantId", player.participantId).put("text", text).put("version", activity.version))
                }
            }
            else -> rejected("未知输入类型", 400)
        }
        player.appliedKeys += key
        cursor++
        if (failNextEvent) {
            failNextEvent = false
            throw Reply(503, "UNAVAILABLE", "服务暂时不可用")
        }
        return JSONObject()
    }

    private fun microphone(player: Participant, body: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val held = lease?.takeIf { it.expiresAt >= now }
        val leaseToken = body.optString("leaseToken")
        return when (body.getString("operation")) {
            "state" -> JSONObject().put("participantId", held?.participantId.orEmpty()).put("playing", playing)
                .put("playerToken", held?.takeIf { it.participantId == player.participantId }?.token.orEmpty())
            "claim" -> JSONObject().put("playerToken", claim(player.participantId))
            "renew" -> {
                if (held == null || held.token != leaseToken) throw Reply(409, "MICROPHONE_LEASE_INVALID", "麦克风租约已失效")
                held.expiresAt = now + LeaseMillis
                JSONObject().put("playerToken", held.token)
            }
            "release" -> {
                if (held?.token == leaseToken) lease = null
                JSONObject()
            }
            else -> throw Reply(400, "BAD_REQUEST", "未知操作")
        }
    }

    private fun claim(participantId: String): String {
        val held = lease?.takeIf { it.expiresAt >= System.currentTimeMillis() }
        if (playing || (held != null && held.participantId != participantId)) throw Reply(409, "MICROPHONE_BUSY", "他人正在说话")
        return Lease(participantId, newToken(), System.currentTimeMillis() + LeaseMillis).also { lease = it }.token
    }

    private fun media(assetIds: List<String>) = JSONArray(assetIds.map { JSONObject().put("assetId", it).put("mimeType", "image/png") })

    private fun addImage(color: String): String {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color.decode(color)
        graphics.fillRect(0, 0, 64, 48)
        graphics.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return sha256(bytes).also { assets[it] = bytes }
    }

    private fun newToken() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
}.toByteArray()

private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

fun main() {
    val backend = BackendStandIn(System.getProperty("twofish.backendPort", "8787").toInt()).start()
    println("Backend stand-in on ${backend.baseUrl}; type a session status (preparing, running, paused, completed, stopped)")
    generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty).forEach { backend.status = it }
}
