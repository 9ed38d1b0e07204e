/*
 * Starts a Python script from the project's stubs folder on a port chosen by the system, and
 * blocks until the script prints that port, so tests can connect at once. close stops the process.
 */
package com.lanranex.module.paymentpos

import java.io.File
import java.util.concurrent.TimeUnit

/** A stand-in of stubs/ running on a free loopback port for the length of a test. */
class Stub(script: String, vararg args: String) : AutoCloseable {
    private val process: Process
    val port: Int
    var pty: String? = null
        private set

    init {
        val log = File(projectDir, "target/test-work/$script.log").apply { parentFile.mkdirs() }
        // Port 0 lets the system pick a free port; stderr is appended to a per-script log under
        // target/test-work.
        process = ProcessBuilder("python3", "stubs/$script", "--port", "0", *args)
            .directory(projectDir)
            .redirectError(ProcessBuilder.Redirect.appendTo(log))
            .start()
        val output = process.inputStream.bufferedReader()
        var listening: Int? = null
        // Reads stdout until the LISTENING line. An earlier PTY line gives the serial device path,
        // and end of output before LISTENING throws.
        while (listening == null) {
            val line = output.readLine() ?: error("$script ended before listening")
            if (line.startsWith("PTY ")) pty = line.removePrefix("PTY ")
            if (line.startsWith("LISTENING ")) listening = line.removePrefix("LISTENING ").toInt()
        }
        port = listening
    }

    override fun close() {
        process.destroy()
        // Waits at most five seconds for the process to exit.
        process.waitFor(5, TimeUnit.SECONDS)
    }

    companion object {
        /** The folder holding pom.xml, whatever the test's working directory. */
        val projectDir: File = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .first { File(it, "pom.xml").exists() }
    }
}
