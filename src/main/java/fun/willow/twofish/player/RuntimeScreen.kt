/*
 * Runs a player tablet's runtime screen. A one-second loop connects by device token, polls the
 * player view, acknowledges its delivery cursor and rejoins after a session ends. A second effect
 * prepares the session's resources once per session and participant. Every player input goes
 * through send, which saves one pending body in the outbox before posting it, and the connect step
 * copies any saved body back into the draft fields. Voice results are submitted only while the
 * current voice gate and the current speech owner still allow it.
 */
package `fun`.willow.twofish.player

import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each polled view must report exactly this schemaVersion. On a mismatch the check fails the poll,
 * so the screen is marked disconnected.
 */
private const val RuntimeProtocolVersion = 2
/**
 * Pause between resource-preparation attempts. The loop waits only while the last polled view
 * status is "preparing".
 */
private const val ResourcePreparationRetryMillis = 30_000L

@Composable
fun RuntimeScreen(config: TabletConfig, onSetup: () -> Unit) {
    // Every state below is keyed on config, so a new config starts from empty drafts, no player
    // and no pending input.
    var player by remember(config) { mutableStateOf<JSONObject?>(null) }
    var view by remember(config) { mutableStateOf<JSONObject?>(null) }
    var error by remember(config) { mutableStateOf("") }
    var connected by remember(config) { mutableStateOf(false) }
    var activityInputs by remember(config) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var chatDraft by remember(config) { mutableStateOf("") }
    var chatChannel by remember(config) { mutableStateOf("private") }
    // The body saved in the outbox and not yet confirmed. While it is set, send posts this same
    // body again instead of building a new one.
    var pending by remember(config) { mutableStateOf<JSONObject?>(null) }
    var sending by remember(config) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val outbox = remember(context) { RuntimeOutbox(context) }
    val resources = remember(config.apiBase) { RuntimeResources(context.filesDir, config.apiBase) }
    // Keyed on the session id, so a new session starts as not ready. optLong gives 0 while player
    // is null.
    var resourcesReady by remember(config, player?.optLong("gameSessionId")) { mutableStateOf(false) }
    // Kept as a state object, not a delegate, so updateResourceStatusOnMain can write it from the
    // preparation progress callback.
    val resourceStatusState = remember(config, player?.optLong("gameSessionId")) { mutableStateOf<String?>("准备本场资源…") }
    var resourceStatus by resourceStatusState
    // Rebuilt for each resources instance, session and participant, so cached images never cross a
    // session.
    val imageCache = remember(resources, player?.optLong("gameSessionId"), player?.optString("participantId")) {
        RuntimeImageCache(resources)
    }

    // Outbox key: one pending input per server, tablet, session and participant.
    fun outboxScope(activePlayer: JSONObject): String =
        "${config.apiBase}/${config.tabletId}/${activePlayer.getLong("gameSessionId")}/${activePlayer.getString("participantId")}"

    // Posts one input at a time. The outbox entry for the scope stays until the server has either
    // accepted or rejected the input.
    fun send(type: String, text: String, activity: JSONObject? = null) {
        // enter_game is the only type that may carry blank text.
        if (!resourcesReady || !connected || sending || (text.isBlank() && type != "enter_game")) return
        val activePlayer = player ?: return
        val activityId = activity?.getString("activityId") ?: ""
        // Stops unless pendingMatches accepts the current pending body for this type and activity
        // id.
        if (!pendingMatches(pending, type, activityId)) return
        val owner = outboxScope(activePlayer)
        // A retried input keeps its original idempotency key.
        val body = pending ?: JSONObject()
            .put("idempotencyKey", UUID.randomUUID().toString())
            .put("type", type)
            .put("text", text)
            .put("activityId", activityId)
            .put("expectedActivityVersion", activity?.getInt("version") ?: 0)
        // Saving happens before the network call, so an unconfirmed input outlives a crash. If
        // saving fails, nothing is sent.
        if (!outbox.save(owner, body)) {
            error = "无法保存待提交请求，请检查设备存储"
            return
        }
        // Setting sending blocks every further send until the coroutine below resets it.
        pending = body
        sending = true
        scope.launch {
            runtimeRequest(config.apiBase, "/player/runtime/events", "POST", activePlayer.getString("token"), body)
                .onSuccess {
                    // Drafts are cleared only if the outbox entry is removed and the same
                    // participant is still active. After a rejoin, the local state belongs to
                    // someone else.
                    if (outbox.confirm(owner)) {
                        if (player?.let { outboxScope(it) } == owner) {
                            if (isChatInput(type)) {
                                chatDraft = ""
                            } else {
                                // Drops only this activity's draft. Drafts for other activities
                                // stay.
                                activityInputs = activityInputs - activityId
                            }
                            pending = null
                            error = "输入已保存，等待主持处理"
                        }
                    } else {
                        // The server accepted the input but the entry remains, so pending stays
                        // set. A retry resends the same idempotency key.
                        error = "已提交，待提交箱尚未清理，可安全重试"
                    }
                }
                .onFailure { failure ->
                    if (isInputRejected(failure)) {
                        if (outbox.confirm(owner)) {
                            if (player?.let { outboxScope(it) } == owner) {
                                pending = null
                                error = "提交未保存，请修改后重新提交：${failure.message}"
                            }
                        } else {
                            error = "提交被拒绝，待提交箱尚未清理，请重试：${failure.message}"
                        }
                    } else {
                        // Any other failure keeps both the outbox entry and pending, so a retry
                        // reuses the same body.
                        error = "提交未确认，可用同一编号重试：${failure.message}"
                    }
                }
            // Runs after either branch, even if the participant changed meanwhile.
            sending = false
        }
    }

    // Restarts whenever the session or participant changes, and is cancelled when the screen
    // leaves composition.
    LaunchedEffect(config, player?.optLong("gameSessionId"), player?.optString("participantId")) {
        val activePlayer = player ?: return@LaunchedEffect
        while (true) {
            try {
                val bearerToken = activePlayer.getString("token")
                // The manifest and the initial view are fetched again on each attempt, with the
                // token captured when the effect started.
                val manifest = runtimeRequest(config.apiBase, "/player/runtime/resources", "GET", bearerToken, null).getOrThrow()
                val initialView = runtimeRequest(config.apiBase, "/player/runtime/view", "GET", bearerToken, null).getOrThrow()
                val status = initialView.getString("status")
                // The third argument is true only while the session is preparing. Progress text
                // goes to the status state.
                resources.prepare(manifest, bearerToken, status == "preparing") { updateResourceStatusOnMain(it, resourceStatusState) }
                // The server is told the package hash is prepared only during preparation. In any
                // other status the local preparation alone is enough.
                if (status == "preparing") {
                    runtimeRequest(
                        config.apiBase,
                        "/player/runtime/resources/prepared",
                        "POST",
                        bearerToken,
                        JSONObject().put("packageHash", manifest.getString("packageHash"))
                    ).getOrThrow()
                }
                // Success ends the effect, so resources are prepared at most once per key set.
                resourcesReady = true
                resourceStatus = "本场资源已就绪"
                return@LaunchedEffect
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that a key change or leaving the screen is not
                // handled as a failed attempt.
                throw failure
            } catch (failure: Exception) {
                resourceStatus = "资源准备失败：${failure.message}；开场前将重新检查"
                // Retries only while the polled view says "preparing". Otherwise resourcesReady
                // stays false until the session or participant changes and the effect starts
                // again.
                if (view?.optString("status") != "preparing") {
                    return@LaunchedEffect
                }
                delay(ResourcePreparationRetryMillis)
            }
        }
    }
    // One pass per second: connect if there is no player, then poll the view with the current
    // token.
    LaunchedEffect(config) {
        var nextReconnectAt = 0L
        while (true) {
            // Reached on the first pass, after a rejoin into another session, and after an auth or
            // not-found failure.
            if (player == null) {
                runtimeRequest(
                    config.apiBase,
                    "/player/runtime/connect",
                    "POST",
                    null,
                    JSONObject().put("deviceToken", config.deviceToken)
                ).onSuccess { joined ->
                    player = joined
                    // The old session's view is cleared so it is never shown for the new player.
                    view = null
                    error = ""
                    // Restore an input that was saved but not yet confirmed.
                    val saved = outbox.load(outboxScope(joined))
                    // The restored body becomes pending, so the next send or retry reuses its
                    // idempotency key.
                    pending = saved
                    if (saved != null && isChatInput(saved.getString("type"))) {
                        chatDraft = saved.getString("text")
                        // A saved "public_chat" selects the public channel; any other chat type
                        // selects private.
                        chatChannel = if (saved.getString("type") == "public_chat") "public" else "private"
                        activityInputs = emptyMap()
                    } else {
                        activityInputs =
                            if (saved != null) mapOf(saved.getString("activityId") to saved.getString("text")) else emptyMap()
                        chatDraft = ""
                    }
                }.onFailure { failure ->
                    error = "等待开本或设备接入：${failure.message}"
                }
            }
            // Read after the connect step, so a player that joined on this pass is polled on the
            // same pass.
            val bearerToken = player?.getString("token")
            if (bearerToken != null) {
                runtimeRequest(config.apiBase, "/player/runtime/view", "GET", bearerToken, null)
                    .mapCatching { latestView ->
                        check(latestView.getInt("schemaVersion") == RuntimeProtocolVersion) {
                            "玩家端协议不匹配，请同步升级服务与 APK"
                        }
                        latestView
                    }
                    .onSuccess { latestView ->
                        view = latestView
                        error = ""
                        connected = true
                        // Acknowledges the delivery cursor after each successful poll. The result
                        // is ignored, so the next poll sends the ack again.
                        runtimeRequest(
                            config.apiBase,
                            "/player/runtime/ack",
                            "POST",
                            bearerToken,
                            JSONObject().put("deliveryCursor", latestView.getLong("deliveryCursor"))
                        )
                        // After a session ends, rejoin at most every five seconds.
                        if (latestView.getString("status") in listOf("stopped", "completed") &&
                            SystemClock.elapsedRealtime() >= nextReconnectAt
                        ) {
                            // For example, a stop seen at elapsed time 100000 sets the next
                            // allowed rejoin to 105000. The stop polls in between do not call
                            // connect.
                            nextReconnectAt = SystemClock.elapsedRealtime() + 5_000L
                            runtimeRequest(
                                config.apiBase,
                                "/player/runtime/connect",
                                "POST",
                                null,
                                JSONObject().put("deviceToken", config.deviceToken)
                            ).onSuccess { joined ->
                                // A rejoin into another session drops the player, so the next pass
                                // connects afresh, clears the old view and restores that session's
                                // saved input.
                                player = joined.takeIf { outboxScope(it) == player?.let(::outboxScope) }
                            }
                        }
                    }
                    .onFailure { failure ->
                        error = "连接中断：${failure.message}"
                        connected = false
                        // Only 401, 403 and 404 drop the player and force a fresh connect. Other
                        // failures keep the player and poll again a second later.
                        if (failure is ApiRequestException && failure.status in listOf(401, 403, 404)) {
                            player = null
                        }
                    }
            }
            // The pace holds after failures too, so a down server is retried once a second.
            delay(1_000)
        }
    }
    // Null when no player has joined, which also disables speech below.
    val speechOwner = player?.let { outboxScope(it) }
    var voiceNotice by remember(config) { mutableStateOf("") }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts from the current lifecycle state. After that, only the observer below changes it.
    var foreground by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // All conditions must hold: ready resources, foreground, connected, a joined player, a running
    // view that the player has entered, and no pending or in-flight input.
    val voiceAllowed = resourcesReady && foreground && connected && player != null &&
        view?.optString("status") == "running" &&
        view?.optJSONObject("entry")?.optBoolean("entered") == true &&
        pending == null && !sending
    // The state object is kept so recordOnPress and long-lived callbacks read the current gate,
    // not the one captured when they were created.
    val latestVoiceAllowedState = rememberUpdatedState(voiceAllowed)
    val latestVoiceAllowed by latestVoiceAllowedState
    val latestSpeechOwner by rememberUpdatedState(speechOwner)
    // The gate is checked again when the result arrives, since recording can outlast a change of
    // session or connection.
    val submitVoice: (String) -> Unit = { text ->
        if (latestVoiceAllowed) {
            chatChannel = "public"
            chatDraft = text
            voiceNotice = "识别结果：$text"
            send("public_chat", text)
        } else {
            voiceNotice = "提问未提交：场次或连接已变化，请重新录音"
        }
    }
    val latestSubmitVoice by rememberUpdatedState(submitVoice)
    // Rebuilt when the config, the participant scope or the token changes. The old instance goes
    // through the DisposableEffect disposal.
    val speech = remember(config, speechOwner, player?.optString("token")) {
        if (speechOwner != null) {
            RuntimeSpeech(
                context,
                config.apiBase,
                player!!.getString("token"),
                { text: String ->
                    // Drop results recorded for a participant that is no longer active.
                    if (latestSpeechOwner == speechOwner) {
                        latestSubmitVoice(text)
                    }
                },
                { voiceNotice = it }
            )
        } else {
            null
        }
    }
    // Speech pauses when the screen pauses or stops, and is closed when the observer is replaced or
    // removed.
    DisposableEffect(speech, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Only ON_RESUME sets foreground back; pause and stop both clear it.
                foreground = true
            }
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                foreground = false
                speech?.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Disposal of this return value detaches the observer for the current speech and lifecycle
        // owner.
        SpeechObserverDisposable(lifecycleOwner, observer, speech)
    }
    // The permission result only updates the notice; the user has to press again to record.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voiceNotice = if (granted) "麦克风已允许，请再次按住说话" else "麦克风未允许，提问没有提交"
    }
    // Input is treated as paused in the "paused", "completed" and "stopped" states.
    val paused = view?.optString("status") in listOf("paused", "completed", "stopped")
    // Unavailable unless resources are ready, the session is not paused, the screen is connected
    // and both a player and a view exist.
    val unavailable = !(resourcesReady && !paused && connected && player != null && view != null)
    // Declared var so it can be blanked below when no player is present.
    var components = view?.optJSONArray("components")?.let { array ->
        List(array.length()) { array.getJSONObject(it) }
    } ?: emptyList()
    val entered = view?.optJSONObject("entry")?.optBoolean("entered") == true
    // Pauses once when the screen is unavailable, in the background or not entered. Otherwise
    // refreshes speech every 700 ms until any key changes.
    LaunchedEffect(speech, unavailable, foreground, entered) {
        if (unavailable || !foreground || !entered) {
            speech?.pause()
            return@LaunchedEffect
        }
        while (true) {
            speech?.refresh()
            delay(700)
        }
    }
    // Hides the last view once the player is dropped, while polling waits for a reconnect.
    val visibleView = if (player != null) view else null
    if (player == null) {
        components = emptyList()
    }
    // Recording takes priority over processing, which takes priority over occupied.
    val voiceLabel = when {
        speech != null && speech.recording -> "正在录音，松开提交"
        speech != null && speech.processing -> "正在识别"
        speech != null && speech.occupied -> "他人正在说话或 DM 播报中"
        else -> "按住说话"
    }
    RuntimePlayerLayout(
        config,
        visibleView,
        components,
        player?.optString("token") ?: "",
        speechOwner ?: "",
        error,
        resourceStatus.orEmpty(),
        resourcesReady,
        imageCache,
        pending,
        sending,
        unavailable,
        chatChannel,
        { chatChannel = it },
        chatDraft,
        { chatDraft = it },
        { send("enter_game", "") },
        { seat: String, activity: JSONObject -> send("select_role", seat, activity) },
        { send(if (chatChannel == "public") "public_chat" else "private_chat", chatDraft) },
        {
            // Retry rebuilds the minimal activity that send needs from the pending body. For
            // example, {activityId:"a1", expectedActivityVersion:3} becomes {activityId:"a1",
            // version:3}, and send then reuses pending unchanged.
            val saved = pending
            if (saved != null) {
                val activity = if (saved.optString("activityId").isNotBlank()) {
                    JSONObject()
                        .put("activityId", saved.getString("activityId"))
                        .put("version", saved.getInt("expectedActivityVersion"))
                } else {
                    null
                }
                send(saved.getString("type"), saved.getString("text"), activity)
            }
        },
        onSetup,
        voiceLabel,
        voiceNotice,
        Modifier.testTag("chat-voice").pointerInput(speech, voiceAllowed) {
            // The gate state object, not its value, is passed, so each press checks the current
            // voice gate.
            detectTapGestures(
                onPress = { offset ->
                    recordOnPress(offset, speech, context, microphonePermission, latestVoiceAllowedState)
                }
            )
        }
    ) { component ->
        val activity = component.getJSONObject("activity")
        // Drafts are keyed by activity id, which is the same key send removes on success.
        val activityId = activity.getString("activityId")
        RuntimeActivityCard(
            component,
            activityInputs[activityId] ?: "",
            { activityInputs = activityInputs + (activityId to it) },
            pending,
            sending,
            unavailable,
            player?.getString("participantId") ?: "",
            { text: String -> send("submission", text, activity) }
        )
    }
}

// Records while the press lasts; a failed or abandoned press is cancelled, a released one is finished.
suspend fun recordWhilePressed(
    start: suspend () -> Boolean,
    awaitRelease: suspend () -> Boolean,
    finish: () -> Unit,
    cancel: () -> Unit
) {
    // Records whether finish ran, so cancel is not called after a normal release.
    var finished = false
    try {
        // When start reports false, neither finish nor cancel is called.
        if (!start()) return
        // False means the press ended without a release, for example when it was cancelled, so the
        // recording is cancelled below.
        if (awaitRelease()) {
            finish()
            finished = true
        }
    } catch (failure: Throwable) {
        // Any throwable, including coroutine cancellation or a failure inside finish, leads to
        // cancel and is then rethrown.
        cancel()
        throw failure
    }
    // Covers the abandoned-press case, where awaitRelease returned false.
    if (!finished) {
        cancel()
    }
}
