package com.sap.mw.rfc.data;

import com.sap.mw.jco.Converter;
import com.sap.mw.jco.FlatStructure;
import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;

public class RfcChar extends FlatStructure {

        /**
         * Both layouts are static and shared by every instance; the constructor chooses between
         * them on act_cntl.pcs.
         */
        static public JCO.MetaData m_metadata_u = new JCO.MetaData("TESTCHAR1", 1);
        static public JCO.MetaData m_metadata_c = new JCO.MetaData("TESTCHAR1", 1);

        static {
             // With pcs 2 the TEXT field is declared with length -2 and a table length of 2 bytes;
             // otherwise it has length 1 and a table length of 1.
             m_metadata_u.addInfo("TEXT", 0, -2, 0);
             m_metadata_u.setTabLength(2);
             m_metadata_c.addInfo("TEXT", 0, 1, 0);
             m_metadata_c.setTabLength(1);
        }

        public RfcChar (RfcIoOpenCntl act_cntl, String name) {
                 // allocate a Structure
                 super(act_cntl.pcs==2 ? new JCO.Structure(m_metadata_u) : new JCO.Structure(m_metadata_c),
                       name);
                 // The second code page is act_cntl.codepage only when pcs is 2; otherwise both
                 // sides use communication_cp. The flag is true only when intformat is 1.
                 setConverter( new Converter(act_cntl.communication_cp,
                                             act_cntl.pcs==2 ? act_cntl.codepage : act_cntl.communication_cp,
                                             1 == act_cntl.intformat
                                             )
                             );
        }

       /**
        * Sets the value of the character field in this RfcChar Structure.
        */
        public void setValue(String newValue) {
            JCO.Structure text = getStructure();
            text.setValue(newValue, "TEXT");
        }

      /**
       * Prints the contents of this structure.
       */
        public void print() {
          JCO.Structure text = getStructure();
          System.out.println(text.getString("TEXT"));
        }


      /**
       * This method returns a <code>String</code> whose content is equal to the data present in the character field of this <code>RfcChar</code> structure. <br>
       */
        public String toString() {
         return getStructure().getString(0);
        }
}
