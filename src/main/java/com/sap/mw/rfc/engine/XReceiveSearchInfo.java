package com.sap.mw.rfc.engine;

import com.sap.mw.rfc.api.IRfcComplexParameter;
import com.sap.mw.rfc.api.IRfcParameter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * State of the search for the parameter a received XML stream belongs to. The stream carries no
 * parameter name item; its root element is the parameter name. Chunks are held here until that
 * element is complete.
 */
final class XReceiveSearchInfo
{
    private final IRfcParameter[] first;
    private final IRfcParameter[] second;
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    XReceiveSearchInfo(IRfcParameter[] first, IRfcParameter[] second)
    {
	this.first = first;
	this.second = second;
    }

    /* The root element name of the bytes held so far, or null while it is not complete. */
    String rootName()
    {
	String s;
	try
	{
	    s = pending.toString("UTF8");
	}
	catch(UnsupportedEncodingException ex)
	{
	    return null;
	}
	int i = 0;
	while(true)
	{
	    i = s.indexOf('<', i);
	    if(i < 0 || i + 1 >= s.length()) return null;
	    char c = s.charAt(i + 1);
	    if(c != '?' && c != '!') break;
	    i++;
	}
	int start = i + 1;
	for(int j = start; j < s.length(); j++)
	{
	    char c = s.charAt(j);
	    if(c == '>' || c == '/' || Character.isWhitespace(c))
	    {
		String tag = s.substring(start, j);
		int colon = tag.indexOf(':');
		return colon >= 0 ? tag.substring(colon + 1) : tag;
	    }
	}
	return null;
    }

    /* The XML parameter whose name the tag gives, or null. */
    IRfcComplexParameter search(String tag)
    {
	String name = unescape(tag);
	IRfcComplexParameter p = search(first, name);
	return p != null ? p : search(second, name);
    }

    private static IRfcComplexParameter search(IRfcParameter[] params, String name)
    {
	if(params == null) return null;
	for(int i = 0; i < params.length; i++)
	{
	    if(params[i] instanceof IRfcComplexParameter && params[i].getType() == IRfcParameter.TYPE_XMLDATA
	       && name.equals(params[i].getName()))
		return (IRfcComplexParameter)params[i];
	}
	return null;
    }

    /* Undoes the escaping of element names: "_-" stands for '/', "_--HH" for the char HH. */
    static String unescape(String tag)
    {
	StringBuffer b = new StringBuffer(tag.length());
	for(int i = 0; i < tag.length(); i++)
	{
	    if(tag.startsWith("_--", i) && i + 5 <= tag.length())
	    {
		try
		{
		    b.append((char)Integer.parseInt(tag.substring(i + 3, i + 5), 16));
		    i += 4;
		    continue;
		}
		catch(NumberFormatException ex)
		{
		}
	    }
	    if(tag.startsWith("_-", i))
	    {
		b.append('/');
		i++;
		continue;
	    }
	    b.append(tag.charAt(i));
	}
	return b.toString();
    }
}
