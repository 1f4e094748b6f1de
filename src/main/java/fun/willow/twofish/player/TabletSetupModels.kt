/*
 * Holds the helpers behind tablet setup. The update checks compare a release first with the
 * installed package and then with the downloaded archive, and any mismatch fails with
 * IllegalStateException. toSetupForm turns a saved config into a form. After a bootstrap is
 * fetched, a form plus the login session builds a new config, while withBootstrap rebinds an
 * existing one. Tablet ID parsing and page merging back the tablet list.
 */
package `fun`.willow.twofish.player

/**
 * This is the fallback that toSetupForm fills in when the saved API base is blank.
 */
private const val DEFAULT_API_BASE = "https://api.player.example"

internal const val TABLET_SELECT_PAGE_SIZE = 20

internal fun validateAppUpdatePackage(release: AppRelease, installedPackageName: String) {
    // The names are compared exactly, with no trimming or case folding.
    check(release.packageName == installedPackageName) { "更新记录不属于当前应用" }
}

internal fun validateAppUpdateArchive(
    release: AppRelease,
    archivePackageName: String?,
    archiveVersionName: String?,
) {
    // The package is checked before the version, so an archive that mismatches both reports the
    // package message.
    check(archivePackageName == release.packageName) { "更新 APK 包名与发行记录不一致" }
    check(archiveVersionName == release.versionName) { "更新 APK 版本与发行记录不一致" }
}

/**
 * A tabletId of 0 or below gives an empty field, so 0 becomes "" and 42 becomes "42". ifBlank
 * treats whitespace-only input such as "  " as blank, so that input becomes DEFAULT_API_BASE.
 */
internal fun TabletConfig.toSetupForm(): TabletSetupForm =
    TabletSetupForm(
        // 已保存配置只回填电话，密码输入框保持为空。
        adminPhone = adminPhone,
        apiBase = apiBase.ifBlank { DEFAULT_API_BASE },
        password = "",
        tabletId = if (tabletId > 0) tabletId.toString() else "",
    )

/**
 * 认证成功时用表单中的 API 地址和当前管理员会话 token 生成更新凭证；尚未认证时返回 null。
 */
internal fun resolveAppUpdateCredential(
    form: TabletSetupForm,
    savedConfig: TabletConfig,
    authState: SetupAuthState,
): AppUpdateCredential? = when (authState) {
    is SetupAuthState.Authenticated -> credentialOrNull(
        apiBase = form.apiBase.trim(),
        token = authState.session.token,
    )

    else -> null
}

/**
 * The admin phone comes from the logged-in session, not the form, and the device token always
 * starts empty.
 */
internal fun TabletSetupForm.toTabletConfig(session: LoginSession, bootstrap: PlayerBootstrap): TabletConfig =
    TabletConfig(
        adminPhone = session.user.phone,
        apiBase = apiBase.trim(),
        roomId = bootstrap.room.id,
        roomName = bootstrap.room.name,
        scriptId = bootstrap.script.scriptId,
        scriptIntro = bootstrap.script.intro,
        scriptName = bootstrap.script.name,
        tabletId = bootstrap.tablet.id,
        tabletRemark = bootstrap.tablet.remark,
        deviceToken = "",
    )

/**
 * Only room, script and tablet fields change; phone, API base and device token stay as they were.
 */
internal fun TabletConfig.withBootstrap(bootstrap: PlayerBootstrap): TabletConfig =
    copy(
        roomId = bootstrap.room.id,
        roomName = bootstrap.room.name,
        scriptId = bootstrap.script.scriptId,
        scriptIntro = bootstrap.script.intro,
        scriptName = bootstrap.script.name,
        tabletId = bootstrap.tablet.id,
        tabletRemark = bootstrap.tablet.remark,
    )

/**
 * 将终端列表搜索框输入解析为终端 ID。空白输入、无法解析或非正数的输入都返回 null。
 */
internal fun parseTabletSearchID(query: String): Long? {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return null
    // Zero, negatives such as "-5", and values beyond the Long range all give null, so only IDs
    // from 1 upward are returned.
    return trimmed.toLongOrNull()?.takeIf { value -> value > 0L }
}

/**
 * The values are trimmed again here, so an all-space token or an empty API base yields null rather
 * than a credential with blank fields.
 */
private fun credentialOrNull(apiBase: String, token: String): AppUpdateCredential? {
    val normalizedBase = apiBase.trim()
    val normalizedToken = token.trim()
    if (normalizedBase.isBlank() || normalizedToken.isBlank()) return null
    return AppUpdateCredential(apiBase = normalizedBase, token = normalizedToken)
}

/**
 * Keys by ID in insertion order, and entries from next win. An ID found in both lists keeps its
 * position from previous but takes next's item, and new IDs are appended in next's order. For
 * example, previous [1, 2] and next [2, 3] give [1, 2 from next, 3].
 */
internal fun mergeTabletItems(previous: List<TabletOption>, next: List<TabletOption>): List<TabletOption> =
    linkedMapOf<Long, TabletOption>().let { items ->
        previous.forEach { item -> items[item.id] = item }
        next.forEach { item -> items[item.id] = item }
        items.values.toList()
    }
