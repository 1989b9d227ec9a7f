package com.sap.mw.jco;

import java.util.Locale;
import java.util.Properties;

/**
 * Base of a middleware implementation, the layer below JCO that talks to the partner systems.
 * JCO holds one instance (<code>JCO.middleware</code>) and reaches the client, server and
 * listener group parts through the interfaces below.
 * <p>
 * Property keys of connections are looked up like the RFC layer does it: the full key, e.g.
 * <code>jco.client.ashost</code>, then the key without its prefix (<code>ashost</code>), then
 * that key in upper case (<code>ASHOST</code>).
 */
public abstract class IMiddleware
{
    /**
     * Properties of the middleware, shared by all instances. Subclasses fill in their defaults
     * from their static initializers.
     */
    protected static Properties properties = new Properties();

    /**
     * Sets a property of the middleware. A null key is ignored and a null value removes the
     * property.
     */
    public void setProperty(String key, String value)
    {
        if(key == null)
            return;
        if(value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    /**
     * Returns a property of the middleware, or null.
     */
    public String getProperty(String key)
    {
        return key == null ? null : properties.getProperty(key);
    }

    /**
     * Documents the middleware properties as {name, description} pairs.
     */
    public abstract String[][] getPropertyInfo();

    /**
     * Sets the trace level of the middleware.
     */
    public abstract void setTraceLevel(int trace_level);

    /**
     * Returns the maximum server startup delay time in seconds.
     */
    protected abstract int getMaxStartupDelay();

    public abstract IClient getClientInterface();

    public abstract IServer getServerInterface();

    public abstract IListenerGroup getListenerGroupInterface();

    /**
     * Fetches the next registration with a pending request into data.
     * @return 1 if a listener was available, 0 otherwise.
     */
    protected abstract int getNextListener(RequestDispatcher.RequestData data);

    /**
     * Waits up to timeout seconds for a request on any registration.
     * @return 1 if a request arrived, 0 otherwise.
     */
    protected abstract int waitForRequest(int timeout);

    /**
     * Returns the value of fullKey, its unprefixed key or that key in upper case, or null.
     */
    static String findProperty(String fullKey, Properties p)
    {
        if(fullKey == null || p == null)
            return null;
        String value = p.getProperty(fullKey);
        if(value == null)
        {
            String key = fullKey.substring(fullKey.lastIndexOf('.') + 1);
            value = p.getProperty(key);
            if(value == null)
                value = p.getProperty(key.toUpperCase(Locale.ENGLISH));
        }
        return value;
    }

    /**
     * Removes fullKey and the spellings findProperty would find instead.
     */
    static void removeProperty(String fullKey, Properties p)
    {
        String key = fullKey.substring(fullKey.lastIndexOf('.') + 1);
        p.remove(fullKey);
        p.remove(key);
        p.remove(key.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Returns true for "1", "true" or "yes" in any case; false for anything else and for null.
     */
    static boolean toBoolean(String arg)
    {
        if(arg == null)
            return false;
        arg = arg.trim().toLowerCase(Locale.ENGLISH);
        return arg.equals("1") || arg.equals("true") || arg.equals("yes");
    }

    /**
     * Client specific methods, called by {@link JCO.Client} only.
     */
    public interface IClient
    {
        public String[][] getPropertyInfo();

        public void initialize(JCO.Client client, Properties params);

        public void connect(JCO.Client client);

        public void disconnect(JCO.Client client);

        public void abort(JCO.Client client, String message);

        public void reset(JCO.Client client);

        public boolean isAlive(JCO.Client client);

        public void getAttributes(JCO.Client client);

        public void execute(JCO.Client client, String name, JCO.ParameterList imp, JCO.ParameterList imptab,
                            JCO.ParameterList exp, JCO.ParameterList exptab, String tid, String qname, int qcount);

        public void confirmTID(JCO.Client client, String tid);

        public String createTID(JCO.Client client);
    }

    /**
     * Server specific methods, called by {@link JCO.Server} only.
     */
    public interface IServer
    {
        public String[][] getPropertyInfo();

        public void initialize(JCO.Server server, Properties params);

        public void accept(RequestListenerGroup group, JCO.Server server);

        public void listen(JCO.Server server, String params);

        public void disconnect(JCO.Server server);

        public void abort(JCO.Server server, String message);

        public boolean isAlive(JCO.Server server);

        public void getAttributes(JCO.Server server);

        public void execute(JCO.Server server, String name, JCO.ParameterList imp, JCO.ParameterList imptab,
                            JCO.ParameterList exp, JCO.ParameterList exptab);

        public void setSessionId(JCO.Server server, String sessionId);

        public String getSessionId(JCO.Server server);
    }

    /**
     * Registration data of a group of servers sharing one program ID at one gateway.
     */
    public interface IListenerGroup
    {
        /**
         * Builds the registration from the jco.server properties and returns it as text.
         */
        public String initialize(Properties params, String key);
    }
}
