/*
 * Persists TabletConfig in one private SharedPreferences file with one key per field. load
 * rebuilds the whole object from those keys, and save writes every field back in a single edit.
 */
package `fun`.willow.twofish.player

import android.content.Context

class TabletConfigStore(context: Context) : PlayerConfigStore {
  /**
   * MODE_PRIVATE keeps the file readable only by this app.
   */
  private val preferences = context.getSharedPreferences(TABLET_CONFIG_PREFS, Context.MODE_PRIVATE)

  /**
   * Missing keys fall back to "" and 0L, matching TabletConfig's defaults, so a fresh install
   * loads a config whose hasBootstrapConfig() is false. orEmpty() turns a null string into an
   * empty one.
   */
  override fun load(): TabletConfig = TabletConfig(
    adminPhone = preferences.getString(KEY_ADMIN_PHONE, "").orEmpty(),
    apiBase = preferences.getString(KEY_API_BASE, "").orEmpty(),
    roomId = preferences.getLong(KEY_ROOM_ID, 0L),
    roomName = preferences.getString(KEY_ROOM_NAME, "").orEmpty(),
    scriptId = preferences.getLong(KEY_SCRIPT_ID, 0L),
    scriptIntro = preferences.getString(KEY_SCRIPT_INTRO, "").orEmpty(),
    scriptName = preferences.getString(KEY_SCRIPT_NAME, "").orEmpty(),
    tabletId = preferences.getLong(KEY_TABLET_ID, 0L),
    tabletRemark = preferences.getString(KEY_TABLET_REMARK, "").orEmpty(),
    deviceToken = preferences.getString(KEY_DEVICE_TOKEN, "").orEmpty()
  )

  /**
   * Writes all ten fields, so blanks overwrite stored values. apply() writes to disk in the
   * background, so a load right after still sees the new values but a disk failure is not
   * reported.
   */
  override fun save(config: TabletConfig) {
    preferences.edit()
      .putString(KEY_ADMIN_PHONE, config.adminPhone)
      .putString(KEY_API_BASE, config.apiBase)
      .putLong(KEY_ROOM_ID, config.roomId)
      .putString(KEY_ROOM_NAME, config.roomName)
      .putLong(KEY_SCRIPT_ID, config.scriptId)
      .putString(KEY_SCRIPT_INTRO, config.scriptIntro)
      .putString(KEY_SCRIPT_NAME, config.scriptName)
      .putLong(KEY_TABLET_ID, config.tabletId)
      .putString(KEY_TABLET_REMARK, config.tabletRemark)
      .putString(KEY_DEVICE_TOKEN, config.deviceToken)
      .apply()
  }
}

/**
 * These key names are the stored format. Renaming one leaves older saved values unread, and load
 * returns the default.
 */
private const val KEY_ADMIN_PHONE = "admin_phone"

private const val KEY_API_BASE = "api_base"

private const val KEY_DEVICE_TOKEN = "device_token"

private const val KEY_ROOM_ID = "room_id"

private const val KEY_ROOM_NAME = "room_name"

private const val KEY_SCRIPT_ID = "script_id"

private const val KEY_SCRIPT_INTRO = "script_intro"

private const val KEY_SCRIPT_NAME = "script_name"

private const val KEY_TABLET_ID = "tablet_id"

private const val KEY_TABLET_REMARK = "tablet_remark"

private const val TABLET_CONFIG_PREFS = "twofish_tablet_config"
