package com.sap.mw.rfc.engine;

import com.sap.i18n.cp.ConvertXToC;
import com.sap.mw.jco.util.I18NConverters;
import com.sap.mw.rfc.api.IRfcComplexParameter;
import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.data.ItStream;
import com.sap.mw.rfc.data.LZTable;
import com.sap.mw.rfc.exceptions.RfcGetErrorCode;
import com.sap.mw.rfc.exceptions.RfcGetException;
import com.sap.mw.rfc.exceptions.RfcIoException;

/**
 * Item reader, the counterpart of RfcPut. It reads the items of one message from the transfer
 * buffer of a control block:
 * <ul>
 * <li>state 0 (STATE_NAME): the communication header of a type A or B client, identification
 *     and logon items, 1282, the release and the function name, which it stores in info.fbInfo;
 *     the rest of the call stays unread.</li>
 * <li>state 1 (STATE_DATA): the rest of a call up to the end marker.</li>
 * <li>state 2 (STATE_REPLY): a reply up to the end marker, or a call of the partner (callback).</li>
 * </ul>
 * An item that is not allowed where it stands raises RfcGetException(RFCGET_INVALID_PROTOCOL).
 * I/O failures are wrapped, so a closed connection gives RFCGET_CLOSED.
 */
public final class RfcGet
{
    public static final int STATE_NAME = 0;
    public static final int STATE_DATA = 1;
    public static final int STATE_REPLY = 2;

    /* First two bytes of the communication header, EBCDIC "RF". */
    static final int COM_HEAD_ID = 0xD9C6;

    /* First two bytes of an abort block, EBCDIC "FR". */
    static final int ABORT_ID = 0xC6D9;

    /* Longest value accepted in one item. */
    static final int MAX_ITEM_LENGTH = 1 << 28;

    private RfcGet()
    {
    }

    /**
     * State 0 reads up to and including the function name. The other states need the parameters
     * and go through ab_rfcgetdata.
     */
    public static int ab_rfcget(RfcIoOpenCntl act_cntl, int state, RfcGetInfo info)
	throws RfcGetException
    {
	if(state != STATE_NAME)
	    return ab_rfcgetdata(act_cntl, state, info, null, null, null);

	while(true)
	{
	    int id = readId(act_cntl);
	    if(id == RfcPut.END_ID)
		throw protocolError(act_cntl, "end of message before the function name");
	    if(id == COM_HEAD_ID)
	    {
		comHead(act_cntl);
		continue;
	    }
	    byte[] value = readValue(act_cntl);
	    if(id == 1282)
	    {
		byte[] name = readFunctionName(act_cntl, info);
		if(act_cntl.charset == null)
		    act_cntl.charset = receiveCodepage(act_cntl);
		info.fbInfo.store(name);
		return 0;
	    }
	    if(!applyHeaderItem(act_cntl, id, value))
		throw protocolError(act_cntl, "item " + id + " before the call");
	}
    }

