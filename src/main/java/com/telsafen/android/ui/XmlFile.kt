/*
 * Parses an XML document held in memory as UTF-8 bytes into a tree of Node objects, each with a
 * tag, an attribute map, ordered children and text content. A load function calls the private
 * constructor, which normalizes line breaks and runs parse(). parse() is a character scanner that
 * moves the shared pos cursor through data and hands tag names, attributes, entities and
 * processing instructions to helper methods. Malformed input raises InvalidFormat, which load
 * catches and turns into a null result. The class also implements SAX callbacks that build the
 * same kind of tree through the nodes stack and rootNode fields.
 */
package com.telsafen.android.ui

import android.util.Log
import com.telsafen.android.solitaires.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.Stack
import java.util.Vector
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Each instance parses a single input. The public entry points are the companion's load functions,
 * which return rootNode.
 */
class XmlFile private constructor() : DefaultHandler() {
    /**
     * When built by createInvalidFormatException, its message carries the line, the column and a
     * caret under the failing character.
     */
    class InvalidFormat(message: String) :
        Exception(message)

    /**
     * One element of the parsed tree. Children keep document order, and content collects text,
     * CDATA and decoded references appended while this element is current.
     */
    class Node(val tag: String) {
        val attributes = HashMap<String, String>()
        val nodes = Vector<Node>()
        val contentBuffer = StringBuilder()
        val content: String
            get() = contentBuffer.toString()

        fun getAttribute(name: String): String? {
            return attributes[name]
        }

        fun getAttribute(name: String, defaultValue: String): String {
            // Falls back to defaultValue only when the attribute is absent; an empty value is
            // returned as stored.
            return getAttribute(name) ?: return defaultValue
        }

        /**
         * A missing attribute gives null. A value that is not a decimal Int, such as "12px",
         * prints a stack trace and also gives null.
         */
        fun getIntAttr(name: String): Int? {
            try {
                return getAttribute(name)?.toInt()

            } catch (e: NumberFormatException) {
                e.printStackTrace()
                return null
            }
        }

        fun getIntAttr(name: String, defaultValue: Int): Int {
            return getIntAttr(name) ?: return defaultValue
        }

        /**
         * Searches only direct children, and the first match in document order wins.
         */
        fun getNode(tag: String): Node? {
            for (node in nodes)
                if (node.tag == tag) return node
            return null
        }

        /**
         * The children as an array; the property `nodes` already holds them as a Vector.
         */
        val nodes2: Array<Node>
            get() = nodes.toTypedArray()
    }

    /**
     * During parse() this holds only the ancestors of currentNode. The SAX callbacks instead keep
     * the open element itself on top.
     */
    private val nodes = Stack<Node>()
    private var data = CharArray(0)
    /**
     * Index of the next unread character in data; every helper advances it in place.
     */
    private var pos = 0
    private var rootNode: Node? = null
    private var currentNode: Node? = null
    /**
     * Line number and start index of the current line, used only for error messages. They advance
     * only when skipSpaces passes a '\n'.
     */
    private var line = 1
    private var lineStart = 0

    @Throws(InvalidFormat::class)
    private constructor(text: ByteArray) : this() {
        // Replacing "\r\n" before lone '\r' turns a Windows line ending into one '\n' instead of
        // two.
        data = Utils.utf8ToString(text)
            .replace("\r\n", "\n").replace('\r', '\n').toCharArray()
        try {
            parse()
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
            throw InvalidFormat("Unexpected end of file")
        }
        // Input holding only whitespace, comments or processing instructions yields no root
        // element.
        if (rootNode == null) throw InvalidFormat("Empty xml file")
    }

    private fun createInvalidFormatException(message: String): InvalidFormat {
        // Starts at the column of pos and extends to the next '\n' or the end of data, so the
        // whole line is shown. Example: lineStart 10 and pos 14 give column 4 and a caret after
        // four spaces. Tabs become single spaces so the caret stays aligned.
        var end = pos - lineStart
        while (lineStart + end < data.size && data[lineStart + end] != '\n') end++
        return InvalidFormat(
            "$message\nLine: $line; Position: " +
                    (pos - lineStart) + "\n" + String(
                data, lineStart, end
            ).replace('\t', ' ') + "\n" + " ".repeat((pos - lineStart)) + '^'
        )
    }

