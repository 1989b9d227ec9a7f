package com.sap.mw.jco.webas;

import com.sap.mw.jco.JCO;

import java.util.Properties;

/**
 * Helper for creating client pools that fall back to other logon languages when the configured one
 * is rejected.
 */
public class WebDynproExtension 
{
	/**
	 * @see #addClientPool(JCO.PoolManager, String, int, Properties, String[])
	 * @param name String
	 * @param maxConnections int
	 * @param properties Properties
	 * @param fallbackLanguages String[]
	 * @return Pool
	 */
	public static JCO.Pool addClientPool(String name,
	                                     int maxConnections,
	                                     Properties properties,
	                                     String[] fallbackLanguages)
	{
		// Uses the global JCO client pool manager.
		return addClientPool(JCO.getClientPoolManager(), name, maxConnections, properties, fallbackLanguages);
	}

	/**
	 * 
	 * Utility method for adding a client pool to a PoolManager. It assures the
	 * clients in the pool will only be created for languages where the logon will not
	 * fail because of an invalid language. It will also try all the languages defined in
	 * the languages array, and then it will try an empty language ("").
	 * If it does not succeed for any of the language values in languages, it will
	 * throw the first JCO.Exception thrown.
	 * Note: it is POSSIBLE to create the Pool but still having the individual clients fail
	 * when creating connections, since we only check the connection when creating
	 * the first client intance in the pool, and the next one may have different parameters.
	 * @param poolManager PoolManager where the pool will be added.
	 * @param name String name of the pool to be added.
	 * @param maxConnections max number of connections for the pool.
	 * @param properties Properties Properties to create the clients for the pool.
	 * A client is created in this method to make sure the params are correct.
	 * @param fallbackLanguages String[] Array of languages that may be tried
	 * if the original language in properties' jco.client.lang fails. The language defined in properties will
	 * always be tried first.
	 * If this parameter is null it is not used (only the original lang and "" are tried).
	 * @return JCO.Pool pool that is related to poolManager.
	 * @exception JCO.Exception exception thrown
	 * @see JCO.PoolManager#addClientPool(String, int, Properties)
	 */
	public static JCO.Pool addClientPool(JCO.PoolManager poolManager,
	                                     String name,
	                                     int maxConnections,
	                                     Properties properties,
	                                     String[] fallbackLanguages)
	{
		// Cleared once an empty language has been tried, so "" is never attempted twice.
		boolean tryDefaultLang = true;
		JCO.Pool pool = null;

		//get the original language set for this pool
		String certainLang = properties.getProperty("jco.client.lang");
		// Lookup order: jco.client.lang, then LANG, then lang, and finally "".
		if (null == certainLang)
		{
			//get the original language set
			certainLang = properties.getProperty("LANG");
			if (null == certainLang)
				certainLang = properties.getProperty("lang");
			if (null == certainLang)
				//no language set yet. try "".
				certainLang = "";
		}
		// if an empty language was set, do not retry  with empty language
		if ("".equals(certainLang))
			tryDefaultLang = false;

		int traceLevel = JCO.getTraceLevel();
		// The language list is formatted only when at least one trace target will write it.
		if (traceLevel > 0 || WebASTrace.isInfoWritten())
      {
        StringBuffer langValues = new StringBuffer();
        if (fallbackLanguages == null)
        {
          langValues.append("null");
        }
        else if (fallbackLanguages.length == 0)
        {
          langValues.append("{empty}");
        }
        else
        {
          langValues.append("{");
          for (int i = 0; i < fallbackLanguages.length; i++)
          {
            if (i > 0)
            {
              langValues.append(",");
            }
            langValues.append(fallbackLanguages[i]);
          }
          langValues.append("}");
        }
        String str = "[WD JCO API] WebDynproExtension.addClientPool(" + poolManager.getName() + ", " + name + ") " +
                     "with lang '" + certainLang + "' and languages vector " + langValues.toString();
        if (traceLevel > 0)
          JCO.fireTrace(1, str);
        if (WebASTrace.isInfoWritten())
          WebASTrace.info(str);
      }

		try
		{
			//try to add the pool with the original language
			pool = addClientPool(poolManager, name, maxConnections, properties);
		}
		catch (JCO.Exception ex)
		{
			JCO.Exception firstEx = ex;
			// Only group 103 errors trigger the language fallback; any other error is rethrown
			// unchanged as firstEx.
			if (ex.getGroup() == 103)
			{
				//if the original language setup fails, then try each each one of the
				//languages array.
				properties = (Properties)properties.clone();
				if (fallbackLanguages != null)
				{
					for(int i = 0; i < fallbackLanguages.length; i++)
					{
						properties.setProperty("jco.client.lang" , fallbackLanguages[i]);
						//mark if empty language was already tried
						if (tryDefaultLang == true)
							if ("".equals(fallbackLanguages[i]))
								tryDefaultLang = false;
						try
						{
							pool = addClientPool(poolManager, name, maxConnections, properties);
							//on success, return from this method.
							return pool;
						}
						catch(JCO.Exception exc)
						{
							// A group 103 error moves on to the next language; any other error is
							// thrown at once instead of firstEx.
							if (exc.getGroup() == 103)
								continue;
							else
								throw exc;
						}
					}
				}
				//Now try the empty language
				if (tryDefaultLang == true)
				{
					properties.setProperty("jco.client.lang", "");
					try
					{
						pool = addClientPool(poolManager, name, maxConnections, properties);
						//on success, return from this method.
						return pool;
					}
					catch(JCO.Exception exc)
					{
						//on other failures than logon failures, throw the exception immediately
						if (exc.getGroup() != 103)
							throw exc;
					}
				}
			}
			//any other exception, or the first logon failure if the logon
			//failed for all the languages, is thrown
			throw firstEx;
		}
    // Reached only when the first attempt, with the original language, succeeds.
    return pool;
	}
	/**
	 * Adds the pool, then borrows and releases one client to prove the logon works; if it fails,
	 * the pool is removed so another language can be tried under the same name.
	 */
	private static JCO.Pool addClientPool(JCO.PoolManager poolManager, String name, int maxConnections, Properties properties)
	{
		JCO.Client client = null;
		// The pool must exist before getClient can be called on it.
		poolManager.addClientPool(name, maxConnections , properties);
		try
		{
			//check if we can create a client, means that being in the pool,
			//the logon fields are valid
			client = poolManager.getClient(name);

			try
			{
				// A failure to release is only logged; the pool stays in place and is returned.
				poolManager.releaseClient(client);
			}
			catch(JCO.Exception ex)
			{
				//a failing release is only logged
				int traceLevel = JCO.getTraceLevel();
				if (traceLevel > 0 || WebASTrace.isInfoWritten())
         {
           String str = "[WD JCO API] Warning: WebDynproExtension.addClientPool(" + poolManager.getName() + ", " + name + ") in releaseClient throws " + ex.toString();
           if (traceLevel > 0)
             JCO.fireTrace(1, str);
           if (WebASTrace.isInfoWritten())
             WebASTrace.info(str);
         }
			}
		}
		catch(JCO.Exception ex)
		{
			int traceLevel = JCO.getTraceLevel();
			if (traceLevel > 0 || WebASTrace.isInfoWritten())
      {
        String str = "[WD JCO API] Warning: WebDynproExtension.addClientPool(" + poolManager.getName() + ", " + name + ") throws " + ex.toString();
        if (traceLevel > 0)
          JCO.fireTrace(1, str);
        if (WebASTrace.isInfoWritten())
          WebASTrace.info(str);
      }
			//no matter what is the error, the pool should be removed now.
			poolManager.removeClientPool(name);
			//throw the current exception
			throw ex;
		}
		// Returns the pool as registered with the manager.
		return poolManager.getPool(name);
	}
}
