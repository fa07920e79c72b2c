package com.selmelia.wearload

import app.normenia.ServerEventBus

import kotlinx.coroutines.CoroutineScope

// Сообщает о неудачной установке: файл не найден.
val reportFileNotFound: suspend CoroutineScope.() -> Unit = {
    ServerEventBus.emit(ServerEvent.InstallFinished(false, "File not found"))
}
