package com.lordetor.android.server.socket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.lordetor.android.server.socket.codec.StringProtocolCodecFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.Test;

/* TCP and UDP relay: codec and handler joined as StringTCPServer/StringUDPServer join them, on a free port (those bind 7070 only). */
public class RelayTest {
	/**
	 * One handler for every acceptor, so its session list can be read to wait for sessions and to
	 * find ids.
	 */
	StringSessionHandler handler = new StringSessionHandler();

	int bind(IoAcceptor acceptor) throws Exception {
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new StringProtocolCodecFactory()));
		acceptor.setHandler(handler);
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		return ((InetSocketAddress) acceptor.getLocalAddress()).getPort();
	}

	void await(int sessions) throws Exception {
		// Polls up to 250 × 20 ms, about 5 s.
		for (int i = 0; i < 250 && handler.sessions.size() < sessions; i++) Thread.sleep(20);
	}

	/**
	 * The server session whose remote port is the client's local port. Its id is the prefix the
	 * relay puts on that client's text.
	 */
	long idOf(int clientPort) {
		return handler.sessions.stream().filter(s -> ((InetSocketAddress) s.getRemoteAddress()).getPort() == clientPort)
				.findFirst().get().getId();
	}

	@Test(timeout = 10000)
	public void tcpTextReachesTheOtherClientAsSenderIdColonText() throws Exception {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		int port = bind(acceptor);
		try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
			await(2);
			a.getOutputStream().write("안녕 B".getBytes(UTF_8));
			byte[] buf = new byte[100];
			// The relay sends the text in one write, so one read gets it with A's id in front.
			assertEquals(idOf(a.getLocalPort()) + ":안녕 B", new String(buf, 0, b.getInputStream().read(buf), UTF_8));
		} finally {
			acceptor.dispose(true);
		}
	}

	@Test(timeout = 10000)
	public void aClientThatLeavesLeavesTheRelayList() throws Exception {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		int port = bind(acceptor);
		try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
			await(2);
			b.close();
			// Closing b ends its session, and sessionClosed removes it from the list.
			for (int i = 0; i < 250 && handler.sessions.size() > 1; i++) Thread.sleep(20);
			assertEquals(1, handler.sessions.size());
		} finally {
			acceptor.dispose(true);
		}
	}

	@Test(timeout = 10000)
	public void udpTextReachesTheOtherSenderAsSenderIdColonText() throws Exception {
		NioDatagramAcceptor acceptor = new NioDatagramAcceptor();
		InetSocketAddress server = new InetSocketAddress("127.0.0.1", bind(acceptor));
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (DatagramSocket a = new DatagramSocket(0, lo); DatagramSocket b = new DatagramSocket(0, lo)) {
			// A UDP session exists only after its first datagram, so a sends first to join the
			// list. Nobody else is listed yet, so nothing is relayed.
			a.send(new DatagramPacket("join".getBytes(UTF_8), 4, server));
			await(1);
			b.send(new DatagramPacket("hello".getBytes(UTF_8), 5, server));
			DatagramPacket got = new DatagramPacket(new byte[100], 100);
			a.receive(got);
			assertEquals(idOf(b.getLocalPort()) + ":hello", new String(got.getData(), 0, got.getLength(), UTF_8));
		} finally {
			acceptor.dispose(true);
		}
	}
}
