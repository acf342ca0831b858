/*
 * Sends and receives XMPP chat messages through Smack for Gant build scripts, reporting problems
 * through a message closure instead of failing unless a caller passes throw: true. The constructor
 * takes the message closure and Helper from the parameters or the binding, and connects
 * immediately when parameters are given. initializeConnection logs in and, if a recipient is
 * named, opens the first chat. getChat caches one chat per recipient in chats and falls back to
 * firstChat. send delivers through whichever chat getChat returns. sendIm builds a one-shot helper
 * that connects and sends with the same map.
 */
package org.ellaria.tools

import java.net.ConnectException

import org.codehaus.gant.GantBinding
import org.jivesoftware.smack.Chat
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.MessageListener
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.Message

/**
 * IM用のメソッド集です。
 * Smackを使用します。
 */
class ImHelper {
	
	/** binding */
	protected GantBinding binding
	/** Helper */
	protected Helper helper
	/** メッセージ出力用のクロージャ */
	protected Closure message
	
	/** 接続 */
	protected XMPPConnection connection
	/** 自動生成ChatのMap(key=to) */
	protected def chats = [:]
	/** 最初のChat */
	protected def firstChat
	/** ユーザ名 */
	protected def userName
	/** ユーザパスワード */
	protected def userPassword

	/** デフォルトポート */
	protected final def DEFAULT_PORT = 5222
	
	/**
	 * コンストラクタ
	 * @param binding バインディング
	 * @param parameters パラメータ
	 */
	ImHelper(GantBinding binding = null, Map parameters = null) {
		this.binding = binding
		
		// An explicit parameter wins over the binding variable, and a non-Closure value is
		// replaced by the standard closure.
		def message = parameters?.message ?: binding?.variables?.message
		this.message = message instanceof Closure ? message : Helper.getStandardMessageClosure()
		
		def helper = parameters?.helper ?: binding?.variables?.helper
		this.helper = helper instanceof Helper ? helper : new Helper(binding)
		
		// With no parameters nothing connects, so the first initializeChat or an explicit
		// initializeConnection call must open the connection before send can succeed.
		if (parameters != null) this.initializeConnection(parameters)
	}
	
	/**
	 * Chatを取得します。
	 * @param parameters パラメータ(toで対象とするユーザ名を指定します)
	 * @return Chat
	 */
	Chat getChat(Map parameters) {
		if (parameters?.to) {
			// A null result from initializeChat is stored as null, so the next call with the same
			// recipient tries to create the chat again.
			if (chats[parameters.to] == null) chats[parameters.to] = this.initializeChat(parameters)
			chats[parameters.to]
		} else if (firstChat) {
			firstChat
		} else {
			null
		}
	}

