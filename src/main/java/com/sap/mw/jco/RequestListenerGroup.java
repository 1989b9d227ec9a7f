package com.sap.mw.jco;

import com.sap.mw.jco.IMiddleware.IListenerGroup;
import com.sap.mw.jco.JCO.Server;
import com.sap.mw.jco.util.LongList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class manages the listeners of a server group and
 * the connections they share.
 */
public class RequestListenerGroup {

    // the native middleware
    IListenerGroup middleware = JCO.getMiddlewareImplementation().getListenerGroupInterface();

    // lock for listener list modifications and connection counting
    Object            listenerMonitor             = new Object();

    /**
     * Listeners of this group, guarded by listenerMonitor. Where both locks are held,
     * listenerMonitor is always taken after the requestQueue lock.
     */
    private List assignedListeners = new ArrayList();
    /**
     * Open and stateful (reserved) connection handles; the openServer_handles monitor guards both
     * lists.
     */
    private LongList openServer_handles = new LongList();
    private LongList reservedServer_handles = new LongList();
    /**
     * Current retry delay in seconds; 0 means no delay is pending.
     */
    private int startupDelay;
    /**
     * -1 means the property has not been read yet; -255 means the middleware's value applies.
     */
    private int maxStartupDelay = -1;
    private long lastRegisterTime = 0;
    private String listenerKey;

    private RequestQueue requestQueue = new RequestQueue();
    private boolean isRegisteredToBeWakedUp = false;

    /**
     * Connections scheduled by computePending but not yet opened or closed; negative while
     * closings are scheduled.
     */
    private int pendingConnectionsCount = 0;

    // template listener describing the connection configuration,
    // used to open and close the group's connections
    private Server controller;


    /*
     * Constructor
     */
    RequestListenerGroup(Server con_params, String key) {
        listenerKey = key;
        // The clone carries the group's connection parameters, and its rfc_handle is pointed at
        // any group handle for accept, abort and disconnect calls.
        controller = (Server) con_params.clone();
        controller.group = this;
        controller.conn_params = middleware.initialize(controller.properties, listenerKey);
    }

    /*
     * Returns the controller listener.
     */
    Server getController() {
        return controller;
    }

    /*
     * Returns the relevant request queue.
     */
    RequestQueue getRequestQueue() {
        return requestQueue;
    }


    /*
     * Add a listener to the group.
     */
    void addListener(Server server) {
        // Lock order is requestQueue, then listenerMonitor, as in removeListener and
        // adjustConnectionCount; reversing it in one place can deadlock.
        synchronized(requestQueue) {
            synchronized(listenerMonitor) {
                server.rfc_handle = 0;
                server.setState((byte)(2));
                assignedListeners.add(server);

                String listenerValue, controllerValue;
                listenerValue = server.getProperty("jco.server.max_startup_delay");
                controllerValue = controller.getProperty("jco.server.max_startup_delay");
                // The newest listener's value replaces the controller's whenever they differ,
                // including when the new listener has none.
                if ( (listenerValue != null && !listenerValue.equals(controllerValue)) || (listenerValue == null && controllerValue !=null) )
                    controller.setProperty("jco.server.max_startup_delay", listenerValue);

                listenerValue = server.getProperty("jco.server.trace");
                controllerValue = controller.getProperty("jco.server.trace");
                if ( (listenerValue != null && !listenerValue.equals(controllerValue)) || (listenerValue == null && controllerValue !=null) )
                    controller.setProperty("jco.server.trace", listenerValue);

                // Counts this listener's connection as scheduled, so a concurrent computePending
                // does not schedule it again. The call below gives the count back whether the open
                // succeeds, fails or is delayed.
                updatePending(-1);
                // Clears the delay so the connection for the new listener is tried at once.
                startupDelay = 0;
                adjustConnectionCount(server, 1);
            }
        }
    }

    /**
     * Marks the given listener as holding no connection handle.
     */
    void releaseListener(Server server) {
        // -1 is the same value disconnectHandle leaves behind.
        server.rfc_handle = -1;
    }

    /*
     * Removes a listener from the group.
     */
    void removeListener(Server server) {
        if(JCO.getTraceLevel()>2) {
            JCO.fireTrace(3,"[JAV-LAYER] JCO.Server.removeListener in "+Thread.currentThread().getName());
        }
        synchronized(requestQueue) {
            synchronized(listenerMonitor) {
                assignedListeners.remove(server);
            }
        }
        server.group = null;
    }