    /**
     * Reads the rest of a call (STATE_DATA) or a reply (STATE_REPLY) up to the end marker. Values
     * of parameters are matched by name against first, then second; tables by name against
     * tables. Unknown names are skipped. Returns 0 at the end marker, or RFCGET_CALL_BACK when a
     * reply read meets a call of the partner; its name is then in info.name and the rest of that
     * call is unread.
     */
    static int ab_rfcgetdata(RfcIoOpenCntl act_cntl, int state, RfcGetInfo info,
				    IRfcParameter[] first, IRfcParameter[] second, IRfcTable[] tables)
	throws RfcGetException
    {
	boolean opened = state == STATE_DATA;
	String pname = null;
	boolean inTable = false;
	info.complexParameterState = RfcGetInfo.STATE_XRFC_INITIAL;

	while(true)
	{
	    int id = readId(act_cntl);
	    if(id == RfcPut.END_ID)
	    {
		if(!opened)
		    throw protocolError(act_cntl, "end of message before the reply");
		if(info.complexParameterState != RfcGetInfo.STATE_XRFC_INITIAL)
		    throw protocolError(act_cntl, "XML stream not closed");
		if(info.exception != null)
		    throw new RfcGetException(RfcGetErrorCode.RFCGET_ERROR_EXCEPTION, info.exception,
					      info.msgId, info.msgTy, info.msgNo,
					      info.msgv1, info.msgv2, info.msgv3, info.msgv4);
		return 0;
	    }
	    byte[] value = readValue(act_cntl);

	    if(!opened)
	    {
		if(id == 1280)
		{
		    opened = true;
		    continue;
		}
		if(id == 1282)
		{
		    readFunctionName(act_cntl, info);
		    return RfcGetErrorCode.RFCGET_CALL_BACK;
		}
		if(!applyHeaderItem(act_cntl, id, value))
		    throw protocolError(act_cntl, "item " + id + " before the reply");
		continue;
	    }

	    switch(id)
	    {
		case 823:
		    if(state != STATE_DATA)
			throw protocolError(act_cntl, "item 823 in a reply");
		    break;
		case 1300:
		    act_cntl.rfc_uuid = value;
		    act_cntl.rfc_uuid_set = true;
		    break;
		case 305:
		    act_cntl.th_client_id = value;
		    break;
		case 1648:
		    act_cntl.mysapsso2 = decodeOrNull(act_cntl, value);
		    break;
		case 513:
		    pname = decode(act_cntl, value).trim();
		    break;
		case 515:
		{
		    if(pname == null)
			throw protocolError(act_cntl, "parameter value without name");
		    IRfcParameter p = search(first, pname);
		    if(p == null) p = search(second, pname);
		    if(p != null)
			p.setBytes(value);
		    pname = null;
		    break;
		}
		case 15362:
		    xmlBoundary(act_cntl, info, first, second);
		    break;
		case 15365:
		    xmlChunk(act_cntl, info, value);
		    break;
		case 769:
		    info.name = decode(act_cntl, value).trim();
		    info.tab_tabh = search(tables, info.name);
		    info.tab_tabh_compr = null;
		    inTable = true;
		    break;
		case 770:
		    if(!inTable || value.length < 8)
			throw protocolError(act_cntl, "table info without table");
		    tableInfo(info, value);
		    break;
		case 771:
		case 772:
		    if(!inTable)
			throw protocolError(act_cntl, "table row without table");
		    tableRow(act_cntl, info, id, value);
		    break;
		case 773:
		    if(!inTable)
			throw protocolError(act_cntl, "table row without table");
		    if(info.tab_tabh_compr == null)
			info.tab_tabh_compr = new LZTable("*LZ*");
		    info.tab_tabh_compr.appendRow(value);
		    break;
		case 774:
		    if(!inTable)
			throw protocolError(act_cntl, "table end without table");
		    if(info.tab_tabh != null && info.tab_tabh_compr != null)
		    {
			int rc = ItStream.decompress(info.tab_tabh, info.tab_tabh_compr, info.remote_tab_leng);
			if(rc != 0)
			    throw new RfcGetException(RfcGetErrorCode.RFCGET_INVALID_PROTOCOL,
						      "decompression of table " + info.name + " failed: " + rc);
		    }
		    info.tab_tabh_compr = null;
		    break;
		case RfcPut.RFCID_EXCEPTION:
		    if(state != STATE_REPLY)
			throw protocolError(act_cntl, "exception in a call");
		    info.exception = decode(act_cntl, value);
		    break;
		case RfcPut.RFCID_ERROR_TEXT:
		    info.errorText = decode(act_cntl, value);
		    break;
		case RfcPut.RFCID_MSG_ID:
		    info.msgId = decode(act_cntl, value);
		    break;
		case RfcPut.RFCID_MSG_TYPE:
		{
		    String t = decode(act_cntl, value);
		    info.msgTy = t.length() > 0 ? t.charAt(0) : '\0';
		    break;
		}
		case RfcPut.RFCID_MSG_NO:
		    info.msgNo = decode(act_cntl, value);
		    break;
		case RfcPut.RFCID_MSG_V1:
		    info.msgv1 = decode(act_cntl, value);
		    break;
		case RfcPut.RFCID_MSG_V1 + 1:
		    info.msgv2 = decode(act_cntl, value);
		    break;
		case RfcPut.RFCID_MSG_V1 + 2:
		    info.msgv3 = decode(act_cntl, value);
		    break;
		case RfcPut.RFCID_MSG_V1 + 3:
		    info.msgv4 = decode(act_cntl, value);
		    break;
		default:
		    throw protocolError(act_cntl, "unexpected item " + id);
	    }
	}
    }

