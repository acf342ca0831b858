/*
 * The testcase runner that a Gant script drives. Testcases are maps added through add; run
 * executes them in level order through Parallel, compares their output with the expected data,
 * runs the tear-down testcases last and prints a summary. A failed run fails the Gant target.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

class Gint {
    protected GantBinding binding
    protected Helper helper
    protected Parallel parallel
    protected Closure message
    protected Closure cmdLogClosure
    protected Closure defaultCmdGenerator
    protected GintCmdGenerator gintCmdGenerator
    protected GintIm gintIm
    protected String constructName
    protected String testName
    protected boolean verbose
    protected boolean showFailDetail = true
    protected boolean noTearDown = false
    protected boolean stopOnFail = false
    protected List<Map> testcases = []
    protected List<String> failedMessages = []

    /**
     * The message closure and helper are taken from the parameters first, then from the binding
     * variables, and are kept only if they have the right type; otherwise the defaults are used.
     * The helper has to be set before testName and constructName are looked up through it.
     * testName falls back to the testName parameter and then to 'gint'. constructName falls back
     * to the name parameter and then to testName.
     */
    Gint(GantBinding binding, Map parameters = null) {
        this.binding = binding
        def message = parameters?.message ?: binding?.variables?.message
        this.message = message instanceof Closure ? message : Helper.getStandardMessageClosure()
        def helper = parameters?.helper ?: binding?.variables?.helper
        this.helper = helper instanceof Helper ? helper : new Helper(binding)
        parallel = new Parallel(binding, [message: this.message])
        testName = parameters?.testName ?: this.helper.getParameterValue('testName', 'gint')
        constructName = parameters?.name ?: this.helper.getParameterValue('name', testName)
        verbose = this.helper.isVerbose()
        cmdLogClosure = getCmdLogClosure('gint')
    }


    String getConstructName() { constructName }
    void setConstructName(name) { constructName = name?.toString() }
    String getTestName() { testName }
    boolean getVerbose() { verbose }
    void message(type, text) { message.call(type, text) }
    void setShowFailDetail(boolean value = true) { showFailDetail = value }
    void setNoTearDown(boolean value = true) { noTearDown = value }
    void setStopOnFail(boolean value = true) { stopOnFail = value }
    void setCmdLogClosure(Closure closure) { cmdLogClosure = closure }
    /**
     * The returned closure reads verbose only when it is called, so commands are logged only in
     * verbose mode. The product tag is fixed when the closure is built: getCmdLogClosure('jira')
     * logs 'jira: <cmd>' with the tag cmd.
     */
    Closure getCmdLogClosure(product) { return { cmd -> if (verbose) message('cmd', "${product}: ${cmd}") } }
    /**
     * Created on first use and cached, so every caller shares one generator built on this helper.
     */
    GintCmdGenerator getGintCmdGenerator() { gintCmdGenerator ?: (gintCmdGenerator = new GintCmdGenerator(helper)) }
    Closure getCmdGenerator() { defaultCmdGenerator }
    Map getServerInfo(def inCli = null) { null }

    /**
     * Every failure text is shown as an error. Only counted texts are kept, and a non-empty
     * failedMessages list at the end of run fails the target.
     */
    void addTestFailedMessage(text, boolean countAsFailure = true) {
        message('error', text)
        if (countAsFailure) failedMessages << text.toString()
    }

    /**
     * The failure is not counted here because report, which run calls right after runTestcase,
     * adds the counted message for the same testcase.
     */
    void handleError(Map testcase, error) {
        testcase.success = false
        addTestFailedMessage("Testcase ${testcase.name} failed with: ${error}", false)
    }

    /**
     * Names are compared as Strings, so a GString name still matches, and ext is appended to the
     * name: findTestcase('a', '-2') looks for 'a-2'. The first match wins. A miss returns null and
     * warns only when mustExist is set.
     */
    Map findTestcase(name, ext = '', boolean mustExist = true) {
        def testcase = testcases.find { it.name == "${name}${ext ?: ''}".toString() }
        if (testcase == null && mustExist) message('warning', "Testcase ${name}${ext ?: ''} not found.")
        return testcase
    }

    List readFileToList(File file, Map testcase) { file.readLines() }

    String getOutputFile(name, suffix) { helper.getOutputFile(name, suffix) }

    Closure getAddClosure() {
        // A null or blank name becomes the action, or else 'testcase' plus the testcase's position
        // counting itself, followed by ext in both cases. For example, a third add of [ext: '.x']
        // with no action is named 'testcase3.x'.
        return { testcase -> if (!helper.isNotBlank(testcase.name)) testcase.name = (testcase.action ?: 'testcase' + (testcases.size() + 1)) + (testcase.ext ?: '') }
    }

    /**
     * Naming runs before appending, so the generated number includes this testcase. Duplicate
     * names are not rejected.
     */
    void add(Map testcase) {
        getAddClosure().call(testcase)
        testcases << testcase
    }

    void add(Collection list) { list.each { add(it) } }

    protected void setOutData(testcase) {
        // An empty list stands in when there is no Parallel or no output, so the data checks
        // always have lines to scan.
        testcase.outData = testcase.parallel?.getOutList() ?: []
    }

    protected void logOutputAfterEnd(Map testcase, boolean ignoreFailure = false) {
        // Output is printed when verbose, or when the testcase failed and its failure is not
        // ignored. Nothing is printed if no command was started.
        if ((verbose || (!testcase.success && !ignoreFailure)) && testcase.parallel) {
            testcase.parallel.printOutList()
            testcase.parallel.printErrorList()
        }
    }

    // Expected data entries (Strings or Patterns) must each be found in some line of the output
    protected List missingData(Map testcase) {
        return helper.getAsCollection(testcase.data).findAll { expected -> !foundInOutput(testcase, expected) }
    }

    // Fail data entries (Strings or Patterns) found in some line of the output fail the testcase
    protected List foundFailData(Map testcase) {
        return helper.getAsCollection(testcase.failData).findAll { failure -> foundInOutput(testcase, failure) }
    }

    protected boolean foundInOutput(Map testcase, expected) {
        // A Pattern counts when it is found anywhere within a line, and any other value counts as
        // a substring. For example, 'OK' matches the line 'All OK'.
        return testcase.outData.any { line -> expected instanceof java.util.regex.Pattern ? line =~ expected : line.toString().contains(expected.toString()) }
    }

    protected void runTestcase(Map testcase) {
        // This is the pre-run IM check. It only applies when a GintIm already exists, which run
        // ensures for im testcases. A false answer fails the testcase without running it, and the
        // testcase is marked skipped when the answer asked for a skip.
        if (testcase.im && gintIm?.getResult(testcase, true) == false && getGintIm().getImHelper() != null) {
            testcase.success = false
            testcase.skipped = testcase.imResult?.skip == true
            return
        }
        def delay = testcase.wait ?: testcase.delay
        // wait takes precedence over delay. Both are in seconds and may be fractional: 1.5 sleeps
        // 1500 ms. Values that are not numbers are ignored.
        if (delay instanceof Number) sleep((long) (delay * 1000))
        // An Integer retry gives that many extra attempts, and any other truthy value gives one
        // extra. So retry: 2 means 3 attempts, retry: true means 2, and no retry means 1.
        int attempts = 1 + (testcase.retry instanceof Integer ? testcase.retry : (testcase.retry ? 1 : 0))
        // An after-run IM answer asking for a restart runs the testcase again and asks again
        for (boolean restart = true; restart; ) {
            for (int attempt = 1; attempt <= attempts; attempt++) {
                // An explicit cmd wins. Otherwise a generator is called on each attempt, and the
                // testcase's own generator is preferred over the default one.
                def cmd = testcase.cmd ?: (testcase.cmdGenerator ?: getCmdGenerator())?.call(testcase)
                cmdLogClosure?.call(cmd)
                try {
                    testcase.parallel = parallel.shell([message: message], cmd)
                    testcase.result = testcase.parallel.end(false)
                    setOutData(testcase)
                    testcase.missingData = missingData(testcase)
                    testcase.foundFailData = foundFailData(testcase)
                    // Success needs three things: the exit code equals expectedResult (0 when
                    // unset), no expected data is missing, and no fail data was found.
                    testcase.success = testcase.result == (testcase.expectedResult ?: 0) && testcase.missingData.isEmpty() && testcase.foundFailData.isEmpty()
                } catch (Throwable error) {
                    handleError(testcase, error)
                }
                // Without retryData, every failure is retried. With retryData, a retry happens
                // only if some output line contains it. If output is missing, for example because
                // the shell threw on the first attempt, there is no retry.
                def retryOn = testcase.retryData ? testcase.outData?.any { it.toString().contains(testcase.retryData.toString()) } : true
                if (testcase.success || !retryOn) break
            }
            restart = false
            // The after-run answer is combined with the run result by AND. A requested restart
            // clears the flag and imResult.after so the next question gets a fresh answer, and
            // then the whole attempt loop runs again.
            if (testcase.im && gintIm != null && getGintIm().getImHelper() != null) {
                boolean after = getGintIm().getResult(testcase, false)
                testcase.success = testcase.success && after
                restart = testcase.restartRequested == true
                if (restart) { testcase.restartRequested = false; testcase.imResult.after = null }
            }
        }
    }

    GintIm getGintIm() { gintIm ?: (gintIm = new GintIm(binding, this, [message: message, helper: helper])) }

    /**
     * The checks run in order: skipped, then success, then ignored failure. Only the last branch
     * counts a failure.
     */
    protected void report(Map testcase) {
        if (testcase.skipped) {
            message('skip', testcase.name)
        } else if (testcase.success) {
            message('success', "${testcase.name}${testcase.description ? ' (' + testcase.description + ')' : ''}")
        } else if (testcase.ignoreFailure) {
            message('info', "${testcase.name} failed, failure ignored")
        } else {
            // The exit-code part appears only when a result exists and differs from the expected
            // one. For example, result 1 with no expectedResult gives 'exit code 1, expected 0'.
            // Further parts are joined with '; '.
            def detail = testcase.result != null && testcase.result != (testcase.expectedResult ?: 0) ? "exit code ${testcase.result}, expected ${testcase.expectedResult ?: 0}" : ''
            if (testcase.missingData) detail += (detail ? '; ' : '') + "expected data: ${testcase.missingData}, actual data: ${testcase.outData}"
            if (testcase.foundFailData) detail += (detail ? '; ' : '') + "fail data found: ${testcase.foundFailData}, actual data: ${testcase.outData}"
            addTestFailedMessage("${testcase.name} failed${detail ? ': ' + detail : ''}")
        }
        logOutputAfterEnd(testcase, testcase.ignoreFailure == true)
    }

    // Runs all testcases, then the tear-down ones unless noTearDown, and fails the target on failure
    void run() {
        // Each tearDown value names another testcase, which is flagged isTearDown and so leaves
        // the normal pass. Unknown names are ignored without a warning.
        testcases.findAll { it.tearDown }.each { findTestcase(it.tearDown, '', false)?.isTearDown = true }
        // A refused IM login is reported by ImHelper; the im testcases then fail as not initialized
        if (testcases.any { it.im }) try { getGintIm().getImHelper() } catch (Exception e) { message('warning', "IM requests will fail: ${e}") }
        boolean stop = false
        // This sorts a filtered copy by level (0 when unset), so the testcases list keeps its add
        // order.
        def normal = testcases.findAll { !it.isTearDown }.sort { (it.level ?: 0) as Integer }
        // A testcase is skipped once a stop was set, or when any of its depends is missing or has
        // not succeeded, because null does not equal true. For example, 'b depends on [a]' is
        // reported when a failed. A testcase already flagged skipped stays skipped.
        def ready = { Map testcase ->
            def failedDepends = helper.getAsCollection(testcase.depends).findAll { findTestcase(it, '', false)?.success != true }
            if (stop || failedDepends) {
                testcase.skipped = true
                message('skip', "${testcase.name}" + (failedDepends ? " depends on ${failedDepends}" : ''))
            }
            !testcase.skipped
        }
        normal.each { testcase ->
            if (!ready(testcase)) return
            runTestcase(testcase)
            report(testcase)
            // A stop needs a counted failure, not a skip or an ignored failure, and stopOnFail set
            // either globally or on the testcase. After a stop, the later normal testcases are
            // skipped, but tear-downs still run.
            stop = stop || (!testcase.success && !testcase.skipped && !testcase.ignoreFailure && (stopOnFail || testcase.stopOnFail))
        }
        if (!noTearDown) {
            // Tear-downs run in reverse add order, without dependency or stop checks.
            testcases.findAll { it.isTearDown }.reverse().each { testcase -> runTestcase(testcase); report(testcase) }
        }
        // Tear-downs are left out of the counts when noTearDown is set. Ignored failures count as
        // failed here but not in failedMessages. For example, if a succeeds, b fails and c is
        // skipped, the summary reads '1 successful, 1 failed, 1 skipped'.
        def ran = testcases.findAll { !it.skipped && (!it.isTearDown || !noTearDown) }
        def succeeded = ran.count { it.success }
        message('summary', "${testName}: ${succeeded} successful, ${ran.size() - succeeded} failed, ${testcases.count { it.skipped }} skipped")
        if (failedMessages) {
            if (showFailDetail) failedMessages.each { message('failed', it) }
            // When an ant builder is bound, Ant's fail ends the target. Otherwise an exception
            // does, so run never returns normally after a counted failure.
            if (binding?.ant) binding.ant.fail(message: "${failedMessages.size()} testcase(s) failed")
            else throw new RuntimeException("${failedMessages.size()} testcase(s) failed")
        }
    }
}
