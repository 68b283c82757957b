/*
 * Starts a MINA UDP listener on port 7070 with the same string codec and its own relay handler, so
 * datagram peers are relayed only among themselves. UDP and TCP ports are separate, so sharing
 * 7070 with the TCP listener does not clash.
 */
package com.lordetor.android.server.socket;

import com.lordetor.android.server.socket.codec.StringProtocolCodecFactory;

import java.net.InetSocketAddress;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUDPServer extends Thread {

	private final Logger logger = LoggerFactory.getLogger("GPRS");
	
	@Override
	public void run() {
		try {
			logger.debug("UDP Server Starting... ");
			NioDatagramAcceptor acceptor = new NioDatagramAcceptor();
			
			acceptor.getFilterChain().addLast("codec", 
					new ProtocolCodecFilter(new StringProtocolCodecFactory()));
			
			DatagramSessionConfig dcfg = acceptor.getSessionConfig();
			// Lets the socket bind even while the address is still held by an earlier socket.
			dcfg.setReuseAddress(true);
			
			acceptor.setHandler(new StringSessionHandler());
			acceptor.bind(new InetSocketAddress(7070));
			
			// Failures in run are printed and the thread ends, and main is not told.
			logger.debug("UDP Server Started! Port : 7070");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