    /* Reads the rest of a call, after its function name, up to the end marker. */
    public static void ab_rfcgetcall(RfcIoOpenCntl act_cntl, IRfcParameter[] imports,
				     IRfcParameter[] changings, IRfcTable[] tables)
	throws RfcGetException
    {
	ab_rfcgetdata(act_cntl, STATE_DATA, new RfcGetInfo(), imports, changings, tables);
    }

    /**
     * Reads a reply up to the end marker and returns null. When the partner calls back instead,
     * returns the name of its function, whose data is then the next thing to read.
     */
    public static String ab_rfcgetreply(RfcIoOpenCntl act_cntl, IRfcParameter[] exports,
					IRfcParameter[] changings, IRfcTable[] tables)
	throws RfcGetException
    {
	RfcGetInfo info = new RfcGetInfo();
	if(ab_rfcgetdata(act_cntl, STATE_REPLY, info, exports, changings, tables) == RfcGetErrorCode.RFCGET_CALL_BACK)
	    return info.name;
	return null;
    }

    /**
     * The 12-byte EBCDIC header "RFC000000000" that a client of type A or B sends ahead of its
     * items (last byte 'T' with trace). No item id starts with its first two bytes.
     */
    private static void comHead(RfcIoOpenCntl act_cntl)
	throws RfcGetException
    {
	byte[] rest = new byte[10];
	read(act_cntl, rest, rest.length);
	if(rest[0] != (byte)0xC3)
	    throw protocolError(act_cntl, "invalid communication header");
	for(int i = 1; i < 9; i++)
	    if(rest[i] != (byte)0xF0)
		throw protocolError(act_cntl, "invalid communication header");
	if(rest[9] == (byte)0xE3)
	    act_cntl.trace = true;
	else if(rest[9] != (byte)0xF0)
	    throw protocolError(act_cntl, "invalid communication header");
    }

    /**
     * After 1282: the release and the function name, which goes to info.name. Returns the name
     * as it came.
     */
    private static byte[] readFunctionName(RfcIoOpenCntl act_cntl, RfcGetInfo info)
	throws RfcGetException
    {
	while(true)
	{
	    int id = readId(act_cntl);
	    if(id == RfcPut.END_ID)
		throw protocolError(act_cntl, "end of message before the function name");
	    byte[] value = readValue(act_cntl);
	    if(id == 11)
		continue;
	    if(id != 258)
		throw protocolError(act_cntl, "item " + id + " in place of the function name");
	    info.name = decode(act_cntl, value).trim();
	    if(info.name.length() == 0)
		throw protocolError(act_cntl, "empty function name");
	    return value;
	}
    }

