/*
 * Checks WindowsDllDirectory.withoutDllDirectory against a kernel32 library compiled by gcc and
 * loaded through JNA, reaching its Windows path by setting os.name. Each test sets the DLL
 * directory with SetDllDirectoryW, runs an action and reads the directory back with
 * GetDllDirectoryW. After every test, reset restores the host os.name and clears the directory.
 */
package ch.bellevo.launcher.util

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.WString
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs the job against stubs/kernel32.c, built here and loaded before os.name is set to Windows. */
class WindowsDllDirectoryTest {
    private interface Kernel32 : Library {
        fun GetDllDirectoryW(bufferLength: Int, buffer: CharArray): Int
        fun SetDllDirectoryW(pathName: WString?): Boolean
    }

    companion object {
        private const val DIRECTORY = "C:\\launcher\\bin"
        /**
         * Read once at class load, before any test changes it, so reset can put it back.
         */
        private val osName = System.getProperty("os.name")
        private lateinit var kernel32: Kernel32

        @JvmStatic
        @BeforeAll
        fun loadStandIn() {
            val gcc = ProcessBuilder("gcc", "-shared", "-fPIC", "-o", "target/libkernel32.so", "stubs/kernel32.c")
            assertEquals(0, gcc.inheritIO().start().waitFor())
            System.setProperty("jna.library.path", "target")
            kernel32 = Native.load("kernel32", Kernel32::class.java)
        }
    }

    @AfterEach
    fun reset() {
        System.setProperty("os.name", osName)
        kernel32.SetDllDirectoryW(null)
    }

    private fun onWindows(directory: String?) {
        kernel32.SetDllDirectoryW(directory?.let(::WString))
        System.setProperty("os.name", "Windows 11")
    }

    private fun dllDirectory(): String {
        val buffer = CharArray(260)
        // The return value of GetDllDirectoryW is used as the number of characters written, so an
        // unset directory yields an empty string.
        return String(buffer, 0, kernel32.GetDllDirectoryW(buffer.size, buffer))
    }

    @Test
    fun `clears the directory while the action runs and restores it`() {
        onWindows(DIRECTORY)
        // The action yields "result" only if it sees an empty directory; otherwise it returns the
        // path and the assertion fails.
        assertEquals("result", WindowsDllDirectory.withoutDllDirectory { dllDirectory().ifEmpty { "result" } })
        assertEquals(DIRECTORY, dllDirectory())
    }

    @Test
    fun `restores the directory when the action throws`() {
        onWindows(DIRECTORY)
        val error = IllegalStateException()
        // assertSame proves that the very exception thrown inside the action propagates, not a
        // wrapper around it.
        assertSame(error, assertThrows<IllegalStateException> { WindowsDllDirectory.withoutDllDirectory { throw error } })
        assertEquals(DIRECTORY, dllDirectory())
    }

    @Test
    fun `runs the action when no directory is set`() {
        onWindows(null)
        assertEquals("ran", WindowsDllDirectory.withoutDllDirectory { "ran" })
        assertEquals("", dllDirectory())
    }

    @Test
    fun `leaves the directory alone when not on Windows`() {
        // os.name keeps the host value here, so the directory must stay visible to the action.
        kernel32.SetDllDirectoryW(WString(DIRECTORY))
        assertEquals(DIRECTORY, WindowsDllDirectory.withoutDllDirectory { dllDirectory() })
        assertEquals(DIRECTORY, dllDirectory())
    }
}
