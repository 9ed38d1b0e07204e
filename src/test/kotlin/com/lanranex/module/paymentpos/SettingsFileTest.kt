/*
 * Checks that settings persist in an encrypted file in the working directory, across separate
 * loads of the library. Each load goes through a new URLClassLoader over the test class path,
 * whose parent is the platform loader. The library's singletons therefore start afresh and have to
 * read the file again. Calls go through reflection, because the classes loaded that way are not
 * the test's own. user.dir is pointed at a scratch directory during loading and put back after
 * each test.
 */
package com.lanranex.module.paymentpos

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The encrypted settings file. Each "process" is the library loaded afresh by its own class loader
 * in a scratch working directory, so a second one reads what the first one saved.
 */
class SettingsFileTest {
    /**
     * A fresh directory for each test instance; cleanUp deletes it together with everything
     * written into it.
     */
    private val directory: File = Files.createTempDirectory("paymentpos-settings").toFile()
    private val savedUserDir = System.getProperty("user.dir")

    @AfterEach
    fun cleanUp() {
        System.setProperty("user.dir", savedUserDir)
        directory.deleteRecursively()
    }

    /** PaymentPOS as a new process of the library sees it. */
    private fun newLibrary(): Class<*> {
        // Set before the class is loaded, because the library looks for paymentpos.data relative
        // to this directory.
        System.setProperty("user.dir", directory.path)
        val urls = System.getProperty("java.class.path").split(File.pathSeparator)
            .map { File(it).toURI().toURL() }.toTypedArray()
        // Using the platform loader as parent, rather than the application loader, means
        // PaymentPOS and SettingsManager are defined again instead of being shared with the test.
        return URLClassLoader(urls, ClassLoader.getPlatformClassLoader())
            .loadClass("com.lanranex.module.paymentpos.PaymentPOS")
    }

    /**
     * Picks the first public method whose name, parameter count and parameter types accept the
     * given arguments, and invokes it with a null receiver, that is, as a static method.
     */
    private fun Class<*>.call(name: String, vararg args: Any): Any? =
        methods.first { method ->
            method.name == name && method.parameterTypes.size == args.size &&
                method.parameterTypes.zip(args).all { (type, arg) -> type.isInstance(arg) }
        }.invoke(null, *args)

    private fun Class<*>.information(): String = call("getInformation").toString()

    @Test
    fun `a first start writes the REAL defaults and a new load reads back what was saved`() {
        val first = newLibrary()
        assertTrue(first.information().contains("environment=REAL"))
        val file = File(directory, "paymentpos.data")
        assertTrue(file.exists())
        // The saved file must not contain the environment name in readable form.
        assertTrue(!String(file.readBytes(), Charsets.ISO_8859_1).contains("REAL"))

        first.call("setEnvironment", "TEST")
        first.call("setLanguage", "en-GB")

        val second = newLibrary()
        assertTrue(second.information().contains("environment=TEST"))
        val settings = second.classLoader.loadClass("com.lanranex.module.paymentpos.internal.events.SettingsManager")
        // SettingsManager is a Kotlin object, so its single instance is read from the static
        // INSTANCE field.
        val instance = settings.getField("INSTANCE").get(null)
        assertEquals("en-GB", settings.getMethod("getRawValue", String::class.java).invoke(instance, "LANGUAGE"))
    }

    @Test
    fun `a damaged file is not replaced by defaults and the library refuses to start`() {
        val file = File(directory, "paymentpos.data")
        // 32 bytes, 0 to 31, that the library cannot read as its settings file.
        val damaged = ByteArray(32) { it.toByte() }
        file.writeBytes(damaged)

        // Reflection wraps the library's failure in InvocationTargetException; unwrapping it lets
        // any throwable the library raises satisfy the check.
        assertThrows(Throwable::class.java) {
            try {
                newLibrary().information()
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        // The file must still hold exactly the damaged bytes, unchanged.
        assertArrayEquals(damaged, file.readBytes())
    }
}
