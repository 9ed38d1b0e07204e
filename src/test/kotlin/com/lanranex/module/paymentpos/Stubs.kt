package com.lanranex.module.paymentpos

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A stand-in of stubs/ run as `python3 stubs/<script> --port 0 <args>` from the project folder; its
 * [port] is the one it prints as "LISTENING <port>". Its log lines go to stubs.log in the working
 * directory. [close] stops it.
 */
class Stub(script: String, vararg args: String) : AutoCloseable {
    private val process: Process = ProcessBuilder(listOf("python3", "stubs/$script", "--port", "0") + args)
        .directory(projectDir())
        .redirectError(ProcessBuilder.Redirect.appendTo(File("stubs.log")))
        .start()

    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.removePrefix("LISTENING ")?.trim()?.toInt()
        ?: error("$script exited before listening, see stubs.log")

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }

    companion object {
        /** The folder holding pom.xml, walking up from the working directory. */
        fun projectDir(): File =
            generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .first { File(it, "pom.xml").isFile }
    }
}
