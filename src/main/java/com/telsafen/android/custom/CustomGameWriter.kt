/*
 * Builds an XML document as text in memory, starting from an XML declaration, and can save it to
 * the app's private storage. Callers open a tag, add its attributes, then add child tags or data,
 * and close the tag. A stack of open tags tracks the nesting depth, which sets the tab
 * indentation, and records whether each start tag is still waiting for its '>'. A tag that gets no
 * children or data is closed as "/>".
 */
package com.telsafen.android.custom

import android.content.Context
import java.util.EmptyStackException
import java.util.Stack

internal class CustomGameWriter {
    private val builder = StringBuilder("""<?xml version="1.0" encoding="utf-8"?>""")
    /**
     * The innermost open tag is on top, and the stack size is the indent depth for each new line.
     */
    private val tags = Stack<Tag>()

    fun openTag(name: String) {
        if (!tags.empty()) {
            val tag = tags.peek()
            // The start tag is left without its '>' so that attributes can still be appended, and
            // the first child closes it.
            if (!tag.hasSubtag) {
                builder.append('>')
                tag.hasSubtag = true
            }
        }
        builder.append('\n')
        repeat(tags.size) { builder.append('\t') }
        builder.append('<')
        builder.append(name)

        tags.push(Tag(name))
    }

    fun closeTag() {
        // Calling this with no open tag does nothing.
        val tag = try {
            tags.pop()
        } catch (e: EmptyStackException) {
            return
        }
        // A tag that never got a child or data still has its start tag open, so it is finished in
        // place, e.g. <Desk Name="x" />.
        if (!tag.hasSubtag) {
            builder.append(" />")
        } else {
            builder.append('\n')
            repeat(tags.size) { builder.append('\t') }
            builder.append("</")
            builder.append(tag.name)
            builder.append('>')
        }
    }

    /**
     * Appends to the start tag that is still open, so it must come after openTag and before any
     * child or setData on that tag. Each attribute goes on its own line, one tab deeper than its
     * tag. For example, a"<b becomes a&quot;&lt;b.
     */
    fun setAttribute(name: String, value: String) {
        // '&' is escaped first. Doing it later would turn the '&' of "&lt;" into "&amp;lt;".
        var text = value
        if (text.contains("&"))
            text = "&".toRegex().replace(text, "&amp;")
        if (text.contains("<"))
            text = "<".toRegex().replace(text, "&lt;")
        if (text.contains(">"))
            text = ">".toRegex().replace(text, "&gt;")

        if (text.contains("\""))
            text = "\"".toRegex().replace(text, "&quot;")
        if (text.contains("'"))
            text = "'".toRegex().replace(text, "&apos;")

        builder.append('\n')
        repeat(tags.size) { builder.append('\t') }
        builder.append(name)
        builder.append("=\"")
        builder.append(text)
        builder.append('"')
    }

    fun setAttribute(name: String, value: Int) = setAttribute(name, value.toString())

    /**
     * Needs an open tag, since peek throws EmptyStackException on an empty stack. The text is
     * written with no newline or indent, and quotes are left as they are because the text is not
     * inside an attribute.
     */
    fun setData(data: String) {
        val tag = tags.peek()
        if (!tag.hasSubtag) {
            builder.append('>')
            tag.hasSubtag = true
        }

        var text = data
        if (text.contains("&"))
            text = text.replace("&", "&amp;")
        if (text.contains("<"))
            text = text.replace("<", "&lt;")
        if (text.contains(">"))
            text = text.replace(">", "&gt;")
        builder.append(text)
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, which matches the encoding in the declaration.
     */
    fun getData(): ByteArray = builder.toString().toByteArray()

    val string: String
        get() = builder.toString()

    /**
     * Replaces any file with that name in the app's private files. Returns true only if the bytes
     * were written, and false when there is no data or the write threw.
     */
    fun commit(context: Context, filename: String?): Boolean {
        val data = getData()
        if (data.isEmpty())
            return false

        context.deleteFile(filename)
        try {
            context.openFileOutput(filename, Context.MODE_PRIVATE).use { file -> file.write(data) }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private class Tag(val name: String) {
        var hasSubtag: Boolean = false
    }
}
