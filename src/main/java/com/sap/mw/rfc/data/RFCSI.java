/*
 * Describes the system information structure in two precomputed layouts, one with one byte and one
 * with two bytes per character, and builds a structure parameter whose layout and converter follow
 * the control block's pcs.
 */
package com.sap.mw.rfc.data;

import com.sap.mw.jco.Converter;
import com.sap.mw.jco.FlatStructure;
import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;

/**
 * The structure RFCSI that RFC_SYSTEM_INFO exports: 19 character fields, 200 bytes, or 400 bytes
 * when the connection uses two bytes per character.
 */
public class RFCSI extends FlatStructure {

        /**
         * Names and lengths are parallel arrays matched by index, and both layouts take
         * names.length as their field count.
         */
        private static final String[] names = {
            "RFCPROTO", "RFCCHARTYP", "RFCINTTYP", "RFCFLOTYP", "RFCDEST", "RFCHOST", "RFCSYSID",
            "RFCDATABS", "RFCDBHOST", "RFCDBSYS", "RFCSAPRL", "RFCMACH", "RFCOPSYS", "RFCTZONE",
            "RFCDAYST", "RFCIPADDR", "RFCKERNRL", "RFCHOST2", "RFCSI_RESV" };
        private static final int[] lengths = {
            3, 4, 3, 3, 32, 8, 8, 8, 32, 10, 4, 5, 10, 6, 1, 15, 4, 32, 12 };

        static public JCO.MetaData m_metadata_u = new JCO.MetaData("RFCSI", names.length);
        static public JCO.MetaData m_metadata_c = new JCO.MetaData("RFCSI", names.length);

        static {
             // Negative lengths mark two bytes per character in the Unicode layout.
             int offset = 0;
             // Each field starts where the previous one ended, so RFCPROTO is at 0 and RFCCHARTYP
             // at 3; in the two-byte layout every offset doubles, which puts RFCCHARTYP at 6.
             for (int i = 0; i < names.length; i++) {
                 m_metadata_u.addInfo(names[i], 0, -2 * lengths[i], 2 * offset);
                 m_metadata_c.addInfo(names[i], 0, lengths[i], offset);
                 offset += lengths[i];
             }
             m_metadata_u.setTabLength(2 * offset);
             m_metadata_c.setTabLength(offset);
        }

        public RFCSI (RfcIoOpenCntl act_cntl, String name) {
                 super(act_cntl.pcs==2 ? new JCO.Structure(m_metadata_u) : new JCO.Structure(m_metadata_c),
                       name);
                 // With pcs 2 the local code page is the converter's second code page, otherwise
                 // the communication code page serves for both; the flag is true when the integer
                 // format is 1.
                 setConverter( new Converter(act_cntl.communication_cp,
                                             act_cntl.pcs==2 ? act_cntl.codepage : act_cntl.communication_cp,
                                             1 == act_cntl.intformat
                                             )
                             );
        }
}
