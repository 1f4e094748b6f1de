/*
 * Returns the first error message for the setup form, or null when every field is valid. The
 * checks run in order through ?: chains: API base, phone, password, then tablet ID.
 */
package `fun`.willow.twofish.player

private const val HTTPS_SCHEME = "https://"

private const val HTTP_SCHEME = "http://"

internal fun validateApiAndPhone(apiBase: String, phone: String): String? =
    when {
        apiBase.trim().isBlank() ->
            "请输入 API 基址"
        !(apiBase.trim().startsWith(HTTP_SCHEME) || apiBase.trim().startsWith(HTTPS_SCHEME)) ->
            "API 基址需要包含 http:// 或 https://"
        phone.trim().isBlank() ->
            "请输入管理员手机号"
        else -> null
    }

internal fun validateLoginForm(apiBase: String, phone: String, password: String): String? =
    validateApiAndPhone(apiBase, phone)
        ?: if (password.isBlank()) "请输入管理员密码" else null

internal fun validateTabletID(tabletId: String): String? =
    if (tabletId.trim().toLongOrNull()?.let { it > 0L } == true) null
    else "请输入有效的平板号"

internal fun validateSetup(
    apiBase: String,
    phone: String,
    password: String,
    tabletId: String,
): String? =
    validateLoginForm(apiBase, phone, password) ?: validateTabletID(tabletId)