    @Throws(InvalidFormat::class)
    private fun parse() {
        skipSpaces()
        while (pos < data.size) {
            // c is consumed first, so when c is '<', data[pos] is the character after it.
            var c = data[pos++]
            if (c == '<') {
                when (data[pos]) {
                    '!' -> {
                        pos++
                        if (data[pos] == '-' && data[pos + 1] == '-') {
                            // Skips "--" and scans to the first '-' of "-->". Then pos += 2 lands
                            // on '>', and the pos++ at the end of this branch steps past it.
                            pos += 2
                            while (data[pos] != '-' || data[pos + 1] != '-' || data[pos + 2] != '>') pos++
                            pos += 2
                        } else if (data[pos] == '[' &&
                            data[pos + 1] == 'C' &&
                            data[pos + 2] == 'D' &&
                            data[pos + 3] == 'A' &&
                            data[pos + 4] == 'T' &&
                            data[pos + 5] == 'A' &&
                            data[pos + 6] == '['
                        ) {
                            pos += 7
                            // CDATA text goes to the current element as written, with no entity
                            // decoding.
                            while (data[pos] != ']' || data[pos + 1] != ']' || data[pos + 2] != '>') {
                                currentNode?.contentBuffer?.append(data[pos])
                                pos++
                            }
                            pos += 2
                        } else throw createInvalidFormatException("Invalid format")
                        pos++
                    }
                    '?' -> {
                        pos++
                        parseProcessingInstruction()
                    }
                    '/' -> {
                        val pos0 = pos - 1
                        val node = currentNode
                        if (node == null) {
                            // Moves back onto '<' so the caret points at the start of the tag.
                            pos--
                            throw createInvalidFormatException("Unexpected closing tag")
                        }
                        pos++
                        if (node.tag != parseTag() || data[pos] != '>') {
                            pos = pos0
                            throw createInvalidFormatException(
                                "Unexpected closing tag. Needs </" + node.tag + ">."
                            )
                        }
                        // Makes the parent current again; closing the root leaves currentNode
                        // null.
                        currentNode = if (nodes.empty()) null else nodes.pop()
                        pos++
                    }
                    else -> {
                        val tag = parseTag()
                        val node = Node(tag)
                        val parent = currentNode
                        if (parent != null) {
                            nodes.push(parent)
                            parent.nodes.add(node)
                        } else rootNode = node
                        currentNode = node
                        parseAttributes()
                        // A self-closing element is already attached to its parent, so the parent
                        // becomes current again at once.
                        if (data[pos] == '/' && data[pos + 1] == '>') {
                            currentNode = if (nodes.empty()) null else nodes.pop()
                            pos += 2
                        } else {
                            // The loop goes on inside the new element; nodes keeps its
                            // ancestors.
                            pos++
                            skipSpaces()
                        }
                    }
                }
                continue
            }
            // the last character of the data is not added to the content
            if (pos >= data.size) break
            if (c == '&') {
                when {
                    // Only these five named entities and numeric references are decoded. Any other
                    // '&' falls through and is appended as a literal '&'.
                    data[pos] == 'l' && data[pos + 1] == 't' && data[pos + 2] == ';' -> {
                        c = '<'
                        pos += 3
                    }
                    data[pos] == 'g' && data[pos + 1] == 't' && data[pos + 2] == ';' -> {
                        c = '>'
                        pos += 3
                    }
                    // c already holds '&', so only the cursor moves.
                    data[pos] == 'a' && data[pos + 1] == 'm' && data[pos + 2] == 'p' && data[pos + 3] == ';' -> pos += 4
                    data[pos] == 'a' && data[pos + 1] == 'p' && data[pos + 2] == 'o' && data[pos + 3] == 's' && data[pos + 4] == ';' -> {
                        pos += 5
                        c = '\''
                    }
                    data[pos] == 'q' && data[pos + 1] == 'u' && data[pos + 2] == 'o' && data[pos + 3] == 't' && data[pos + 4] == ';' -> {
                        pos += 5
                        c = '"'
                    }
                    // For example, "&#65;" and "&#x41;" both give 'A'. toChar keeps only one
                    // UTF-16 unit.
                    data[pos] == '#' -> {
                        pos++
                        var len = 0
                        // len counts the characters before ';'. For "&#x41;" it is 3 ("x41"), and
                        // the hex branch drops the 'x'.
                        while (data[pos + len] != ';') len++
                        try {
                            c = if (data[pos] == 'x' || data[pos] == 'X') {
                                pos++
                                len--
                                Integer.parseInt(String(data, pos, len), 16).toChar()
                            } else Integer.parseInt(String(data, pos, len), 10).toChar()
                        } catch (e: NumberFormatException) {
                            // An unparsable reference is copied back as "&#" and its characters; c
                            // then supplies the closing ';'.
                            currentNode?.contentBuffer?.append("&#")
                            for (i in 0 until len) currentNode?.contentBuffer?.append(
                                data[pos + i]
                            )
                            c = ';'
                        }
                        // Steps over the counted characters and the ';'.
                        pos += len + 1
                    }
                }
            }
            // Text between tags goes to the current element, including whitespace after a child's
            // closing tag; only leading whitespace after a start tag is skipped. Text outside any
            // open element is dropped.
            currentNode?.contentBuffer?.append(c)
        }
    }

