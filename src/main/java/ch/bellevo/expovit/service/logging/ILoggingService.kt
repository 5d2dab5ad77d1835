/*
 * Declares two logging calls that share a message, one taking a level and one a throwable.
 */
package ch.bellevo.expovit.service.logging

import java.util.logging.Level

/** Logs without throwing. */
interface ILoggingService {
    fun logSilent(level: Level, message: String)
    fun logSilent(t: Throwable, message: String)
}
