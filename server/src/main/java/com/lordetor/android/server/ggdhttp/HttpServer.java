/*
 * Answers HTTP form requests with plain delimited text. handle only wraps each request in a Task
 * and hands it to the Scheduler. Task.run reads the type parameter, loads rows through DataDao,
 * and joins fields with | and rows with @. A bad request gets a body starting false?, and an
 * exception gets status 500.
 */
package com.lordetor.android.server.ggdhttp;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.lordetor.android.server.ggdhttp.dao.DataDao;
import com.lordetor.android.server.ggdhttp.dto.DataDto;
import com.lordetor.android.server.ggdhttp.dto.MainDto;

import java.io.PrintStream;
import java.util.List;

import org.simpleframework.http.Form;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.util.thread.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServer implements Container {

	static final Logger logger = LoggerFactory.getLogger("SERVER");
	/**
	 * Set once by the constructor, and every request task runs on it.
	 */
	private Scheduler queue = null;
	
	static public class Task implements Runnable {
		private final Response response;
		private final Request request;
		
		public Task(Request request, Response response) {
			this.response = response;
			this.request = request;
		}
		
		public void run() {
			try {
				SqlMapClient sqlMap = SqlConfig.getSqlMapInstance();
				
				long time = System.currentTimeMillis();
				response.set("Content-Type", "text/html; charset=utf-8");
		        response.set("Server", "LordeTor Test Server");
		        response.setDate("Date", time);
		        response.setDate("Last-Modified", time);
		        
		        // Autoflush is on, and UTF-8 matches the charset named in the Content-Type header.
		        PrintStream body = new PrintStream(response.getPrintStream(), true, "UTF-8");
		        // The whole reply is built here first and written once at the end.
		        StringBuffer sb = new StringBuffer();
		        
		        Form form = request.getForm();
		        
		        String requestType = form.get("type");
		        DataDao dDao = new DataDao();
		        
		        if(requestType != null) {
		        	// This is logged before trimming, but the comparisons below use the trimmed
		        	// text and ignore case, so " main " selects the MAIN branch.
		        	logger.info("REQUEST TYPE : [" + requestType.toUpperCase() + "]");
		        	requestType = requestType.trim();
		        	
	        		if(requestType.toUpperCase().equals("MAIN")) {
		        		List<MainDto> list = dDao.getMain(sqlMap);

		        		MainDto mDto = null;
		        		// For example, rows (1, A, B) and (2, C, D) give "1|A|B@2|C|D@", and an
		        		// empty table gives an empty line.
		        		for(int i=0; i<list.size(); i++) {
		        			mDto = list.get(i);
		        			sb.append(mDto.getId());
		        			sb.append("|");
		        			sb.append(mDto.getTitle());
		        			sb.append("|");
		        			sb.append(mDto.getContent());
		        			sb.append("@");
		        		}
	        		} else if(requestType.toUpperCase().equals("DATA")) {
	        			String id = form.get("id");
	        			
	        			// Without id the reply is "false?No ID" and no query runs.
	        			if(id != null) {
		        			List<DataDto> list = dDao.getData(sqlMap, id);
		        			
		        			DataDto dDto = null;
		        			// For example, one row Park, 37.5, 127.0, 123, Nice gives
		        			// "Park|37.5|127.0|123|Nice@".
		        			for(int i=0; i<list.size(); i++) {
		        				dDto = list.get(i);
		        				sb.append(dDto.getName());
		        				sb.append("|");
		        				sb.append(dDto.getLat());
		        				sb.append("|");
		        				sb.append(dDto.getLon());
		        				sb.append("|");
		        				sb.append(dDto.getPhone());
		        				sb.append("|");
		        				sb.append(dDto.getContent());
		        				sb.append("@");
		        			}
	        			} else {
	        				sb.append("false?");
		        			sb.append("No ID");
	        			}
		        	} else {
		        		sb.append("false?");
	        			sb.append("Invalid Request.");
		        	}
		        } else {
            		// Reached when the type parameter is absent.
            		sb.append("false?");
        			sb.append("Invalid Request.");
		        }
		        
		        logger.debug(sb.toString());
		        // println adds a line break after the text, and closing the stream ends the
		        // response body.
		        body.println(sb.toString());
		        body.close();
		        
			} catch (Exception e) {
				e.printStackTrace();
				// Headers set above are kept; only the status and reason text change before the
				// response is closed.
				response.setCode(500);
				response.setText("Internal Server Error");
				try {
					response.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	public HttpServer(Scheduler _queue) {
		this.queue = _queue;
	}
	
	@Override
	public void handle(Request request, Response response) {
		Task task = new Task(request, response);
		// The container thread returns at once, and the work runs on a scheduler thread.
		queue.execute(task);
	}

}