    @Throws(InvalidFormat::class)
    private fun checkPos() {
        // Used only by parseProcessingInstruction, which would otherwise loop forever on an
        // unterminated "<?".
        if (pos >= data.size) throw InvalidFormat("Unexpected end of file")
    }

    @Throws(InvalidFormat::class)
    private fun parseTag(): String {
        // A name starts with ':', '_' or a letter. Later characters may also be '-', '.' or
        // digits, so "x-1.b" is read whole and stops at a space, '/', '=' or '>'.
        val c = data[pos]
        if (c != ':' && c != '_' && !c.isLetter()) throw createInvalidFormatException("Invalid format")

        val start = pos
        do {
            pos++
            val c0 = data[pos]
        } while (c0 == ':' || c0 == '_' || c0 == '-' || c0 == '.' || c0 in '0'..'9' || c0.isLetter())
        return String(data, start, pos - start)
    }

    @Throws(InvalidFormat::class)
    private fun parseAttributes() {
        while (true) {
            skipSpaces()
            when {
                // Neither ending is consumed here; parse() checks for "/>" and steps past '>'
                // itself.
                data[pos] == '>' -> return
                data[pos] == '/' && data[pos + 1] == '>' -> return
                else -> {
                    val name = parseTag()
                    skipSpaces()
                    // A name without '=' is consumed but not stored.
                    if (data[pos] == '=') {
                        pos++
                        skipSpaces()
                        val c = data[pos]
                        // The opening quote is also the terminator, so a single-quoted value may
                        // contain double quotes and the reverse.
                        if (c == '\'' || c == '"') pos++
                        else throw createInvalidFormatException("Invalid value of attribute")
                        val pos0 = pos
                        while (data[pos] != c) pos++
                        val value = convertText(String(data, pos0, pos - pos0))
                        // Steps past the closing quote. A repeated attribute name overwrites the
                        // earlier value.
                        pos++
                        currentNode?.attributes?.put(name, value)
                    }
                }
            }
        }
    }

