/*
 * Builds the watch home screen as a three-page horizontal pager inside a Wear Scaffold, with a
 * page indicator and the time. State is created here once and passed down to HomePagerContent.
 * Effects fill that state through watchPhoneConnection, observeServerState and loadSettings, while
 * two holder flows supply the incoming intent and the transfer progress. Pages ask for navigation
 * by writing an index to targetPage, and an effect turns that into an animated scroll.
 */
package app.normenia

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.wear.compose.material.HorizontalPageIndicator
import androidx.wear.compose.material.PageIndicatorState
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.TimeText
import com.selmelia.wearload.MainActivity
import com.selmelia.wearload.R
import app.wifi.WifiState

@Composable
fun MainScreen(activity: MainActivity) {
    val context = LocalContext.current
    val message = remember { mutableStateOf("") }
    val installAllowed = remember { mutableStateOf(false) }
    val tweaksAllowed = remember { mutableStateOf(false) }
    val isServerRunning = remember { mutableStateOf(false) }
    val ipAddress = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf(WifiState.Checking) }
    val isPhoneConnected = remember { mutableStateOf(false) }
    val intent = IncomingIntentHolder.intent.collectAsState()
    val progress = TransferProgressHolder.progress.collectAsState()
    // stringResource can only be called during composition, so both messages are resolved here and
    // handed as plain text to the coroutine below.
    val defaultPhoneMessage = stringResource(R.string.phone_not_connected)
    val readyMessage = stringResource(R.string.main_ready_to_receive_status)

    LaunchedEffect(Unit) {
        watchPhoneConnection(context, readyMessage, defaultPhoneMessage, isPhoneConnected, message, status)
    }

    val pagerState = rememberPagerState(pageCount = { 3 })
    // Page requested by a screen; -1 means no pending request
    val targetPage = remember { mutableIntStateOf(-1) }
    val screenName = rememberSaveable { mutableStateOf("main") }

    // After the scroll the request is reset to -1. The key then changes again, so a later request
    // for the same page starts a new scroll.
    LaunchedEffect(targetPage.intValue) {
        if (targetPage.intValue >= 0) {
            pagerState.animateScrollToPage(targetPage.intValue)
            targetPage.intValue = -1
        }
    }

    if (screenName.value != "settings") {
        BackHandler(enabled = false) {
            screenName.value = "main"
        }
    }

    // The value returned by observeServerState is this effect's dispose result, which runs when
    // the context changes or the screen leaves composition.
    DisposableEffect(context) {
        observeServerState(context, isServerRunning, ipAddress, isPhoneConnected)
    }

    LaunchedEffect(Unit) {
        loadSettings(context, installAllowed, tweaksAllowed)
    }

    // The indicator reads the pager's current page and offset through getters on every access, so
    // it follows swipes as they happen. It is rebuilt only when pagerState changes.
    val pageIndicatorState = remember(pagerState) {
        object : PageIndicatorState {
            override val pageOffset: Float
                get() = pagerState.currentPageOffsetFraction
            override val selectedPage: Int
                get() = pagerState.currentPage
            override val pageCount: Int
                get() = pagerState.pageCount
        }
    }

    Scaffold(
        pageIndicator = { HorizontalPageIndicator(pageIndicatorState = pageIndicatorState) },
        timeText = { TimeText() }
    ) {
        HorizontalPager(state = pagerState) { page ->
            HomePagerContent(
                page,
                screenName,
                context,
                installAllowed,
                tweaksAllowed,
                message,
                progress,
                intent,
                status,
                isServerRunning,
                targetPage,
                ipAddress
            )
        }
    }
}
