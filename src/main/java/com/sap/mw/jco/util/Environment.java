package com.sap.mw.jco.util;

/**
 * The Environment class provides you with information about the actual
 * environment.
 */
public abstract class Environment
{
	private static boolean sapVMC       = false;
	private static boolean sapVM_DW     = false;
	private static boolean sapVM_DWJ    = false;
	private static boolean sapJ2EE      = false;
	private static boolean standalone   = false;
	private static boolean eclipse      = false;

	static
	{
		// Determine the SAP VM engine type.
		try
		{
			final Class systemInfoClass = Class.forName("com.sap.vmc.core.SystemInfo");

			final java.lang.reflect.Method getEngineTypeM = systemInfoClass.getMethod("getEngineType", (Class[])null);
			final int engineType = ((Integer) getEngineTypeM.invoke(null, (Object[])null)).intValue();

			final java.lang.reflect.Field typeDWfield = systemInfoClass.getDeclaredField("TYPE_DW");
			final int typeDW = typeDWfield.getInt(null);
			sapVM_DW = (engineType == typeDW);

			final java.lang.reflect.Field typeDWJfield = systemInfoClass.getDeclaredField("TYPE_DWJ");
			final int typeDWJ = typeDWJfield.getInt(null);
			sapVM_DWJ = (engineType == typeDWJ);

			final java.lang.reflect.Field typeLITEfield = systemInfoClass.getDeclaredField("TYPE_LITE");
			final int typeLITE = typeLITEfield.getInt(null);
			sapVMC = (sapVM_DW || sapVM_DWJ || engineType == typeLITE);
		}
		catch (Throwable t)
		{
			// Earlier assignments may already have run before a later lookup failed, so all three
			// flags are reset to keep them consistent.
			sapVM_DW     = false;
			sapVM_DWJ    = false;
			sapVMC       = false;
		}

		// Determine if running inside the SAP J2EE engine.
		try
		{
			final Class jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
			// getParam(String) is looked up reflectively.
			final java.lang.reflect.Method getParamM = jStartupFrameworkClass.getMethod("getParam", String.class);
			String sapSystemName = (String) getParamM.invoke(null, "SAPSYSTEMNAME");
			// A null or empty SAPSYSTEMNAME counts as not running in the J2EE engine.
			sapJ2EE = (sapSystemName != null) && (sapSystemName.length() > 0);
		}
		catch (Throwable t)
		{
			sapJ2EE = false;
		}


		standalone = (sapVMC || sapJ2EE) ? false : true;

		// Test if JCo is running in eclipse plugin
		eclipse = false;
		// The loader check runs only when standalone, so inEclipsePlugin() is always false inside
		// the SAP VM or J2EE engine.
		if (standalone) {
		    ClassLoader cl = Environment.class.getClassLoader();
		    // Walks up the parent chain until the first match or the bootstrap loader (null).
		    while (cl != null && !eclipse) {
		        try {
		            // a class loader from the org.eclipse.osgi package indicates an eclipse plugin
		            if (cl.getClass().getName().startsWith("org.eclipse.osgi")) {
		                eclipse = true;
		            }
		        } catch (Throwable t) {            	
		        } finally {
		            // Advancing in finally keeps the walk moving even when inspecting one loader
		            // throws, so the loop cannot spin on the same loader.
		            cl = cl.getParent();
		        }
		    }
		}
	}

	/**
	 * Tests if the JCo runtime is running inside the J2EE engine.
	 * @return <code>true</code> iff JCo is running inside the J2EE engine.
	 */
	public static final boolean inJTS()
	{
		// Engine type LITE alone does not make this true, although it sets inSAPVM().
		return (sapVM_DW || sapVM_DWJ);
	}

	/**
	 * Tests if the JCo runtime is running inside the SAP VM of engine type DW.
	 * @return <code>true</code> iff JCo is running within engine type DW
	 */
	public static final boolean inDW()
	{
		return (sapVM_DW);
	}

	/**
	 * Tests if the JCo runtime is running inside the SAP VM of engine type DWJ.
	 * @return <code>true</code> iff JCo is running within engine type DWJ
	 */
	public static final boolean inDWJ()
	{
		return (sapVM_DWJ);
	}

	/**
	 * Tests if the JCo runtime is running inside the SAP VM.
	 * @return <code>true</code> iff the JCo runtime is running inside the SAP VM.
	 */
	public static final boolean inSAPVM()
	{
		return (sapVMC);
	}

	/**
	 * Tests if the JCo runtime is running inside an SAP J2EE engine.
	 * @return <code>true</code> iff the JCo runtime is running inside an SAP J2EE
	 * engine.
	 */
	public static final boolean inSAPJ2EE()
	{
		return (sapJ2EE);
	}

	/**
	 * Tests if the JCo runtime is running standalone.
	 * @return <code>true</code> iff the JCo runtime is running standalone.
	 */
	public static final boolean inStandalone()
	{
		return (standalone);
	}

	/**
	 * Tests if the JCo runtime is running inside eclipse plugin.
	 * @return <code>true</code> iff the JCo runtime is running inside eclipse plugin.
	 */
	public static final boolean inEclipsePlugin()
	{
		return (eclipse);
	}
}
