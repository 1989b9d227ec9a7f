/*
 * Runs a registered RFC server connection over CPIC. accept registers a program ID at a gateway,
 * optionally through a router, stores the connection control in a static table keyed by
 * registration handle, and arms conversation acceptance without waiting. listen then fetches the
 * conversation ID on first use and reads blocks, removing a login header or trace flag byte from
 * the first block of each conversation. wflush either ends the conversation and re-arms
 * acceptance, or issues one listen call per written batch. The static getNextListener and
 * waitForRequest let a dispatcher find the registration with work, and close deallocates, drops
 * the table entry and unregisters.
 */
package com.sap.mw.rfc.driver;

import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.jco.util.IntHashTable;
import com.sap.mw.rfc.api.RfcAcceptInfo;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.api.RfcRegisterInfo;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.RfcUtilities;
import com.sap.mw.rfc.engine.Trc;
import com.sap.mw.rfc.exceptions.RfcRc;

final public class RfcTypeRegisterCpic extends CpicDriver {

    //Connection controls of all registrations, keyed by registration handle
    protected final static IntHashTable niHandles = new IntHashTable(89, 5);

    /**
     * Set once wflush has issued SAP_CMLISTEN3 and cleared by each write, so repeated wflush calls
     * without new output listen only once.
     */
    private boolean flushed = false;
    /**
     * True once receiveConversationID has obtained the conversation for the current acceptance;
     * cosaccepttp and close clear it so the next listen fetches a new one.
     */
    private boolean readConvid = false;

    public RfcTypeRegisterCpic(RfcIoOpenCntl ioControl) {
        super(ioControl);
    }

    @Override
    public int open(RfcOptions openOptions) {
        return 1; //not yet implemented !
    }

    @Override
    public synchronized int accept(RfcAcceptInfo acceptInfo) {
        // The cast requires that callers pass register info; any other accept info fails here with
        // a ClassCastException.
        RfcRegisterInfo register_info = (RfcRegisterInfo) acceptInfo;
        int[] register_handle = new int[1];
        int rc = 0;

        // The connection starts as registered with an open-state reset; a failed registration
        // flips registered back so close will not unregister a handle that never existed.
        accepted = false;
        deallocated = true;
        registered = true;
        tp_accepted = false;

        act_cntl.snc = register_info.usesSNC();

        String gwhost = register_info.getGatewayHost();
        String sapRouter = register_info.getSAPRouter();
        // With a router the host becomes router plus "/H/" plus gateway, e.g. "/H/r1" and "gw"
        // give "/H/r1/H/gw", while a router already ending in "/H/" is joined directly; the
        // capacity's extra 3 covers the inserted separator.
        if (sapRouter != null && sapRouter.length() > 0) {
            FastStringBuffer gwhost_buf = new FastStringBuffer(sapRouter
                    .length()
                    + gwhost.length() + 3);

            gwhost_buf.append(sapRouter);
            if (!sapRouter.endsWith("/H/"))
                gwhost_buf.append("/H/");
            gwhost_buf.append(gwhost);
            gwhost = gwhost_buf.toString();
        }

        // The handle comes back through the one-element array; it is only valid when rc is 0.
        rc = SAP_CMREGTP3(register_info.getProgramID(), gwhost, register_info
                .getGatewayService(), register_handle, register_info
                .getSNCMyName(), register_info.getSNCLibrary(), register_info
                .getSNCQuality(), register_info.usesSNC());

        if (rc != 0) {
            registered = false;
            if (act_cntl.trace)
                Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc);

            get_rg_info("Connect to SAP gateway failed", register_info);
            return 5;
        }
        reg_handle = register_handle[0];
        tOfLastIO = System.currentTimeMillis();

        act_cntl.groupKey = register_info.getGroupKey();

        // Store the information about this registration handle in the hashtable
        synchronized (niHandles) {
            // The entry must exist before acceptance is armed, so getNextListener can map a handle
            // with pending work back to this control.
            niHandles.put(reg_handle, act_cntl);
        }

