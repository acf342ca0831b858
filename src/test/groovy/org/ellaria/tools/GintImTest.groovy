/*
 * These tests run Gint on im testcases against a local XMPP server, where a second account answers
 * each request with scripted replies. runImTestcases builds a Gint on a fresh binding with a
 * message closure that records every message as 'tag: text'. The tests then assert on the testcase
 * flags, the summary and the request texts the answerer received. Every Gint is remembered so that
 * the After method can close its IM connection before the next test logs in. The scenarios are
 * yes/no decisions, a skip answer, a restart answer, missing IM configuration and a refused login.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding
import org.jivesoftware.smack.ChatManagerListener
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.MessageListener
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.XMPPConnection
import org.junit.After
import org.junit.Test

// Needs the prosody server that .ci/run starts, with the accounts gint and answer (password gint)
class GintImTest {
    List messages = []
    Map log = [message: { tag, text -> messages << "${tag}: ${text}".toString() }]

    Map imConfig = [userName: 'gint', userPassword: 'gint', host: 'localhost', to: 'answer@localhost']

    List<Gint> gints = []

    // A connection left open would be kicked by the next test's login of the same account
    @After
    void disconnect() {
        // Fields are read with .@ so that no getter runs, because getGintIm would create a GintIm
        // for a Gint that never used one.
        gints.each { it.@gintIm?.@imHelper?.@connection?.disconnect() }
    }

    /**
     * By default, yesCase asks before running, and noCase asks only after running, with no retry.
     * Exceptions from run are swallowed because run throws whenever a testcase fails, and the Gint
     * is returned so its testcases can be inspected.
     */
    Gint runImTestcases(Map imConfig, List testcases = [[name: 'yesCase', cmd: 'true', im: true], [name: 'noCase', cmd: 'true', im: [after: true, retry: false]]]) {
        def binding = new GantBinding()
        if (imConfig) binding.setVariable('imConfig', imConfig)
        def gint = new Gint(binding, log)
        gints << gint
        gint.add(testcases)
        try { gint.run() } catch (Exception ignore) {}
        gint
    }

    // The account answer replies to each request for a testcase with the next of its answers
    List answering(Map answers, Closure run) {
        def answerer = new XMPPConnection(new ConnectionConfiguration('localhost', 5222))
        answerer.connect()
        SASLAuthentication.supportSASLMechanism('PLAIN', 0)
        answerer.login('answer', 'gint')
        // The listener runs on the XMPP connection's thread, so received must be a synchronized
        // list.
        List received = Collections.synchronizedList([])
        answerer.getChatManager().addChatListener({ chat, createdLocally ->
            chat.addMessageListener({ replyChat, message ->
                if (message.body) {
                    received << message.body
                    // A request is matched to a testcase by the prefix 'Testcase <name> from'.
                    // Answers are consumed in order with remove(0), and no reply is sent once a
                    // list is empty.
                    def name = answers.keySet().find { message.body.startsWith("Testcase ${it} from".toString()) }
                    if (name && answers[name]) replyChat.sendMessage(answers[name].remove(0))
                }
            } as MessageListener)
        } as ChatManagerListener)
        try {
            run()
        } finally {
            // Disconnecting in finally frees the answer account even when run throws.
            answerer.disconnect()
        }
        received
    }

    @Test
    void answersOverXmppDecideTheResults() {
        def gint
        def received = answering(yesCase: ['yes'], noCase: ['no']) { gint = runImTestcases(imConfig) }
        // noCase fails even though its command succeeded, because its after-run answer was no.
        assert gint.findTestcase('yesCase').success && !gint.findTestcase('noCase').success
        assert received.any { it.startsWith('Testcase yesCase from test gint is requesting a response before running.') }
        assert received.any { it.startsWith('Testcase noCase from test gint is requesting a response after running with result: success.') }
        assert messages.contains('response: no')
    }

    @Test
    void skipAnswerSkipsWithoutFailing() {
        def gint
        answering(skipCase: ['skip']) { gint = runImTestcases(imConfig, [[name: 'skipCase', cmd: 'true', im: true]]) }
        assert gint.findTestcase('skipCase').skipped && messages.contains('skip: skipCase')
        assert messages.contains('summary: gint: 0 successful, 0 failed, 1 skipped') && !messages.any { it.startsWith('error') }
    }

    @Test
    void restartAnswerRunsTheTestcaseAgain() {
        // Each run appends one line, so two lines prove that the restart answer ran the command
        // again.
        def counter = File.createTempFile('gint', '.count')
        def gint
        def received = answering(again: ['restart', 'yes']) {
            gint = runImTestcases(imConfig, [[name: 'again', cmd: "echo x >> ${counter}", im: [after: true]]])
        }
        assert counter.readLines().size() == 2 && gint.findTestcase('again').success
        assert received.count { it.startsWith('Testcase again from test gint is requesting a response after running') } == 2
        counter.delete()
    }

    @Test
    void missingImConfigOrRefusedLogin() {
        // Without imConfig, only a warning appears and the im testcases run as plain ones.
        def gint = runImTestcases(null)
        assert messages.contains('warning: IM requested, but imConfig property is not set. IM requests are disabled.')
        assert gint.findTestcase('yesCase').success && gint.findTestcase('noCase').success
        // With a wrong password, the refused login only warns, and the im testcases then fail.
        gint = runImTestcases(imConfig + [userPassword: 'wrong'])
        assert messages.any { it.startsWith('warning: IM requests will fail:') }
        assert !gint.findTestcase('yesCase').success
        // A helper built after a refused login must still send, and its reply must arrive as
        // 'reply: received' within about 5 seconds (50 polls of 100 ms).
        def imHelper = new ImHelper(null, imConfig + [userPassword: 'wrong'] + log)
        answering(late: ['received']) {
            assert imHelper.send(imConfig + [content: 'Testcase late from a helper after a refused login'])
            for (int i = 0; i < 50 && !messages.contains('reply: received'); i++) sleep(100)
        }
        assert messages.contains('reply: received')
        imHelper.@connection.disconnect()
    }
}
