/*
 * Carries the identifiers of one transactional data transfer: TID, destination and LUW counter
 * strings, plus a running block counter. The getters return the stored values, except the block
 * counter, which is returned as bytes encoded by RfcUtilities.STCM15.
 */
package com.sap.mw.rfc.data;

import com.sap.mw.rfc.engine.RfcUtilities;

public final class ARfcSDataHeader
{	
	/**
	 * Starts with empty strings and a block counter of 0, so the getters never return null unless
	 * a setter stores null.
	 */
	public ARfcSDataHeader() { m_tid = ""; m_destination = ""; m_luwCounter = ""; m_blockCounter = 0; }			
	public void setTID (String tid)	{ m_tid = tid; }	
	public String getTID () {return m_tid;}	
	public void setDestination(String dest) { m_destination = dest; }
	public String getDestination () {return m_destination;}			
	public void setLuwCounter(String luwCnt) { m_luwCounter = luwCnt;}	
	public String getLuwCounter() {return m_luwCounter;}			
	public void setBlockCounter(int blcnt) {m_blockCounter = blcnt;}
	public void incrementBlockCounter () { m_blockCounter++;}		
	public byte [] getBlockCounter ()
	{	
		return RfcUtilities.STCM15(m_blockCounter);
	}
	String m_tid;			
	String m_destination;		
	String m_luwCounter;			
	int m_blockCounter;		
};