	/**
	 * コネクションを準備します。
	 * @param parameters パラメータ
	 * 			host ホスト名(省略時はlocalhost)
	 * 			port ポート(省略時は5222)
	 * 			service サービス名(通常、ホスト名と一緒)
	 * 			userName ユーザ名
	 * 			userPassword ユーザパスワード
	 * 			tls 暗号化通信を行うか(省略時はfalse)
	 * @return コネクションの準備ができたらtrue
	 */
	boolean initializeConnection(Map parameters) {
		def result = true
		// The same map is reused for chats and sends, so the error text drops userPassword before
		// printing the map.
		if (!parameters || !parameters.userName || !parameters.userPassword) {
			// パスワードはメッセージに含めない
			def errorMessage = "Missing required parameters (userName, userPassword) for initializing IM conversation: ${parameters?.findAll { it.key != 'userPassword' }}"
			if (parameters?.throw == true) throw new Exception(errorMessage)
			message('error', errorMessage)
			result = false
		} else {
			
			def host = parameters.host ?: 'localhost'
			def port = parameters.port ?: DEFAULT_PORT
			// Given service, the three-argument constructor sets the XMPP domain separately from
			// the host.
			def connConfig = parameters.service ?
					new ConnectionConfiguration(host, port, parameters.service) : new ConnectionConfiguration(host, port)
			if (parameters.tls == true) connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled)
			connection = new XMPPConnection(connConfig)
			Exception exception = null
			try {
				connection.connect()
				// This registers the PLAIN mechanism at preference 0 before login.
				SASLAuthentication.supportSASLMechanism("PLAIN", 0)
				connection.login(parameters.userName, parameters.userPassword)
			} catch (XMPPException e) {
				exception = e
			} catch (ConnectException e) {
				exception = e
			}
			
			if (exception != null) {
				def serviceMessage = parameters.service ? "${parameters.service} on " : ''
				message('error', "Could not establist a connection to ${serviceMessage}${host}:${port} with user ${parameters.userName}.")
				message('error', exception.toString())
				// The failed connection is closed and dropped, so a later chat connects again.
				connection.disconnect()
				connection = null
				if (parameters.throw == true) throw exception
				result = false
			} else {
				// getChat creates the chat here because connection is now set, and the result is
				// remembered as the default chat.
				if (parameters.to) firstChat = this.getChat(parameters)
			}
			
		}
		result
	}
	
	/**
	 * チャットを作成します。
	 * @param parameters パラメータ(to:宛先 messageClosure:メッセージ受領時のクロージャ、その他はコネクション参照)
	 */
	Chat initializeChat(Map parameters) {
		def chat = null
		if (parameters?.to == null) {
			// パスワードはメッセージに含めない
			def errorMessage = "Missing required parameters (to) for initializing IM chat: ${parameters?.findAll { it.key != 'userPassword' }}"
			if (parameters?.throw == true) throw new Exception(errorMessage)
			message('error', errorMessage)
		} else {
			// A chat requested before any connection reuses this map's userName and userPassword
			// to connect first.
			if (connection == null) {
				this.initializeConnection(parameters)
				// Connecting with a recipient already opened its chat, which is used instead of a second one.
				chat = chats[parameters.to]
			}
			if (connection && !chat) {
				def messageClosure = parameters.messageClosure instanceof Closure ?
					parameters.messageClosure : { text -> message('reply', text) }
				try {
					chat = connection.getChatManager().createChat(
							parameters.to,
							new MessageListener() {
								void processMessage(Chat localChat, Message msg) {
									try {
										// A closure taking two or more arguments receives the
										// whole packet and the chat, even when the body is null. A
										// one-argument closure receives only non-null body text.
										if (messageClosure.getMaximumNumberOfParameters() > 1) {
											messageClosure.call(msg, localChat)
										} else if (msg.getBody() != null) {
											messageClosure.call(msg.getBody())
										}
									} catch (Exception exception) {
										// Errors raised on Smack's listener side are only
										// reported, never rethrown.
										message('error', exception.toString())
									}
								}
							}
					)
				} catch (Exception exception) {
					if (parameters?.throw == true) throw exception
					message('error', exception.toString())
				}
			}
		}
		chat
		
	}
	
	/**
	 * Send message to a Jabber id
	 * @param Parameters. content Content to send is mandatory. 'to' should be defined in chat parameter
	 * 			Others: throw(true if catching exception is prohibited), subject(Subject)
	 */
	boolean send(Map parameters) {
		
		def result = false
		def errorMessage = ''
		def chat = this.getChat(parameters)
		
		if (chat) {
			try {
				// The message is addressed to the chat's participant, so a to key in parameters
				// matters only for choosing the chat.
				Message msg = new Message(chat.getParticipant(), Message.Type.chat)
				if (parameters.subject) msg.setSubject(parameters.subject)
				msg.setBody(parameters.content)
				chat.sendMessage(msg)
				result = true
			} catch (XMPPException exception) {
				if (parameters?.throw == true) throw exception
				message('error', exception.toString())
			}
		} else {
			errorMessage = 'IM not initialized.'
		}
		
		// When an XMPPException was caught, errorMessage is still empty here, so this reports or
		// throws an empty message.
		if (!result) {
			if (parameters?.throw == true) throw new Exception(errorMessage)
			message('error', errorMessage)
		} else if (helper.isVerbose()) {
			message('info', "IM sent to ${chat.getParticipant()}")
		}
		result
		
	}
	
	/**
	 * Send message to a Jabber user. Note that user id and password should be defined in advance.
	 * @param content Content to send
	 */
	boolean send(def content) { send([content: content]) }
	
	/**
	 * Send an Instant Message. Each time you create connection to server, so just send a message is not recommended.
	 * @param Parameters. content Content to send is mandatory.
	 */
	static boolean sendIm(Map parameters) {
		def imHelper = new ImHelper(null, parameters)
		try {
			imHelper.send(parameters)
		} finally {
			imHelper.connection?.disconnect()
		}
	}
	
}