    /**
     * Applies an identification or logon item to the control block. Returns false for any other
     * id.
     */
    static boolean applyHeaderItem(RfcIoOpenCntl act_cntl, int id, byte[] value)
	throws RfcGetException
    {
	switch(id)
	{
	    case 257:
		rfcHeader(act_cntl, value);
		return true;
	    case 259:
		if(value.length < 4)
		    throw protocolError(act_cntl, "protocol value too short");
		act_cntl.protorecv = RfcUtilities.ICM15(value, 0);
		// Both offered compressions are used: SPACE, and LZ through the native compressor.
		act_cntl.protocol = act_cntl.protorecv
		    & (RfcIoOpenCntl.RFCPROT_SPACE_COMPRESSION | RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION);
		return true;
	    case 262:
		if(value.length < 11)
		    throw protocolError(act_cntl, "unicode header too short");
		act_cntl.unicodeHeader = value;
		act_cntl.substituteSymbol = (char)RfcUtilities.ICM15(value, 7);
		return true;
	    case 7:
		return true;
	    case 8:
		if(act_cntl.rfc_role != 'C')
		    act_cntl.target = decodeOrNull(act_cntl, value);
		return true;
	    case 6:
		return true;
	    case 17:
		act_cntl.partner_type = decodeOrNull(act_cntl, value);
		return true;
	    case 18:
		act_cntl.partner_rel = decodeOrNull(act_cntl, value);
		return true;
	    case 19:
		act_cntl.kernel_rel = decodeOrNull(act_cntl, value);
		return true;
	    case 1300:
		act_cntl.rfc_uuid = value;
		act_cntl.rfc_uuid_set = true;
		return true;
	    case 273:
		act_cntl.userid = decodeOrNull(act_cntl, value);
		return true;
	    case 276:
		act_cntl.mandt = decodeOrNull(act_cntl, value);
		return true;
	    case 277:
		act_cntl.lang = decodeOrNull(act_cntl, value);
		return true;
	    case 279:
		act_cntl.auth = decodeOrNull(act_cntl, RfcPut.scramble(value));
		return true;
	    case 297:
		act_cntl.alias_user = decodeOrNull(act_cntl, value);
		return true;
	    case 1648:
		act_cntl.mysapsso2 = decodeOrNull(act_cntl, value);
		return true;
	    case 1649:
		act_cntl.getsso2 = true;
		return true;
	    case 1650:
		act_cntl.x509cert = decodeOrNull(act_cntl, value);
		return true;
	    case 1651:
		act_cntl.extid_data = decodeOrNull(act_cntl, value);
		return true;
	    case 1652:
		act_cntl.extid_type = decodeOrNull(act_cntl, value);
		return true;
	    case 1281:
		// The logon data of a client asks for a session: a registered server keeps the
		// conversation until the client closes it.
		if(act_cntl.rfc_role == 'S' && value.length > 0 && value[0] == 1 && act_cntl.sessionId == null)
		    act_cntl.sessionId = act_cntl.rfc_uuid_set ? GUID.toString(act_cntl.rfc_uuid)
			: String.valueOf(act_cntl.hrfc);
		return true;
	    default:
		return false;
	}
    }

    /* Item 257: version, integer and float format, character size, code page digits. */
    private static void rfcHeader(RfcIoOpenCntl act_cntl, byte[] h)
	throws RfcGetException
    {
	if(h.length < 8)
	    throw protocolError(act_cntl, "RFC header too short");
	if(h[0] != RfcIoOpenCntl.RFCHEADER_VERSION && h[0] != RfcIoOpenCntl.RFCHEADER_MAXVERSION)
	    throw protocolError(act_cntl, "RFC header version " + h[0] + " not supported");
	if(h[1] < 1 || h[1] > 2 || h[2] < 1 || h[2] > 2 || h[3] < 1 || h[3] > 6)
	    throw protocolError(act_cntl, "RFC header with unknown formats");
	char[] cp = new char[4];
	for(int i = 0; i < 4; i++)
	{
	    if(h[4 + i] < 0 || h[4 + i] > 9)
		throw protocolError(act_cntl, "RFC header with invalid code page");
	    cp[i] = (char)('0' + h[4 + i]);
	}
	String partnerCp = new String(cp);
	act_cntl.version = h[0];
	act_cntl.intformat = h[1];
	act_cntl.floatformat = h[2];
	act_cntl.compression = h[3];
	act_cntl.real_pcs = (byte)((h[3] == RfcIoOpenCntl.RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2
				    || h[3] == RfcIoOpenCntl.RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_4) ? 2 : 1);
	act_cntl.charset = partnerCp;
	act_cntl.real_charset = partnerCp;
	if(act_cntl.communication_cp != null && !act_cntl.communication_cp.equals(partnerCp))
	    act_cntl.changeComm_cp = true;
	act_cntl.communication_cp = partnerCp;
	// A server answers in the code page and character size of its caller.
	if(act_cntl.rfc_role == 'S')
	{
	    act_cntl.pcs = act_cntl.real_pcs;
	    if(act_cntl.pcs == 2)
		act_cntl.codepage = partnerCp;
	}
    }

