package ch.bellevo.expovit.service.logging

import java.util.logging.Level
import java.util.logging.Logger

/** The logging service registered in META-INF/services, writing through java.util.logging. */
class LoggingService : ILoggingService {
    private val logger = Logger.getLogger("ch.bellevo")

    override fun logSilent(level: Level, message: String) = logger.log(level, message)

    override fun logSilent(t: Throwable, message: String) = logger.log(Level.WARNING, message, t)
}
