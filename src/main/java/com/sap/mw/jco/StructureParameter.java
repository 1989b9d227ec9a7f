/*
 * Holds the name, index and flags an RFC parameter gets at construction, and leaves its type and
 * its conversion to and from RFC bytes to subclasses.
 */
package com.sap.mw.jco;

import com.sap.mw.rfc.api.IRfcParameter;

public abstract class StructureParameter implements IRfcParameter {

    String name;

    int index;

    byte[] flags;

    StructureParameter(String name, int index, byte[] flags) {
        this.name = name;
        this.index = index;
        this.flags = flags;
    }
    
    public String getName() {
        return name;
    }

    public abstract int getType();

    public abstract void setBytes(byte[] rfcBytes);

    public abstract byte[] getBytes();

    public abstract int getNumBytes();
}