    private static void tableInfo(RfcGetInfo info, byte[] value)
    {
	info.remote_tab_leng = RfcUtilities.ICM15(value, 0);
	info.tab_fill = RfcUtilities.ICM15(value, 4);
	info.tab_occu = 0;
	if(info.tab_tabh != null)
	{
	    info.tab_leng = info.tab_tabh.getRowLength();
	    info.tab_real_leng = Math.min(info.tab_leng, info.remote_tab_leng);
	    info.tab_tabh.clear();
	    if(info.tab_fill > 0)
		info.tab_tabh.ensureBufferCapacity(info.tab_fill);
	    info.tab_tabh.setActive();
	}
    }

    private static void tableRow(RfcIoOpenCntl act_cntl, RfcGetInfo info, int id, byte[] value)
	throws RfcGetException
    {
	info.tab_occu++;
	if(info.tab_tabh == null)
	    return;
	if(id == 772)
	{
	    // The row lost its trailing run of one repeated byte but one copy of it.
	    if(value.length == 0)
		throw protocolError(act_cntl, "empty compressed row");
	    if(value.length < info.remote_tab_leng)
	    {
		byte[] row = new byte[info.remote_tab_leng];
		System.arraycopy(value, 0, row, 0, value.length);
		java.util.Arrays.fill(row, value.length, row.length, value[value.length - 1]);
		value = row;
	    }
	}
	info.tab_tabh.appendRow(value);
    }

    /* 15362 opens an XML stream, and the next one closes it. */
    private static void xmlBoundary(RfcIoOpenCntl act_cntl, RfcGetInfo info,
				    IRfcParameter[] first, IRfcParameter[] second)
	throws RfcGetException
    {
	switch(info.complexParameterState)
	{
	    case RfcGetInfo.STATE_XRFC_INITIAL:
		info.search_info = new XReceiveSearchInfo(first, second);
		info.complexParameter = null;
		info.complexParameterState = RfcGetInfo.STATE_XRFC_CHECK;
		return;
	    case RfcGetInfo.STATE_XRFC_RECEIVING:
		info.complexParameter.receiveXmlDataFinished();
		break;
	    case RfcGetInfo.STATE_XRFC_CHECK:
		// The stream closed before its root element could be told; only an empty stream
		// may do so.
		if(info.search_info.pending.size() > 0)
		    throw protocolError(act_cntl, "XML stream without root element");
		break;
	    default:
		break;
	}
	info.search_info = null;
	info.complexParameter = null;
	info.complexParameterState = RfcGetInfo.STATE_XRFC_INITIAL;
    }

    private static void xmlChunk(RfcIoOpenCntl act_cntl, RfcGetInfo info, byte[] value)
	throws RfcGetException
    {
	switch(info.complexParameterState)
	{
	    case RfcGetInfo.STATE_XRFC_CHECK:
	    {
		info.search_info.pending.write(value, 0, value.length);
		String root = info.search_info.rootName();
		if(root == null)
		    return;
		info.complexParameter = info.search_info.search(root);
		if(info.complexParameter == null)
		{
		    info.complexParameterState = RfcGetInfo.STATE_XRFC_DISCARDING;
		    return;
		}
		info.complexParameter.receiveXmlDataStarted();
		info.complexParameterState = RfcGetInfo.STATE_XRFC_RECEIVING;
		info.complexParameter.setXmlBytes(info.search_info.pending.toByteArray());
		return;
	    }
	    case RfcGetInfo.STATE_XRFC_RECEIVING:
		info.complexParameter.setXmlBytes(value);
		return;
	    case RfcGetInfo.STATE_XRFC_DISCARDING:
		return;
	    default:
		throw protocolError(act_cntl, "XML data outside an XML stream");
	}
    }

    private static IRfcParameter search(IRfcParameter[] params, String name)
    {
	if(params == null) return null;
	for(int i = 0; i < params.length; i++)
	    if(params[i] != null && params[i].getType() != IRfcParameter.TYPE_XMLDATA && name.equals(params[i].getName().trim()))
		return params[i];
	return null;
    }