    /*
     * Removes the given handle from the open and the stateful handle lists.
     */
    void removeHandle(long handle) {
        // The openServer_handles monitor guards both handle lists.
        synchronized(openServer_handles) {
            int idx = openServer_handles.indexOf(handle);
            if (idx > -1) {
                openServer_handles.remove(idx);
            }
            idx = reservedServer_handles.indexOf(handle);
            if (idx > -1) {
                reservedServer_handles.remove(idx);
            }
        }
    }


    /*
     * Destroy the listener group internals
     */
    void destroy() {
        long handle;

        if(JCO.getTraceLevel()>0) {
            JCO.fireTrace(1,"[JAV-LAYER] JCO.Server.destroy group "+getGroupKey());
        }
        // first abort the queued requests
        synchronized(requestQueue) {
            if (requestQueue.size() > 0) {
                // Takes requests from the end until the queue is empty; only positive handles are
                // aborted.
                for (int size; (size = requestQueue.size()) > 0; ) {
                    handle = requestQueue.remove(size-1);
                    if (handle > 0) {
                        // abort acts on the controller's current handle, so it is pointed at each
                        // queued request in turn.
                        controller.rfc_handle = handle;
                        try {
                            controller.abort("Request cannot be dispatched. All listeners are stopped by the application.");
                        }
                        catch (Exception e) {
                            // swallow abort exceptions
                        }
                    }
                }
            }
            // wake up listeners waiting for a request
            requestQueue.notifyAll();
        }

        // now disconnect all open handles
        synchronized(openServer_handles) {
            for (int size; (size = openServer_handles.size()) > 0; ) {
                handle = openServer_handles.remove(size-1);
                disconnectHandle(handle, controller);
            }
            // Stateful handles are disconnected as well.
            for (int size; (size = reservedServer_handles.size()) > 0; ) {
                handle = reservedServer_handles.remove(size-1);
                disconnectHandle(handle, controller);
            }
        }
    }

    /**
     * Moves the handle between the open and the stateful handle lists.
     */
    void setStateOnHandle(long handle, boolean enableStateful) {
        synchronized(openServer_handles) {
            int index = reservedServer_handles.indexOf(handle);
            // Enabling moves a handle from the open list to the reserved list; a handle that is
            // already reserved is left alone.
            if (enableStateful && index == -1) {
                //enable state on handle
                    openServer_handles.remove(openServer_handles.indexOf(handle));
                    reservedServer_handles.add(handle);
            }
            else
                if (!enableStateful && index > -1) {
                    //disable state on handle
                    reservedServer_handles.remove(index);
                    openServer_handles.add(handle);
                }
        }
    }


    /**
     * Returns the cap for startupDelay in seconds. A value set through setMaxStartupDelay is used
     * unless it is negative; otherwise the property is parsed once. A missing or negative value
     * gives the middleware's value, cached as -255, and 0 to 59 is raised to 60. Example: "30"
     * gives 60 and "abc" throws error 122.
     */
    private int getMaxStartupDelay() {

        if (maxStartupDelay == -255) {
            return JCO.middleware.getMaxStartupDelay();
        }

        if (maxStartupDelay < 60) {
            if (maxStartupDelay < 0) {
                // initial check when reading the property
                String strval = controller.properties.getProperty("jco.server.max_startup_delay");
                if (strval != null) {
                    try {
                        maxStartupDelay = Integer.parseInt(strval);
                    }
                    catch (Exception ex) {
                        throw new JCO.Exception(
                                122,
                                "JCO_ERROR_CONVERSION",
                                "Value of property jco.server.max_startup_delay not an integer."
                                                       );
                    }
                }

                if (maxStartupDelay < 0) {
                    // Attention: this is a special value indicating that the
                    // value is *not* valid but the NATIVE value must be used!
                    maxStartupDelay = -255;
                    return JCO.middleware.getMaxStartupDelay();
                }
            }

            if (maxStartupDelay < 60) {
                // raise smaller values to 60 seconds
                if(JCO.getTraceLevel()>0) {
                    JCO.fireTrace(1,"[JAV-LAYER] JCO.Server: WARNING: maximum startup delay time is smaller than 60 sec in the group "+getGroupKey());
                }
                maxStartupDelay = 60;
            }

        }
        return maxStartupDelay;
    }

    void setMaxStartupDelay(int maxStartupDelay) {
        this.maxStartupDelay = maxStartupDelay;
        // Only shortens a delay that is already running.
        if (startupDelay > 0) {
            int maxDelay = getMaxStartupDelay();
            if (startupDelay > maxDelay)
                startupDelay = maxDelay;
        }
    }


