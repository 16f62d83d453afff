/*
 * Hosts the whole UI in one activity and switches between three screens by keeping the current
 * route in Compose state. Each screen only receives callbacks that reassign the route. The when
 * block then recomposes and shows the matching screen.
 */
package com.example.screenx.manager

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.screenx.manager.ui.AuthScreen
import com.example.screenx.manager.ui.DirectoryScreen
import com.example.screenx.manager.ui.ManagerScreen
import com.example.screenx.manager.ui.theme.ManagerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ManagerTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The route lives in remember, so it survives recomposition but not recreation
                    // of the activity, such as a rotation, after which it restarts at Main.
                    var route by remember { mutableStateOf(ManagerScreenRoute.Main) }
                    when (route) {
                        ManagerScreenRoute.Main -> ManagerScreen(
                            onOpenDirectory = { route = ManagerScreenRoute.Directory }
                        )
                        ManagerScreenRoute.Directory -> DirectoryScreen(
                            onBack = { route = ManagerScreenRoute.Main },
                            onAuthClick = { route = ManagerScreenRoute.Auth }
                        )
                        // Auth returns to Directory both on back and on success, so Directory is
                        // the only way into and out of it.
                        ManagerScreenRoute.Auth -> AuthScreen(
                            onBack = { route = ManagerScreenRoute.Directory },
                            onSuccess = { route = ManagerScreenRoute.Directory }
                        )
                    }
                }
            }
        }
    }
}
