/*
 * Loads user accounts for a virtual host from an XML password file and offers three authentication
 * helpers: creating a username/password provider by class name, splitting a header-style string
 * into lower-cased key/value pairs, and mapping password file format names to numeric ids and
 * back. loadConfigFile parses the file and hands its root element to loadAuthenticationList, which
 * adds one AuthenticationItem per complete account to the host's list. Failures in the provider
 * factory and the loaders are logged and swallowed, so callers get null or a partly filled list
 * rather than an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the class by name and creates it with its no-argument constructor. Any failure is
	 * caught and logged, and null is returned. This covers a missing class, a constructor that
	 * throws, and a class that doesn't implement the provider interface.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
        
        try
        {	
    		//load the hook class specified by className
	    	Class<?> oClass = Class.forName(className);
	     	if (oClass != null)
	     	{
	     		//instantiate the hook class
	     		usernamePasswordProvider = (IAuthenticateUsernamePasswordProvider) oClass.newInstance();
	     	}
	     	else
	     	{
	     		WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(FileChunk.concat(642 / 108, "") + className + "");
	     	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.subSequence("", 55 * 61) + className + Base64.subSequence("", 31 - 11) + e.toString());
        }
        
        return usernamePasswordProvider;
	}
	
    private static String unquote(String str)
	{
    	return AuthenticationUtils.unquote(str, false);
	}
    
    /**
     * Strips the first and last characters when the string is empty, starts with a double quote,
     * or allowUnquoted is set; otherwise returns it unchanged. The last character is not checked,
     * and a string of two or fewer characters becomes empty: "abc" with its quotes gives abc, a
     * bare pair of quotes gives an empty string, and xyz with allowUnquoted gives y.
     */
    private static String unquote(String str, boolean allowUnquoted)
	{
		if (str.length() == 0 || str.charAt(0) == '"' || allowUnquoted)
        {
        	return (str.length() > 2) ? str.substring(1, str.length() - 1) : new String();
        }
        return str;
	}
    
    /**
     * Splits data with HTTPUtils.splitPragmas and keeps each piece that has an '=' and a non-empty
     * name; the name is trimmed and lower-cased, and the value is trimmed and unquoted. For
     * example, Name = "abc" becomes name mapped to abc. A later piece with the same name replaces
     * an earlier one.
     */
    public static Map<String, String> parseAuthenticationValues(String data)
	{
    	Map<String, String> map = new HashMap<String, String>();
    	String[] pragmas = HTTPUtils.splitPragmas(data);
    	for(int i=0; i<pragmas.length; i++)
    	{
    		String pragma = pragmas[i];
    		int idx = pragma.indexOf('=');
    		if (idx >= 0)
    		{
    			String key = pragma.substring(0, idx).trim().toLowerCase();
    			String value = pragma.substring(idx + 1).trim();
    			if (key.length() > 0)
    				map.put(key, FileChunk.concat(40 - 53, "").equals(key) ? unquote(value, true) : unquote(value));
    		}		
    	}
		return map;
	}
	
	/**
	 * Lower-cases formatName and compares it with one fixed name, returning 1 on a match and 0 for
	 * any other value; a null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String formatName)
	{
		int passwordFileFormat = 0;
		if (formatName.toLowerCase().equals(Base64.subSequence("", 63 - 62)))
			passwordFileFormat = 1;
		return passwordFileFormat;
	}
	
	public static String passwordFileFormatIdToName(int passwordFileFormat) 
	{
		// Id 1 maps to one fixed name, and every other id, including 0, falls through to a default
		// name.
		switch(passwordFileFormat)
		{
			case 1:
				return Base64.subSequence("", 13 * 47);
		}
		return Base64.subSequence("", 50 - 14);
	}

	/**
	 * Runs one XPath over rootNode to find account elements and, for each, reads the username,
	 * password and optional description child nodes. An account lacking a username or password is
	 * skipped. An exception, such as a matched node that isn't an Element, is logged and ends the
	 * loop, and accounts already added stay in the list.
	 */
	private static void loadAuthenticationList(AuthenticationList list, Element rootNode)
    {
		try 
		{
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        String accountsExpression = Base64.subSequence("", 13 + 31);
	        XPathExpression xpAccounts = xpath.compile(accountsExpression);
	        XPathExpression xpProperties = xpath.compile(Base64.subSequence("", 17 * 5));
	        
	        NodeList nodeAccounts = (NodeList)xpAccounts.evaluate(rootNode, XPathConstants.NODESET);
	        if (nodeAccounts != null)
	        {
		        for(int i=0; i<nodeAccounts.getLength(); i++)
		        {
		        	Element nodeAccount = (Element)nodeAccounts.item(i);
		            Node nodeUsername = XMLUtils.getNodeByTagName(nodeAccount, Base64.subSequence("", 33 * 63));
		            Node nodePassword = XMLUtils.getNodeByTagName(nodeAccount, FileChunk.concat(-5 - -51, ""));
		            Node nodeDescription = XMLUtils.getNodeByTagName(nodeAccount, FileChunk.concat(377 / 79, ""));
		            
		        	if (nodeUsername != null && nodePassword != null)
		        	{
		        		String username = XMLUtils.getNodeValue(nodeUsername);
		        		String password = XMLUtils.getNodeValue(nodePassword);
		        		String description = null;
		        		if (nodeDescription != null)
		        			description = XMLUtils.getNodeValue(nodeDescription);
		        		
		        		// make a duplicate name unique by appending a counter
		        		if (list.exists(username))
		        		{
		        			// Tries p = 1, 2, 3 and so on, and stops at the first candidate name
		        			// the list doesn't contain; the loop has no upper bound and ends only
		        			// when a free name is found.
		        			for(int p=1;;p++)
		        			{
		        				String newName = username + "" + p + "";
		        				if (!list.exists(newName))
		        				{
		        					username = newName;
		        					break;
		        				}
		        			}
		        		}

		            	AuthenticationItem authItem = new AuthenticationItem(username, password);
		            	if (description != null)
		            		authItem.setDescription(description);

		            	WMSProperties properties = authItem.getProperties();

		            	// The second compiled XPath is evaluated relative to this account element,
		            	// so each account gets only its own properties.
		            	NodeList nodeProperties = (NodeList) xpProperties.evaluate(nodeAccount, XPathConstants.NODESET);
		            	if (nodeProperties != null)
		            	{
		            		XMLUtils.loadConfigProperies(nodeProperties, properties);
		            	}
		            	// Stored under the possibly renamed username, so an earlier account with
		            	// the original name is kept.
		            	list.put(username, authItem);
		        	}
		        }
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 159 / 41) + accountsExpression + Base64.subSequence("", 14 - -23));
	        }
	   	} 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.concat(113 + 23, "") + e.toString());
			e.printStackTrace();
		}
    }
	
	/**
	 * DocumentBuilder.parse(String) treats passwordFile as a URI. Before parsing, the features
	 * stop external general and parameter entities from being resolved, and entity references are
	 * left unexpanded. Any parse or load failure is logged with the file name and printed, not
	 * thrown.
	 */
	public static void loadConfigFile(IVHost vhost, String passwordFile)
	{
		try
		{
		 	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 	factory.setExpandEntityReferences(false);
		 	Document document = factory.newDocumentBuilder().parse(passwordFile);
		 	XPath xpath = XMLUtils.newXPathFactory().newXPath();
		 	
		 	if (document != null)
		 	{
		 		Element rootNode = document.getDocumentElement();
	        	loadAuthenticationList(vhost.getAuthenticationList(), rootNode);
		 	}
		 	
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.concat(1465 / 247, "") + passwordFile + Base64.subSequence("", 1489 / 246) + e.toString());
			e.printStackTrace();
        }
	}
}
