/*
 * Builds one result object from an XML reply during a SAX parse, with the kind of result chosen by
 * the class given to the constructor. startElement copies an element's attributes and clears its
 * body text, and characters collects the text. endElement turns each attribute-bearing element
 * into a value, which is either held directly or put into a map keyed by id or key. endDocument
 * wraps that map in the matching collection type, and getObject returns the result once the parse
 * is over. Most types read attributes by position, so their order in the XML decides which field
 * each value fills.
 */
package com.melbedor.desktop.xml;

import com.melbedor.desktop.error.BxError;
import com.melbedor.desktop.profile.BxImMessage;
import com.melbedor.desktop.profile.BxImMessages;
import com.melbedor.desktop.profile.BxMailMessage;
import com.melbedor.desktop.profile.BxMailMessages;
import com.melbedor.desktop.profile.BxUser;
import com.melbedor.desktop.profile.BxUsers;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class BxHandler extends DefaultHandler 
{
    private Class      		_objType;
   	private Attributes 		_objParams;
   	private String     		_objBody;
   	private Object     		_obj;
   	private HashMap			_objs;
    
    public BxHandler()
    {
    }
    
    public BxHandler(Class objType)
    {
    	_objType = objType;
    	_objs = new HashMap();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
    	// The copy is needed because a SAX parser may reuse the Attributes object after this
    	// callback returns; a nested start tag replaces the parent's copy.
    	_objParams = new AttributesImpl(attributes);
    	_objBody = "";
    }

    public void characters(char[] ch, int start, int length)
    {
		// The parser may hand a body over in several chunks, split at each entity among others.
		_objBody += new String(ch, start, length);
    }
  
    public void endElement(String uri, String localName, String qName) 
    {    	
    	// Wrapper elements without attributes are skipped. Each handled element clears the
    	// attributes when it ends, so an enclosing element's end tag is skipped as well, and only
    	// leaf elements are converted.
    	if(_objParams == null || _objParams.getLength() == 0)
			return;

    	// A missing or non-numeric first or fifth attribute throws NumberFormatException, because
    	// parseInt(null) throws it too. An error reply, such as one that carries only a code
    	// attribute, therefore becomes a BxError here.
    	if(_objType.equals(BxUser.class)) {
    		try
    		{
	    		_obj = new BxUser(
		    			Integer.parseInt(_objParams.getValue(0)), 
		    			_objParams.getValue(1), 
		    			_objParams.getValue(2), 
		    			_objParams.getValue(3), 
		    			Integer.parseInt(_objParams.getValue(4)), 
		    			Boolean.parseBoolean(_objParams.getValue(5))
		    	);
    		}
    		catch(NumberFormatException ex)
    		{
    			_obj = new BxError("EUserNotFound");
    		}
    	}
    	else if(_objType.equals(BxUsers.class)) {
    		int id = Integer.parseInt(_objParams.getValue(0));
    		
    		// The attribute count picks the form: one attribute gives an id-only user, eight give
    		// a full user from positions 1 and 3 to 7, and any other count is ignored. A repeated
    		// id replaces the earlier entry.
    		switch(_objParams.getLength()) {
    		case 1:
    			_objs.put(id, new BxUser(id));
    			break;
    			
    		case 8:
    			_objs.put(
    				id,
    				new BxUser(
						id,
						_objParams.getValue(1), 
						_objParams.getValue(3), 
						Integer.parseInt(_objParams.getValue(4)), 
						Boolean.parseBoolean(_objParams.getValue(5)), 
						_objParams.getValue(6),
						_objParams.getValue(7)
					)
    			);
    			break;
    		}
    	}
    	else if(_objType.equals(BxMailMessages.class)) {
    		// Position 0 is the message id and positions 1 to 6 describe the sender; the element
    		// text becomes the content.
    		BxUser sender = new BxUser(
	    			Integer.parseInt(_objParams.getValue(1)), 
	    			_objParams.getValue(2), 
	    			_objParams.getValue(3), 
	    			Integer.parseInt(_objParams.getValue(4)), 
	    			false,
					_objParams.getValue(5),
					_objParams.getValue(6)
	    	);
    		
    		_objs.put(
    			Integer.parseInt(_objParams.getValue(0)),
    			new BxMailMessage(Integer.parseInt(_objParams.getValue(0)), sender, _objBody)
    		);
    	}
    	else if(_objType.equals(BxImMessages.class)) {
	    	BxUser sender = new BxUser(
	    			Integer.parseInt(_objParams.getValue(1)), 
	    			_objParams.getValue(2), 
	    			_objParams.getValue(3), 
	    			Integer.parseInt(_objParams.getValue(4)), 
	    			false,
					_objParams.getValue(5),
					_objParams.getValue(6)
	    	);
    		
    		_objs.put(
    			Integer.parseInt(_objParams.getValue(0)),
    			new BxImMessage(Integer.parseInt(_objParams.getValue(0)), _objBody, sender)
    		);
    	}
    	else if(_objType.equals(HashMap.class)) {
    		// An element without a key attribute is stored under the null key.
    		_objs.put(_objParams.getValue("key"), _objBody);
    	}
		else if(_objType.equals(BxError.class)) {
			_obj = new BxError(_objParams.getValue("code"));
		}
		else if(_objType.equals(String.class)) {
			// Each element replaces the array, so the result is the last leaf element's attribute
			// values in document order.
			int n = _objParams.getLength();
			String[] s = new String[n];

			for(int i = 0; i < n; ++i)
				s[i] = _objParams.getValue(i);

			_obj = s;
		}

		_objParams = null;
		_objBody = null;
    }

    public void endDocument()
    {
    	// Single-value types have already set _obj, and the no-argument constructor leaves no map,
    	// so only the collection types go on. With no matching elements they wrap an empty map.
    	if(_obj != null || _objs == null)
    		return;
    	
		if(_objType.equals(BxUsers.class))
			_obj = new BxUsers(_objs);
		else if(_objType.equals(BxMailMessages.class))
			_obj = new BxMailMessages(_objs);
		else if(_objType.equals(BxImMessages.class))
			_obj = new BxImMessages(_objs);
    	else if(_objType.equals(HashMap.class)) 
    		_obj = _objs;
    }
    
    /**
     * For BxUser, BxError and String this is null when no leaf element produced a value; call it
     * after parse has returned.
     */
    public Object getObject()
    {
    	return _obj;
    }
}
