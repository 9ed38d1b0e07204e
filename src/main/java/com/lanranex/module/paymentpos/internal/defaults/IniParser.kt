/*
 * Parses the whole byte array once, in the constructor, into a map from section name to key/value
 * map. getValue only looks up that map and falls back to the given default for an unknown section
 * or key.
 */
package com.lanranex.module.paymentpos.internal.defaults

import java.nio.charset.Charset

/** Minimal INI loader: `[section]` headers followed by `key=value` entries. */
internal class IniParser(private val data: ByteArray, private val charset: Charset) {

    private var position = 0
    private val sectionPattern = Regex("""\s*\[([^]]*)\]\s*""")
    private val entryPattern = Regex("""\s*([^=]*)=(.*)""")
    private val sections = HashMap<String, HashMap<String, String>>()

    init {
        var currentSection: String? = null
        while (true) {
            // A header line switches the current section, and a repeated header name adds to the
            // same map.
            val line = readLine() ?: break
            val sectionMatch = sectionPattern.matchEntire(line)
            if (sectionMatch != null && sectionMatch.groups.isNotEmpty()) {
                currentSection = sectionMatch.groupValues[1].trim()
                continue
            }
            val entryMatch = entryPattern.matchEntire(line)
            // Entries before any header are dropped, and lines matching neither pattern are
            // skipped. The key ends at the first '=', so "a=b=c" gives key "a" and value "b=c". A
            // repeated key keeps its last value.
            if (currentSection != null && entryMatch != null && entryMatch.groups.isNotEmpty()) {
                val key = entryMatch.groupValues[1].trim()
                val value = entryMatch.groupValues[2].trim()
                if (!sections.containsKey(currentSection)) {
                    sections[currentSection] = HashMap()
                }
                sections[currentSection]!![key] = value
            }
        }
    }

    fun getValue(section: String, key: String, default: String): String =
        sections[section]?.get(key) ?: default

    /** Next line of [data] without its CR/LF, or null once all data is read. */
    private fun readLine(): String? {
        // Splits on LF bytes and drops every CR byte wherever it sits. A last line with no LF is
        // still returned, and a trailing LF adds no empty line because position then equals
        // data.size.
        if (data.size > position) {
            var buffer = ByteArray(0)
            var c: Byte
            do {
                c = data[position++]
                if (c.toInt() == '\n'.code.toByte().toInt()) {
                    break
                }
                if (c.toInt() != '\r'.code.toByte().toInt()) {
                    buffer = buffer + c
                }
            } while (data.size > position)
            return String(buffer, 0, buffer.size, charset)
        }
        return null
    }
}
