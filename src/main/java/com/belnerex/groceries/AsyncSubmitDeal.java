/*
 * Posts a deal as a multipart form off the UI thread, signing it with hand-built OAuth 1.0
 * HMAC-SHA1. doInBackground reads params as a URL whose query string holds the form fields, an
 * image file path ("" for none) and a Context. signMessage returns those fields plus the OAuth
 * fields and signature, joined with "&". doInBackground splits that string back into form parts
 * and posts them to the URL without its query. parseNodes and parseError read the XML reply the
 * same way AsyncGet does.
 */
package com.belnerex.groceries;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.OAuth;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

abstract class AsyncSubmitDeal extends AsyncTask<Object, String, String>
{
	String url;
	String sign_request;
    String authorized_request;
    /**
     * This is set in doInBackground before signMessage runs. signMessage reads preferences through
     * it, so calling signMessage first throws a NullPointerException.
     */
    Context context;

    @Override
    protected String doInBackground(Object... params)
    {
    	String websiteData = "";

    	url = (String) params[0];
    	context = (Context)params[2];
    	String filePath = (String)params[1];

    	try 
    	{
    		DefaultHttpClient httpClient = new DefaultHttpClient();

    		// A URL without "?" makes index [1] throw, and the catch below turns that into an
    		// empty result.
    		String returnString = signMessage(url.split("\\?")[0], url.split("\\?")[1]);

    		String[] oauth_pieces = returnString.split("&");

    		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);

    		for(int i = 0; i < oauth_pieces.length; i++)
    		{
    			// A part such as "title=Milk" splits into ["title", "Milk"].
    			String[] pieces = oauth_pieces[i].split("=");
    			// the base64 padding is lost by the split on "="
    			if(pieces[0].equalsIgnoreCase("oauth_signature"))
    				pieces[1] = pieces[1] + "=";
    			// A field with an empty value, such as "a=", splits into one piece and is left out
    			// of the form.
    			if(pieces.length > 1)
    			{
    				// The signature is raw Base64 and was never percent-encoded, so only the other
    				// values are decoded back to plain text before sending.
    				if(pieces[0].equalsIgnoreCase("oauth_signature"))
    					entity.addPart(pieces[0], new StringBody(pieces[1].trim(), "text/plain", Charset.forName("UTF-8")));
    				else
    					entity.addPart(pieces[0], new StringBody(OAuth.percentDecode(pieces[1].trim()), "text/plain", Charset.forName("UTF-8")));
    			}
    		}

    		// An empty path sends the form without an image part.
    		if(!filePath.equalsIgnoreCase(""))
    		{
    			FileBody imageBody = new FileBody(new File(filePath), "image/png");
    			entity.addPart("image-file", imageBody);
    		}

    		HttpPost uploadBackgroundPost = new HttpPost(url.split("\\?")[0]);
    		uploadBackgroundPost.setEntity(entity);
    		HttpResponse response = httpClient.execute(uploadBackgroundPost);
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		response.getEntity().writeTo(os);
    		// The entity has already been copied into os, so this only releases the connection's
    		// content.
    		response.getEntity().consumeContent();

    		websiteData = os.toString();
    		
    	}
        catch(Exception e)
        {
                e.printStackTrace();
        }


