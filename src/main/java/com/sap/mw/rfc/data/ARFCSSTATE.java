/*
 * Builds a flat table parameter for the state row of a transactional call. Its two layouts are
 * computed once from the field names and byte lengths, and the constructor picks one by the
 * connection's character size.
 */
package com.sap.mw.rfc.data;

import com.sap.mw.jco.Converter;
import com.sap.mw.jco.JCO;
import com.sap.mw.jco.TableParameter;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;

/**
 * State of a transactional call shipped with its ARFCSDATA rows: TID, destination, LUW counter,
 * queue name and counter, state, date, time and user.
 */
public class ARFCSSTATE extends TableParameter
{
	private static final String[] names = {
		"TID", "DEST", "LUWCNT", "QNAME", "QCOUNT", "STATE", "DATE", "TIME", "USER" };
	private static final int[] lengths = { 24, 32, 10, 24, 10, 8, 8, 6, 12 };

	private static JCO.MetaData metaDataUnicode = new JCO.MetaData("ARFCSSTATE",names.length);
	private static JCO.MetaData metaData = new JCO.MetaData("ARFCSSTATE",names.length);
	static {
		int offset = 0;
		// Offsets add up field by field, so TID is at 0, DEST at 24 and LUWCNT at 56; a row is 134
		// bytes, or 268 with two-byte characters.
		for (int i = 0; i < names.length; i++) {
			metaDataUnicode.addInfo(names[i],0,-2*lengths[i],2*offset);
			metaData.addInfo(names[i],0,lengths[i],offset);
			offset += lengths[i];
		}
		metaDataUnicode.setTabLength(2*offset);
		metaData.setTabLength(offset);
	}

	public ARFCSSTATE(RfcIoOpenCntl act_cntl, String name)
	{
		super(act_cntl.pcs == 2 ? new JCO.Table(metaDataUnicode) : new JCO.Table(metaData),name);
		setConverter(new Converter(act_cntl.communication_cp, act_cntl.pcs == 2 ? act_cntl.codepage : act_cntl.communication_cp, 1 == act_cntl.intformat));
	}
}
