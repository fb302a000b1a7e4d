/*
 * Sends a query string by HTTP POST to the RCSB search service and returns the response body as a
 * list of lines. search URL-encodes the query and hands it to postQuery, which writes the request
 * body and returns the connection's input stream; search then reads that stream line by line. Any
 * failure makes search return null instead of throwing.
 */
package parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class jRCSBSearch{
	private static final String SERVICE_LOCATION = "http://www.rcsb.org/pdb/rest/search";
	private static final String SERVICE_EXPORT = "http://www.rcsb.org/pdb/cgi/export.cgi/";

	public static ArrayList<String> search(String sQuery) throws Exception{
	        
		ArrayList<String> iResult = new ArrayList<String>();
		InputStream iStreamIn = null;
		BufferedReader iBuffer = null;
		try{
			
			URL iURL = new URL(SERVICE_LOCATION);
	            
			// The whole query is URL-encoded as UTF-8 and sent as the raw request body.
			String encodedXML = URLEncoder.encode(sQuery, "UTF-8");
	           
			iStreamIn = postQuery(iURL, encodedXML);
	
			iBuffer = new BufferedReader(new InputStreamReader(iStreamIn));
			String sLine;
			while((sLine = iBuffer.readLine()) != null){
				iResult.add(sLine);
			}
			iBuffer.close();
		}catch(Exception e){
			try{
				if(iStreamIn != null){
					iStreamIn.close();
				}
				if(iBuffer != null){
					iBuffer.close();
				}
			}catch(Exception ex){}
			// Null, not an empty list, marks failure, so callers can tell it apart from a search
			// with no hits.
			iResult = null;
		}
		return iResult;
	}
	
	
	
	private static InputStream postQuery(URL url, String data){
		InputStream iResult = null;
		URLConnection iConnection = null;
		OutputStreamWriter iStreamWriter = null;
		
		try {
			iConnection = url.openConnection();
			if(iConnection == null){
				throw new Exception("Unable to open connection.");
			}
			iConnection.setDoOutput(true); // Triggers POST.
	                
			iStreamWriter = new OutputStreamWriter(iConnection.getOutputStream());
			if(iStreamWriter == null){
				throw new Exception("Unable to get stream.");
			}
			iStreamWriter.write(data);
			iStreamWriter.flush();
			iStreamWriter.close();
	                
			// The response is requested only after the body is written and the writer closed; on
			// any error null comes back, and search then fails when it wraps that stream.
			iResult = iConnection.getInputStream();
		}catch (Exception e){
			try {
				if(iStreamWriter != null){
					iStreamWriter.close();
				}
			} catch (Exception ex) {}
		}
		return iResult;
	}
}
