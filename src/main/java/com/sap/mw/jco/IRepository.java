package com.sap.mw.jco;

/**
 * A repository holds the metadata of structures and function modules.
 */
public interface IRepository {

    /**
     * Returns the template of the named function, or null if the function is unknown.
     */
    public IFunctionTemplate getFunctionTemplate(String name);

    /**
     * Adds the definition of a structure, which function interfaces name as tabName of their
     * structure and table parameters.
     */
    public void addStructureDefinitionToCache(IMetaData structure);

    /**
     * Adds the interface of a function. Each entry is one parameter, and its flags give the
     * parameter kind: 1 import, 2 export, 3 changing, 4 table, 8 exception.
     */
    public void addFunctionInterfaceToCache(IMetaData function);
}
