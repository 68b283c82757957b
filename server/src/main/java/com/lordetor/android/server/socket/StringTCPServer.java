/*
 * Starts a MINA TCP listener on port 7070 from its own thread. The listener decodes incoming bytes
 * into strings and passes them to a fresh relay handler, so TCP clients share a session list only
 * with each other.
 */
package com.lordetor.android.server.socket;

import com.lordetor.android.server.socket.codec.StringProtocolCodecFactory;

import java.net.InetSocketAddress;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringTCPServer extends Thread {

	private final Logger logger = LoggerFactory.getLogger("SERVER");
	
	@Override
	public void run() {
		try {
			logger.debug("TCP Server Starting... ");
			NioSocketAcceptor acceptor = new NioSocketAcceptor();
			
			acceptor.getFilterChain().addLast("codec", 
					new ProtocolCodecFilter(new StringProtocolCodecFactory()));
			
			acceptor.setHandler(new StringSessionHandler());
			// run ends after binding, while the acceptor's own threads keep serving. A bind
			// failure is only printed.
			acceptor.bind(new InetSocketAddress(7070));
			
			logger.debug("TCP Server Started! Port : 7070");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
