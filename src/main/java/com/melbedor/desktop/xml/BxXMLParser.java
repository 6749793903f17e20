/*
 * Parses XML reply streams into the client's objects, using one SAX parser that all calls share.
 * Each static method creates a BxHandler for its result type, parses the stream, prints any
 * exception and returns whatever the handler built, cast to the expected type. A failed parse
 * therefore yields null or a partly built result instead of an exception.
 */
package com.melbedor.desktop.xml;

import com.melbedor.desktop.error.BxError;
import com.melbedor.desktop.profile.BxImMessages;
import com.melbedor.desktop.profile.BxMailMessages;
import com.melbedor.desktop.profile.BxUser;
import com.melbedor.desktop.profile.BxUsers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class BxXMLParser 
{
	/**
	 * The static block creates this once. If creation fails it stays null; each parse call then
	 * throws NullPointerException inside its try block, and the method returns null.
	 */
	private static SAXParser _parser;

	static {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws when the factory does not support a feature. That lands in the
			// catch below and leaves no parser.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			_parser = factory.newSAXParser();
		}
		catch(Exception ex) {
			_parser = null;
			ex.printStackTrace();
		}
	}

	public static String[] getResult(InputStream in)
	{
		BxHandler h = new BxHandler(String.class);

		try {
			_parser.parse(in, h);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return (String[])h.getObject();
	}
	
	public static BxUser getUser(InputStream in)
	{
		BxHandler h = new BxHandler(BxUser.class);
		
		try {
			_parser.parse(in, h);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// A reply that the handler turned into a BxError is no user.
		return h.getObject() instanceof BxUser ? (BxUser) h.getObject() : null;
	}
	
	public static BxUsers getUsers(InputStream in)
	{
		BxHandler h = new BxHandler(BxUsers.class);
		
		try {
			_parser.parse(in, h);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return (BxUsers) h.getObject();
	}
	
	public static BxMailMessages getMails(InputStream in)
	{
		BxHandler h = new BxHandler(BxMailMessages.class);
		
		try {
			_parser.parse(in, h);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return (BxMailMessages) h.getObject();		
	}
	
	public static BxImMessages getIms(InputStream in)
	{
		BxHandler h = new BxHandler(BxImMessages.class);
		
		try {
	    	// InputStreamReader replaces undecodable byte sequences with U+FFFD, so malformed
	    	// UTF-8 reaches the parser as replacement characters instead of failing the parse.
	    	BufferedReader inReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	    	StringBuilder buffer = new StringBuilder();
	    	
	    	// The whole stream is read, decoded as UTF-8, then re-encoded as UTF-8 for the parser.
	    	for(int c; (c = inReader.read()) != -1;)
	    		buffer.append((char)c);
	    	
			_parser.parse(new ByteArrayInputStream(buffer.toString().getBytes("UTF-8")), h);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return (BxImMessages) h.getObject();		
	}
	
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> getMap(InputStream in)
    {
    	BxHandler h = new BxHandler(HashMap.class);
    	
    	try {
    		_parser.parse(in, h);
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	
    	// The unchecked cast holds because the handler keys entries by the key attribute's string
    	// and stores the element text as the value.
    	return (HashMap) h.getObject();
    }

	public static String getError(InputStream in)
	{
		// The result is null when no leaf element in the reply carried attributes.
		BxHandler h = new BxHandler(BxError.class);

		try {
			_parser.parse(in, h);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		// The handler holds the error, whose message is returned.
		return h.getObject() == null ? null : ((BxError)h.getObject()).getErrorMessage();
	}
}