    /**
     * Decodes entity and character references. For example, "a&amp;b" becomes "a&b". Text without
     * a ';' after an '&' is kept from that '&' onward.
     */
    private fun convertText(text: String): String {
        if (text.indexOf('&') < 0) return text

        try {
            val builder = StringBuilder()
            val maxPos = text.length
            var pos = 0
            var idx = text.indexOf('&')
            while (idx >= 0) {
                if (pos < idx) builder.append(text.substring(pos, idx))
                val start = idx + 1
                // From here on, pos tracks the ';' that ends the current reference. After the loop
                // it marks the start of the unread tail.
                pos = text.indexOf(';', start)
                if (pos < 0) {
                    // No ';' follows, so the rest of the text from this '&' is copied unchanged
                    // and the loop stops.
                    builder.append(text.substring(idx))
                    break
                }
                val tag = text.substring(start, pos)
                when (tag) {
                    "quot" -> builder.append('"')
                    "apos" -> builder.append('\'')
                    "amp" -> builder.append('&')
                    "lt" -> builder.append('<')
                    "gt" -> builder.append('>')
                    else -> {
                        var converted = false
                        // For example, "&#10;" takes the decimal branch and gives a newline
                        // character.
                        if (text[start] == '#') try {
                            // For "&#;" the tag is just "#", so tag[1] throws
                            // StringIndexOutOfBoundsException and the method returns the original
                            // text.
                            when (tag[1]) {
                                'x', 'X' -> builder.append(tag.substring(2).toInt(16).toChar())
                                else -> builder.append(tag.substring(1).toInt().toChar())
                            }
                            converted = true
                        } catch (e: NumberFormatException) {
                            // an invalid character reference is kept as written
                        }
                        if (!converted) {
                            builder.append('&')
                            builder.append(tag)
                            builder.append(';')
                        }
                    }
                }
                pos++
                idx = text.indexOf('&', pos)
            }
            // pos is -1 after the break for a missing ';', and that tail was already copied.
            if (pos >= 0 && pos < maxPos) builder.append(text.substring(pos))
            return builder.toString()
        } catch (e: StringIndexOutOfBoundsException) {
            e.printStackTrace()
            return text
        }
    }

    @Throws(InvalidFormat::class)
    private fun parseProcessingInstruction() {
        while (true) {
            checkPos()
            when {
                // Everything up to the first "?>" is discarded, including any attributes of an XML
                // declaration.
                data[pos] == '?' && data[pos + 1] == '>' -> {
                    pos += 2
                    return
                }
                else -> pos++
            }
        }
    }

    /**
     * Besides skipping blanks, this is the only place that counts lines for error messages.
     */
    private fun skipSpaces() {
        while (true) {
            when {
                pos >= data.size -> return
                data[pos] == ' ' -> pos++
                data[pos] == '\n' -> {
                    line++
                    lineStart = ++pos
                }
                data[pos] == '\t' -> pos++
                else -> return
            }
        }
    }

    override fun startElement(uri: String, localName: String, qName: String?, atts: Attributes?) {
        // SAX callback. Elements with no qualified name are ignored, and so are their attributes.
        if (qName == null) return

        val node = Node(qName)

        // Attributes whose qualified name or value is null are skipped.
        if (atts != null) for (i in 0 until atts.length) {
            val attrName = atts.getQName(i) ?: continue
            val attrValue = atts.getValue(i) ?: continue
            node.attributes[attrName] = attrValue
        }

        // The first element reported becomes the root. Each later one is added to the element on
        // top of the stack, then pushed so its children and text go to it.
        if (rootNode == null) rootNode = node
        if (!nodes.empty()) nodes.peek().nodes.add(node)
        nodes.push(node)
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // Pops the top element without comparing its name to qName.
        nodes.pop()
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // Text before the first element or after the outermost element ends is dropped.
        if (!nodes.empty()) nodes.peek().contentBuffer.append(ch, start, length)

    }

    companion object {
        /**
         * Returns null when the file cannot be opened or parsed. use closes the stream in either
         * case.
         */
        fun load(file: File): Node? {
            val stream = try {
                FileInputStream(file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return null
            }
            return stream.use { load(it) }
        }

        fun load(stream: InputStream): Node? {
            try {
                // available() sets the buffer size and a single read fills it. A short read is
                // only logged, and the whole buffer is still parsed. This overload leaves the
                // stream open.
                val data = ByteArray(stream.available())
                if (stream.read(data) != data.size) {
                    Log.e("XmlFile.Node.load", "Incomplete reading of data")
                }
                // An IOException or InvalidFormat prints a stack trace and leads to the null
                // return below.
                return XmlFile(data).rootNode
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InvalidFormat) {
                e.printStackTrace()
            }
            return null
        }

        fun load(data: ByteArray): Node? {
            try {
                // Invalid input prints a stack trace and returns null instead of throwing.
                return XmlFile(data).rootNode
            } catch (e: InvalidFormat) {
                e.printStackTrace()
            }
            return null
        }
    }
}
