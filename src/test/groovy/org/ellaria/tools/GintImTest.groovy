package org.ellaria.tools

import org.codehaus.gant.GantBinding
import org.jivesoftware.smack.ChatManagerListener
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.MessageListener
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.XMPPConnection
import org.junit.Test

// Needs the prosody server that .ci/run starts, with the accounts gint and answer (password gint)
class GintImTest {
    List messages = []
    Map log = [message: { tag, text -> messages << "${tag}: ${text}".toString() }]

    Gint runImTestcases(Map imConfig) {
        def binding = new GantBinding()
        if (imConfig) binding.setVariable('imConfig', imConfig)
        def gint = new Gint(binding, log)
        gint.add(name: 'yesCase', cmd: 'true', im: true)
        gint.add(name: 'noCase', cmd: 'true', im: [after: true, retry: false])
        try { gint.run() } catch (Exception ignore) {}
        gint
    }

    @Test
    void answersOverXmppDecideTheResults() {
        def answerer = new XMPPConnection(new ConnectionConfiguration('localhost', 5222))
        answerer.connect()
        SASLAuthentication.supportSASLMechanism('PLAIN', 0)
        answerer.login('answer', 'gint')
        List received = Collections.synchronizedList([])
        answerer.getChatManager().addChatListener({ chat, createdLocally ->
            chat.addMessageListener({ replyChat, message ->
                if (message.body) {
                    received << message.body
                    if (message.body.startsWith('Testcase yesCase ')) replyChat.sendMessage('yes')
                    if (message.body.startsWith('Testcase noCase ')) replyChat.sendMessage('no')
                }
            } as MessageListener)
        } as ChatManagerListener)
        try {
            def gint = runImTestcases(userName: 'gint', userPassword: 'gint', host: 'localhost', to: 'answer@localhost')
            assert gint.findTestcase('yesCase').success && !gint.findTestcase('noCase').success
            assert received.any { it.startsWith('Testcase yesCase from test gint is requesting a response before running.') }
            assert received.any { it.startsWith('Testcase noCase from test gint is requesting a response after running with result: success.') }
            assert messages.contains('response: no')
        } finally {
            answerer.disconnect()
        }
    }

    @Test
    void missingImConfigOrRefusedLogin() {
        def gint = runImTestcases(null)
        assert messages.contains('warning: IM requested, but imConfig property is not set. IM requests are disabled.')
        assert gint.findTestcase('yesCase').success && gint.findTestcase('noCase').success
        gint = runImTestcases(userName: 'gint', userPassword: 'wrong', host: 'localhost', to: 'answer@localhost')
        assert messages.any { it.startsWith('warning: IM requests will fail:') }
        assert !gint.findTestcase('yesCase').success
    }
}
