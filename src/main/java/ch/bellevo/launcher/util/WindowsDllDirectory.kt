/*
 * On Windows, clears the launcher's DLL search directory while an action runs and puts it back
 * afterwards. Control runs from withoutDllDirectory through loadKernel32 and resetDllDirectory,
 * which reads the current value via getDllDirectory. A failure at any step is logged, and the
 * action then runs with nothing changed. The old directory is restored in a finally block, so this
 * happens whether the action returns or throws, but only if a directory was actually cleared.
 */
package ch.bellevo.launcher.util

import ch.bellevo.expovit.service.Services
import ch.bellevo.expovit.service.logging.ILoggingService
import ch.bellevo.expovit.util.SystemUtil
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.WString
import java.util.logging.Level

/**
 * Windows-only helper for starting child processes.
 *
 * While the given action runs, the DLL directory set via SetDllDirectoryW in the launcher process is cleared
 * (SetDllDirectoryW(NULL)), so that it does not affect the child process. Afterwards the previous DLL directory is
 * restored. On other operating systems, or if kernel32 cannot be used, the action simply runs unchanged.
 */
internal object WindowsDllDirectory {
    /**
     * Buffer capacity in UTF-16 chars passed to GetDllDirectoryW.
     */
    private const val MAX_PATH_LENGTH = 32767

    fun <T> withoutDllDirectory(action: () -> T): T {
        if (!SystemUtil.isOsWindows()) {
            return action()
        }

        val log = Services.get(ILoggingService::class.java)!!
        val kernel32 = loadKernel32(log) ?: return action()
        // Null means either no directory was set or clearing it failed, so there is nothing to
        // restore and the action runs without the try/finally.
        val previousDllDirectory = resetDllDirectory(kernel32, log)
            ?: return action()
        try {
            return action()
        } finally {
            try {
                // Restore failures are only logged, never thrown, so they cannot replace the
                // action's result or its exception.
                if (!kernel32.SetDllDirectoryW(WString(previousDllDirectory))) {
                    log.logSilent(Level.WARNING, "Failed to restore DLL directory $previousDllDirectory, error ${Native.getLastError()}")
                }
            } catch (t: Throwable) {
                log.logSilent(t, "Failed to restore DLL directory $previousDllDirectory")
            }
        }
    }

    private fun loadKernel32(log: ILoggingService): Kernel32? {
        return try {
            Native.load("kernel32", Kernel32::class.java)
        } catch (t: Throwable) {
            log.logSilent(t, "Failed to load kernel32 via JNA, DLL directory is not reset")
            null
        }
    }

    /**
     * Clears the current DLL directory and returns it, or returns null if none was set or it could not be cleared.
     */
    private fun resetDllDirectory(kernel32: Kernel32, log: ILoggingService): String? {
        return try {
            val dllDirectory = getDllDirectory(kernel32)
            // getDllDirectory returns "" both when the call fails and when no directory is set, so
            // both cases end here.
            if (dllDirectory.isEmpty()) {
                log.logSilent(Level.INFO, "No DLL directory set, nothing to reset")
                return null
            }
            // Passing null to SetDllDirectoryW restores the default DLL search order.
            if (kernel32.SetDllDirectoryW(null)) {
                log.logSilent(Level.INFO, "Reset DLL directory for child process: $dllDirectory")
                dllDirectory
            } else {
                log.logSilent(Level.WARNING, "Failed to reset DLL directory $dllDirectory, error ${Native.getLastError()}")
                null
            }
        } catch (t: Throwable) {
            log.logSilent(t, "Failed to reset DLL directory")
            null
        }
    }

    private fun getDllDirectory(kernel32: Kernel32): String {
        val buffer = CharArray(MAX_PATH_LENGTH)
        val length = kernel32.GetDllDirectoryW(buffer.size, buffer)
        // GetDllDirectoryW returns 0 on failure, or the required size when the buffer is too
        // small. So a length of 0 or of MAX_PATH_LENGTH and more yields "".
        return if (length > 0 && length < buffer.size) {
            String(buffer, 0, length)
        } else {
            ""
        }
    }

    private interface Kernel32 : Library {
        fun GetDllDirectoryW(bufferLength: Int, buffer: CharArray): Int
        fun SetDllDirectoryW(pathName: WString?): Boolean
    }
}
