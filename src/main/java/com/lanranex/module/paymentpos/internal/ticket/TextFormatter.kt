/*
 * Lays out receipt text on fixed 32-character lines: wrapLines breaks long input at spaces,
 * withNewlines ends each wrapped line with '\n', and the other helpers return finished lines built
 * on those two.
 */
package com.lanranex.module.paymentpos.internal.ticket

object TextFormatter {
    private const val WIDTH = 32

    fun center(text: String): String {
        val result = StringBuilder()
        for (line in wrapLines(text)) {
            // Halving rounds down, so a 5-character line gets 13 spaces, and a single word over 32
            // characters gets none.
            val padding = (WIDTH - line.length) / 2
            val spaces = StringBuilder()
            for (i in 0 until padding) spaces.append(" ")
            result.append(spaces)
            result.append(withNewlines(line))
        }
        return result.toString()
    }

    fun formatRow(left: String, right: String): String {
        val result = StringBuilder()
        if (left.isEmpty() && right.isEmpty()) return result.toString()

        if (left.length + right.length > WIDTH) {
            result.append(withNewlines(left))
            result.append(withNewlines(right))
        } else {
            val positions = StringBuilder()
            positions.append(left)
            // The spaces push right to end at column 32: 10 + 6 characters leaves 16.
            val counter = WIDTH - left.length - right.length
            for (i in 0 until counter) positions.append(" ")
            positions.append(right)
            result.append(withNewlines(positions.toString()))
        }
        return result.toString()
    }

    @JvmStatic
    fun wrapLines(input: String): ArrayList<String> {
        // Input of up to 32 characters, even an empty string, comes back as one unchanged line.
        if (input.length > WIDTH) {
            val output = ArrayList<String>()
            val line = StringBuilder()

            for (word in input.split(" ")) {
                if (line.isNotEmpty()) line.append(" ")
                // The space is counted first. A 27-character line takes a 4-letter word (28 + 4 =
                // 32) but is flushed and trimmed before a 5-letter one. A word longer than 32
                // characters stays whole.
                if (line.isNotEmpty() && line.length + word.length > WIDTH) {
                    output.add(line.toString().trim())
                    line.clear()
                }
                line.append(word)
            }

            output.add(line.toString())
            return output
        }
        return arrayListOf(input)
    }

    fun withNewlines(input: String): String {
        val result = StringBuilder()
        for (line in wrapLines(input)) {
            result.append(line).append('\n')
        }
        return result.toString()
    }

    @JvmStatic
    fun newLine(): String = "\n"

    @JvmStatic
    fun separatorLine(char: String): String {
        val line = StringBuilder()
        // A multi-character argument is still repeated 32 times, giving a longer line.
        for (i in 0 until WIDTH) line.append(char)
        line.append('\n')
        return line.toString()
    }
}
