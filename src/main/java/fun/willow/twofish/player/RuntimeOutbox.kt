/*
 * Keeps one pending JSON body per scope string in private SharedPreferences. save stores the body,
 * load parses it back and confirm removes it, and the writes return commit's synchronous result.
 */
package `fun`.willow.twofish.player

import android.content.Context
import org.json.JSONObject

internal class RuntimeOutbox(context: Context) {
    private val file = context.getSharedPreferences("twofish_runtime_outbox", Context.MODE_PRIVATE)

    fun load(scope: String): JSONObject? = file.getString(scope, null)?.let(::JSONObject)
    fun save(scope: String, body: JSONObject): Boolean = file.edit().putString(scope, body.toString()).commit()
    fun confirm(scope: String): Boolean = file.edit().remove(scope).commit()
}
