/*
 * Lets a test case pause for a person's answer over instant messaging before or after it runs, and
 * turns that answer into a pass or fail result. getResult normalizes the testcase's im setting
 * into entries, overlays each on the default response lists and calls matchResponse. matchResponse
 * sends a request, then polls a reply list that the message closure installed in getImHelper fills
 * as text arrives. Outcomes go into testcase.imResult (before, after, skip, responseList) and
 * testcase.restartRequested. The IM connection is built lazily on first use, and a failed setup is
 * not retried.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

public class GintIm {
    protected GantBinding binding = null
    protected Gint gint = null
    protected Closure message = null
    protected Helper helper = null
    /**
     * Untyped because it holds an ImHelper, null before setup or after a missing imConfig, or
     * false after a NoClassDefFoundError.
     */
    protected imHelper = null
    protected hasImFailed = false
    /**
     * Target of the message closure's appends; resetResponseList swaps it for the current
     * testcase's list, so replies land in testcase.imResult.responseList.
     */
    protected imMessageList = []
    /**
     * Defaults that every im entry is overlaid on, so an entry can replace any single list; the
     * keys also set the order of the help text in generateHelp.
     */
    protected responses = [
        successResponses: ['success', 's', 'yes', 'y', 'true'],
        failResponses: ['fail', 'f', 'no', 'n', 'false'],
        waitResponses: ['wait'],
        skipResponses: ['skip'],
        restartResponses: ['restart']
    ]
    protected final IM_DEFAULT_TIMEOUT = 60
    protected final IM_DEFAULT_RETRY = 3

    GintIm(GantBinding binding, Gint gint, Map parameters) {
        this.binding = binding
        this.gint = gint

        // Explicit parameters win over binding variables, and a non-Closure value falls back to
        // the standard message closure.
        def message = parameters?.message ?: binding?.variables?.message
        this.message = message instanceof Closure ? message : Helper.getStandardMessageClosure()

        def helper = parameters?.helper ?: binding?.variables?.helper
        this.helper = helper instanceof Helper ? helper : new Helper(binding)
    }


    GintIm(GantBinding binding, Gint gint) {
        this(binding, gint, null)
    }


    boolean getVerbose() { gint.getVerbose() }


    void setResponses(Map responses) {
        this.responses = responses
    }


    Map getResponses() {
        return responses
    }


    ImHelper getImHelper() {
        if (imHelper == null) {
            if (!hasImFailed) {
                if (binding.variables.containsKey('imConfig')) {
                    def config = helper.getParameterValue('imConfig')
                    config.'throw' = true
                    // Each incoming text is appended to the current reply list and also echoed as
                    // a 'response' message; a failed append is reported as an error but the echo
                    // still happens.
                    config.messageClosure = { text ->
                        try {
                            imMessageList << text
                        } catch (e) {
                            message('error', e.toString())
                        }
                        message('response', text)
                    }
                    imHelper = new ImHelper()

                    try {
                        imHelper.initializeConnection(config)
                    } catch (NoClassDefFoundError e) {
                        imHelper = false
                        message('warning', 'IM requested, but dependent jars are not on classpath. IM requests are disabled.')
                    }
                } else {
                    message('warning', 'IM requested, but imConfig property is not set. IM requests are disabled.')
                }
            }
            // Stays true only when imConfig was missing; the false marker from a missing jar
            // leaves this false, yet still blocks another setup because it is not null.
            hasImFailed = imHelper == null
        }
        // The false marker is turned into null, so callers only test for null.
        return imHelper ? imHelper : null // Return null if imHelper is false or null
    }


    // Determines result for IM configured test.
    protected boolean getResult(Map testcase, boolean before) {
        // With no IM available the whole check returns false without touching the testcase.
        def result = getImHelper() != null
        if (result) {
            if (!(testcase.imResult instanceof Map)) {
                testcase.imResult = [:]
            }

            // Send an empty message before the request
            getImHelper().send('')
            sleep(1000)

            def im = testcase.im
            // true means one entry using all defaults, and a single value is wrapped into a list;
            // non-Map elements are skipped.
            if (im == true) {
                im = [[:]]
            } else if (!(im instanceof List || im instanceof Set)) {
                im = [im]
            }

            im.each { tempEntry ->
                if (tempEntry instanceof Map) {
                    def entry = getResponses() + tempEntry
                    // An explicit truthy before wins; otherwise an entry belongs to the before
                    // phase unless after == true. Example: [:] is before only, [after: true] is
                    // after only, [before: true, after: true] is both.
                    def entryBefore = entry.before ?: entry.after != true
                    if (entryBefore && before) {
                        // Once a phase has recorded false, later entries of that phase are not
                        // asked, so the first failure decides it.
                        if (testcase.imResult.before != false) {
                            result = matchResponse(testcase, entry, before)
                            testcase.imResult.before = result
                        }
                    } else if (entry.after && !before) {
                        if (testcase.imResult.after != false) {
                            // A Boolean condition limits the question to runs whose success
                            // matches it; condition: false asks only after a failed run.
                            if (!(entry.condition instanceof Boolean) || testcase.success == entry.condition) {
                                result = matchResponse(testcase, entry, before)
                                testcase.imResult.after = result
                            }
                        }
                    }
                } else if (getVerbose()) {
                    message('warning', "IM entry must be a Map. Ignore entry: $tempEntry")
                }
            }
        }
        return result
    }


    /**
     * Synchronized on this instance, so only one request at a time resets and reads the shared
     * reply list.
     */
    protected synchronized boolean matchResponse(Map testcase, Map entry, boolean before) {
        def result = true
        def sendParameters = [content: generateContent(testcase, entry, before) + generateHelp(entry, before), subject: entry.subject]
        def validResponse = false
        def wait = false
        def needWaitMessage = false
        def retryCount = 0
        // A non-negative Integer is used as given, false means no retries, and anything else gives
        // the default of 3.
        def retryLimit = entry.retry instanceof Integer && entry.retry >= 0 ? entry.retry : (entry.retry == false ? 0 : IM_DEFAULT_RETRY)
        // A negative Integer timeout becomes Integer.MAX_VALUE seconds, and a missing or
        // non-Integer one gives 60.
        def timeout = entry.timeout instanceof Integer ? (entry.timeout >= 0 ? entry.timeout : Integer.MAX_VALUE) : IM_DEFAULT_TIMEOUT
        // Cleared before sending so replies to an earlier request are not counted.
        resetResponseList(testcase)
        def goodSend = getImHelper().send(sendParameters)
        def start = System.currentTimeMillis()

        def elapsedSeconds = 0
        while (goodSend) { // Wait for response
            sleep(1000)
            def responseReceived = false
            // Each poll rescans the whole list from its start and stops at the first valid reply.
            for (response in testcase.imResult.responseList) {
                responseReceived = true
                response = response?.trim()

                // A reply arriving after 'wait' restarts the timeout clock.
                if (wait) {
                    start = System.currentTimeMillis()
                }
                wait = false

                if (response in entry.waitResponses) {
                    wait = true
                    needWaitMessage = true
                    retryCount = 0
                } else if (before && response in entry.skipResponses) {
                    validResponse = true
                    result = false // technically skipped, so not successful
                    testcase.imResult.skip = true
                } else if (!before && response in entry.restartResponses) {
                    validResponse = true
                    result = false // technically restart requested, so not successful
                    testcase.restartRequested = true
                } else {
                    // A reply found in both the success and fail lists counts as a fail; one in
                    // neither is invalid.
                    result = response in entry.successResponses && !(response in entry.failResponses)
                    validResponse = result || response in entry.failResponses
                }

                if (validResponse) {
                    break
                }
            }

            // Groovy division gives a decimal here, so 60500 ms is 60.5 seconds and exceeds a 60
            // second timeout.
            elapsedSeconds = (System.currentTimeMillis() - start) / 1000

            if (helper.isDebug()) {
                message('debug', "wait: ${wait}, timeout: ${timeout}, retryCount: ${retryCount}, retryLimit: ${retryLimit}, valid: ${validResponse}, received: ${responseReceived}")
            }

            // While wait is set, neither a timeout nor the loop's exit applies; the loop keeps
            // polling until another reply arrives.
            if (!wait && (validResponse || elapsedSeconds > timeout)) {
                break
            }

            // After a wait reply the list is emptied, so wait stays true on later polls until a
            // new reply clears it.
            if (needWaitMessage) {
                needWaitMessage = false
                resetResponseList(testcase)
                goodSend = getImHelper().send(content: 'Waiting ...')
            }

            // An invalid reply makes the request be resent, up to retryLimit times. With a limit
            // of 3, the fourth invalid reply ends the loop.
            if (!wait && responseReceived && !validResponse) {
                //last response was invalid.
                if (retryCount < retryLimit) {
                    resetResponseList(testcase)
                    goodSend = getImHelper().send(content: 'Invalid response. Try again.')
                    goodSend = goodSend && getImHelper().send(sendParameters)
                    retryCount++
                } else {
                    break
                }
            }
        }

        if (goodSend && !validResponse) {
            def content = "Response timeout. A valid response was required in ${timeout} seconds."
            // Used when the loop ended on an invalid reply past the retry limit, not on the timeout.
            if (retryCount >= retryLimit && elapsedSeconds <= timeout) {
                content = "Too many invalid responses. You are only allowed to retry ${retryLimit} times."
            }
            getImHelper().send(sendParameters + [content: content])
        }

        if (goodSend && testcase.restartRequested) {
            getImHelper().send(sendParameters + [content: "Testcase ${testcase.name} will be restarted."])
        }

        if (helper.isDebug()) {
            message('debug', "match im result: ${result}, validResponse: ${validResponse}, elapsed: ${elapsedSeconds}, timeout: ${timeout}")
        }

        // Only allow result when the result is success and a valid response is given.
        result = goodSend && result && validResponse

        return result
    }


    protected void resetResponseList(Map testcase) {
        testcase.imResult.responseList = new java.util.concurrent.CopyOnWriteArrayList()
        // Sharing one list object lets closure appends show up directly in the testcase's
        // imResult; the copy-on-write list lets the listener thread append while the poll loop reads.
        imMessageList = testcase.imResult.responseList
    }


    protected String generateContent(Map testcase, Map entry, boolean before) {
        // request text, unless the entry provides its own content
        return entry.content ?: "Testcase ${testcase.name}${testcase.description ? ' (' + testcase.description + ')' : ''} from test ${gint.getTestName()} is requesting a response " + (before ? 'before running' : 'after running with result: ' + (testcase.success ? 'success' : 'fail')) + '.'
    }


    protected String generateHelp(Map entry, boolean before) {
        def result = new StringBuilder()
        // The leading space separates the help from the request text it is appended to.
        result.append(' ')

        // help text: the entry's own help, or the accepted responses for each field
        if (entry.help instanceof String || entry.help instanceof GString) {
            result.append(entry.help)
        } else if (entry.help != false) {
            def comma = '   '
            // With the default lists before running, this gives three spaces and then
            // successResponses, failResponses, waitResponses and skipResponses; restartResponses
            // is shown only after running and skipResponses only before. help: false leaves just
            // the single space.
            getResponses().each { field, ignore ->
                if (entry[field] && (before && field != 'restartResponses' || !before && field != 'skipResponses')) {
                    result.append("${comma}${field}: ${entry[field]}")
                    comma = ', '
                }
            }
        }
        return result.toString()
    }

    // Determines result for IM configured test before any action.
    protected boolean getResult(Map testcase) {
        // Used when no phase is given, so it checks the before phase.
        return getResult(testcase, true)
    }
}
