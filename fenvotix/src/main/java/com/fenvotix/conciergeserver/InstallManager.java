/*
 * Sets the server up as a system service for the host OS, chosen from os.name as Windows, Mac or
 * Linux, and does nothing on any other. Each installer writes install, update and uninstall
 * scripts plus service files into the working directory, filling in the Java home and working
 * directory. It then runs only the install script and waits for it. ReadResource loads a file from
 * the classpath or the working directory, and WriteResource writes a buffer back to disk. An
 * exception is logged and skips that installer's remaining steps without reaching the caller.
 */
package com.fenvotix.conciergeserver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class InstallManager {
    private static String TAG = "InstallManager";
    
    private static String CRLF = "\r\n";
    private static String LF = "\n";
    
	/**
	 * Installation happens in the constructor, so creating an instance runs it at once.
	 */
	public InstallManager()
	{
		String os = System.getProperty("os.name");
		String javaHome = System.getProperty("java.home");
		String cwd = System.getProperty("user.dir");
		PersistLog.v(TAG, "OS:" + os);

		// The startsWith checks are case-sensitive; an os.name matching none of the three leaves
		// nothing written.
		if( os.startsWith("Windows") )
		{
			InstallWindows(javaHome, cwd);
		}
		else if( os.startsWith("Mac") )
		{
			InstallMac(javaHome, cwd);
		}
		else if( os.startsWith("Linux") )
		{
			InstallLinux(javaHome, cwd);
		}
	}
	
	private void InstallWindows( String javaHome,  String cwd )
	{
		// The script stops and removes any existing ConciergeServer service before installing it
		// again, so it can be rerun. The service runs java -jar ConciergeServer.jar service from
		// cwd.
		String install =
				"nssm stop ConciergeServer" + CRLF +
				"nssm remove ConciergeServer confirm" + CRLF +
				"nssm install ConciergeServer " + "\"" + javaHome + "\\bin\\java.exe\"" + " -jar ConciergeServer.jar service" + CRLF +
				"nssm set ConciergeServer DisplayName \"Vera Concierge Server\"" + CRLF +
				"nssm set ConciergeServer Description \"Inerface between Google Home and other Google Cast Devices, and Vera. Configure with https://localhost:8989\"" + CRLF +
				"nssm set ConciergeServer AppRestartDelay 5000" + CRLF +
				"nssm set ConciergeServer AppDirectory \"" + cwd + "\"" + CRLF +
				"nssm set ConciergeServer Start SERVICE_DELAYED_AUTO_START" + CRLF +
				"nssm start ConciergeServer" + CRLF +
				"start https://localhost:8989" + CRLF;
		
		// Swaps jars between a service stop and start: the current jar becomes old.jar, replacing
		// any earlier one, and new.jar becomes ConciergeServer.jar.
		String update =
				"nssm stop ConciergeServer" + CRLF +
				"del old.jar" + CRLF +
				"rename ConciergeServer.jar old.jar" + CRLF +
				"rename new.jar ConciergeServer.jar" + CRLF +
				"nssm start ConciergeServer" + CRLF;

		String uninstall =
				"nssm stop ConciergeServer" + CRLF +
				"nssm remove ConciergeServer confirm";

		try
		{
			
			byte[] bytes = install.getBytes();
			ByteBuffer buffer = ReadResource("win/asadmin.bat");
			// Each script is win/asadmin.bat followed by the commands, copied past the limit into
			// the spare capacity ReadResource leaves. If the commands do not fit, arraycopy throws
			// and the catch skips every later step.
			System.arraycopy(bytes, 0, buffer.array(), buffer.limit(), bytes.length );
			buffer.limit(buffer.limit() + bytes.length);
			WriteResource(buffer, "install.bat");
			
			bytes = update.getBytes();
			buffer = ReadResource("win/asadmin.bat");
			System.arraycopy(bytes, 0, buffer.array(), buffer.limit(), bytes.length );
			buffer.limit(buffer.limit() + bytes.length);
			WriteResource(buffer, "update.bat");


			bytes = uninstall.getBytes();
			buffer = ReadResource("win/asadmin.bat");
			System.arraycopy(bytes, 0, buffer.array(), buffer.limit(), bytes.length );
			buffer.limit(buffer.limit() + bytes.length);
			WriteResource(buffer, "uninstall.bat");
			
			buffer = ReadResource("win/nssm.exe");
			WriteResource(buffer, "nssm.exe");
			
			// cmd /c start opens install.bat in its own window, so waitFor waits only for cmd
			// itself to exit.
			String[] cmd = new String[4];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = "start";
			cmd[3] = "install.bat"; 
			
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
		}
		catch( Exception e )
		{
			PersistLog.e(TAG, "InstallWindows",  e);
		}
	}
	
	private void InstallMac( String javaHome,  String cwd )
	{
		// Copies the plist into /Library/LaunchDaemons and loads it through osascript with
		// administrator privileges, then waits 3 s and opens the local page.
		String install = "#!/bin/sh" + LF +
				"osascript -e \"do shell script \\\"cp conciergeserver.plist /Library/LaunchDaemons;launchctl load -w /Library/LaunchDaemons/conciergeserver.plist\\\" with administrator privileges\"" + LF +
				"sleep 3" + LF +
				"open https://localhost:8989" + LF;
		
		// This is only written here, never run. When run, it unloads the daemon, swaps new.jar in
		// with the old jar kept as old.jar, and reloads. A trapped signal only touches a file
		// named trap.
		String update = "#!/bin/sh" + LF +
				"trap \"touch trap\" SIGKILL SIGHUP SIGINT SIGTERM SIGPIPE SIGQUIT SIGSTOP" + LF +
				"sleep 3" + LF +
				"launchctl unload -w /Library/LaunchDaemons/conciergeserver.plist" + LF +
				"mv ConciergeServer.jar old.jar" + LF +
				"mv new.jar ConciergeServer.jar" + LF +
				"launchctl load -w /Library/LaunchDaemons/conciergeserver.plist" + LF;
	
		String uninstall = "#!/bin/sh" + LF +
				"trap \"touch trap\" SIGKILL SIGHUP SIGINT SIGTERM SIGPIPE SIGQUIT SIGSTOP" + LF +
				"launchctl unload -w /Library/LaunchDaemons/conciergeserver.plist" + LF +
				"/bin/rm /Library/LaunchDaemons/conciergeserver.plist" + LF;

		
		try
		{
			ByteBuffer buffer = ReadResource("mac/conciergeserver.plist");
			String conciergeserver = new String( buffer.array(), 0, buffer.limit());
			// Every [JHOME] and [CWD] placeholder receives the Java home and working directory;
			// decoding and encoding use the platform default charset.
			conciergeserver = conciergeserver.replace("[JHOME]", javaHome);
			conciergeserver = conciergeserver.replace("[CWD]", cwd);
			buffer = ByteBuffer.wrap(conciergeserver.getBytes());
			WriteResource(buffer, "conciergeserver.plist");
			
			buffer = ByteBuffer.wrap(install.getBytes());
			WriteResource(buffer, "install.sh");
			
			buffer = ByteBuffer.wrap(update.getBytes());
			WriteResource(buffer, "update.sh");
			
            buffer = ByteBuffer.wrap(uninstall.getBytes());
            WriteResource(buffer, "uninstall.sh");
			
			String[] cmd = new String[2];
			cmd[0] = "/bin/sh";
			cmd[1] = "install.sh"; 
			
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
		}
		catch( Exception e )
		{
			PersistLog.e(TAG, "InstallMac",  e);
		}
	}

	private void InstallLinux( String javaHome,  String cwd )
	{
		// Each privileged step goes through gksu: the init script is copied to /etc/init.d, made
		// executable, registered with update-rc.d defaults, and started.
		String install = 
		        "#!/bin/sh" + LF +
		        "gksu cp conciergeserver /etc/init.d/conciergeserver" + LF +
                "gksu chmod 755 /etc/init.d/conciergeserver" + LF +
                "gksu update-rc.d conciergeserver defaults" + LF +
		        "gksu service conciergeserver start" + LF +
		        "sleep 5" + LF +
		        "xdg-open https://localhost:8989" + LF;
		
		String update = 
		        "#!/bin/sh" + LF +
                "trap \"touch trap\" SIGKILL SIGHUP SIGINT SIGTERM SIGPIPE SIGQUIT SIGSTOP" + LF +
		        "sleep 3" + LF +
		        "service conciergeserver stop" + LF +
		        "mv ConciergeServer.jar old.jar" + LF +
		        "mv new.jar ConciergeServer.jar" + LF +
		        "service conciergeserver start" + LF;

        String uninstall = "#!/bin/sh" + LF +
                "gksu service conciergeserver stop" + LF +
                "gksu update-rc.d conciergeserver remove" + LF +
                "gksu /bin/rm /etc/init.d/conciergeserver" + LF;


		try
		{
			ByteBuffer buffer = ReadResource("linux/conciergeserver");
			String conciergeserver = new String( buffer.array(), 0, buffer.limit());
			conciergeserver = conciergeserver.replace("[JHOME]", javaHome);
			conciergeserver = conciergeserver.replace("[CWD]", cwd);
			buffer = ByteBuffer.wrap(conciergeserver.getBytes());
			WriteResource(buffer, "conciergeserver");
			
			buffer = ByteBuffer.wrap(install.getBytes());
			WriteResource(buffer, "install.sh");
			
			buffer = ByteBuffer.wrap(update.getBytes());
			WriteResource(buffer, "update.sh");
			
			buffer = ByteBuffer.wrap(uninstall.getBytes());
			WriteResource(buffer, "uninstall.sh");
			
            String[] cmd = new String[2];
            cmd[0] = "/bin/sh";
            cmd[1] = "install.sh"; 
            
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
		}
		catch( Exception e )
		{
			PersistLog.e(TAG, "InstallLinux",  e);
		}

	}
		
		
    private ByteBuffer ReadResource(String path) throws Exception
    {
        ByteBuffer data = null;
        // The classpath is tried first, with a leading slash so path is taken from the resource
        // root. If that finds nothing, the same path is opened as a file in the working directory,
        // which throws if it is missing.
        InputStream istream = getClass().getResourceAsStream("/" + path);
        if( istream == null )
        {
        	istream = new FileInputStream(path);
        }

        if( istream != null )
        {
            data = ByteBuffer.allocate(16384);
            int sz;
            int size = 0;
            // A read that fills the free space doubles the array. A 20000-byte resource therefore
            // always ends in a 32768-byte array, because reaching 16384 bytes forces one doubling.
            while( (sz = istream.read(data.array(), size, data.capacity() - size)) > 0 )
            {
            	if( sz < data.capacity() - size )
            	{
            		size += sz;
            	}
            	else
            	{
            		// Grow our location
            		ByteBuffer grown = ByteBuffer.allocate(data.capacity() * 2);
                	System.arraycopy(data.array(), 0, grown.array(), 0, data.capacity() );
                	size = data.capacity();
                	data = grown;
            	}
            }
            istream.close();
            // The limit marks the bytes read and the position stays 0. Capacity minus limit is the
            // spare room that InstallWindows appends into.
            data.limit(size);
        }
    
        return data;
    }
 
	/**
	 * Creates or overwrites path with bytes 0 up to the limit of the backing array, ignoring
	 * position, so the buffer must be array-backed.
	 */
	private void WriteResource(ByteBuffer buffer, String path) throws Exception
	{
		FileOutputStream ostream = new FileOutputStream(path);
		ostream.write(buffer.array(), 0, buffer.limit());
		ostream.close();
	}
}
