/*
 * Relays text between connected sessions. Each opened session joins a shared list, each received
 * message goes to every other listed session, and closed sessions leave the list. The synchronized
 * methods keep adds, relays and removals from overlapping.
 */
package com.lordetor.android.server.socket;

import java.util.ArrayList;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringSessionHandler extends IoHandlerAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger("SERVER");
	
	ArrayList<IoSession> sessions = new ArrayList<IoSession>();
	
	public synchronized void sessionOpened(IoSession session) {
		// The value is in seconds, so a session that sends nothing for 900 seconds reaches
		// sessionIdle.
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, 
				900);
		
		sessions.add(session);
		
	}
	
	public synchronized void messageReceived(IoSession session, Object objMessage) {
		String messages = objMessage.toString().trim();

		logger.debug(messages);
		
		// Relay the message to every other connected session
		for(int i=0; i<sessions.size(); i++) {
			IoSession s = sessions.get(i);
			if(s == session) continue;
			// Each copy is prefixed with the sender's session id, so id 3 sending " hi" gives
			// "3:hi" to the others.
			s.write(session.getId() + ":" + messages);
		}
	}
	
	public void sessionIdle(IoSession session, IdleStatus status) {
		logger.info("Disconnecting the idle.");
		// Closes at once without waiting for pending writes, and sessionClosed then drops the
		// session from the list.
		session.close(true);
	}
	
	public void exceptionCaught(IoSession session, Throwable cause) {
		cause.printStackTrace();
		session.close(true);
	}
	
	@Override
	public synchronized void sessionClosed(IoSession session) throws Exception {
		sessions.remove(session);
		super.sessionClosed(session);
	}
}
