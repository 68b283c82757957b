/*
 * Serves a request path as a file, preferring a classpath resource at the same path and otherwise
 * a file under the working directory. FileRequest resolves and opens the source and reads it fully
 * into a growing buffer. It then hands the bytes to Reply, which sets the content type from the
 * path extension and writes them to the response.
 */
package com.fenvotix.conciergeserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class StaticFiles {
	private static String TAG = StaticFiles.class.getSimpleName();
    /**
     * Extension to content type. An unlisted extension yields a null Content-Type value.
     */
    private static final Map<String,String> sMimeType;
    static
    {
        sMimeType = new HashMap<String,String>();
        sMimeType.put("txt", "text/plain");
        sMimeType.put("html", "text/html");
        sMimeType.put("css", "text/css");
        sMimeType.put("ico", "image/x-icon");
        sMimeType.put("json", "application/json");
        sMimeType.put("mp3", "audio/mpeg");
        sMimeType.put("crt", "application/x-509-ca-cert");
        

        sMimeType.put("jpg", "image/jpeg");
        sMimeType.put("png", "image/png");
    }

    /**
     * True only when non-empty content was written to resp.
     */
    static boolean ValidCmd(Request req, Response resp) throws Exception
    {
        return FileRequest(req.getPath(), req, resp);
    }

    public static boolean FileRequest(Path path, Request req, Response resp) throws Exception
    {
    	boolean result = false;
    	// resolveFile runs first, so a path leaving the working directory throws
    	// FileNotFoundException even when a classpath resource exists. substring(1) drops the
    	// leading slash.
    	File file = resolveFile(path.getPath().substring(1));
    	InputStream istream = ConciergeServer.class.getResourceAsStream(path.getPath()); 
    	if (istream == null)
    	{
    		// A missing file throws here, outside the try, so the exception reaches the caller.
    		istream = new FileInputStream(file);
    	}
    	if (istream != null)
    	{
    		try
    		{
		        String type = path.getExtension();
		        ByteBuffer bb = ByteBuffer.allocate(100 * 1024);
		        int pos = 0;
		        int sz;
				// Read the whole stream, doubling the buffer whenever it fills up
				while ((sz = istream.read(bb.array(), pos, bb.capacity() - pos)) > 0)
				{
					// With the 102,400-byte start buffer, a 150,000-byte file fills it on the
					// first read. The buffer grows to 204,800 with pos 102,400, the next read
					// returns 47,600, and pos ends at 150,000.
					if (sz < (bb.capacity() - pos)) pos += sz;
					else
					{
						ByteBuffer nb = ByteBuffer.allocate(bb.capacity() * 2);
						System.arraycopy(bb.array(), 0, nb.array(), 0, bb.capacity());
						pos = bb.capacity();
						bb = nb;
					}
				}
		        // An empty source writes nothing and returns false.
		        if (pos > 0)
		        {
			        // The limit bounds the write to the bytes read, and position stays 0.
			        bb.limit(pos);
			        Reply(resp, bb, type);
			        result = true;
		        }
    		}
    		catch (Exception e)
    		{
                PersistLog.e(TAG, "FileRequest:" + path.getPath(), e);
    			e.printStackTrace();
    		}
    		finally
    		{
    			istream.close();
    		}
    	}
    	return result;
    }
    private static File resolveFile(String relPath) throws FileNotFoundException
    {
    	// Both paths are normalized before startsWith, so a path such as ../x resolves outside
    	// base and is rejected.
    	java.nio.file.Path base = Paths.get("").toAbsolutePath().normalize();
    	java.nio.file.Path file = base.resolve(relPath).normalize();
    	if (!file.startsWith(base)) throw new FileNotFoundException(relPath);
    	return file.toFile();
    }
    public static void Reply(Response resp, ByteBuffer bb, String type) throws Exception
    {
        WritableByteChannel output = resp.getByteChannel();
        resp.setValue("Content-Type", sMimeType.get(type));
        // Length comes from the limit, so callers must pass a buffer at position 0 with its limit
        // set.
        resp.setContentLength(bb.limit());
        output.write(bb);
        output.close();
    }

}
