package com.sap.mw.rfc.engine;

import java.util.Hashtable;

/**
* The purpose of this class is to maintain a set of conversation ids and to
* attempt to verify that a conversation id is not unintentionally re-used.
*/
public class ConvIdMap {
    private static boolean   checkConvIds;
    private static final char[]    HEX;
    private static Hashtable table;

    /**
    * Class initializer.
    */
    static {
        // Checking is on for any value other than "0" or "false" after trimming (case-sensitive);
        // unset means off.
        String checkConvIds_p =
                System.getProperty ("jrfc.check_convid", "0").trim ();
        if (checkConvIds_p.equals ("0") || checkConvIds_p.equals ("false")) {
            checkConvIds = false;
        } else {
            checkConvIds = true;
        }
        HEX =
                (new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                                'C', 'D', 'E', 'F' });
        // Shared by all callers; every access below synchronizes on it.
        table = new Hashtable (211);
    }

    /**
    * Constructor
    */
    private ConvIdMap () {
    }

    /**
    * Place a new convId and the value associated with it into the set of
    * valid conversation ids, unless the convId is already present.
    * If checking is disabled, always return null.
    * @param convIdBytes Conversation id.
    * @param newValue The value to be associated with the convId.
    * @return Null if the convId has not already been added to the set, otherwise 
    * return the value that is associated with the convId.
    */
    public static Object put (byte[] convIdBytes, Object newValue) {

        Object oldValue = null;

        // With checking off nothing is stored and null is returned, so every id looks new.
        if (checkConvIds) {
            ConvId convId = new ConvId (convIdBytes);
            synchronized (table) {
                oldValue = table.get (convId);
                // An existing mapping is never replaced; the first value stays until remove.
                if (oldValue == null)
                    table.put (convId, newValue);
            }
        }
        return oldValue;
    }

    /**
    * Remove the specified conversation id from the set of valid conversation
    * ids. If checking is disabled, do nothing.
    * @param convIdBytes Conversation id.
    */
    public static void remove (byte[] convIdBytes) {

        if (checkConvIds) {
            ConvId convId = new ConvId (convIdBytes);
            synchronized (table) {
                try {
                    // Removing an id that is not present changes nothing.
                    table.remove (convId);
                } catch (Exception e) {}
            }
        }
    }

    /**
    * Convert a conversation id (TCID) byte[] to a String.
    * @param bytes Conversation id byte[] to be converted.
    * @return String Representation of TCID.
    */
    public static String convIdToString (byte[] bytes) {

        StringBuffer buf = new StringBuffer ();
        // Bytes are read last to first, so the little-endian id prints most significant byte
        // first, two digits per byte: {0x12, 0x34} gives "3412".
        for (int i = (bytes.length - 1); i >= 0; i--) {
            // Masking after the shift drops the sign extension, so negative bytes still index
            // 0..15.
            buf.append (HEX[(bytes[i] >>> 4) & 0xf]);
            buf.append (HEX[bytes[i] & 0xf]);
        }
        return buf.toString ();
    }

    /*
    * Convert a long to a byte[].
    * @param l The long to be converted.
    * @return byte[] representation of the long.
    */
    private static byte[] longToBytes (long l) {
        byte[] bytes = new byte[8];

        // le format
        for (int i = 0; i < (bytes.length); i++)
            bytes[i] = (byte)(l >>> (8 * i));

        return bytes;
    }

    /*
    * Convert a byte[] to a long.
    * @param bytes The byte[] to be converted.
    * @return long value of the byte[].
    */
    static long bytesToLong (byte[] bytes) {
        long l = 0L;

        // le format
        for (int i = (bytes.length - 1); i >= 0; i--) {
            l <<= 8;
            // The 0xFF mask stops a negative byte from setting the upper bits.
            l |= (bytes[i] & 0xFF);
        }

        return l;
    }

    private static class ConvId {
        private long convId = 0L;
        private byte[] bytes;

        /**
        * Constructor
        */
        protected ConvId (byte[] bytes) {

            // A null id is handled as an 8-byte zeroed array, so all null ids compare equal.
            if (bytes == null)
                bytes = new byte[8];

            this.convId = bytesToLong (bytes);
            this.bytes = bytes;
        }

        public int hashCode () {
            return (int) (this.convId ^ (this.convId >> 32));
        }

        /**
         * Identity is the long value alone, so arrays with the same first 8 bytes and only zero
         * bytes after them are the same id.
         */
        public boolean equals ( java.lang.Object o ) {

            try {
                // Objects that are not ConvId compare unequal through the caught cast failure.
                return (this.convId == ((ConvId) o).convId);
            } catch (ClassCastException ex) {
                return false;
            }
        }

        @Override
        public String toString () {
            return convIdToString (this.bytes);
        }
    }
}
