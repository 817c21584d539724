/*
 * Starts the Compose UI: a local store, socket client and upload repository, the last two built
 * for the same host, are kept for the composition's life, wrapped in an AppState and handed to
 * Chat2Root.
 */
package com.example.chat2android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = "chat2.example"
        
        setContent {
            MaterialTheme {
                val context = androidx.compose.ui.platform.LocalContext.current
                // remember keeps each object across recompositions, so the store, socket and
                // repository are built once per composition, not on every redraw.
                val store = androidx.compose.runtime.remember { LocalStore(context) }
                val wsClient = androidx.compose.runtime.remember { WsClient(host) }
                val uploadRepo = androidx.compose.runtime.remember { UploadRepo(host) }
                // The old activity's socket is closed when its composition goes.
                androidx.compose.runtime.DisposableEffect(Unit) { onDispose { wsClient.close() } }
                
                val state = androidx.compose.runtime.remember {
                    AppState(context, store, wsClient, uploadRepo)
                }

                // Runs once when the composition starts: attachWs is called before connect, and
                // init only after connect returns.
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    state.attachWs()
                    wsClient.connect()
                    state.init()
                }

                Chat2Root(state, store, uploadRepo)
            }
        }
    }
}
