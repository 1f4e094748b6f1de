/*
 * Holds the player app state in one StateFlow and routes UI events to three flow controllers,
 * which share that flow, the config session and the use cases. The controllers are lazy and reach
 * each other through callbacks. Confirming setup refreshes the ready screen, setup can open the
 * update page, and the ready flow can send the user back to setup. Construction runs a ready
 * refresh at once, which builds the ready controller first.
 */
package `fun`.willow.twofish.player

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PlayerAppViewModel(
    configStore: PlayerConfigStore,
    private val useCases: PlayerAppUseCases,
) : ViewModel() {
    private val configSession = PlayerConfigSession(configStore)

    /**
     * The first state comes from the config the session loaded at construction, so this must stay
     * below configSession.
     */
    private val _state = MutableStateFlow(PlayerAppState.fromConfig(configSession.current))
    val state: StateFlow<PlayerAppState> = _state

    /**
     * Being lazy lets these callbacks name readyFlow and updateFlow before they exist. The lambdas
     * only resolve them when called.
     */
    private val setupFlow: PlayerSetupFlowController by lazy {
        PlayerSetupFlowController(
            coroutineScope = viewModelScope,
            state = _state,
            configSession = configSession,
            useCases = useCases,
            onSetupConfirmed = { readyFlow.refreshReady() },
            onOpenUpdatePage = { updateFlow.open() },
        )
    }

    private val readyFlow: PlayerReadyFlowController by lazy {
        PlayerReadyFlowController(
            coroutineScope = viewModelScope,
            state = _state,
            configSession = configSession,
            useCases = useCases,
            enterSetupPage = { nextError -> setupFlow.enterSetup(nextError) },
        )
    }

    private val updateFlow by lazy {
        PlayerUpdateFlowController(
            coroutineScope = viewModelScope,
            state = _state,
            configSession = configSession,
            useCases = useCases,
        )
    }

    /**
     * Initializers run in source order, so this block must stay below the lazy declarations. Above
     * them, the readyFlow delegate would not be set yet.
     */
    init {
        readyFlow.refreshReady()
    }

    fun dispatch(event: PlayerAppEvent) {
        when (event) {
            is PlayerAppEvent.Setup -> setupFlow.handle(event.event)
            is PlayerAppEvent.Update -> updateFlow.handle(event.event)
            // The hidden entry goes through readyFlow, so its refresh job is cancelled before
            // setup opens with an empty error.
            PlayerAppEvent.HiddenSetupEntry -> readyFlow.enterSetup("")
        }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            // Only the application context is kept, so the store and installer never hold an
            // Activity.
            val appContext = context.applicationContext
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
                    // The concrete store and use cases are wired here, so the view model itself
                    // depends only on the two interfaces.
                    return PlayerAppViewModel(
                        configStore = TabletConfigStore(appContext),
                        useCases = DefaultPlayerAppUseCases(AppUpdateInstaller(appContext)),
                    ) as T
                }
            }
        }
    }
}
