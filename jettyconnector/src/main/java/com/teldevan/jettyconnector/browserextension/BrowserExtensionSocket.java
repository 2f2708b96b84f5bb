/*
 * Listens on one browser-extension WebSocket connection and keeps its session so the handler can
 * push "reload" to it. "getLog:<id>" replies with that request's log text. "openFile:" messages
 * are forwarded to EclipseConnector.socket. Anything else is reported as unknown. Binary frames
 * and close events are ignored.
 */
package com.teldevan.jettyconnector.browserextension;

import com.teldevan.jettyconnector.EclipseConnector;
import com.teldevan.jettyconnector.JettyServer;

import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class BrowserExtensionSocket implements WebSocketListener {

	/**
	 * Null until onWebSocketConnect; package-private so BrowserExtensionHandler can send through
	 * it.
	 */
	Session session;

	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int len) {
		
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		
	}

	@Override
	public void onWebSocketConnect(Session session) {
		this.session = session;
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		if (cause instanceof SocketTimeoutException || cause instanceof ClosedChannelException) {
			// timeouts and closed connections are expected, nothing to report
		} else {
			cause.printStackTrace();
		}
	}

	@Override
	public void onWebSocketText(String message) {
		try {
			JettyServer.out.println(message);
			if (message.startsWith("getLog:")) {
				// "getLog:42" gives id 42; a non-numeric id throws NumberFormatException, which is
				// caught below.
				long requestId = Long.parseLong(message.substring("getLog:".length()));
				String context = EclipseConnector.requestIdContexts.get(requestId);
				// Replies with the context buffer, then "<BR>" and the request buffer if that
				// exists; otherwise the request buffer alone. Nothing is sent when both are null.
				String responseMessage = BrowserExtensionHandler.contextMessages.get(context);
				if (responseMessage == null) {
					responseMessage = BrowserExtensionHandler.messages.get(requestId);
				} else {
					if (BrowserExtensionHandler.messages.get(requestId) != null)
						responseMessage += "<BR>" + BrowserExtensionHandler.messages.get(requestId);
				}
				if (responseMessage != null)
					session.getRemote().sendString(responseMessage);
			} else if (message.startsWith("openFile:")) {
				// Forwards the whole message, prefix included, as one CRLF-terminated line in the
				// platform default charset.
				EclipseConnector.socket.getOutputStream().write((message + "\r\n").getBytes());
			} else {
				JettyServer.err.println("Unknown message:" + message);
			}
		} catch (Throwable e) {
			// Any failure is printed to JettyServer.err and the connection stays open.
			e.printStackTrace(JettyServer.err);
		}
	}

}
