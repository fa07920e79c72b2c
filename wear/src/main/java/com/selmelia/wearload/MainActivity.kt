/*
 * Entry activity: on creation it hands the whole UI to MainScreen, passing itself as the context.
 */
package com.selmelia.wearload

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.normenia.MainScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen(this) }
    }
}
