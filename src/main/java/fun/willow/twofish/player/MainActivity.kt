/*
 * Hosts the Compose UI. The view model is created lazily through the factory built from this
 * activity, so it outlives configuration changes. onCreate hands it to PlayerApp as the entire
 * content.
 */
package `fun`.willow.twofish.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val playerAppViewModel by viewModels<PlayerAppViewModel> {
        PlayerAppViewModel.factory(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PlayerApp(playerAppViewModel) }
    }
}
