/*
 * Logs timestamped, level-prefixed lines to standard output, to the server's log file when one is
 * set, and into a capture buffer that Capture returns and clears. Each line reads "<date time>
 * <prefix><tag>:<message>". The buffer grows only within a minute of the last Capture call;
 * outside that window each new line replaces it, so polling Capture at least once a minute loses
 * no line. log and Capture are synchronized and share the static buffer and writer.
 */
package com.fenvotix.conciergeserver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public class PersistLog {

	public enum LogLevel {
		VERBOSE,
		DEBUG,
		INFO,
		WARNING,
		ERROR,
		NONE
	}
	

	// These are for capture and redistribution of log info
	private static long 			sLastCapture = 0L;
	private static String 			sCaptureBuffer = "";
	
    private static PrintWriter sPrintWriter = null;

    private static DateFormat 	sDF = DateFormat.getDateTimeInstance();
    /**
     * Indexed by LogLevel ordinal; NONE has ordinal 5 and no entry, so logging at NONE throws
     * inside the try and only prints a stack trace.
     */
    private static String[] 	sPrefix = { "V:", "D:", "I:", "W:", "E:" };
	
	
	public static void v(String Tag, String Msg) {log(LogLevel.VERBOSE, Tag, Msg);}
	public static void d(String Tag, String Msg) {log(LogLevel.DEBUG, Tag, Msg);}
	public static void i(String Tag, String Msg) {log(LogLevel.INFO, Tag, Msg);}
	public static void w(String Tag, String Msg) {log(LogLevel.WARNING, Tag, Msg);}
	public static void e(String Tag, String Msg) {log(LogLevel.ERROR, Tag, Msg);}
	/**
	 * The throwable's text and full stack trace are appended to the message and logged as one
	 * ERROR entry.
	 */
	public static void e(String Tag, String Msg, Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		String m = Msg + "\nException:" + t.toString() + "\n" + sw.toString();
		log(LogLevel.ERROR,Tag,m);
	}
	public static synchronized void log(LogLevel Level,String Tag,String Msg,Object... args) {
		Date now = new Date();
		String ts = sDF.format(now);
		try {
			String m = ts + " " + sPrefix[Level.ordinal()] + Tag + ":" + Msg;
							System.out.println(m);
							System.out.flush();
			if(ConciergeServer.sLogFile != null) {
				if(sPrintWriter == null) {
					// Opened once, on the first log after sLogFile is set, and reused, so a later
					// change to sLogFile has no effect.
					sPrintWriter = new PrintWriter(ConciergeServer.sLogFile);
				}
				sPrintWriter.println(m);
				sPrintWriter.flush();
			}
			
			// Keep accumulating for a minute after the last capture
			if(now.getTime() - sLastCapture < 60*1000) {
				sCaptureBuffer += (m + "\n");
			} else sCaptureBuffer = m + "\n";
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static String HexDump(byte[] Buffer) {
		return HexDump(Buffer,Buffer.length);
	}
	/**
	 * Rows of 16 bytes start with an 8-digit hex offset, with an extra space before bytes 0 and 8;
	 * 20 bytes give rows at 00000000 and 00000010 and a trailing newline, since 20 % 16 != 0.
	 */
	public static String HexDump(byte[] Buffer,int Length) {
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<Length;i++) {
			if(i%16 == 0) {
				if(i>0) sb.append("\n");
				sb.append(String.format("%08X  ",i));
			}
			if(i%8 == 0) sb.append(" ");
			sb.append(String.format(" %02X",Buffer[i]));			
		}
		if(Length%16 != 0) sb.append("\n");
		return sb.toString();
	}
	/**
	 * Stamping the time opens the next one-minute accumulation window.
	 */
	public static synchronized String Capture() {
		sLastCapture = (new Date()).getTime();
		String ret = sCaptureBuffer;
		sCaptureBuffer = "";
		return ret;
	}

}
