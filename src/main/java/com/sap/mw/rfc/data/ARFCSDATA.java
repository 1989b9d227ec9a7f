package com.sap.mw.rfc.data;

import com.sap.mw.jco.Converter;
import com.sap.mw.jco.JCO;
import com.sap.mw.jco.TableParameter;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;

/**
 * Table of recorded RFC blocks of a transactional call: per row the TID, the destination, the
 * LUW counter, the block counter (4 bytes) and one block of 1785 bytes of the RFC stream.
 */
public class ARFCSDATA extends TableParameter
{
	public static final int BLOCK_SIZE = 1785;

	private static JCO.MetaData metaDataUnicode = new JCO.MetaData("ARFCSDATA",5);
	private static JCO.MetaData metaData = new JCO.MetaData("ARFCSDATA",5);
	static {
		// Character fields take two bytes per character in the Unicode layout; the binary
		// fields keep their length.
		metaDataUnicode.addInfo("TID",0,-2*24,0);
		metaDataUnicode.addInfo("DEST",0,-2*32,48);
		metaDataUnicode.addInfo("LUWCNT",0,-2*10,112);
		metaDataUnicode.addInfo("BLCNT",4,4,132);
		metaDataUnicode.addInfo("BLOCK",4,BLOCK_SIZE,136);
		metaDataUnicode.setTabLength(136+BLOCK_SIZE);
		metaData.addInfo("TID",0,24,0);
		metaData.addInfo("DEST",0,32,24);
		metaData.addInfo("LUWCNT",0,10,56);
		metaData.addInfo("BLCNT",4,4,66);
		metaData.addInfo("BLOCK",4,BLOCK_SIZE,70);
		metaData.setTabLength(70+BLOCK_SIZE);
	}

	public ARFCSDATA(RfcIoOpenCntl act_cntl, String name)
	{
		super(act_cntl.pcs == 2 ? new JCO.Table(metaDataUnicode) : new JCO.Table(metaData),name);
		setConverter(new Converter(act_cntl.communication_cp, act_cntl.pcs == 2 ? act_cntl.codepage : act_cntl.communication_cp, 1 == act_cntl.intformat));
	}
}
