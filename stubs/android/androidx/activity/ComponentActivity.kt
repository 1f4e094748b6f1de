// Stand-in for AndroidX Activity's ComponentActivity and viewModels (served only as an AAR): an
// Activity that owns a Lifecycle moved by its callbacks, a ViewModelStore, the content that
// setContent gives it (shown by the device stand-in) and the permission requests of its launchers.
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    private val permissionResults = mutableMapOf<Int, (Boolean) -> Unit>()
    private var nextRequestCode = 1

    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()

    /** What setContent was given; the device shows it. */
    var content: (@Composable () -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // This stub clears the ViewModelStore on every destroy, unlike AndroidX, which keeps it
        // while isChangingConfigurations is true.
        viewModelStore.clear()
        super.onDestroy()
    }

    fun requestPermission(permission: String, onResult: (Boolean) -> Unit) {
        val requestCode = nextRequestCode++
        permissionResults[requestCode] = onResult
        requestPermissions(arrayOf(permission), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionResults.remove(requestCode)?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}

/**
 * factoryProducer is required here, unlike AndroidX, where it is optional and null falls back to
 * the activity's default factory.
 */
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(
    noinline factoryProducer: () -> ViewModelProvider.Factory,
): Lazy<VM> = lazy { ViewModelProvider.create(viewModelStore, factoryProducer())[VM::class] }
