/*
 * Sends one multipart/form-data POST made of caller-supplied headers, text fields and file parts,
 * and logs the response code. The constructor only stores its arguments and picks a boundary.
 * Upload writes every text field, then every file part, then the closing boundary, and reads the
 * response code to finish the exchange. Failures are logged, not thrown, and any opened connection
 * is disconnected.
 */
package com.fenvotix.conciergeserver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;

public class FileUpload {
    private static String TAG = "FileUpload";
	private static int sConnectionTimeout = 20000;
	private static int sReadTimeout = 30000;
    private static String LF = "\r\n";
    
    /**
     * Data must be array-backed, because Upload writes it through array().
     */
    static class FileInfo
    {
    	String FileName;
    	ByteBuffer Data;
    }
    
    String mBoundary;
    String mUrl;
    Map<String, String> mHeaders;
    Map<String, String> mProperties;
    Map<String, FileInfo> mFiles;
    
    public FileUpload(String url, Map<String, String> headers, Map<String, String> properties, Map<String, FileInfo> files )
    {
    	mUrl = url;
    	mHeaders = headers;
    	mProperties = properties;
    	mFiles = files;
    	// The boundary is the current time in milliseconds inside "===", for example
    	// "===12345===".
    	mBoundary = "===" + System.currentTimeMillis() + "===";
    }
    
    public void Upload()
    {
        HttpURLConnection con = null;
        try 
        {
       		URL endpoint = new URL(mUrl);
			con = (HttpURLConnection)endpoint.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(sConnectionTimeout);
			con.setReadTimeout(sReadTimeout);
			
			if( mHeaders != null )
			{
				for( Map.Entry<String,String> e : mHeaders.entrySet() )
				{
					con.setRequestProperty(e.getKey(), e.getValue());
				}
			}

			// These are set after the caller's headers, so they replace any same-named entries
			// from mHeaders.
			con.setRequestProperty("Cache-Control", "no-cache"); //turn off caching of remote request
		    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
		    // This must come before getOutputStream, which otherwise throws.
		    con.setDoOutput(true);
		    OutputStream os = con.getOutputStream();
		    
		    if( mProperties != null )
		    {
				for( Map.Entry<String,String> e : mProperties.entrySet() )
				{
					// Map iteration order decides part order. Each part is a boundary line, its
					// headers, a blank line, then the value.
					String propHeader = "--" + mBoundary + LF +
							"Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + LF +
							"Content-Type: text/plan; charset=utf8" + LF + LF +
							e.getValue() + LF;
				    os.write(propHeader.getBytes("utf8"));
				    os.flush();
				}
		    }
		    
		    if( mFiles != null )
		    {
				for( Map.Entry<String,FileInfo> e : mFiles.entrySet() )
				{
					FileInfo fileInfo = e.getValue();
					String fileHeader = "--" + mBoundary + LF +
							"Content-Disposition: form-data; name=\"" + e.getKey() + "\"; " +
							" filename=\"" + fileInfo.FileName + "\"" + LF +
							"Content-Type: application/octet-stream" + LF + LF;
				    os.write(fileHeader.getBytes("utf8"));
				    os.write(fileInfo.Data.array(), fileInfo.Data.position(), fileInfo.Data.limit());
				    os.write(LF.getBytes("utf8"));
				    os.flush();
				}
		    }
		    
		    // The closing boundary, marked by the trailing "--", ends the body.
		    os.write(("--" + mBoundary + "--" + LF).getBytes("utf8"));
		    os.flush();
		    // Reading the response code sends the request and waits for the reply, bounded by the
		    // read timeout.
		    int responseCode = con.getResponseCode();
			PersistLog.v(TAG, "Upload:" + mUrl  + " Response:" + responseCode );         
        } 
        catch( Exception e ) 
        {
        	PersistLog.e(TAG, "URLConnection",  e);
        }
        finally
        {
        	if( con != null )
        		con.disconnect();
        }
    }
}