    /**
     * Returns the key identifying this listener group.
     */
    public String getGroupKey() {
        return listenerKey;
    }


    /*
     * Queues an incoming request handle.
     */
    void dispatch(long handle) {
        requestQueue.addRequest(handle);
    }


    /*
     * Registers this group with the request dispatcher to be woken up.
     */
    private synchronized void registerToBeWakedUp() {
        // The flag keeps the group registered with RequestDispatcher at most once.
        if (!isRegisteredToBeWakedUp) {
            RequestDispatcher.registerToBeWakedUp(this);
            isRegisteredToBeWakedUp = true;
        }
    }

    private synchronized void unregisterToBeWakedUp() {
        if (isRegisteredToBeWakedUp) {
            RequestDispatcher.unregisterToBeWakedUp(this);
            isRegisteredToBeWakedUp = false;
        }
    }

    /**
     * Returns how many connections to open (positive) or close (negative) and adds that to
     * pendingConnectionsCount, which then equals listeners minus open handles. Example: 3
     * listeners, 1 open handle and 1 pending give 1, and pending becomes 2.
     */
    private int computePending() {

        synchronized(openServer_handles) {
            // DON'T synchronize access to listeners here (lock is taken by the caller)
            int diff = assignedListeners.size() - openServer_handles.size(); // available vs. allocated
            diff -= pendingConnectionsCount; // consider already scheduled ones
            pendingConnectionsCount+=diff;
            return diff;
        }
    }

    /**
     * Gives back diff scheduled connections. Callers pass +1 per opened connection and -1 per
     * closed one.
     */
    private void updatePending(int diff) {
        synchronized(openServer_handles) {
            pendingConnectionsCount-=diff;
        }
    }

