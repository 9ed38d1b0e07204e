package com.lanranex.module.paymentpos.internal.events

import com.lanranex.module.paymentpos.internal.model.LogLevel

/**
 * Logger is a utility for logging messages at different severity levels.
 * 	•	It has a currentLevel (e.g., Info, Debug, etc.).
 * 	•	Messages are only logged if their severity level is equal to or higher than the currentLevel.
 */
internal object Logger {
    val instance: Logger get() = this

    private var currentLevel: LogLevel = LogLevel.Info

    // Logs a message at the given level if the flag is set and the level meets the current level threshold
    fun log(level: LogLevel, message: String, writeToFile: Boolean = true) {
        // With writeToFile false nothing is dispatched, whatever the level.
        if (level.severity >= currentLevel.severity && writeToFile) {
            EventDispatcher.notifyNewMessageLogged(level, message)
        }
    }

    // Logs a message at the Debug level
    fun debug(message: Any) {
        log(LogLevel.Debug, message.toString())
    }

    // Updates the logging level and logs this change at Info level
    fun setLevel(level: LogLevel) {
        // This is logged before the change, so it is checked against the old threshold. If the old
        // level is above Info, this message is dropped.
        log(LogLevel.Info, "Log level set to $level")
        currentLevel = level
    }
}
