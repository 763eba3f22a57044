/*
 * Holds one deal comment's poster, timestamp and text, filled from XML child nodes or a JSON
 * object. Fields start as empty strings, so a value missing from XML input stays empty.
 */
package com.belnerex.groceries.business;

import org.json.JSONObject;
import org.w3c.dom.NodeList;

public class CommentObject {
	
	public String poster;
	String time; 
	public String comment;
	
	public CommentObject() {
		poster = "";
		time = "";
		comment = "";
	}
	
	public String getPoster(){
		return poster;
	}
	
	public String getTime(){
		return time;
	}
	
	public String getComment(){
		return comment;
	}
	
	

	/**
	 * Scans the nodes by name and takes each one's trimmed first-child text. A name that repeats
	 * keeps its last value, and relative image sources in the text are made absolute.
	 */
	public void parseDealCommentXml(NodeList node) {
		for (int i = 0; i < node.getLength(); i++) {
			if(node.item(i).getNodeName().contentEquals("poster_username")){
				if (node.item(i).getFirstChild() != null) {
					poster = node.item(i).getFirstChild().getNodeValue().trim();
				}
			}
			
			if(node.item(i).getNodeName().contentEquals("timestamp")){
				if (node.item(i).getFirstChild() != null) {
					time = node.item(i).getFirstChild().getNodeValue().trim();
				}
			}
			
			if(node.item(i).getNodeName().contentEquals("comment_text")){
				if (node.item(i).getFirstChild() != null) {
					comment = node.item(i).getFirstChild().getNodeValue().trim();
					comment = comment.replaceAll("src=\"images", "src=\"http://www.bargains.example/images");
				}
			}
		}
		
		
	}
	
	

	public void parseDealCommentJSON(JSONObject item) {
		try{
			// Re-decodes text that was read as Latin-1 but holds UTF-8 bytes; for example, the
			// bytes C3 A9 shown as two characters become é. A missing key throws, and the catch
			// leaves the fields after it unchanged.
			poster = new String(item.getString("poster_username").getBytes("ISO-8859-1"), "UTF-8");
			time = item.getString("timestamp");

			comment = new String(item.getString("comment_text").getBytes("ISO-8859-1"), "UTF-8").replaceAll("Â", "");
			
			if(comment != null){
				comment = comment.replaceAll("src=\"images", "src=\"http://www.bargains.example/images");	
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

}
