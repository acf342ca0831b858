/*
 * Exercises Gint, Parallel, Helper and the product subclasses of Gint by running real shell
 * commands and stubs/cli, which keeps product state as files in a temporary folder. Each test
 * builds its objects on the shared GantBinding, or on a fresh one carrying cli and name, and on
 * the log map. The log's message closure turns each report into a 'tag: text' string in messages.
 * Assertions check both return values and the text that was reported.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding
import org.junit.Test

class GintTest {
    /**
     * JUnit 4 makes a new instance for each test method, so messages and binding start empty in
     * every test.
     */
    List messages = []
    GantBinding binding = newBinding([:])
    /**
     * toString() turns the GString into a String: a GString never equals a String, and the
     * contains checks below compare against String literals.
     */
    Map log = [message: { tag, text -> messages << "${tag}: ${text}".toString() }]

    GantBinding newBinding(Map variables) {
        def binding = new GantBinding()
        variables.each { binding.setVariable(it.key, it.value) }
        binding
    }

    // The stand-in product client keeping its state in the given folder
    String stubCli(File state, product) {
        "${new File('stubs/cli').absolutePath} --state ${state} --product ${product}".toString()
    }

    @Test
    void commandListStopsAtFailureUnlessContinueOnError() {
        def parallel = new Parallel(binding, log)
        // The list stops at the failing 'false', so the exit code is 1 and 'echo two' never
        // prints. With true as the third argument, the run carries on past the failure and ends
        // with 0.
        def p = parallel.shell(['echo one', 'false', 'echo two'])
        assert p.end(false) == 1 && p.getOutList() == ['one']
        p = parallel.shell([:], ['echo one', 'false', 'echo two'], true)
        assert p.end(false) == 0 && p.getOutList() == ['one', 'two']
        def both = File.createTempFile('gint', '.out')
        // Both streams go to one file. 3000 loops each write one out line and one err line, so the
        // count of matching lines reaches 6000 only when no line is lost.
        parallel.shell([outFile: both.path, errorFile: both.path], 'for i in $(seq 3000); do echo out$i; echo err$i >&2; done').end(false)
        assert both.readLines().findAll { it ==~ /(out|err)\d+/ }.size() == 6000
        both.delete()
    }

    @Test
    void commandListOverSshToLocalhost() {
        def p = new Parallel(binding, log).ssh([:], ['echo one', 'false', 'echo two'], 'localhost', false, false)
        assert p.end(false) == 1 && p.getOutList() == ['one']
        p = new Parallel(binding, log).ssh([:], ['echo one', 'false', 'echo two'], 'localhost', true, false)
        assert p.end(false) == 0 && p.getOutList() == ['one', 'two']
    }

    @Test
    void helperValuesForCallers() {
        def helper = new Helper(binding)
        // Parts are compared as numbers, so 7 < 1000 makes 7.19.0 the smaller, though as text '7'
        // sorts after '1'. Below, '6.0' against '6' is expected to count as equal or greater.
        assert !helper.compareSeparatedGreaterThanOrEqual('7.19.0', '1000')
        assert helper.compareSeparatedGreaterThanOrEqual('1000.0.0', '7.19.0')
        assert helper.compareSeparatedGreaterThanOrEqual('6.0', '6')
        def text = 'Build . . . . : 12\nBuild date  . : 2020\nuser id . . . : U1'
        // Labels match without regard to case and across the dot leaders. 'build' finds the value
        // 12, not the build date, and 'user' finds nothing because the label is 'user id'.
        assert helper.getPrettyFormatValue(text, 'build') == '12'
        assert helper.getPrettyFormatValue(text, 'Build Date') == '2020'
        assert helper.getPrettyFormatValue(text, 'user') == null
        // Each element is wrapped in the quote character, and an embedded quote gets the escape
        // character before it, so b'c becomes 'b\'c'.
        assert helper.listToSeparatedString(['a', "b'c"], ', ', "'", '\\') == "'a', 'b\\'c'"
        assert helper.listToSeparatedString(list: [1, 2], separator: '\n') == '1\n2'
    }

    @Test
    void runReportsSuccessFailureSkipsDependentsAndTearsDownLast() {
        def gint = new Gint(binding, log)
        gint.add(name: 'pass', cmd: 'echo hello', data: ['hello'], tearDown: 'cleanup')
        gint.add(name: 'fail', cmd: 'echo hello', data: ['goodbye'])
        gint.add(name: 'dependent', cmd: 'echo never', depends: 'fail')
        gint.add(name: 'cleanup', cmd: 'echo cleaned')
        def failure = null
        try { gint.run() } catch (Exception e) { failure = e }
        assert failure != null
        assert gint.findTestcase('pass').success && !gint.findTestcase('fail').success
        assert gint.findTestcase('dependent').skipped
        assert messages.any { it.contains('expected data: [goodbye], actual data: [hello]') }
        // The last success or error report names cleanup, so the tear-down ran after every other
        // testcase.
        assert messages.findAll { it.startsWith('success') || it.startsWith('error') }.last().contains('cleanup')
        assert messages.any { it.contains('1 successful') || it.contains('2 successful') }
    }

    @Test
    void parallelFlaggedTestcasesRunOnce() {
        def gint = new Gint(binding, log)
        gint.add(name: 'p1', cmd: 'echo p1', data: ['p1'], parallel: true)
        gint.add(name: 'p2', cmd: 'echo p2', data: ['p2'], parallel: true)
        gint.run()
        assert messages.count('success: p1') == 1 && messages.count('success: p2') == 1
    }

    @Test
    void stopOnFailSkipsTheRestAndRetryRerunsCommand() {
        def counter = File.createTempFile('gint', '.count')
        def gint = new Gint(binding, log)
        // Each try appends a line to the counter file and succeeds only when the file holds 3 or
        // more lines. The first run sees 1 line and the first retry sees 2. The second retry sees
        // 3, so retry: 2 is just enough.
        gint.add(name: 'retried', cmd: "echo x >> ${counter}; test \$(wc -l < ${counter}) -ge 3", retry: 2)
        gint.add(name: 'stop', cmd: 'false', stopOnFail: true)
        gint.add(name: 'after', cmd: 'true')
        try { gint.run() } catch (Exception ignore) {}
        assert gint.findTestcase('retried').success
        assert gint.findTestcase('after').skipped
        counter.delete()
    }

    @Test
    void productServerInfoAndBuildersThroughStubCli() {
        def state = File.createTempDir()
        def cli = { product -> stubCli(state, product) }
        ['bitbucket', 'confluence', 'crucible', 'hipchat', 'servicedesk', 'slack'].each { product ->
            def gintClass = [bitbucket: GintForBitbucket, confluence: GintForConfluence, crucible: GintForCrucible, hipchat: GintForHipchat, servicedesk: GintForServiceDesk, slack: GintForSlack][product]
            def info = gintClass.newInstance(newBinding([cli: cli(product), name: 'Gint Test']), log).getServerInfo()
            assert info?.cli == cli(product)
            // For crucible the check is the Version line that stubs/cli prints, 4.8.0. For the
            // others a product value must be present.
            assert product == 'crucible' ? info.version == '4.8.0' : info.product
        }
        assert new GintForServiceDesk(binding, log).getServerInfo(null) == null
        assert messages.any { it.contains('servicedeskCli property is blank') }

        def bitbucket = new GintForBitbucket(newBinding([cli: cli('bitbucket'), name: 'Gint Test']), log)
        bitbucket.add(bitbucket.getCreateProjectTestcase())
        bitbucket.add(bitbucket.getDeleteProjectTestcase())
        // stubs/cli exits 1 after writing 'Remote error: project NOPE does not exist.' to its
        // error stream, and that text is expected among the error reports.
        bitbucket.add(name: 'missing', action: 'deleteProject', parameters: [project: 'NOPE'])
        bitbucket.setNoTearDown(false)
        try { bitbucket.run() } catch (Exception ignore) {}
        assert bitbucket.findTestcase('createProject').success && bitbucket.findTestcase('deleteProject').success
        assert !bitbucket.findTestcase('missing').success
        assert messages.contains('error: Remote error: project NOPE does not exist.')

        def confluence = new GintForConfluence(newBinding([cli: cli('confluence'), name: 'Gint Space']), log)
        confluence.add(confluence.getAddSpaceTestcase())
        confluence.add(confluence.getAddSpacePermissionsTestcase([:]))
        confluence.run()
        assert confluence.findTestcase('addSpace').success && confluence.findTestcase('addSpacePermissions').success
        assert confluence.convertToStorageFormat(content: 'h1. Title').contains('<h1>Title</h1>')
        state.deleteDir()
    }

    @Test
    void macroAndRenderTestcasesReadTheRenderedPageWithoutABrowser() {
        def state = File.createTempDir()
        def variables = [cli: stubCli(state, 'confluence'), name: 'MacroTest', output: new File(state, 'out').path]
        def confluence = new GintForConfluence(newBinding(variables), log)
        confluence.add(confluence.getAddSpaceTestcase())
        // A macro testcase is named after the macro plus ext: info, info-wrong and nosuchmacro.
        // With no browser helper, the text read back is the macro html that stubs/cli renders, as
        // the failure message below shows.
        confluence.add(macro: 'info', space: 'MacroTest', parameters: [title: 'Careful'], data: ['Careful'], depends: 'addSpace')
        confluence.add(macro: 'info', ext: '-wrong', space: 'MacroTest', parameters: [title: 'Careful'], data: ['Relaxed'], depends: 'addSpace')
        confluence.add(macro: 'nosuchmacro', space: 'MacroTest', depends: 'addSpace')
        confluence.add(render: 'info', ext: '-again', data: ['Careful'])
        try { confluence.run() } catch (Exception ignore) {}
        assert confluence.findTestcase('info').success && confluence.findTestcase('info-again').success
        assert messages.any { it.startsWith('error: info-wrong failed: expected data: [Relaxed], actual data: [<div id="webcontent-all"><h2>info</h2>') }
        assert messages.any { it.startsWith('error: nosuchmacro failed: fail data found:') && it.contains('<div class="error">Unknown macro: nosuchmacro</div>') }

        // Map plus map gives a new map, so the earlier variables stay as they were. The expected
        // cells are the row that the rendered macro table holds for title=Wiki.
        def wiki = new GintForConfluence(newBinding(variables + [wiki: true]), log)
        wiki.add(macro: 'info', ext: '-wiki', space: 'MacroTest', parameters: [title: 'Wiki'], data: ['<td>title</td><td>Wiki</td>'])
        wiki.run()
        state.deleteDir()
    }

    @Test
    void productLookupsAddonChecksAndClientErrors() {
        def state = File.createTempDir()
        def cli = { product -> stubCli(state, product) }
        def confluence = new GintForConfluence(newBinding([cli: cli('confluence'), name: 'Gint Space']), log)
        confluence.add(confluence.getAddSpaceTestcase())
        confluence.add(action: 'addPage', space: 'GintSpace', title: 'Home', parameters: [content: '<p>home</p>'])
        confluence.add(action: 'addAddon', parameters: [addon: 'gint.addon'])
        confluence.add(confluence.getCheckAddonTestcase(key: 'gint.addon'))
        confluence.add(confluence.getCheckAddonTestcase(key: 'missing.addon'))
        confluence.add(confluence.getRemoveSpaceTestcase())
        confluence.setNoTearDown(false)
        try { confluence.run() } catch (Exception ignore) {}
        assert confluence.findTestcase('removeSpace').isTearDown && confluence.findTestcase('removeSpace').success
        assert !new File(state, 'confluence/space-GintSpace').exists()
        assert confluence.findTestcase('checkAddon_gint.addon').success && !confluence.findTestcase('checkAddon_missing.addon').success
        assert messages.contains('error: Remote error: addon missing.addon does not exist.')
        def page = confluence.getPageInfo(space: 'GintSpace', title: 'Home')
        assert page.title == 'Home' && page.status == 'current' && page.baseUrl == 'http://localhost:8090/confluence'

        def slack = new GintForSlack(newBinding([cli: cli('slack')]), log)
        slack.add(name: 'user', action: 'getUser', parameters: [user: 'anna'])
        slack.run()
        // stubs/cli answers getUser anna with 'User anna has id UANNA', and searchForSlackId is
        // expected to pick UANNA out of that output.
        assert GintForSlack.searchForSlackId(slack.findTestcase('user').outData) == 'UANNA'
        // 'false' as the client exits 1 with no output, so verification fails, null comes back and
        // the error names the client.
        assert slack.getServerInfoWithVerify(cli: 'false') == null
        assert messages.contains('error: Token is not valid or server is not available. Cli: false')
        state.deleteDir()
    }
}