        return websiteData;
    }

	protected NodeList parseNodes(String websiteData, String tag)
	{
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
		return null;
	}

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


	public String signMessage(String baseUrl, String queryString)
	{
		String[] query_string_pieces = queryString.split("&");
		String url_string = "";
		String stringToAdd = ""; String stringToReturn = "";

		List<String> query_parameter_array = new ArrayList<String>();
		List<String> return_parameter_array = new ArrayList<String>();

		String returnString = "";

		// Each field goes into two lists. The signing list gets the value decoded and then
		// re-encoded with OAuth rules, so "a*b" becomes "a%2Ab". The return list keeps the value
		// exactly as it appeared in the URL.
		for(int i = 0; i < query_string_pieces.length; i++)
		{
			String[] pieces = query_string_pieces[i].split("=");
			stringToAdd = pieces[0] + "=" + OAuth.percentEncode(OAuth.percentDecode(pieces[1].trim()));
			stringToReturn = pieces[0] + "=" + pieces[1].trim();
			query_parameter_array.add(stringToAdd);
			return_parameter_array.add(stringToReturn);
		}

		SharedPreferences settings = context.getSharedPreferences("HUKD_GROC_PREFS", 0);
		String oauth_consumer_key = "oauth_consumer_key=" + "YOUR_CONSUMER_KEY";
		// The nonce is a fixed prefix plus the current milliseconds. The timestamp below is in
		// whole seconds.
		String oauth_nonce = "oauth_nonce=" + "4160726967497979317" + System.currentTimeMillis();
		String oauth_signature_method = "oauth_signature_method=HMAC-SHA1";
		String oauth_timestamp = "oauth_timestamp=" + (System.currentTimeMillis() / 1000);
		String oauth_token;

		// The token is added only when "ot" is stored, so unauthorized posts are signed without
		// oauth_token.
		if(!settings.getString("ot", "").equalsIgnoreCase(""))
		{
			oauth_token = "oauth_token=" + settings.getString("ot", "");
			query_parameter_array.add(oauth_token);
			return_parameter_array.add(oauth_token);
		}

		String oauth_version = "oauth_version=1.0";

		query_parameter_array.add(oauth_consumer_key);
		query_parameter_array.add(oauth_nonce);
		query_parameter_array.add(oauth_signature_method);
		query_parameter_array.add(oauth_timestamp);
		query_parameter_array.add(oauth_version);


		return_parameter_array.add(oauth_consumer_key);
		return_parameter_array.add(oauth_nonce);
		return_parameter_array.add(oauth_signature_method);
		return_parameter_array.add(oauth_timestamp);
		return_parameter_array.add(oauth_version);

		// Only the signing list is sorted, because the base string needs the parameters in sorted
		// order. The returned string keeps insertion order, since it only becomes form parts.
		Collections.sort(query_parameter_array);

		for(int i = 0; i < query_parameter_array.size(); i++)
		{
			url_string += query_parameter_array.get(i);
			if(i < query_parameter_array.size() - 1)
				url_string += "&";
		}

		for(int i = 0; i < return_parameter_array.size(); i++)
		{
			returnString += return_parameter_array.get(i);
			if(i < return_parameter_array.size() - 1)
				returnString += "&";
		}

		// The joined parameter string is encoded as a whole, so its "&" and "=" become "%26" and
		// "%3D" inside the base string.
		final String url_encoded_final_string = OAuth.percentEncode(url_string);
		final String base_url = OAuth.percentEncode(baseUrl);

		// Gives "POST&" + encoded base URL + "&" + encoded parameters, matching the POST that
		// doInBackground sends to the same base URL.
		final String percent_escaped_final_string = "POST&" + base_url + '&' + url_encoded_final_string;

		String sig = ""; 

		try {
			// The key is the encoded consumer secret, "&", then the encoded token secret. With no
			// "os" stored, the key ends in "&".
			final String keyString = OAuth.percentEncode("YOUR_CONSUMER_SECRET") + "&" + OAuth.percentEncode(settings.getString("os",""));
			final byte[] keyBytes = keyString.getBytes();
			final SecretKey key = new SecretKeySpec(keyBytes, "HmacSHA1");
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			final byte[] text = percent_escaped_final_string.getBytes();
			// A 20-byte HMAC-SHA1 digest encodes to 28 Base64 characters ending in one "=". trim
			// drops any whitespace the encoder adds.
			sig = new String(new Base64().encode(mac.doFinal(text))).trim();

		} catch (NoSuchAlgorithmException e) {
			// On either failure sig stays "" and the signature field is still appended.
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		returnString += "&oauth_signature=" + sig;
		return returnString;
	}
}
