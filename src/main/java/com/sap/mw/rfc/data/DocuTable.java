package com.sap.mw.rfc.data;

import com.sap.mw.jco.Converter;
import com.sap.mw.jco.JCO;
import com.sap.mw.jco.TableParameter;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;

public class DocuTable extends TableParameter
{
	private static JCO.MetaData metaDataUnicode = new JCO.MetaData("DOCU",1);
	private static JCO.MetaData metaData = new JCO.MetaData("DOCU",1);
	static {
		metaDataUnicode.addInfo("LINE",0,-(80+80),0); //-(80+80) tells the engine that the DocuTable must be converted to Unicode
		metaDataUnicode.setTabLength(80*2);
		metaData.addInfo("LINE",0,80,0);
		metaData.setTabLength(80);
	}
	
	public DocuTable(RfcIoOpenCntl act_cntl, String name)
	{
		// pcs == 2 selects the 160-byte Unicode layout. Any other value uses 80-byte lines.
		super(act_cntl.pcs == 2 ? new JCO.Table(metaDataUnicode) : new JCO.Table(metaData),name); //tell the engine to deliver the docu as Unicode
		// The local codepage is the converter target only in the Unicode case. Otherwise both
		// sides are communication_cp.
		setConverter(new Converter(act_cntl.communication_cp, act_cntl.pcs == 2 ? act_cntl.codepage : act_cntl.communication_cp, true));
	}
	
}
