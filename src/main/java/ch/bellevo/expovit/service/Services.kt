package ch.bellevo.expovit.service

import java.util.ServiceLoader

object Services {
    /** Returns the service of the given type registered in META-INF/services, or null if there is none. */
    fun <T> get(type: Class<T>): T? = ServiceLoader.load(type).firstOrNull()
}
