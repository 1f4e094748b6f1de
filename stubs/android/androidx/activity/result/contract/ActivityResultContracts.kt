// Stand-in for AndroidX Activity's result contracts (served only as an AAR): RequestPermission
// answers at once when the permission is held, else asks through Activity.requestPermissions.
package androidx.activity.result.contract

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity

abstract class ActivityResultContract<I, O> {
    abstract fun launch(activity: ComponentActivity, input: I, onResult: (O) -> Unit)
}

object ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun launch(activity: ComponentActivity, input: String, onResult: (Boolean) -> Unit) {
            if (activity.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) {
                onResult(true)
            } else {
                activity.requestPermission(input, onResult)
            }
        }
    }
}
