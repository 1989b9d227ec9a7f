package com.sap.mw.rfc.data;

import com.sap.mw.jco.Converter;
import com.sap.mw.jco.FlatStructure;
import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;

public class RfcChars extends FlatStructure {


        /**
         * Unlike RfcChar, the field layout is built per instance because its width depends on
         * int_myLength.
         */
        public RfcChars (RfcIoOpenCntl act_cntl, String name, int int_myLength) {
                 // allocate a Structure
                 super(new JCO.Structure(new JCO.MetaData("TESTCHARS1", int_myLength)),
                       name);
                  JCO.Structure struct = getStructure();
                  // With pcs 2 the field takes two bytes per character. For int_myLength 10, it is
                  // declared as -20 and the table length is 20.
                  if (act_cntl.pcs==2) {
                    struct.addInfo("TEXT", 0, -2*int_myLength, 0);
                    struct.setTabLength(2*int_myLength);
                  } else {
                    struct.addInfo("TEXT", 0, int_myLength, 0);
                    struct.setTabLength(int_myLength);
                  }
                 // The converter uses the same code-page and integer-format choice as RfcChar.
                 setConverter (new Converter(act_cntl.communication_cp,
                                             act_cntl.pcs==2 ? act_cntl.codepage : act_cntl.communication_cp,
                                             1 == act_cntl.intformat
                                             )
                              );
        }


   /**
    * Sets the value of the character field in this RfcChars Structure.
    */
        public void setChars(char[] newValue) {
           JCO.Structure text = getStructure();
           text.setValue(newValue, 0);
        }

    /**
     * This method returns a <code>String</code> whose content is equal to the data present in the character field of this <code>RfcChars</code> structure. <br>
     */

        public String getChars() {
           JCO.Structure text = getStructure();
           return text.getString(0);
        }

    /**
     * This method returns a <code>String</code> whose content is equal to the data present in the character field of this <code>RfcChars</code> structure. <br>
     */

        public String toString() {
          return this.getStructure().getString(0);
        }

    /**
     * This method returns the length of the <code>String</code> present in the character field of this <code>RfcChars</code> structure. <br>
     */
          public int getLength() {
              JCO.Structure text = getStructure();
               String svalue = text.getString(0);
               return svalue.length();
          }
}
