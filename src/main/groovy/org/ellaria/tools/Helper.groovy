/*
 * Shared helper for the Gint classes: reads Gant script parameters from the binding, formats and
 * parses text, and runs commands through Parallel.
 */
package org.ellaria.tools

import java.util.regex.Pattern
import org.codehaus.gant.GantBinding

class Helper {
    protected GantBinding binding
    protected Closure message

    Helper(GantBinding binding = null) {
        this.binding = binding
        def message = binding?.variables?.message
        // The message closure is taken from the binding only when it is a Closure; otherwise the
        // standard println form '[tag] text' is used.
        this.message = message instanceof Closure ? message : getStandardMessageClosure()
    }

    static Closure getStandardMessageClosure() {
        return { tag, text -> println((tag ? "[${tag}] " : '') + text) }
    }

    def getParameterValue(name, defaultValue = null) {
        def variables = binding?.variables
        // A variable that is present but null gets the default, the same as a missing one.
        return variables?.containsKey(name) && variables[name] != null ? variables[name] : defaultValue
    }

    boolean getBooleanParameterValue(name, boolean defaultValue = false) {
        def value = getParameterValue(name)
        // Only true or the text 'true' counts, ignoring case and surrounding blanks. So 'TRUE '
        // gives true, 'yes' gives false, and a missing value gives defaultValue.
        return value == null ? defaultValue : (value == true || value.toString().trim().equalsIgnoreCase('true'))
    }

    boolean isDebug() { getBooleanParameterValue('debug') }

    /**
     * Debug mode implies verbose mode.
     */
    boolean isVerbose() { getBooleanParameterValue('verbose') || isDebug() }

    def getWithExtendedLookup(value, name, description = null) {
        // A blank value falls back to the named parameter, which may itself be null.
        return isNotBlank(value) ? value : getParameterValue(name)
    }

    // A file of the output folder (the output parameter, default target/gint), which is created
    String getOutputFile(name, suffix) {
        // The folder is created on each call if it is missing.
        def directory = new File(getParameterValue('output', 'target/gint').toString())
        directory.mkdirs()
        return new File(directory, "${name}${suffix}").path
    }

    boolean isNotBlank(value) {
        return value != null && value.toString().trim() != ''
    }

    String quoteString(value, String quote = "'") {
        // Embedded quotes are doubled: it's becomes 'it''s'.
        return quote + value.toString().replace(quote, quote + quote) + quote
    }

    String getSingleFind(text, pattern) {
        // The pattern needs a capture group 1. Null text is searched as an empty string, and no
        // match gives null.
        def matcher = (text?.toString() ?: '') =~ pattern
        return matcher.find() ? matcher.group(1) : null
    }

    // The value on a line shaped: Label . . . . : value
    String getPrettyFormatValue(text, label) {
        // The label is matched literally, ignoring case, at the start of any line, and dots with
        // blanks may sit before the colon. Trailing blanks are dropped: 'Version . . . : 7.1 '
        // gives '7.1'.
        def value = getSingleFind(text, Pattern.compile('(?im)^[ \\t]*' + Pattern.quote(label.toString()) + '[ \\t]*(?:\\.[ \\t]*)*:[ \\t]?(.*?)[ \\t]*$'))
        return value
    }

    void logWithFormat(label, value) {
        message('info', "${label}: ${value}")
    }

    String jsapParameter(name, value) {
        // Embedded double quotes are backslash-escaped: ('title', 'a "b"') gives --title "a
        // \"b\"".
        return "--${name} \"${value.toString().replace('"', '\\"')}\""
    }

    String getJsonDateFormatString() { "yyyy-MM-dd'T'HH:mm:ss.SSSZ" }

    Collection getAsCollection(value) {
        return value == null ? [] : (value instanceof Collection ? value : [value])
    }

    Map removeNullValues(Map map) {
        // The keys are collected into a separate map before removal, so the map is not changed
        // while it is being iterated. The passed map itself is modified and returned.
        map?.findAll { it.value == null }?.keySet()?.each { map.remove(it) }
        return map
    }

    def findFirstKeyWithValue(Map map, value) {
        return map?.find { it.value == value }?.key
    }

    String listToSeparatedString(Map parameters) {
        return listToSeparatedString(parameters.list, parameters.separator ?: ',', parameters.quote ?: '', parameters.escape ?: '')
    }

    String listToSeparatedString(list, separator = ',', quote = '', escape = '') {
        return list?.collect { item ->
            def text = item.toString()
            // Escape characters are doubled before the quotes are escaped, so the escape put in
            // front of a quote is not doubled again. With quote '"' and escape '\', the item a"b
            // becomes "a\"b".
            if (escape) {
                text = text.replace(escape, escape + escape)
                if (quote) text = text.replace(quote, escape + quote)
            }
            quote + text + quote
        }?.join(separator.toString())
    }

    // Compares dotted values part by part, numerically where both parts are numbers; missing parts count as 0
    boolean compareSeparatedGreaterThanOrEqual(first, second, separator = '.') {
        // A null side always gives false.
        if (first == null || second == null) return false
        def a = first.toString().tokenize(separator)
        def b = second.toString().tokenize(separator)
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            def x = i < a.size() ? a[i] : '0'
            def y = i < b.size() ? b[i] : '0'
            // For example, '1.10' against '1.9' compares 10 with 9 and gives true. '1.0' against
            // '1' is equal and gives true. Parts that are not numbers compare as Strings.
            int compare = (x.isInteger() && y.isInteger()) ? x.toInteger() <=> y.toInteger() : x <=> y
            if (compare != 0) return compare > 0
        }
        return true
    }

    String generateCommandString(Collection list, boolean continueOnError, boolean isWindows) {
        // With continueOnError, the Windows and Unix separators let later commands run after a
        // failure; otherwise '&&' stops at the first failure.
        def separator = continueOnError ? (isWindows ? ' & ' : ' ; ') : ' && '
        return list.join(separator)
    }

    def runCmd(Map parameters) {
        def p = new Parallel(binding, [log: parameters.verbose == true]).shell(parameters.cmd)
        p.end(parameters.verbose == true)
        // Returns the exit code unless returnParallel asks for the Parallel itself.
        return parameters.returnParallel ? p : p.getReturnCode()
    }
}
