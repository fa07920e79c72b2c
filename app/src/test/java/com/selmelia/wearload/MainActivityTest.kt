package com.selmelia.wearload

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnTheMainScreenWhoseDrawerLeadsToTheAdbWizardAndBack() {
        Launch.prepareHost()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Поиск приложений и файлов").assertExists()

        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Клиент на часах").performClick()
        compose.onNodeWithText("Открыть настройку ADB").performClick()
        compose.onNodeWithText("Подготовка часов").assertExists()

        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Поиск приложений и файлов").assertExists()
    }
}
