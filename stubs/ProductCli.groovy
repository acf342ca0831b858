/*
 * Stand-in for the products' command line clients: the product servers and clients can't be had
 * here. The product is chosen by --product (or GINT_PRODUCT); state is kept as files below
 * --state (or GINT_STUB_STATE, default target/stub-state). Output lines are `Label . . . : value`.
 */
def options = [:]
def flags = args as List
for (int i = 0; i < flags.size(); i++) {
    if (flags[i].startsWith('--')) {
        def key = flags[i].substring(2)
        options[key] = (i + 1 < flags.size() && !flags[i + 1].startsWith('--')) ? flags[++i] : 'true'
    }
}
def product = options.product ?: System.getenv('GINT_PRODUCT') ?: 'confluence'
def stub = new StubState(options.state, product)

def pretty = { String label, value ->
    def text = label + ' ' + ((label.length() + 1) % 2 == 1 ? ' ' : '')
    while (text.length() < 30) text += '. '
    println text + ': ' + value
}
def fail = { String text -> System.err.println('Remote error: ' + text); System.exit(1) }
def itemFile = stub.&itemFile
def needItem = { String kind, name ->
    def file = itemFile(kind, name ?: '')
    if (!name || !file.exists()) fail("${kind} ${name} does not exist.")
    file
}
// Wiki markup to storage format: headings, bold text and macros such as {info:title=Careful|icon=false}
def toStorage = { String text ->
    text.readLines().collect { line ->
        def heading = line =~ /^h([1-6])\.\s*(.*)$/
        heading.matches() ? "<h${heading.group(1)}>${heading.group(2)}</h${heading.group(1)}>" : "<p>${line.replaceAll(/\*([^*]+)\*/, '<strong>$1</strong>')}</p>"
    }.join('').replaceAll(/\{([\w-]+)(?::([^}]*))?\}/) { all, name, parameters ->
        "<ac:structured-macro ac:name=\"${name}\">" + (parameters ?: '').tokenize('|').collect { it.split('=', 2) }.collect {
            "<ac:parameter ac:name=\"${it[0]}\">${it.size() > 1 ? it[1] : ''}</ac:parameter>"
        }.join('') + '</ac:structured-macro>'
    }
}
def now = new java.text.SimpleDateFormat(options.dateFormat ?: "yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date())
def names = [bitbucket: 'Bitbucket', confluence: 'Confluence', crucible: 'Crucible', hipchat: 'HipChat', servicedesk: 'Service Desk', slack: 'Slack']
def versions = [bitbucket: '5.16.0', confluence: '7.19.0', crucible: '4.8.0', hipchat: '3.1.0', servicedesk: '4.20.0', slack: '1.0.0']

switch (options.action) {
    case 'getServerInfo':
        if (product == 'slack') {
            pretty('Product', names[product]); pretty('Base URL', 'http://localhost:8090')
            pretty('User', System.getProperty('user.name')); pretty('User id', 'U' + System.getProperty('user.name').toUpperCase().replaceAll(/\W/, ''))
            pretty('Team', 'gint'); pretty('Team id', 'TGINT'); pretty('License information', 'none')
            break
        }
        pretty('Product', names[product] ?: fail("unknown product ${product}"))
        pretty('Version', versions[product])
        if (product == 'servicedesk') pretty('Platform version', '8.20.0')
        pretty('Base URL', 'http://localhost:8090/' + product)
        if (product != 'crucible') { pretty('Title', names[product]); pretty('Build', '1') }
        pretty('Build date', now)
        pretty('Current time', now)
        pretty('Time zone', TimeZone.default.ID)
        pretty('Connector version', '1.0.0')
        pretty('License information', 'stand-in, unlicensed')
        break
    case ['createProject', 'addSpace']:
        def key = options.project ?: options.space
        if (!key) fail('A key is required.')
        def file = itemFile(options.action == 'addSpace' ? 'space' : 'project', key)
        if (file.exists()) fail("${key} already exists.")
        file.text = options.name ?: key
        println "${options.action == 'addSpace' ? 'Space' : 'Project'} ${key} created with name: ${file.text}"
        break
    case ['deleteProject', 'removeSpace']:
        def kind = options.action == 'removeSpace' ? 'space' : 'project'
        needItem(kind, options[kind]).delete()
        println "${kind.capitalize()} ${options[kind]} removed."
        break
    case 'addPermissions':
        def file = needItem('space', options.space)
        new File(file.path + '.permissions') << "${options.group}: ${options.permissions}\n"
        println "Permissions ${options.permissions} added for group ${options.group} to space ${options.space}."
        break
    case 'addAddon':
        itemFile('addon', options.addon).text = options.addon
        println "Add-on ${options.addon} installed."
        break
    case 'getAddon':
        needItem('addon', options.addon)
        pretty('Key', options.addon); pretty('Enabled', 'Yes')
        break
    case ['addPage', 'storePage']:
        needItem('space', options.space)
        itemFile('page', options.space + '-' + options.title).text = options.markup == 'wiki' ? toStorage(options.content ?: '') : options.content ?: ''
        println "Page ${options.title} added to space ${options.space}."
        break
    case 'getPage':
        def file = needItem('page', options.space && options.title ? options.space + '-' + options.title : null)
        // The page id is a hash of the file name, so it is the same for a given space and title.
        // Confluence assigns its own page ids, which don't follow the title.
        pretty('Page id', Math.abs(file.name.hashCode())); pretty('Title', options.title); pretty('Space key', options.space)
        pretty('Version', '1'); pretty('URL', "http://localhost:8090/confluence/display/${options.space}/${options.title.replace(' ', '+')}")
        pretty('Is home page', 'No'); pretty('Status', 'current')
        break
    case 'convertToStorageFormat':
        println toStorage(options.content ?: options.text ?: (options.file ? new File(options.file).text : ''))
        break
    case 'render':
        def page = needItem('page', options.space && options.title ? options.space + '-' + options.title : null)
        def file = new File(options.file ?: fail('A file is required.'))
        file.absoluteFile.parentFile.mkdirs()
        file.text = stub.render(page.text) { name, parameters -> StubState.macroContent(name, parameters) } + '\n'
        println "Page ${options.title} rendered to ${file}."
        break
    case ['getUser', 'getChannel']:
        def name = options.user ?: options.channel ?: fail('A name is required.')
        // The id is the name upper-cased with non-word characters dropped, so anna gives UANNA.
        // Slack assigns its own ids, which don't follow the name.
        println "${options.action == 'getUser' ? 'User' : 'Channel'} ${name} has id ${(options.action == 'getUser' ? 'U' : 'C') + name.toUpperCase().replaceAll(/\W/, '')}"
        break
    default:
        fail("Action ${options.action} is not known.")
}