    private static IRfcTable search(IRfcTable[] tables, String name)
    {
	if(tables == null) return null;
	for(int i = 0; i < tables.length; i++)
	    if(tables[i] != null && name.equals(tables[i].getName().trim()))
		return tables[i];
	return null;
    }

    private static int readId(RfcIoOpenCntl act_cntl)
	throws RfcGetException
    {
	byte[] b = new byte[2];
	read(act_cntl, b, 2);
	int id = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	if(id == ABORT_ID)
	    abortText(act_cntl);
	return id;
    }

    /**
     * An abort block (EBCDIC "FREE", 8 filler bytes, the text in code page 0100) whose
     * deallocation the driver reports apart from its data: the text runs up to the end of the
     * conversation and is raised as the partner's system failure.
     */
    private static void abortText(RfcIoOpenCntl act_cntl)
	throws RfcGetException
    {
	java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
	byte[] b = new byte[1];
	try
	{
	    while(true)
	    {
		act_cntl.ab_rfcread(b, 1, 0);
		text.write(b[0]);
	    }
	}
	catch(RfcIoException ex)
	{
	    if(ex.getIoRc() != RfcIoException.RFCIO_ERROR_DEALLOCATED)
		throw new RfcGetException(ex);
	}
	byte[] t = text.toByteArray();
	if(t.length < 10 || t[0] != (byte)0xC5 || t[1] != (byte)0xC5)
	    throw protocolError(act_cntl, "invalid item " + ABORT_ID);
	String msg;
	try
	{
	    msg = new String(I18NConverters.getConvertXToC("0100").ConvertArr(t, 10, t.length - 10));
	}
	catch(Exception ex)
	{
	    msg = null;
	}
	throw new RfcGetException(RfcGetErrorCode.RFCGET_CLOSED_DUMP, msg);
    }

    private static byte[] readValue(RfcIoOpenCntl act_cntl)
	throws RfcGetException
    {
	byte[] b = new byte[4];
	read(act_cntl, b, 4);
	int len = RfcUtilities.ICM15(b, 0);
	if(len < 0 || len > MAX_ITEM_LENGTH)
	    throw protocolError(act_cntl, "invalid item length " + len);
	byte[] value = new byte[len];
	if(len > 0)
	    read(act_cntl, value, len);
	return value;
    }

    private static void read(RfcIoOpenCntl act_cntl, byte[] b, int len)
	throws RfcGetException
    {
	try
	{
	    act_cntl.ab_rfcread(b, len, 0);
	}
	catch(RfcIoException ex)
	{
	    throw new RfcGetException(ex);
	}
    }

    /* The code page the partner sends in, as its RFC header announced. */
    static String receiveCodepage(RfcIoOpenCntl act_cntl)
    {
	if(act_cntl.charset != null) return act_cntl.charset;
	if(act_cntl.communication_cp != null) return act_cntl.communication_cp;
	return AbSysInfo.pcs_charset;
    }

    static String decode(RfcIoOpenCntl act_cntl, byte[] value)
	throws RfcGetException
    {
	if(value.length == 0) return "";
	try
	{
	    ConvertXToC conv = I18NConverters.getConvertXToC(receiveCodepage(act_cntl));
	    return new String(conv.ConvertArr(value, 0, value.length));
	}
	catch(Exception ex)
	{
	    throw new RfcGetException(RfcGetErrorCode.RFCGET_ERROR_CONVERSION,
				      "cannot convert from code page " + receiveCodepage(act_cntl) + ": " + ex.getMessage());
	}
    }

    /* An empty value stands for a missing string. */
    private static String decodeOrNull(RfcIoOpenCntl act_cntl, byte[] value)
	throws RfcGetException
    {
	return value.length == 0 ? null : decode(act_cntl, value);
    }

    private static RfcGetException protocolError(RfcIoOpenCntl act_cntl, String text)
    {
	if(act_cntl.trace)
	    Trc.ab_rfctrc("Error> RfcGet [" + act_cntl.hrfc + "]: " + text + "\n");
	return new RfcGetException(RfcGetErrorCode.RFCGET_INVALID_PROTOCOL, text);
    }
}
