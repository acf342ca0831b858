/*
 * Builds the command line a product client runs for a testcase map: the cli, the action and the
 * testcase's target (space, project, ...) and parameters as options.
 */
package org.ellaria.tools

class GintCmdGenerator {
    protected Helper helper

    GintCmdGenerator(Helper helper = null) {
        this.helper = helper ?: new Helper()
    }

    /**
     * The closure is built once and called for each testcase. The testcase's cli overrides the one
     * in the parameters, and a blank cli throws.
     */
    Closure getGenerator(String name, Map parameters) {
        return { Map testcase ->
            def cli = testcase.cli ?: parameters?.cli
            if (!helper.isNotBlank(cli)) throw new Exception("No cli is defined for the ${name} command generator.")
            def cmd = new StringBuilder(cli.toString().trim())
            // A macro testcase stores a page named after the testcase holding the macro with its parameters,
            // a render testcase names a stored page; the page is rendered to a file of the output folder
            if (name == 'confluenceMacro' && (testcase.macro || testcase.render) && !testcase.action) {
                // The file name is fixed on the first call, so retries render to the same file.
                // failData defaults to the flattened macroErrorIndicator list only when the
                // testcase has none.
                testcase.renderedMacroFile = testcase.renderedMacroFile ?: helper.getOutputFile(testcase.name, '.html')
                if (testcase.failData == null) testcase.failData = parameters.macroErrorIndicator?.flatten()
                def render = ' --action render ' + helper.jsapParameter('space', testcase.space) + ' ' + helper.jsapParameter('title', testcase.macro ? testcase.name : testcase.render) + ' ' + helper.jsapParameter('file', testcase.renderedMacroFile)
                if (!testcase.macro) return cmd.toString() + render
                def content
                if (parameters.wiki) {
                    // For example, macro 'info' with parameters [title: 'T'] becomes
                    // '{info:title=T}' in wiki markup, and a structured-macro element with one
                    // ac:parameter otherwise.
                    def macroParameters = testcase.parameters instanceof Map ? ':' + testcase.parameters.collect { key, value -> "${key}=${value}" }.join('|') : ''
                    content = "${parameters.macroPageBegin ?: ''}{${testcase.macro}${macroParameters}}${parameters.macroPageEnd ?: ''}"
                } else {
                    def macroParameters = testcase.parameters instanceof Map ? testcase.parameters.collect { key, value -> "<ac:parameter ac:name=\"${key}\">${value}</ac:parameter>" }.join('') : ''
                    content = "${parameters.macroStoragePageBegin ?: ''}<ac:structured-macro ac:name=\"${testcase.macro}\">${macroParameters}</ac:structured-macro>${parameters.macroStoragePageEnd ?: ''}"
                }
                // The store and render commands are chained with '&&', so the shell renders only
                // after a successful store.
                return (cmd << ' --action storePage ' << helper.jsapParameter('space', testcase.space) << ' ' << helper.jsapParameter('title', testcase.name) << ' ' << helper.jsapParameter('content', content) <<
                        (parameters.wiki ? ' --markup wiki' : '') << ' && ' << cli.toString().trim() << render).toString()
            }
            if (testcase.action) cmd << ' --action ' << testcase.action
            // These keys become options unless the parameters map has the same key, so entries in
            // parameters override them.
            ['space', 'project', 'title', 'macro'].each { key ->
                if (testcase[key] != null && !(testcase.parameters instanceof Map && testcase.parameters.containsKey(key))) cmd << ' ' << helper.jsapParameter(key, testcase[key])
            }
            if (testcase.parameters instanceof Map) {
                // true becomes a bare flag, while false and null are left out. For example,
                // [quiet: true, limit: 5, x: false] adds ' --quiet --limit "5"'.
                testcase.parameters.each { key, value ->
                    if (value == true) cmd << " --${key}"
                    else if (value != null && value != false) cmd << ' ' << helper.jsapParameter(key, value)
                }
            } else if (testcase.parameters != null) {
                // Parameters that are not a Map are appended verbatim.
                cmd << ' ' << testcase.parameters
            }
            return cmd.toString()
        }
    }
}
