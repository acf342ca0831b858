/*
 * Drives SeleniumHelperForConfluence in a real browser against stubs/WikiServer.groovy, which runs
 * as a separate JVM on a free port. Class setup does three things in turn. It starts the server,
 * seeds a TEST space, a weather add-on and a Start page through stubs/cli, and creates the helper.
 * It then waits until the page is served. Class teardown quits the browser, stops the server and
 * deletes the state folder. All tests share that server, browser and message list, so whatever one
 * test saves to Start page stays there for the tests after it.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

// Needs Debian's chromium and chromium-driver; runs stubs/WikiServer.groovy and stubs/cli on a fresh state folder
class SeleniumHelperTest {
    static File state = File.createTempDir()
    /**
     * Port 0 lets the system pick a free port. The socket closes at once so the wiki server can
     * bind that port.
     */
    static int port = new ServerSocket(0).withCloseable { it.localPort }
    static String cli = "${new File('stubs/cli').absolutePath} --state ${state} --product confluence".toString()
    static Process server
    static SeleniumHelperForConfluence selenium
    static List messages = []

    @BeforeClass
    static void startServerAndBrowser() {
        // stubs is added to the class path so that the server script finds StubState.
        server = ['java', '-cp', new File('target/classpath.txt').text.trim() + ':stubs', 'groovy.ui.GroovyMain', 'stubs/WikiServer.groovy', '--port', "${port}", '--state', state.path].execute()
        ["${cli} --action addSpace --space TEST --name Test", "${cli} --action addAddon --addon weather"].each { assert it.execute().waitFor() == 0 }
        // A list is used because String.execute splits on every space and would break the title
        // 'Start page' apart.
        assert (cli.tokenize(' ') + ['--action', 'addPage', '--space', 'TEST', '--title', 'Start page', '--content', '<p>Welcome</p>']).execute().waitFor() == 0
        System.setProperty('webdriver.chrome.driver', '/usr/bin/chromedriver')
        selenium = new SeleniumHelperForConfluence(new GantBinding(), [url: "http://localhost:${port}", cli: cli, browser: '/usr/bin/chromium', wait: 2,
            message: { tag, text -> messages << "${tag}: ${text}".toString() }])
        // Polls up to 100 times, 200 ms apart, which is about 20 s. curl -f exits nonzero on an
        // HTTP error, so the loop ends once the seeded page is served.
        for (int i = 0; i < 100 && !("curl -sf http://localhost:${port}/display/TEST/Start+page".execute().waitFor() == 0); i++) sleep(200)
    }

    @AfterClass
    static void stop() {
        selenium.quit()
        server.destroy()
        state.deleteDir()
    }

    String textarea() { selenium.findElement(id: 'wysiwygTextarea').getAttribute('value') }

    void save() { selenium.findAndClickElement(id: 'rte-button-publish'); selenium.delay() }

    @Test
    void openEditSaveAndReadTable() {
        selenium.gotoPage(space: 'TEST', title: 'Start page')
        assert selenium.findElement(id: 'main-content').text == 'Welcome'
        selenium.gotoPageEdit(space: 'TEST', title: 'Start page')
        selenium.rteInsertMenuItem(text: 'Table')
        assert textarea().contains('<table>')
        save()
        // The Table item of the server's insert menu appends a one-column table, so its rows read
        // back as Heading and Cell.
        assert selenium.getTableOnPage(space: 'TEST', title: 'Start page') == [['Heading'], ['Cell']]
    }

    @Test
    void cancelEditDiscardsChanges() {
        selenium.gotoPageEdit(space: 'TEST', title: 'Start page')
        selenium.findElement(id: 'wysiwygTextarea').sendKeys('<p>Draft</p>')
        // The textarea now differs from what was loaded, so the server's page shows its discard
        // prompt. The helper is expected to end back on the page view with the draft dropped.
        selenium.cancelEdit()
        selenium.delay()
        assert selenium.getDriver().currentUrl.endsWith('/display/TEST/Start+page')
        assert !selenium.findElement(id: 'main-content').text.contains('Draft')
    }

    @Test
    void macroBrowserSearchCategoryInsertAndFrame() {
        selenium.gotoMacro(space: 'TEST', title: 'Start page', macro: 'toc')
        assert selenium.findElement(id: 'macro-details-title', visible: true).text == 'toc'
        selenium.cancelMacroEdit()
        assert selenium.findElement(id: 'macro-browser', visible: true, verbose: false) == null
        selenium.gotoMacroBrowser()
        // The server's search matches on name and title, so 'gal' hits gallery but not toc, whose
        // title is Table of Contents.
        selenium.progresiveSearchInMacroBrowser(text: 'gal')
        assert selenium.findMacroBrowserMacro(macro: 'gallery') && selenium.findMacroBrowserMacro(macro: 'toc') == null
        selenium.gotoMacroBrowserCategory(category: 'Visuals & Images')
        selenium.gotoMacroBrowserMacro(category: 'Visuals & Images', macro: 'gallery')
        selenium.findAndClickElement(id: 'macro-details-insert')
        selenium.gotoMacroBrowser()
        selenium.gotoMacroBrowserCategory(category: 'External Content')
        // weather was installed as an add-on, which the server lists under External Content.
        selenium.gotoMacroBrowserMacro(category: 'External Content', macro: 'weather')
        selenium.findAndClickElement(id: 'macro-details-insert')
        assert textarea().endsWith('<ac:structured-macro ac:name="gallery"></ac:structured-macro><ac:structured-macro ac:name="weather"></ac:structured-macro>')
        save()
        assert selenium.switchToConnectMacroFrame(macro: 'weather', screenshot: false) != null
        assert selenium.findElement(id: 'webcontent-all').text.startsWith('weather')
        selenium.getDriver().switchTo().defaultContent()
        // The inserted macros have no parameters, so the frame's table holds only its header row.
        assert selenium.getTableOnPage(space: 'TEST', title: 'Start page', frame: 'macro-frame-1') == [['Parameter', 'Value']]
    }

    @Test
    void missingElementsAndPagesReportFailure() {
        selenium.gotoPage(space: 'TEST', title: 'Start page')
        assert selenium.findElement(id: 'no-such-element') == null
        assert messages.any { it.startsWith('warning: Element not found') && it.contains('no-such-element') }
        // toc is not on the page, so no frame is found. Either error text is accepted.
        assert selenium.switchToConnectMacroFrame(macro: 'toc', screenshot: false) == null
        assert messages.contains('error: Not found element: data-macro-name. Macro toc not found. No rendered data available.') ||
            messages.any { it.startsWith('error: Not found element: iframe') }
        def failure = null
        try { selenium.gotoPageEdit(space: 'TEST', title: 'No such page') } catch (AssertionError e) { failure = e }
        assert failure != null
    }

    @Test
    void macroTestcaseReadsItsRenderedFrame() {
        def binding = new GantBinding()
        binding.setVariable('cli', cli)
        def confluence = new GintForConfluence(binding, [message: { tag, text -> messages << "${tag}: ${text}".toString() }, name: 'Test'])
        confluence.setSeleniumHelper(selenium)
        // With the browser helper set, the testcase is expected to read the rendered frame, where
        // the city parameter appears as a <td>Oslo</td> cell. The -wrong testcase looks for Bergen
        // and fails.
        confluence.add(macro: 'weather', space: 'TEST', parameters: [city: 'Oslo'], data: ['<td>Oslo</td>'])
        confluence.add(macro: 'weather', ext: '-wrong', space: 'TEST', parameters: [city: 'Oslo'], data: ['<td>Bergen</td>'])
        try { confluence.run() } catch (Exception ignore) {}
        assert confluence.findTestcase('weather').success && !confluence.findTestcase('weather-wrong').success
    }
}