        rc = cosaccepttp(CM_DONT_WAIT);

        if (rc != 0) {
            // registered is still true here, so close removes the table entry and unregisters the
            // handle before the error is reported.
            close();
            if (act_cntl.trace)
                Trc.ab_rfctrc("accept(RfcTypeRegisterCpic) :: Error : " + rc);

            get_rg_info("Connect to SAP gateway failed", register_info);
            return 5;
        }
        return 0;
    }

    public synchronized int listen(byte[] buffer, int bufsize, int bytes_read[], int timeout) {
        int rc = 0;

        // Checks run in order: a pending close returns 1, a broken conversation 10, a failed
        // conversation ID fetch its own code, all before any read.
        if (act_cntl.close_pending) {
            String text = "listen(RfcTypeRegisterCpic) :: Error : (close_pending)";
            if (act_cntl.trace)
                Trc.ab_rfctrc(text);
            Trc.criticalTrace(act_cntl, text);
            return 1;
        }

        int cm_org_data_received = 0;
        int input_size = 0;
        int input_ptr = 0;
        int received_leng = 0;

        if (broken) {
            if (act_cntl.trace)
                Trc.ab_rfctrc("coxread :: Error : " + 10);
            return 10;
        }

        if (!readConvid) {
            rc = receiveConversationID(timeout);
            if (rc != 0) {
                return rc;
            }
        }

        // cmData receives the data flag, status and received length in slots 0 to 2.
        rc = cpic_coxread(conv_id, COXREAD_WAIT, buffer, cmData);
        switch (rc) {
        case -1:
            return rc;
        // A gateway ping is not a request; 17 tells the caller to skip processing, and no state is
        // changed.
        case CM_SAP_PING_RECEIVED: {
            RfcIoOpenCntl cntl = (RfcIoOpenCntl) niHandles.get(reg_handle);
            if (cntl != null && cntl.trace) {
                Trc.ab_rfctrc("Received a ping from gateway during " +
                        "cpic_coxread. Do not process request " +
                        "for reg_handle=" + reg_handle +
                        ", rfc handle == ["
                        + cntl.hrfc + ']');
            }
            return 17;
        }
        default:
            cm_data_received = cmData[0];
            cm_status_received = cmData[1];
            received_leng = cmData[2];
            cm_org_data_received = cm_data_received;
            // all_received is tested against the raw status, before both codes are stored one
            // greater than the values read.
            all_received = cm_status_received == CM_SEND_RECEIVED;
            cm_retcode = rc;
            cm_data_received++;
            cm_status_received++;

            // Any nonzero return, including a normal deallocation, marks the conversation as ended
            // even if data is still processed below.
            if (rc != 0)
                deallocated = true;

            if (rc != 0 && rc != CM_DEALLOCATED_NORMAL) {
                get_cpic_error("CMRCV");
                return 5;
            }

            if (rc == CM_DEALLOCATED_NORMAL) {
                int d_rc = deallocated_normal_ext(cm_org_data_received, buffer, received_leng);
                if (d_rc != 0) {
                    if (act_cntl.trace)
                        Trc.ab_rfctrc("coxread :: Error : " + 10);
                    // An extension result of 2 maps to 33, any other nonzero result to 10.
                    return d_rc == 2 ? 33 : 10;
                }
            }

            // The length is capped at the buffer size, so a longer reported length never drives
            // the copy past the array.
            input_size = Math.min(buffer.length, received_leng);
            input_ptr = 0;

            // The first block of a conversation may carry a 75 byte login header
            // or a single trace flag byte in front of the data
            if (accepted) {
                accepted = false;
                // The prefix is compared over at most the received length, so a short block is
                // matched only on the bytes it has.
                if (RfcUtilities.byteArraySequenceEquals(buffer, 0, CpicDriver.ebcdic_conncpic, 0,
                        Math.min(CpicDriver.ebcdic_conncpic.length, input_size))) {
                    // A header block must hold the full 75 byte header; e.g. 80 bytes leave 5 data
                    // bytes, while 60 bytes mark the conversation broken and return 8.
                    if (input_size < 75) {
                        broken = true;
                        setMessageTRC("CPIC-CALL: 'CMRCV'\n no login data received\n");
                        if (act_cntl.trace)
                            Trc.ab_rfctrc("coxread :: Error : " + 8);
                        return 8;
                    }
                    // Five bytes at offset 45 of the header switch tracing on for this connection.
                    if (RfcUtilities.byteArraySequenceEquals(buffer, 45, CpicDriver.ebcdic_trace, 0, 5))
                        act_cntl.trace = true;
                    input_size -= 75;
                    input_ptr += 75;
                } else if (buffer[input_ptr] == 'T' || buffer[input_ptr] == (byte) 0xe3) {
                    act_cntl.trace = true;
                    input_size--;
                    input_ptr++;
                }
            }

            bytes_read[0] = input_size;
            // An empty payload, such as a block holding only the header or flag byte, is treated
            // as a broken conversation.
            if (input_size <= 0) {
                broken = true;
                setMessage("CPIC-CALL: 'CMRCV'\n" + getMessage() + '\n');
                if (act_cntl.trace)
                    Trc.ab_rfctrc("coxread :: Error : " + 8);
                return 8;
            }

            // Moves the payload to offset 0 so callers always read from the start of the buffer,
            // with bytes_read already set to its length.
            if (input_ptr > 0)
                System.arraycopy(buffer, input_ptr, buffer, 0, input_size);

            tOfLastIO = System.currentTimeMillis();
            return 0;
        }
    }

    public synchronized int read(byte[] buffer, int bufsize, int bytes_read[]) {
        int rc = 0;

        if (act_cntl.close_pending) {
            if (act_cntl.trace)
                Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) :: read : (close_pending)");
            return 1;
        }

        // rc is still 0 here, so read always continues to coxread unless a close is pending.
        if (rc != 0) {
            return rc;
        }

        // Reads with a timeout of 0, unlike listen, which passes its caller's timeout to the
        // conversation ID fetch.
        return (coxread(buffer, bufsize, bytes_read, 0));
    }

    public synchronized int write(byte[] buffer, int buffersize,
            boolean last_segment) {
        flushed = false;
        return (super.write(buffer, buffersize, last_segment));
    }

    public synchronized int wflush() {
        int rc = 0;

        if (!deallocated && server_mode) {
            // && binds tighter than ||, so a pending close alone forces deallocation, as does an
            // idle stateless, non-exclusive connection.
            if (act_cntl.sessionId == null && act_cntl.unresp_call == 0
                    && !act_cntl.reg_exclusiv || act_cntl.close_pending) {

                rc = CMDEAL(conv_id);
                if (rc != 0) {
                    if (act_cntl.trace)
                        Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) "
                                + "in CMDEAL:: Error : " + rc);
                    return rc;
                }
                // Resets the per-conversation flags so the next accepted conversation gets its
                // header check and identification again.
                deallocated = true;
                tp_accepted = false;
                accepted = false;
                act_cntl.identified = false;

                // Only wait for next server invocation if close() not pending
                if (!act_cntl.close_pending) {
                    rc = cosaccepttp(CM_DONT_WAIT);
                    if (rc != 0) {
                        if (act_cntl.trace)
                            Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) "
                                    + "in cosaccepttp:: Error : " + rc);
                        return rc;
                    }
                }
            }

            else if (!act_cntl.inCallback && !flushed) {
                rc = SAP_CMLISTEN3(conv_id);
                if (rc != 0) {
                    if (act_cntl.trace)
                        Trc.ab_rfctrc("wflush(RFCTypeRegisterCpic) "
                                + "in SAP_CMLISTEN3:: Error : " + rc);
                    return rc;
                }
                flushed = true;
            }
        } // not deallocated

        return 0;
    }

    int receiveConversationID(int waitTime) {
        int rc = 0;
        int loops = 0;

        // Retries while the gateway asks for a retry, at most 101 calls in all since loops is
        // tested before it is incremented; if the limit is reached, rc falls to the default case.
        do {
            rc = SAP_CMACCPTP3(conv_id, reg_handle, waitTime);
            if (act_cntl.trace)
                Trc.ab_rfctrc("receiveConversationID: "
                        + "SAP_CMACCPTP3(waitTime=" + waitTime + ", conv_id="
                        + conv_id + ", reg_handle=" + reg_handle + ") returns: "
                        + rc);

        } while (rc == CM_SAP_TIMEOUT_RETRY && (loops++ < 100));

        if (rc == 0) {
            deallocated = false;
            readConvid = true;

            // conv_id is filled by the accept call, and info then reports the conversation from
            // the control's copy.
            info(act_cntl.conv_id);

        } else {
            RfcIoOpenCntl cntl;
            get_cpic_error("SAP_CMACCPTP3");
            deallocated = true;
            // Maps the CPIC result to driver codes: normal deallocation 23 and product error 5 end
            // the registration, a ping 17 and any other result 3 keep it.
            switch (rc) {
            case CM_DEALLOCATED_NORMAL:
                registered = false;
                rc = 23;
                break;
            case CM_PRODUCT_SPECIFIC_ERROR:
                registered = false;
                rc = 5;
                break;
            case CM_SAP_PING_RECEIVED:
                registered = true;
                cntl = (RfcIoOpenCntl) niHandles.get(reg_handle);
                if (cntl != null && cntl.trace) {
                        Trc.ab_rfctrc("Received a ping from gateway during " +
                                "receiveConversationID. Do not process request " +
                                "for reg_handle=" + reg_handle +
                                ", rfc handle == ["
                                + cntl.hrfc + ']');
                }
                rc = 17;
                break;
            default:
                registered = true;
                cntl = (RfcIoOpenCntl) niHandles.get(reg_handle);
                Trc.criticalTrace(act_cntl.hrfc,
                        "ERROR: receiveConversationID: "
                                + "SAP_CMACCPTP3(waitTime=" + waitTime
                                + ", reg_handle=" + reg_handle
                                + ") returns: " + rc
                                + " after " + loops + " attempts: rfc handle is ["
                                + (cntl == null ? "null" : String.valueOf(cntl.hrfc)) + "]" );
                rc = 3;
            }

            // If no longer registered, then remove from hashtable
            if (!registered) {
                synchronized (niHandles) {
                    niHandles.remove(reg_handle);
                }
            }
        }
        return rc;
    }

    int cosaccepttp(int wtime) {
        int rc = 0;

        // With a nonzero wait time, acceptance is repeated only until it first succeeds;
        // CM_DONT_WAIT always re-arms it.
        if (wtime == CM_DONT_WAIT || !tp_accepted) {

            // clear standard conversation info
            act_cntl.systnr = null;
            act_cntl.sysid = null;

            act_cntl.target = null;
            act_cntl.kernel_rel = null;
            act_cntl.partner_rel = null;
            act_cntl.partner_type = null;

            act_cntl.userid = null;
            act_cntl.cuserid = null;
            act_cntl.lang = null;
            act_cntl.mandt = null;
            act_cntl.th_client_id = null;
            act_cntl.rfc_uuid_set = false;
            act_cntl.rfc_uuid = null;
            act_cntl.sessionId = null;

            deallocated = true;
            readConvid = false;
            // Unlike receiveConversationID, this loop retries with no limit for as long as the
            // gateway asks for a retry.
            do {
                rc = SAP_CMACCPTP3(conv_id, reg_handle, wtime);
                if (act_cntl.trace)
                    Trc.ab_rfctrc("cosaccepttp: " +
                            "SAP_CMACCPTP3(waitTime=" + wtime + ", conv_id="
                            + conv_id + ", reg_handle=" + reg_handle +
                            ") returns: " + rc);
            } while (rc == CM_SAP_TIMEOUT_RETRY);

            // The handle stays registered, so close() still unregisters it and removes its entry.
            if (rc != 0) {
                get_cpic_error("SAP_CMACCPTP3");
                if (rc == CM_DEALLOCATED_NORMAL) {
                    return 23;
                }
                return 5;
            }

            tOfLastIO = System.currentTimeMillis();
            server_mode = true;
            // accepted tells listen to inspect the next block for a login header or trace flag
            // byte.
            accepted = true;
            tp_accepted = true;
        }

        return 0;
    }

    /**
     * Builds the error text from the caller's text, the connect parameters and the CPIC error or a
     * fallback line, stores it as the driver message and returns it.
     */
    private String get_rg_info(String text, RfcRegisterInfo register_info) {
        FastStringBuffer errbuf = new FastStringBuffer(128);
        String cpicErr = SAP_CMPERR();
        String msg = null;

        clearMessage();

        errbuf.append(text);
        errbuf.append(register_info.errMsgConnectParams());
        errbuf.append("\n");
        if (cpicErr != null) {
            errbuf.append(cpicErr);
        } else {
            errbuf.append("No specific error info available");
        }

        msg = errbuf.toString();
        setMessage(msg);
        return msg;
    }

    /**
     * Asks the CPIC layer for the registration handle with pending work and returns its control,
     * or null when the call fails, no valid handle is given or the table has no entry.
     */
    public static RfcIoOpenCntl getNextListener() {
        RfcIoOpenCntl cntl = null;
        int[] regHandle = new int[1];

        int rc = SAP_CMGETNEXTHDL(regHandle);
        if (rc == 0) {
            // Find the next registered item in hashtable
            if (regHandle[0] != CM_INVALID_HDL) {
                // no handle available: skip the hashtable lookup
                synchronized (niHandles) {
                    cntl = (RfcIoOpenCntl) niHandles.get(regHandle[0]);
                }
                if (cntl == null) {
                    Trc.criticalTrace(null,
                            "handle null for SAP_CMGETNEXTHDL(" + regHandle[0]
                                    + ")");
                }
            }
            return cntl;

        } else {
            Trc.criticalTrace(null, "rc " + rc + " from SAP_CMGETNEXTHDL");
        }
        return null;
    }

    /**
     * The timeout is cast to int, so values beyond the int range are truncated; a retry result
     * means the wait ended without a request.
     */
    public static int waitForRequest(long timeout) {

        int rc = SAP_CMLISTEN((int) timeout);
        switch (rc) {
        case CM_OK:
            return RfcRc.RFC_CALL;
        case CM_SAP_TIMEOUT_RETRY:
            return RfcRc.RFC_RETRY;
        default:
            return RfcRc.RFC_FAILURE;
        }
    }

    public synchronized void close() {
        int rc = 0;

        // Deallocation failures are only traced, so unregistering still proceeds.
        if (!deallocated) {
            if ((rc = CMDEAL(conv_id)) != 0) {
                Trc.criticalTrace(act_cntl, "Returned " + rc + " from CMDEAL");
            }
            deallocated = true;
        }
        readConvid = false;
        if (registered) {

            // Synchronized with getNextListener, which looks up
            // the same table
            synchronized (niHandles) {
                niHandles.remove(reg_handle);
            }
            if ((rc = SAP_CMUNREGTP3(reg_handle)) != 0) {
                Trc.criticalTrace(act_cntl, "Returned " + rc +
                        " from SAP_CMUNREGTP3");
                    }

            registered = false;
        }
        // Updates the last I/O time even when nothing was open to close.
        tOfLastIO = System.currentTimeMillis();
    }

    /**
     * Aborting does nothing beyond a normal close.
     */
    public synchronized void abort() {
        close();
    }

} // end of RfcTypeRegisterCpic
