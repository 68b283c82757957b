package com.lordetor.android.server;

import com.lordetor.android.server.socket.StringTCPServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartServer {
	static final Logger logger = LoggerFactory.getLogger("SERVER");

	public static void main(String[] args) throws Exception {
        /* Socket Server */
        StringTCPServer tcpServer = new StringTCPServer();
		tcpServer.start();
	}
	
}
