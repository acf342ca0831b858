/*
 * Stand-in for the wiki server that SeleniumHelperForConfluence drives in a browser: no such server
 * can be had here. Serves page views (/display/SPACE/TITLE), a page editor with an insert menu, a
 * macro browser and a discard prompt, and macro frames that show their parameters in a table.
 * Pages and spaces are the files that stubs/cli keeps for the confluence product, so pages added
 * there are shown here and pages saved here are read there. Add-ons installed through stubs/cli
 * are macros of the category External Content.
 * Usage: groovy stubs/WikiServer.groovy [--port 8090] [--state target/stub-state]
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

def options = [:]
def flags = args as List
for (int i = 0; i + 1 < flags.size(); i += 2) options[flags[i].replaceFirst('^--', '')] = flags[i + 1]
def stub = new StubState(options.state, 'confluence')
def itemFile = stub.&itemFile
def macros = stub.&macros
def categoryIds = [All: 'all', Navigation: 'navigation', Formatting: 'formatting', 'Visuals & Images': 'visuals', Administration: 'admin', 'External Content': 'external-content']
def escape = StubState.&escape
def encode = { value -> URLEncoder.encode(value.toString(), 'UTF-8') }

// Storage format to view html: each macro becomes a conf-macro element holding its frame
def render = { String content ->
    int count = 0
    stub.render(content) { name, parameters ->
        count++
        "<div class=\"conf-macro\" data-macro-name=\"${escape(name)}\"><iframe id=\"macro-frame-${count}\" name=\"macro-frame-${count}\" src=\"/plugins/macro/${encode(name)}?${parameters.collect { "${encode(it[0])}=${encode(it[1])}" }.join('&')}\"></iframe></div>"
    }
}

def editor = { String space, String title, String content ->
    def view = "/display/${encode(space)}/${encode(title)}"
    def known = macros()
    def categories = ['All'] + known*.category.unique()
    def panels = categories.collect { category ->
        def id = categoryIds[category]
        def prefix = category == 'All' ? '' : id + '-'
        "<ul id=\"macro-panel-${id}\" class=\"macro-panel\" style=\"display:${category == 'All' ? 'block' : 'none'}\">" +
            known.findAll { category == 'All' || it.category == category }.collect {
                "<li id=\"${prefix}macro-${it.name}\" data-macro=\"${it.name}\" data-title=\"${escape(it.title)}\" onclick=\"openDetails('${it.name}')\">${escape(it.title)}</li>"
            }.join('') + '</ul>'
    }.join('')
    """<html><head><title>Edit ${escape(title)}</title></head><body>
<form id="editor" method="post" action="/pages/edit/${encode(space)}/${encode(title)}">
<div id="rte-button-insert" style="display:inline-block" onclick="toggleMenu()">Insert
<ul id="insert-menu" style="display:none">
<li><a href="#" onclick="event.stopPropagation(); toggleMenu(); insertText('<table><tbody><tr><th>Heading</th></tr><tr><td>Cell</td></tr></tbody></table>'); return false">Table</a></li>
<li><a href="#" onclick="event.stopPropagation(); toggleMenu(); show('macro-browser'); return false">Other macros</a></li>
</ul></div>
<textarea id="wysiwygTextarea" name="content" rows="10" cols="80">${escape(content)}</textarea>
<button id="rte-button-publish" type="submit">Save</button>
<button id="rte-button-cancel" type="button" onclick="cancelEdit()">Close</button>
</form>
<div id="qed-discard-dialog" style="display:none">Unsaved changes. <button id="qed-discard-button" onclick="location.href='${view}'">Discard</button></div>
<div id="macro-browser" style="display:none">
<input id="macro-browser-search" oninput="search(this.value)">
${categories.collect { "<a href=\"#\" id=\"category-button-${categoryIds[it]}\" onclick=\"showPanel('${categoryIds[it]}'); return false\">${escape(it)}</a>" }.join(' ')}
${panels}
<div id="macro-details-page" style="display:none"><h2 id="macro-details-title"></h2>
<div class="dialog-button-panel"><button id="macro-details-insert" onclick="insertMacro()">Insert</button>
<a href="#" class="button-panel-link button-panel-cancel-link" onclick="closeBrowser(); return false">Cancel</a></div></div>
</div>
<script>
var original = document.getElementById('wysiwygTextarea').value, selected = null;
function show(id) { document.getElementById(id).style.display = 'block'; }
function hide(id) { document.getElementById(id).style.display = 'none'; }
function toggleMenu() { var menu = document.getElementById('insert-menu'); menu.style.display = menu.style.display == 'none' ? 'block' : 'none'; }
function insertText(text) { document.getElementById('wysiwygTextarea').value += text; }
function showPanel(id) { document.querySelectorAll('.macro-panel').forEach(function (panel) { panel.style.display = panel.id == 'macro-panel-' + id ? 'block' : 'none'; }); }
function search(text) {
  showPanel('all');
  document.querySelectorAll('#macro-panel-all li').forEach(function (item) {
    var match = (item.dataset.macro + ' ' + item.dataset.title).toLowerCase().indexOf(text.toLowerCase()) >= 0;
    item.style.display = match ? 'list-item' : 'none';
  });
}
function openDetails(name) { selected = name; document.getElementById('macro-details-title').textContent = name; show('macro-details-page'); }
function insertMacro() { insertText('<ac:structured-macro ac:name="' + selected + '"></ac:structured-macro>'); closeBrowser(); }
function closeBrowser() { hide('macro-details-page'); hide('macro-browser'); }
function cancelEdit() { if (document.getElementById('wysiwygTextarea').value == original) location.href = '${view}'; else show('qed-discard-dialog'); }
</script></body></html>"""
}

def respond = { HttpExchange exchange, int status, String html, String location = null ->
    if (location) exchange.responseHeaders.add('Location', location)
    exchange.responseHeaders.add('Content-Type', 'text/html; charset=utf-8')
    def bytes = html.getBytes('UTF-8')
    exchange.sendResponseHeaders(status, bytes.length ?: -1)
    exchange.responseBody.withStream { it.write(bytes) }
}

def server = HttpServer.create(new InetSocketAddress('localhost', (options.port ?: '8090') as int), 0)
server.createContext('/') { HttpExchange exchange ->
    try {
        def parts = exchange.requestURI.rawPath.tokenize('/').collect { URLDecoder.decode(it, 'UTF-8') }
        if (parts.size() == 3 && parts[0] == 'display') {
            def page = itemFile('page', parts[1] + '-' + parts[2])
            if (!page.exists()) return respond(exchange, 404, '<html><body><h1>Page not found</h1></body></html>')
            // Every macro comes as its own iframe here, built-in ones such as toc and info
            // included. Confluence renders its built-in macros into the page and uses iframes for
            // the macros of Connect apps.
            respond(exchange, 200, "<html><head><title>${escape(parts[2])}</title></head><body><a id=\"editPageLink\" href=\"/pages/edit/${encode(parts[1])}/${encode(parts[2])}\">Edit</a>" +
                "<h1 id=\"title-text\">${escape(parts[2])}</h1><div id=\"main-content\" class=\"wiki-content\">${render(page.text)}</div></body></html>")
        } else if (parts.size() == 4 && parts[0] == 'pages' && parts[1] == 'edit') {
            if (!itemFile('space', parts[2]).exists()) return respond(exchange, 404, '<html><body><h1>Space not found</h1></body></html>')
            def page = itemFile('page', parts[2] + '-' + parts[3])
            if (exchange.requestMethod == 'POST') {
                def form = exchange.requestBody.getText('UTF-8').tokenize('&').collectEntries { it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
                // Saving overwrites the page file, so no earlier version is kept. Confluence keeps
                // every saved version in the page history.
                page.text = form.content ?: ''
                return respond(exchange, 302, '', "/display/${encode(parts[2])}/${encode(parts[3])}")
            }
            respond(exchange, 200, editor(parts[2], parts[3], page.exists() ? page.text : ''))
        } else if (parts.size() == 3 && parts[0] == 'plugins' && parts[1] == 'macro') {
            def query = (exchange.requestURI.rawQuery ?: '').tokenize('&').collect { it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
            respond(exchange, 200, "<html><body>${StubState.macroContent(parts[2], query)}</body></html>")
        } else {
            respond(exchange, 404, '<html><body><h1>Not found</h1></body></html>')
        }
    } catch (Exception e) {
        respond(exchange, 500, "<html><body><div class=\"error\">${escape(e)}</div></body></html>")
    }
}
server.start()
println "Wiki stand-in listening on http://localhost:${server.address.port}"
