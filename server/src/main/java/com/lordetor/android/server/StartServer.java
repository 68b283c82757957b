/*
 * Starts the server in order: it prepares the database tables and seed rows, starts the TCP and
 * UDP string relays on their own threads, then opens the HTTP endpoint. If database setup throws,
 * main exits before any listener starts.
 */
package com.lordetor.android.server;

import com.lordetor.android.server.ggdhttp.DBManager;
import com.lordetor.android.server.ggdhttp.HttpServer;
import com.lordetor.android.server.ggdhttp.SqlConfig;
import com.lordetor.android.server.socket.StringTCPServer;
import com.lordetor.android.server.socket.StringUDPServer;

import java.net.InetSocketAddress;

import org.simpleframework.transport.connect.SocketConnection;
import org.simpleframework.util.thread.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartServer {
	static final Logger logger = LoggerFactory.getLogger("SERVER");

	public static void main(String[] args) throws Exception {
        /* Database */
        new DBManager(SqlConfig.getSqlMapInstance()).initDatabase(false);
        
        /* Socket Server */
        StringTCPServer tcpServer = new StringTCPServer();
		tcpServer.start();
        StringUDPServer udpServer = new StringUDPServer();
		udpServer.start();
		
        /* Http Server */
        new SocketConnection(new HttpServer(new Scheduler(10))).connect(new InetSocketAddress(8080));
	}
	
}
