package com.sap.mw.jco;

import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hands incoming requests of all server groups to their listeners. One daemon thread waits on
 * the middleware for a request on any registration, fetches the registration and queues its
 * handle in the request queue of the group named by the registration's key, where a waiting
 * listener of the group takes it. The thread runs while any group exists.
 * <p>
 * Groups that could not open any connection register to be woken up. On every round the thread
 * lets them, and every group left without a connection, retry, which they do once their startup
 * delay has passed; a group without listeners is then destroyed and released.
 */
class RequestDispatcher
{
    /**
     * A registration with a pending request: its handle and the key of its group.
     */
    static class RequestData
    {
        long handle;
        String key;
    }

    /**
     * Seconds the middleware waits for a request in one round.
     */
    private static final int WAIT_TIME = 1;

    /** Server groups by key. */
    private static final Hashtable groups = new Hashtable();

    /** Groups to be woken up on every round. */
    private static final Vector wakeUps = new Vector();

    private static Thread thread;

    private RequestDispatcher()
    {
    }

    /**
     * Returns the group of the server's registration (program ID, gateway host, service and
     * router), creating it on first use, and starts the dispatcher thread.
     */
    static synchronized RequestListenerGroup getListenerGroup(JCO.Server server)
    {
        String key = server.getProperty("jco.server.progid") + '|' + server.getProperty("jco.server.gwhost")
            + '|' + server.getProperty("jco.server.gwserv") + '|' + server.getProperty("jco.server.saprouter");
        RequestListenerGroup group = (RequestListenerGroup) groups.get(key);
        if(group == null)
        {
            group = new RequestListenerGroup(server, key);
            groups.put(key, group);
        }
        if(thread == null)
        {
            thread = new Thread(new Runnable() {
                public void run()
                {
                    dispatchLoop();
                }
            }, "JCO.RequestDispatcher");
            thread.setDaemon(true);
            thread.start();
        }
        return group;
    }

    /**
     * Tells whether the group is the one in use for its key; a released group takes no listeners.
     */
    static synchronized boolean isListenerGroup(RequestListenerGroup group)
    {
        return groups.get(group.getGroupKey()) == group;
    }

    static void registerToBeWakedUp(RequestListenerGroup group)
    {
        if(!wakeUps.contains(group))
            wakeUps.addElement(group);
    }

    static void unregisterToBeWakedUp(RequestListenerGroup group)
    {
        wakeUps.removeElement(group);
    }

    /**
     * Forgets a group that has no listeners left.
     */
    static synchronized void releaseListenerGroup(RequestListenerGroup group)
    {
        if(groups.get(group.getGroupKey()) == group)
            groups.remove(group.getGroupKey());
        wakeUps.removeElement(group);
    }

    /**
     * Tells whether the conversation on handle stays open after a request, so its listener goes
     * on listening on it: while a session id is set or the registration is used exclusively.
     */
    static boolean keepsConversation(long handle)
    {
        RfcIoOpenCntl cntl = RfcIoControl.ab_rfccntl(handle);
        return cntl != null && cntl.used && !cntl.close_pending && (cntl.sessionId != null || cntl.reg_exclusiv);
    }

    private static void dispatchLoop()
    {
        RequestData data = new RequestData();
        while(true)
        {
            synchronized(RequestDispatcher.class)
            {
                if(groups.isEmpty())
                {
                    thread = null;
                    return;
                }
            }
            try
            {
                // Groups that asked for it, and groups left without any connection, open their
                // connections again once their startup delay has passed.
                Object[] list = groups.values().toArray();
                for(int i = 0; i < list.length; i++)
                {
                    RequestListenerGroup group = (RequestListenerGroup) list[i];
                    if(wakeUps.contains(group) || !group.isAlive())
                        group.adjustConnectionCount();
                }

                if(JCO.middleware.waitForRequest(WAIT_TIME) == 1)
                {
                    while(JCO.middleware.getNextListener(data) == 1)
                    {
                        RequestListenerGroup group = (RequestListenerGroup) groups.get(data.key);
                        if(group != null)
                            group.dispatch(data.handle);
                        else if(JCO.getTraceLevel() > 0)
                            JCO.fireTrace(1, "[JAV-LAYER] RequestDispatcher: no server group " + data.key + " for handle " + data.handle);
                    }
                }

                list = groups.values().toArray();
                for(int i = 0; i < list.length; i++)
                    ((RequestListenerGroup) list[i]).processQueuedRequests();
            }
            catch(Throwable t)
            {
                if(JCO.getTraceLevel() > 0)
                    JCO.fireTrace(1, "[JAV-LAYER] RequestDispatcher: " + t);
                try
                {
                    Thread.sleep(WAIT_TIME * 1000L);
                }
                catch(InterruptedException ex)
                {
                    // go on
                }
            }
        }
    }
}
