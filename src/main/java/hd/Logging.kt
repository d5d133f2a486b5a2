package hd

import core.Logger

/** Makes the loggers of the claim screens. */
object LoggerFactory {
	fun get(cls: Class<*>): Logger = Logger(cls.simpleName)
}

/** The claim dialog's log. */
class AdViewLogger(private val logger: Logger) {
	fun log(message: String) {
		logger.info(message)
	}
}
