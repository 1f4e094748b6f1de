// Stand-in for AndroidX Core's ContextCompat (served only as an AAR): the permission check.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
