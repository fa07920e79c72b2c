package com.selmelia.wearload

import androidx.activity.ComponentActivity

// Stand-in for the watch's MainActivity (setContent { MainScreen(this) }), which the watch-UI issue
// writes; ServerService's notification opens it.
class MainActivity : ComponentActivity()
