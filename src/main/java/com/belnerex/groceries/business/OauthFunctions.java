package com.belnerex.groceries.business;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NodeList;

/***********************************************************
 * Helpers for parsing OAuth responses.
 **********************************************************/
public class OauthFunctions {
	
	/**
	 * Get the oauth token through a request
	 * @param node
	 * @return
	 */
	public static String[] parseRequestTokenRequest(NodeList node){
		// Entries stay null when a value is missing or the message text is null. node must hold an
		// item with a child, or the lookup below throws.
		String[] returnValues = new String[2];
		String messageValue;

		//get token value
		messageValue = node.item(0).getChildNodes().item(0).getNodeValue();
		
		if(messageValue!=null){
			//format token value
			Pattern p;
			Matcher m;
			
			//get token value
			p = Pattern.compile("((oauth_token=)([a-z0-9])*)");
			m = p.matcher(messageValue);
			if(m.find()){
				returnValues[0] = m.group(1).replace("oauth_token=", "");
			}
			
			//get token secret value
			p = Pattern.compile("((oauth_token_secret=)([a-z0-9])*)");
			m = p.matcher(messageValue);
			if(m.find()){
				returnValues[1] = m.group(1).replace("oauth_token_secret=", "");
			}
		}
		return returnValues;
	}
}
