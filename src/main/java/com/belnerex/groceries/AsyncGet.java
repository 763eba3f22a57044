/*
 * Runs an HTTP GET off the UI thread and gives subclasses XML helpers for reading the reply.
 * doInBackground reads params as the URL, a "true" string for signing, a "true" string for
 * authorizing, and a Context when authorizing. It may OAuth-sign the URL with signpost, fetches
 * the body and returns it as a string. Subclasses pass that string to parseNodes or parseError.
 */
package com.belnerex.groceries;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

abstract class AsyncGet extends AsyncTask<Object, String, String>{
	
	String url;
	DefaultHttpClient httpClient;
	HttpGet get;
    String sign_request;
    String authorized_request;

    /**
     * Copies a default client's params and scheme registry into a client whose
     * ThreadSafeClientConnManager can be shared across threads.
     */
    public static DefaultHttpClient getThreadSafeClient()
	{
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);
	}
    @Override
    protected String doInBackground(Object... params)
    {
    	String websiteData = "";

    	url = (String) params[0];
		
		sign_request = (String) params[1];
    	authorized_request = (String) params[2];
    	
    	try 
    	{
            httpClient = getThreadSafeClient();
            
            // Any value other than "true", ignoring case, sends the URL unsigned.
            if(sign_request.equalsIgnoreCase("true"))
            {
            	
            	OAuthConsumer consumer = new CommonsHttpOAuthConsumer(AppFiles.getCK(), AppFiles.getCS());	
            	
            	if(authorized_request.equalsIgnoreCase("true"))
            	{
            		// The token and secret come from keys "ot" and "os", and default to empty
            		// strings. params[3] is read only on this path.
            		SharedPreferences settings = ((Context) params[3]).getSharedPreferences("HUKD_GROC_PREFS", 0);
            		consumer.setTokenWithSecret(settings.getString("ot", ""), settings.getString("os", ""));
            	}
            	
            	// signpost returns the URL with the OAuth parameters and signature added to its
            	// query string.
            	url = consumer.sign(url);
            }
            
            get = new HttpGet(url); 
                
            // get response
            HttpResponse response = httpClient.execute(get);
            
            // extract data from response
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The whole body is buffered in memory, and toString decodes it with the platform
			// default charset.
			response.getEntity().writeTo(os);
			
			websiteData = os.toString();
        }
        catch(Exception e)
        {
                // Any failure, including a bad cast of params, leaves websiteData as "", so
                // callers see an empty reply rather than an exception.
                e.printStackTrace();
        }
        
       
        return websiteData;
    }
    
	protected NodeList parseNodes(String websiteData, String tag)
	{
		// A reply carrying the error status marker is not parsed here and yields null, so callers
		// can route it to parseError.
		if(!websiteData.contains("<response_status>error</response_status>"))
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{	
				if(!websiteData.trim().equalsIgnoreCase(""))
				{
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(websiteData));
					Document doc = db.parse(is); 
					doc.getDocumentElement().normalize();
					return doc.getElementsByTagName(tag);
				}
			}
			catch(Exception e) {}
		}
		// Null covers three cases: the error marker, a blank body, or a parse failure.
		return null;
	}
	
	/**
	 * Unlike parseNodes, this parses whatever it is given and returns the "error" elements.
	 */
	protected NodeList parseError(String websiteData)
	{	
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			if(!websiteData.trim().equalsIgnoreCase(""))
			{ 
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(websiteData));
				Document doc = db.parse(is); 
				doc.getDocumentElement().normalize();
				return doc.getElementsByTagName("error");
			}
		}
		catch(Exception e) {}
		return null;
	}
}
