/*
 * Part of the stand-ins in stubs/ (no product server or client can be had here): the confluence
 * state that stubs/ProductCli.groovy and stubs/WikiServer.groovy share, its macro catalogue and the
 * conversion of a stored page's macros to html.
 */
class StubState {
    static final List CATALOG = [[name: 'toc', title: 'Table of Contents', category: 'Navigation'], [name: 'info', title: 'Info', category: 'Formatting'],
                                 [name: 'gallery', title: 'Gallery', category: 'Visuals & Images'], [name: 'space-details', title: 'Space Details', category: 'Administration']]
    final File folder

    StubState(String state, String product) {
        folder = new File(state ?: System.getenv('GINT_STUB_STATE') ?: 'target/stub-state', product)
        folder.mkdirs()
    }

    File itemFile(String kind, name) { new File(folder, kind + '-' + name.replaceAll(/[^\w.-]/, '_')) }

    // Add-ons installed through stubs/cli are macros of the category External Content
    List macros() {
        CATALOG + (folder.listFiles()?.findAll { it.name.startsWith('addon-') }?.collect { [name: it.text, title: it.text, category: 'External Content'] } ?: [])
    }

    static String escape(value) { value.toString().replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;') }

    // Storage format to html: show(name, [[parameter, value], ...]) gives a known macro's html
    String render(String content, Closure show) {
        def known = macros()
        content.replaceAll(/(?s)<ac:structured-macro ac:name="([^"]*)"[^>]*>(.*?)<\/ac:structured-macro>/) { all, name, inner ->
            if (!known.any { it.name == name }) return "<div class=\"error\">Unknown macro: ${escape(name)}</div>"
            show(name, (inner =~ /(?s)<ac:parameter ac:name="([^"]*)">(.*?)<\/ac:parameter>/).collect { [it[1], it[2]] })
        }
    }

    // A macro's content: its name and a table of its parameters
    static String macroContent(String name, List parameters) {
        "<div id=\"webcontent-all\"><h2>${escape(name)}</h2><table><tr><th>Parameter</th><th>Value</th></tr>" +
            parameters.collect { "<tr><td>${escape(it[0])}</td><td>${escape(it.size() > 1 ? it[1] : '')}</td></tr>" }.join('') + '</table></div>'
    }
}
