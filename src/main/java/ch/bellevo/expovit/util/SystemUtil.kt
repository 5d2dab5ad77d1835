package ch.bellevo.expovit.util

object SystemUtil {
    /** True when the JVM runs on Windows, read from os.name on each call. */
    fun isOsWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
