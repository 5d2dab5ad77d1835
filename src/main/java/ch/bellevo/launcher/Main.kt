package ch.bellevo.launcher

import ch.bellevo.launcher.util.WindowsDllDirectory
import kotlin.system.exitProcess

/** Starts the command given on the command line as a child process and exits with its exit code. */
fun main(args: Array<String>) {
    val process = WindowsDllDirectory.withoutDllDirectory { ProcessBuilder(*args).inheritIO().start() }
    exitProcess(process.waitFor())
}