    /*
     * Opens or closes connections to match the number of listeners,
     * and updates the listeners' state accordingly.
     */
    void adjustConnectionCount() {
        long now = System.currentTimeMillis();
        // Within startupDelay seconds of the last attempt nothing is done, not even the state
        // update below.
        if (now < lastRegisterTime + startupDelay*1000)
            return;

        // Unlocked check, repeated under both locks before the group is destroyed and released.
        if (assignedListeners.size() == 0) {
            // checking again when we have the locks
            synchronized(requestQueue) {
                synchronized(listenerMonitor) {
                    if (assignedListeners.size() == 0) {
                        destroy();
                        RequestDispatcher.releaseListenerGroup(this);
                        return;
                    }
                }
            }
        }

        // Failures are traced and swallowed so the listener states below are still updated.
        try {
            synchronized(requestQueue) {
                synchronized(listenerMonitor) {
                    int syncDiff = computePending();

                    if (syncDiff != 0) {
                        adjustConnectionCount(controller, syncDiff);
                    }
                }
            }
        }
        catch (Exception ex) {
            if(JCO.getTraceLevel()>0) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw); pw.close();
                JCO.fireTrace(1,"[JAV-lAYER] warning: exception in adjustConnectionCount "+sw.getBuffer().toString());
            }
            // swallow
        }


        // now control the active/inactive state of the server objects
        boolean listeningConnections = openServer_handles.size() > 0;
        // Bit 8 is set on every listener while at least one open handle exists and cleared
        // otherwise.
        synchronized(listenerMonitor) {
            for (int i = 0; i < assignedListeners.size(); i++) {
                Server con = (Server)assignedListeners.get(i);
                if (listeningConnections) {
                    con.setState((byte)(con.getState() | 8));
                }
                else {
                    con.setState((byte)(con.getState() & ~8));
                }
            }
        }
    }

    // callers hold the requestQueue and listenerMonitor locks
    private void adjustConnectionCount(Server server, int syncDiff) {

        long now = System.currentTimeMillis();
        // While the delay runs, the whole scheduled diff is given back, so the next computePending
        // schedules it again.
        if (syncDiff == 0 || now < lastRegisterTime + startupDelay*1000) {
            // give back the scheduled count until the next adjustment
            if (syncDiff != 0)
                updatePending(syncDiff);
            return;
        }

        // The delay counts from this attempt, whether it succeeds or not.
        lastRegisterTime = now;

        if (syncDiff > 0) {                   // more connections needed
            for (int i=0; i<syncDiff; ++i) {  // open new connections to match syncDiff
                long handle = openConnection(server);
                // openConnection returns the server's rfc_handle; only positive values count as
                // opened.
                if (handle > 0) {
                    synchronized(openServer_handles) {
                        openServer_handles.add(server.rfc_handle);
                        updatePending(1);
                    }
                    // An opened connection ends the registration for dispatcher wake-ups.
                    unregisterToBeWakedUp();
                }
                else {
                    // the connection could not be opened; while a startup delay
                    // is pending, give back all remaining connections at once
                    if (startupDelay > 0) {
                        // A failure that started a delay gives back all unopened connections at
                        // once. Example: syncDiff 3 failing at i=1 gives back 2.
                        updatePending(syncDiff-i);
                        return;
                    }
                    // Without a delay, only this connection is given back and the next one is
                    // tried.
                    updatePending(1);
                }
            }
        }

        else if (syncDiff < 0) { // less connections needed
            long handle = -1;
            while (syncDiff < 0) {
                // first determine a handle to be closed while locking handle list
                synchronized(openServer_handles) {
                    // getFreeHandle(true) also removes the handle from the open list.
                    handle = getFreeHandle(true);
                }
                if (handle != -1) {
                    synchronized(openServer_handles) {
                        disconnectHandle(handle, server);
                        // Raises the negative pending count by one for the closed handle.
                        updatePending(-1);
                        handle = -1;
                        syncDiff++;
                    }
                }
                else {
                    break;
                }
            }
            // Gives back the closings for which no free handle was found. Example: syncDiff -2
            // with one free handle closes one and gives back -1 here.
            updatePending(syncDiff);
            if (syncDiff < 0) {
                if(JCO.getTraceLevel()>0) {
                    JCO.fireTrace(1,"[JAV-LAYER] Server group: cannot find free handle to disconnect");
                }
            }
        }
    }

    /*
     * Returns an open handle which is neither held by a listener
     * nor waiting in the request queue, or -1 if there is none.
     */
    private long getFreeHandle(boolean removeHandle) {
        // Callers hold the openServer_handles monitor. With removeHandle, the returned handle is
        // also dropped from the open list.
        int idx = -1;
        long handle = -1;

        do {
            idx++;
            if (idx >= openServer_handles.size())
                return -1;
            handle = openServer_handles.get(idx);

            // A handle held by a listener is marked -1 and skipped.
            for (int i = 0; i < assignedListeners.size(); i++)
                if (((Server)assignedListeners.get(i)).rfc_handle == handle)
                    handle = -1;

        }
        while (handle == -1 || requestQueue.indexOf(handle) != -1);

        if (removeHandle)
            openServer_handles.remove(idx);

        return handle;
    }


    private void disconnectHandle(long handle, Server server) {
        // The server's rfc_handle carries the handle into disconnect and is reset to -1 even on
        // failure. Errors are reported, not thrown.
        server.rfc_handle = handle;
        try {
            server.disconnect();
        }
        catch (Exception ex) {
            // swallow
            JCO.fireServerExceptionOccurred(server,ex);
        }
        finally {
            server.rfc_handle = -1;
        }
    }

    /**
     * Opens a new server connection and returns its handle.
     */
    private long openConnection(Server server) {
        String failure = null;
        try {
            // Success clears the retry delay.
            server.accept(this);
            startupDelay = 0; // successfully connected
        }
        catch (JCO.Exception ex) {
            switch (ex.getGroup()) {
                // This group stops the server instead of scheduling a retry; the reported
                // exception carries the extended text.
                case 101 :
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Server startup failed at ").append(new Date()).append(".");
                        sb.append(JCO.CRLF);
                        sb.append("This is caused by erroneous server settings. Server will be stopped.");
                        sb.append(JCO.CRLF);
                        sb.append(ex.getMessage());
                        if(JCO.trace_level>0) {
                            JCO.fireTrace(1,"[JAV-LAYER] "+sb.toString());
                        }
                        server.stop();
                        ex = new JCO.Exception(ex.getGroup(), ex.getKey(), sb.toString());
                        break;
                    }
                case 129 :
                    synchronized(openServer_handles) {
                        // Doubling backoff: 0 becomes 1, then the delay doubles up to
                        // getMaxStartupDelay. Example: 32 becomes 64 and is capped at 60 when the
                        // cap is 60.
                        startupDelay = (startupDelay == 0) ? 1 : startupDelay * 2;
                        int maxDelay = getMaxStartupDelay();
                        if(!(startupDelay <= maxDelay)) {
                            startupDelay = maxDelay;
                        }
                    }
                    StringBuffer text = new StringBuffer();
                    text.append("Server startup failed at ").append(new Date()).append(".");
                    text.append(JCO.CRLF).append("This is caused by either ");
                    text.append("a) erroneous server settings, ");
                    text.append("b) the backend system has been shutdown, ");
                    text.append("c) network problems.");
                    if(startupDelay != 0) {
                      text.append(" Will try next startup in ").append(startupDelay).append(" seconds.");
                    }
                    text.append(JCO.CRLF);
                    text.append(ex.getMessage());
                    ex = new JCO.Exception(ex.getGroup(),ex.getKey(), text.toString());
                    break;
                default :
                    // Other error groups clear the delay, so the next attempt is not postponed.
                    startupDelay = 0; // Exception -> exit immediately
                    break;
            }
                failure = new StringBuffer(ex.getKey()).append(": ").append(ex.getMessage()).toString();
            JCO.fireServerExceptionOccurred(server,ex);
        }
        catch (Exception ex) {
            startupDelay = 0; // Exception -> exit immediately
            JCO.fireServerExceptionOccurred(server,ex);
            failure=ex.toString();
        }
          catch (Error err) {
            startupDelay = 0; // Exception -> exit immediately
            JCO.fireServerErrorOccurred(server,err);
            failure=err.toString();
        }
        finally {
            // After a failure with no open handle left, the group registers to be woken up by
            // RequestDispatcher.
            if (failure != null && openServer_handles.size()==0) {
                registerToBeWakedUp();
                if(JCO.getTraceLevel()>0) {
                    StringBuffer text = new StringBuffer();
                text.append("[JAV-LAYER] ");
                        text.append("JCO.Server starting up: ").append(failure);
                    JCO.fireTrace(1,text.toString());
                }
             }
        }
        return server.rfc_handle;
    }


    /*
     * Wakes up waiting listeners for the queued requests.
     */
    void processQueuedRequests() {
        requestQueue.processQueuedRequest();
    }

    /*
     * Wakes up all listeners waiting for a request.
     */
    void stopListener(Server worker) {
        // worker is not used; every waiting listener is woken.
        requestQueue.notifyAllListeners();
    }


    /*
     * Returns whether the group holds any open or stateful handles.
     */
    boolean isAlive() {
        synchronized(openServer_handles) {
            return openServer_handles.size() > 0 || reservedServer_handles.size() > 0;
        }
    }


    /*
     * This is the class queuing the incoming requests to be served by a waiting listener.
     */
    class RequestQueue {

        private LongList requestQueue = new LongList();

        // number of threads waiting for a request
        private int waitingThreadCount = 0;

        void addRequest(long requestHandle) {

            synchronized(this) {
                requestQueue.add(requestHandle);
                // One waiting thread, if any, is expected to take this request, so it is no longer
                // counted as waiting.
                if (waitingThreadCount > 0)
                    --waitingThreadCount;

                // wake up one waiting thread
                notify();
            }
        }

        // wake up threads in wait() and signal, it's time to finish.
        void notifyAllListeners() {
            synchronized(this) {
                // All waiting threads are woken, so none of them stays counted.
                waitingThreadCount = 0;
                notifyAll();
            }
        }


        void processQueuedRequest() {

            synchronized(this) {
                // wake up one waiting thread per queued request
                for (int i=0; i<waitingThreadCount && requestQueue.size()>0 ; ++i) {
                    // The queue size is not reduced here, so a non-empty queue wakes every counted
                    // thread.
                    --waitingThreadCount;
                    notify();
                }
             }
        }

        // returns the next queued request, or waits and returns -1
        long getRequest() {

            synchronized(this) {

                // A queued request is returned at once.
                if (requestQueue.size() > 0)
                    return requestQueue.remove(0);

                // A thread woken from wait receives -1, not a request, and must call again to take
                // one; an interrupt also gives -1.
                try {
                    ++waitingThreadCount;
                    wait();
                    return -1;
                }
                catch(InterruptedException ex) {
                    // swallow
                    return -1;
                }
            }
        }
        long remove(int idx) {
            synchronized(this) {
                return requestQueue.remove(idx);
            }
        }
        int indexOf(long handle) {
            synchronized(this) {
                return requestQueue.indexOf(handle);
            }
        }
        int size() {
                return requestQueue.size();
        }

        int getWaitingThreadCount() {
            return waitingThreadCount;
        }
    }
}
