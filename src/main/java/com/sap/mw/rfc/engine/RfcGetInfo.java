package com.sap.mw.rfc.engine;

import com.sap.mw.rfc.api.IRfcComplexParameter;
import com.sap.mw.rfc.api.IRfcTable;

final class RfcGetInfo   {

  /**
   * Receive states run 0 to 3, each one above the previous, so inserting or reordering states
   * shifts their values.
   */
  static final int STATE_XRFC_INITIAL=0;
  static final int STATE_XRFC_CHECK=STATE_XRFC_INITIAL+1;
  static final int STATE_XRFC_RECEIVING=STATE_XRFC_CHECK+1;
  static final int STATE_XRFC_DISCARDING=STATE_XRFC_RECEIVING+1;

  RfcValInfo fbInfo; /* Field Buffer Information */
  XReceiveSearchInfo search_info;
  int tab_fill;
  int tab_occu;
  int tab_leng;
  int remote_tab_leng;
  int tab_real_leng;
  IRfcTable tab_tabh;
  IRfcTable tab_tabh_compr;
  int complexParameterState = 0;
  IRfcComplexParameter complexParameter;
  String name;
  String errorText;	/* error cause */
  String errId;		    /* ABAP/4 error id, i.e. "S101" */
  String exception;	/* exception id, i.e. "NOT_FOUND"*/
  String msgId;		/* param error: message id */
  char   msgTy;		  /* param error:message type */
  String msgNo;		/* param error: message number */
  String msgv1;		/* param error: message var 1 */
  String msgv2;		/* param error: message var 2 */
  String msgv3;		/* param error: message var 3 */
  String msgv4;		/* param error: message var 4 */
}
