/*
 * Holds the state of one RFC connection: its driver channel, logon data, protocol values and a
 * single transfer buffer. It moves bytes between that buffer and the driver. Writes collect in the
 * buffer through ab_rfcwrite, go out in buffer-sized chunks, and the rest is sent by ab_rfcflush.
 * Reads refill the buffer from the driver through ab_rfcread or ab_rfclisten. The input and output
 * flags track the current direction, and switching direction flushes first, so one buffer serves
 * both. open_channel must run before any I/O, since it creates the driver and sizes the buffer.
 */
package com.sap.mw.rfc.engine;

import com.sap.mw.jco.util.Codecs;
import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.api.RfcRegisterInfo;
import com.sap.mw.rfc.driver.CpicDriver;
import com.sap.mw.rfc.driver.RfcDriver;
import com.sap.mw.rfc.driver.RfcTypeDirectCpic;
import com.sap.mw.rfc.driver.RfcTypePlayback;
import com.sap.mw.rfc.driver.RfcTypeRegisterCpic;
import com.sap.mw.rfc.exceptions.RfcIoException;

import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * One instance is one connection control block: ab_rfcfree marks it unused, reset returns every
 * field to its default for reuse, and the static members hold settings shared by all connections.
 */
final public class RfcIoOpenCntl
{
    private static final boolean JCO_STANDALONE = false; 

    public String name; /* driver name */
    public int type; /* driver type */
    public String destination;/* SAPGATEWAY.SAPSERVICE of destination SAP system */

    RfcDriver channel; /* RFC channel */ 

    public String codepage; /* communication code page */

    public String communication_cp; /* communication code page */

    public char rfc_role; /* Own RFC role: client or server */ 

    public String own_type; /* Own type of SAP system */ 
    public String own_rel; /* Own type of R/3 release */
    public String partner_type; /* Type of SAP system of partner */
    public String partner_rel; /* Type of R/3 release of partner */
    public String kernel_rel; /* Kernel release */

    public byte[] conv_id; /* Conversation ID */
    public byte version; /* Version - unused*/
    public byte intformat; /* Integer format */
    public byte floatformat; /* Float format */
    public byte compression; /* Compression and encryption */
    public String charset; /* Character set */
    public String real_charset; /* Remote character set */
    public String sysid; /* SAP system id */

    public int protocol; /* Current RFC protocol value */
    public int protosend; /* Protocol value sent by client to server */
    public int protorecv; /* Protocol value received by server from client */

    /**
     * While writing, m_buffer_ptr plus m_bytes_free equals m_buffer_length. While reading,
     * m_buffer_ptr plus m_bytes_in_buffer equals m_bytes_read, since consuming moves bytes from
     * one count to the other.
     */
    public byte[] m_buffer; /* transfer buffer */
    public int m_buffer_ptr; /* next put or get position*/ 
    public int m_buffer_length; /* transfer buffer size */
    public int m_bytes_in_buffer; /* number of bytes available for read */
    public int m_bytes_free; /* number of bytes available for write */
    public int m_bytes_read; /* number of bytes read from device last time */

    public String target; /* target path for communication */
    public String mandt; /* Client */
    public String auth; /* Password */
    public String lang; /* Language key */
    public String userid; /* User id */
    public String alias_user; /* User name for trusted connections */
    public String cuserid; /* Users with alternate user_id */
    public String systnr; /* R/3 system number of router on target host */
    public boolean trace; /* RFC tracing flag */
    public boolean signon; /* Whether userid and password to be sent */ 
    public boolean snc; /* true if this is a snc connection */
    public byte allocationType;
    public boolean used; /* whether open connection block is used */
    public boolean deallocated; /* Deallocation is due for this cpic record */
    public boolean opened; /* Whether connection is currently open */
    public boolean accepted; /* true if accepted as server */
    public boolean input; /* Whether the channel has been used for input */
    public boolean output; /* Whether the channel has been used for output */
    public boolean inCallback; /* true if in rfcio open to get rid of callback */
    public boolean closed; /* Indication of a closed communication channel */
    public boolean close_pending; /* Indication for calling cpic_close */
    public boolean identified; /* Whether an identification has been sent */
    public boolean reg_exclusiv; /* Whether registration should apply for exclusive running (server) */
    /**
     * Kept by ab_rfccount and never driven below zero.
     */
    public int unresp_call; /* number of calls without answer */
    public int wtime; /* Wait time in ms */
    public long hrfc; /* Handle of associated RFC control block */
    public long htRFC; /* Handle of associated transprt RFC control block */
    /**
     * Counts ab_rfclisten calls since the last non-negative driver result and is shown in the
     * listen trace.
     */
    public int wcount; /* wait counter */
    public byte pcs;  
    public byte real_pcs;
    public byte ignoreConvErr; 
    public char substituteSymbol; 
    public byte[] unicodeHeader; 
    public boolean changeComm_cp;
    public String mysapsso2;
    public boolean getsso2;
    public String x509cert;
    public String extid_data, extid_type; /*external id */
    public byte[] th_client_id; /* transaction handler client ID*/
    public byte[] rfc_uuid; /* RFC UUID */
    public boolean rfc_uuid_set; /* true if RFC UUID is set */
    public String sessionId;
    public String groupKey;

    /**
     * Per-instance trace line counter, guarded by its own lock object, so numbers count this
     * block's trace lines only.
     */
    private int g_rfc_thr_access_counter = 0;
    private Integer g_rfc_thr_access_counter_mut = new Integer(0);

    /**
     * conv_id gets its fixed length here, so reset can zero it in place and rfctrace and
     * ab_rfcclose always find an array.
     */
    RfcIoOpenCntl()
    {
	conv_id = new byte[CpicDriver.SAP_CONV_ID_LN];
    }

    public String ab_rfcmsgget()			/* Get message as kind of vendor spec. */
    {
	if(channel == null)
	    return null;
	else
	    return channel.getMessage();
    }

    public void ab_rfcmsgset(String msg)			/* Set message as kind of vendor spec. */
    { 
	if(channel != null)
	    channel.setMessage(msg); 
    }

    /**
     * Delivers exactly length bytes into e_buffer at e_buffer_ptr, or only skips them when
     * e_buffer is null, then returns 0; every failure throws. Buffered bytes are used first; when
     * too few remain, they are drained, the driver refills the buffer and the loop retries.
     * Example: with 3 bytes buffered and 10 requested, 3 are copied, length drops to 7, the buffer
     * is refilled, and the loop repeats until 7 bytes are available.
     */
    public int ab_rfcread(byte[] e_buffer, 			/* Buffer to read into */
			  int length, 			/* Length to read */
			  int e_buffer_ptr			/* Offset within buffer to read into */
	)
	throws RfcIoException
    {
	// Switching from writing to reading sends the pending output first, so the partner gets the
	// request before we wait for its answer.
	if(output) {
	    ab_rfcflush();
	    output = false;
	}

	// A closed connection fails at once with RFCIO_ERROR_DEALLOCATED, carrying the driver's last
	// message.
	if( closed )
	{
	    String msg = ab_rfcmsgget();
	    if(trace)
	    {
		FastStringBuffer text = 
		    new FastStringBuffer( 64 );
		text.append( "Error> ab_rfcread[" );
		text.append( hrfc );
		text.append( "] failed. Connection closed\n" );

		Trc.ab_rfctrc( text.toString() );
	    }
	    throw new RfcIoException( RfcIoException.RFCIO_ERROR_DEALLOCATED, msg );
	}

	input = true;

	int ret; 

	while(true)
	{
	    if(length<=m_bytes_in_buffer)				/* Whole data is already in buffer */
	    {
		if(length>0)
		{
		    if( null != e_buffer )
		    {
			System.arraycopy(m_buffer, m_buffer_ptr, /* source */
					 e_buffer, e_buffer_ptr,  /* destination */
					 length );
		    }
		    m_buffer_ptr+=length;
		    m_bytes_in_buffer-=length;
		}
		return(0);
	    }

	    /* we have less data in buffer than requested  */

	    int[] bytes_read_local = new int[1];
	    int bytes_read = 0;
	    {
		/* only partial data in buffer */

		int bytes_left = m_bytes_in_buffer;
		// bytes_left never exceeds m_bytes_in_buffer, so this call takes the whole-data branch and
		// leaves the buffer empty before the refill.
		ab_rfcread(e_buffer, bytes_left, e_buffer_ptr); /* recurse to read rest of buffer */
		e_buffer_ptr+=bytes_left;
		length-=bytes_left;
		bytes_read = 0;
	    }
	    /*-----------------------------------------*/
	    /* read must fill out the local read_var   */
	    /*-----------------------------------------*/
	    ret = channel.read( m_buffer, m_buffer_length, bytes_read_local );
	    bytes_read = bytes_read_local[0];

	    // m_bytes_read keeps the size of this block so ab_rfcreset can rewind to it.
	    m_buffer_ptr = 0;
	    m_bytes_in_buffer = bytes_read;
	    m_bytes_read = bytes_read;
	    m_bytes_free = 0;

	    rfctrace( "READ", m_buffer, m_bytes_in_buffer);

	    // The driver message is traced only when an error came with no data at all.
	    if(ret!=0&&m_bytes_in_buffer==0)			/* Log return string Receiving */
	    {
		String freeMsg = ab_rfcmsgget();
		if(freeMsg!=null)
		{
		    rfctrace("FREE-Message",
			     freeMsg.getBytes(),
			     freeMsg.length());
		}
	    }
		    
	    if(ret!=0)
	    {
		// These three codes end the conversation: an accepted server aborts, a client just closes.
		// Any other nonzero code only throws.
		if(ret==RfcIoException.RFCIO_ERROR_DEALLOCATED||ret==RfcIoException.RFCIO_ERROR_CANCELLED||ret==RfcIoException.RFCIO_ERROR_MESSAGE)
		{
		    if(accepted)
		    {
			ab_rfcabort2();
		    }
		    else
		    {
			ab_rfcclose();
		    }
		}
		throw new RfcIoException( ret, ab_rfcmsgget(), false );
	    }

	    // Zero bytes without an error code also throws, as RFCIO_ERROR_SYSERROR when the driver
	    // has a message and RFCIO_ERROR_NO_DATA otherwise, so the loop never spins on empty reads.
	    if(m_bytes_in_buffer==0)
	    {
		String msg = ab_rfcmsgget();
		if(msg != null)
		{
		    if(trace)
		    {
			FastStringBuffer text = 
			    new FastStringBuffer( 64 );
			text.append( "Error> ab_rfcread [" );
			text.append( hrfc );
			text.append( "] channel.read failed (" );
			text.append( ret );
			text.append( ") with message: ");
			text.append( msg );
			text.append( "\n" );
			Trc.ab_rfctrc( text.toString());
		    }
		    throw new RfcIoException( RfcIoException.RFCIO_ERROR_SYSERROR, msg );
		}
		else
		{
		    if(trace)
		    {
			FastStringBuffer text = 
			    new FastStringBuffer( 64 );
			text.append( "Error> ab_rfcread [" );
			text.append( hrfc );
			text.append( "] channel.read(" );
			text.append( ret );
			text.append( ") without message" );

			Trc.ab_rfctrc( text.toString() ); 
		    }

		    throw new RfcIoException(RfcIoException.RFCIO_ERROR_NO_DATA, "no data received");
		}
	    }
	} // while(true)
    }

    /**
     * Appends length bytes from e_buffer to the transfer buffer and sends the full buffer whenever
     * the data does not fit. Example: a 100-byte buffer holding 90 bytes gets 25 more; the first
     * 10 fill it, 100 bytes go out without flush, and the last 15 start the emptied buffer. Data
     * stays buffered until ab_rfcflush or a switch to reading.
     */
    public int ab_rfcwrite( byte[] e_buffer, 		/* Buffer to write from */
			    int length, 		/* Length to write */
			    int e_buffer_ptr)	/* Offset within buffer to write from */
	throws RfcIoException
    {
	int ret;
	// Switching from reading to writing runs ab_rfcflush in read mode, which drops unread input
	// and calls the driver's read flush.
	if(input)
	{
	    ab_rfcflush();
	    input = false;
	}

	if(closed)
	{
	    if(trace)
	    {
		FastStringBuffer text = 
		    new FastStringBuffer( 64 );
		text.append("Error> ab_rfcwrite [");
		text.append(hrfc);
		text.append( "] connection already closed\n" );

		Trc.ab_rfctrc( text.toString() );
	    }
	    throw new RfcIoException( RfcIoException.RFCIO_ERROR_DEALLOCATED,
				      "connection already closed");
	}

	output = true;

	// identified is set before ab_rfcid runs, so the identification goes out only once per
	// connection until reset.
	if( !identified)
	{
	    identified = true;
	    ab_rfcid();
	}

	while(length>m_bytes_free)
	{
	    ret = 0;
	    int yet_free = m_bytes_free;
	    int to_write = 0;

	    // Writing exactly the free space fills the buffer, so m_buffer_ptr then equals
	    // m_buffer_length and the whole buffer is sent.
	    ab_rfcwrite(e_buffer, yet_free, e_buffer_ptr);	/* recurse to write rest of buffer */
		    
	    e_buffer_ptr += yet_free;
	    length -= yet_free;
	    to_write = m_buffer_ptr;

	    rfctrace("WRITE", m_buffer, to_write);
	    // false sends the chunk without flushing; the flush is left to ab_rfcflush.
	    ret = channel.write(m_buffer, to_write, false);
	    if(ret != 0)
	    {
		String msg = ab_rfcmsgget();

		if(trace)
		{
		    FastStringBuffer text = 
			new FastStringBuffer( 64 );
		    text.append( "Error> ab_rfcwrite [" );
		    text.append( hrfc );
		    text.append( "] channel write failed (" );
		    text.append( ret );
		    text.append( ") with message:" );
		    text.append( msg );
		    text.append( "\n" );

		    Trc.ab_rfctrc( text.toString() );
		}
		// Unlike a failing read, a failing write neither closes nor aborts the connection.
		throw new RfcIoException(ret, msg);
	    }
	    m_buffer_ptr = 0;
	    m_bytes_free = m_buffer_length;
	    m_bytes_in_buffer = 0;
	}

	if(length>0)
	    {
		System.arraycopy(e_buffer, e_buffer_ptr, /* source */
				 m_buffer, m_buffer_ptr, /* destination */
				 length );
		m_buffer_ptr += length;
		m_bytes_free -= length;
	    }
	return(0);
    }


    /* Sends all the pending data and flushes the channel */
    public void ab_rfcflush()
	throws RfcIoException
    {
	int ret = 0;

	// Buffered bytes are sent only in write mode; in read mode any unread bytes are simply
	// discarded by the counter reset below.
	if(output)
	{
	    int to_write = m_buffer_ptr;

	    if(to_write!=0)
	    {
		rfctrace("WRITE", m_buffer, to_write);
		ret = channel.write( m_buffer, to_write, true ); /*write with flush */

		if(ret!=0)
		{
		    String msg = ab_rfcmsgget();

		    if(trace)
		    {
			FastStringBuffer text = 
			    new FastStringBuffer( 64 );
			text.append( " Error> ab_rfcflush " );
			text.append( "channel.write failed(" );
			text.append( ret );
			text.append( ")\n. Message: " );
			text.append( msg );
			text.append( "\n" );

			Trc.ab_rfctrc( text.toString() );
		    }
		    throw new RfcIoException( RfcIoException.RFCIO_ERROR_SYSERROR, msg );
		}
	    }
	}
	// Both directions leave the buffer empty and set up for writing.
	m_buffer_ptr = 0;
	m_bytes_in_buffer = 0;
	m_bytes_free = m_buffer_length;
	// output is left unchanged here unless the flush fails; callers clear it after flushing.
	if(output)
	{
	    // The direction picks the driver flush: wflush after writing, rflush after reading.
	    rfctrace("FLUSH(WRITE)", null, 0);
	    ret = channel.wflush();
	}
	else
	{
	    rfctrace("FLUSH (READ)", null, 0);
	    ret = channel.rflush();
	}

	if(ret != 0)
	{
	    String msg = ab_rfcmsgget();						/* Log return string rflush */

	    if(trace)
	    {
		FastStringBuffer text = 
		    new FastStringBuffer( 64 );
		text.append( " Error> ab_rfcflush " );
		text.append( " channel.rflush failed(" );
		text.append( ret );
		text.append( ")\n. Message :\n    " );
		text.append( msg );
		text.append( "\n" );

		Trc.ab_rfctrc( text.toString() );
	    }
	    // The failed flush is not tried again by the abort.
	    output = false;
	    // Same rule as in ab_rfcread: an accepted server aborts, a client closes.
	    if(accepted)
	    {
		ab_rfcabort2();
	    }
	    else
	    {
		ab_rfcclose();
	    }
      
	    throw new RfcIoException( RfcIoException.RFCIO_ERROR_SYSERROR, msg );
	}
    }



    /*
;IN i 	mode	0 set, 1 get, 3 assume
;IN i	proto	RFC protocol values
*/
    public int ab_rfcproto( int mode, 
			    int proto ) 
	throws RfcIoException
    {
	int in_proto = 0;

	// Passes mode and value to the driver and returns its answer. PROTO_SET answers go to
	// protosend, PROTO_GET answers to protorecv, and PROTO_ASSUME answers to neither. Without a
	// driver it throws RFCIO_NO_DRIVER.
	if(channel!=null)
	{
	    proto = channel.proto( mode, proto );
		
	    switch ( mode )
	    {
		case PROTO_SET:
		    protosend = proto;
		    break;

		case PROTO_GET:
		    protorecv = proto;
		    break;
	    }
		
	}
	else
	{
	    throw new RfcIoException( RfcIoException.RFCIO_NO_DRIVER, "Driver not intialized" );
	}
		
	return proto;
    }




    /**
     * Puts the RFC UUID only when rfc_uuid_set is true; rfc_uuid must then be non-null because its
     * length is read.
     */
    private void send_rfcuuid() 
	throws RfcIoException
    {
	if(rfc_uuid_set)
	{
	    if(trace)
	    {
		Trc.ab_rfctrc(new FastStringBuffer( 128 )
			      .append( "UUID: send_rfcuuid " )
			      .append( GUID.toString( rfc_uuid ) )
			      .append( "\n" ).toString() );
	    }
	    RfcPut.ab_rfcput( this,   1300,
			      rfc_uuid,  rfc_uuid.length,   0 );

	}
    }

    /**
     * Puts the identification in a fixed order: the 8-byte header, the protocol value, the 11-byte
     * Unicode header, the identity strings and then the optional UUID. Each part goes out with its
     * own numeric id through RfcPut. Returns 0; a code page that cannot be turned into bytes
     * throws RFCIO_ERROR_CONVERSION.
     */
    public int ab_rfcid()
	throws RfcIoException
    {
	/* Create Message according to actual defaults */
	byte[] header = new byte[ 8 ];
	int  max_version = RFCPROT_MAX;
	byte[] buffer = null;
	byte[] uHeader = new byte[11];
	byte[] bufCp = null;

	// RFCPROT_MAX is offered and the driver's answer is kept. header[0] becomes
	// RFCHEADER_MAXVERSION only when that answer has bit 0x100 set, which RFCPROT_MAX itself
	// lacks.
	max_version = ab_rfcproto(PROTO_SET, max_version);

	if ( ( max_version & RFCPROT_VERSION_3) == 0 )
	{
	    header[0]=RFCHEADER_VERSION;
	}
	else
	{
	    header[0]=RFCHEADER_MAXVERSION;
	}

	// With pcs 2 the codepage field is used and the Unicode compression value goes in header[3];
	// any other pcs uses communication_cp.
	if(pcs != 2)
	{
	    header[3] = RFCHEADER_NOCOMPR_NOCRYPT;
	    try {
		bufCp = communication_cp.getBytes("US-ASCII");
	    }
	    catch ( UnsupportedEncodingException ex )
	    {
		if(trace)
		{
		    FastStringBuffer text = 
			new FastStringBuffer( 128 );
		    text.append( "Error> ab_rfcid [" );
		    text.append( hrfc );
		    text.append("could not convert communication cp from binary:"
				 + "to string\n" );
		    Trc.ab_rfctrc( text.toString() );
		}

		throw new RfcIoException( RfcIoException.RFCIO_ERROR_CONVERSION,
					  "could not convert communication cp from binary to string" );
	    }
	}
	else
	{
	    header[3] = RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2;
	    try
	    {
		bufCp = codepage.getBytes("US-ASCII");
	    }
	    catch ( UnsupportedEncodingException ex)
	    {
		if(trace)
		{
		    StringBuffer text = 
			new StringBuffer( 64 );
		    text.append( "Error> ab_rfcid [" );
		    text.append( hrfc );
		    text.append( "could not convert codepage from binary to string\n" );
		    Trc.ab_rfctrc( text.toString());
		}

		throw new RfcIoException( RfcIoException.RFCIO_ERROR_CONVERSION,
					  "could not convert codepage from binary to string" );
	    }
	}

	// The first four characters of the code page become digit values by subtracting '0', so "1234"
	// gives 1, 2, 3, 4. The string must be at least four characters long.
	header[4] =(byte)(bufCp[0]-'0');
	header[5] =(byte)(bufCp[1]-'0');
	header[6] =(byte)(bufCp[2]-'0');
	header[7] =(byte)(bufCp[3]-'0');

	/* Format specifier */
	header[1] = AbSysInfo.intformat;
	header[2] = AbSysInfo.floatformat;
	/* Send RFCHEADER */
	if ( trace )
	{
	    FastStringBuffer buf = new FastStringBuffer();
	    buf.append( "Send RFCHEADER [" ).append( hrfc ).append( "]: " );
	    buf.append( Codecs.Hex.encode(header[0]) ).append('/');
	    // The trace indexes the AbSysInfo name tables with header bytes, so those bytes must be
	    // valid indexes there.
	    buf.append( AbSysInfo.intFormats[header[1]] ).append('/');
	    buf.append( AbSysInfo.floatFormats[header[2]] ).append('/');
	    buf.append( AbSysInfo.compressionFormats[header[3]] ).append('/');
	    buf.append( bufCp[0] ).append(bufCp[1]).append(bufCp[2]).append(bufCp[3]).append('\n');
	    Trc.ab_rfctrc(buf.toString());
	}

	RfcPut.ab_rfcput(this, 257,header,header.length,0);

	// The negotiated protocol value is encoded by STCM15 and sent right after the header.
	buffer = RfcUtilities.STCM15(max_version);
	RfcPut.ab_rfcput(this, 259,buffer,buffer.length,0);

	/* Unicode header: code page, conversion error behaviour,
	   exception text, substitute symbol */
	uHeader[0] = 0x04; /* code page */
	uHeader[1] = 0x01;
	uHeader[2] = 0x00;
	uHeader[3] = 0x02;
	// ignoreConvErr goes into the Unicode header as is, and the trace also uses it as an index
	// into conversionErrorBehavior.
	uHeader[4] = ignoreConvErr;

	uHeader[5] = 0x06;
	uHeader[6] = 0x02;
            					      		
	// The substitute character sent is always '#', encoded by STCM15 into the four bytes that
	// follow.
	byte[] mySub = RfcUtilities.STCM15( '#' );
	uHeader[7] = mySub[0];
	uHeader[8] = mySub[1];
	uHeader[9] = mySub[2];
	uHeader[10] = mySub[3];
		
	if ( trace )
	{
	    FastStringBuffer buf = new FastStringBuffer();
	    buf.append( "Send UNICODE-RFCHEADER [" ).append( hrfc ).append( "]: cp:" );
	    buf.append( uHeader[0] ).append(uHeader[1]).append(uHeader[2]).append(uHeader[3]).append("/ce:");
	    buf.append( AbSysInfo.conversionErrorBehavior[ignoreConvErr] ).append("/et:");
	    buf.append( uHeader[5] ).append("/cs:");
	    buf.append( uHeader[6] ).append("/rc:0x");
	    buf.append( Codecs.Hex.encode( uHeader[7] ) ).append(Codecs.Hex.encode( uHeader[8] )).append(Codecs.Hex.encode( uHeader[9]) ).append(Codecs.Hex.encode( uHeader[10])).append('\n');
	    Trc.ab_rfctrc(buf.toString());
	}

	RfcPut.ab_rfcput(this, 262,uHeader,uHeader.length,0);

	// Address, own system and release, kernel release, host and destination follow in this order,
	// and the UUID comes last.
	RfcPut.ab_rfcput_string(this, 7, AbSysInfo.IpAddress);
	RfcPut.ab_rfcput_string(this, 17, own_type );
	RfcPut.ab_rfcput_string(this, 18, own_rel );
	RfcPut.ab_rfcput_string(this, 19, kernel_rel );
	RfcPut.ab_rfcput_string(this, 8, AbSysInfo.host );
	RfcPut.ab_rfcput_string(this, 6, destination );
	send_rfcuuid();

	return(0);
    }



    /* 
Command 0 reset counter
Command 1 increment counter
Other     decrement counter if >0
*/
    public void ab_rfccount(int count)
    {
	// Any count other than 0 or 1, such as 2 or -1, decrements, and the decrement stops at zero.
	if(count == 0)
	    unresp_call = 0;
	else if(count == 1)
	    unresp_call++;
	else
	    if(unresp_call!=0)
		unresp_call--;
    }


    /**
     * Copies logon, ticket, external-id, certificate and code page options into this block;
     * tracing is also on whenever the global trace is set.
     */
    public void rfcio_setopt(RfcOptions options)
    {
	userid   = options.getUser();
	alias_user = options.getAlias();
	mandt    = options.getClient();
	lang     = options.getLanguage();
	auth     = options.getPassword();
	trace    =  ( 0 < options.isTrace() ) || m_gRfcTrace ;
	mysapsso2 = options.getMysapsso2();
	getsso2 = options.isGetsso2();
	extid_data = options.getExtid_data();
	extid_type = options.getExtid_type();
	x509cert = options.getX509cert();
	pcs = (byte)options.getPcs();

	// communication_cp is set only when pcs is 1, falling back to AbSysInfo.pcs_charset when the
	// option is absent; any other pcs leaves it unchanged.
	if (pcs == 1)
	{
	    if(options.getCommunication_cp() != null)
	    {
		communication_cp = options.getCommunication_cp();
	    }
	    else
	    {
		communication_cp = AbSysInfo.pcs_charset;
	    }
	}
    }

    /**
     * The program ID goes into destination, which ab_rfcid later sends as the destination string.
     */
    public void setRegisterInfo(RfcRegisterInfo registerInfo)
    {
	destination  = registerInfo.getProgramID();
	trace        = registerInfo.isTraceOn() || m_gRfcTrace;
	allocationType = registerInfo.getAllocationType();
    }

    /**
     * Closes the connection if it is still open, closes the trace file when tracing, then drops
     * the driver and marks the block unused.
     */
    public void ab_rfcfree() 
    {
	rfctrace("FREE", null, 0 );
	if(!closed) ab_rfcclose();
	
	if( trace )
	{
	    Trc.closeTrace();
	}
	channel = null;
	used = false;
    }

    /**
     * conv_id leaves ConvIdMap on every call, but the driver is closed only once thanks to the
     * closed flag. Dropping the buffer is harmless because read and write check closed first.
     */
    public void ab_rfcclose()
    {
	ConvIdMap.remove( conv_id );
	if( !closed ) 
	{	
	    rfctrace( "CLOSE", null, 0 );
	    channel.close();
	    closed = true;
	}
	if( m_buffer != null ) { m_buffer = null; }
    }
	
    /**
     * Tries to send pending output and ignores any failure, then aborts the driver and closes.
     * Clearing output stops a later flush from retrying the send.
     */
    public void ab_rfcabort2()
    {
	if( output )
	{
	    try {
		ab_rfcflush();
	    }
	    catch ( RfcIoException ex )
	    {
	    }
	    output = false;
	}
	rfctrace( "ABORT", null, 0 );
	channel.abort();
	ab_rfcclose();
    }
	
    /**
     * Creates the driver for type and a buffer of the size the driver reports, set up empty for
     * writing. It returns 1 for an unknown type and 0 on success.
     */
    public int open_channel( )
    {
	int buffersize = 0;
	switch (type)
	{
	    case RFC_TYPE_DIRECT_CPIC:
		channel = new RfcTypeDirectCpic( this );
		break;

	    case RFC_TYPE_PLAYBACK:
		channel = new RfcTypePlayback( this );
		break;
				
	    case RFC_TYPE_REGISTER_CPIC:
		channel = new RfcTypeRegisterCpic( this );
		break;

	    default:
		return( 1 );	/* thats an error. */
	}
	
	if( channel == null ) return( 1 );

	buffersize = channel.devbuf();
	m_buffer = new byte[buffersize];
	m_buffer_length = buffersize;
	m_buffer_ptr	= 0;
	m_bytes_in_buffer = 0;
	m_bytes_free    = buffersize;
	return( 0 );
    }

    /**
     * Waits up to timeout for data in the transfer buffer. Unlike ab_rfcread, it reports a closed
     * connection, deallocation and timeout as return codes and returns 0 when the driver succeeds.
     * It throws only when there is no driver or the driver returns another positive code.
     */
    public int ab_rfclisten(int timeout)
	throws RfcIoException
    {
	int ret;
	int[] bytes_read_local = new int[1];
		
	if(output)
	{
	    ab_rfcflush();
	    output = false;
	}

	if(closed)
	{
	    if(trace)
	    {
		FastStringBuffer text = 
		    new FastStringBuffer( 96 );
		text.append( "Error> ab_rfclisten [" );
		text.append( hrfc );
		text.append( "] failed connection already closed.\n" );

		Trc.ab_rfctrc( text.toString() );
	    }
	    return(RfcIoException.RFCIO_ERROR_DEALLOCATED);
	}
	input = true;

	if(channel==null)
	{
	    throw new RfcIoException( RfcIoException.RFCIO_NO_DRIVER,
				      "driver not initialized" );
	}

	m_bytes_read = 0;
	// wcount rises on every call and resets once the driver returns a non-negative value, so the
	// trace shows how many waits that took.
	wcount++;
	ret = channel.listen(m_buffer,m_buffer_length,bytes_read_local,timeout);
	m_buffer_ptr = 0;
	m_bytes_in_buffer = bytes_read_local[0];
	m_bytes_read = bytes_read_local[0];
	m_bytes_free = 0;

	if(ret>=0)
	{
	    if(trace)
	    {
		Trc.ab_rfctrc( "\n>>>> Listen/WaitForRequest (counter = " + wcount + ")\n" );
		if(m_bytes_in_buffer>0)
		{
		    rfctrace("LISTEN", m_buffer, m_bytes_in_buffer);
		}
	    }
	    wcount = 0;
	}

	if(ret>0)
	{
	    switch(ret)
	    {
		// As in ab_rfcread, a deallocated server connection is aborted and a client one is closed,
		// but the code is returned rather than thrown.
		case RfcIoException.RFCIO_ERROR_DEALLOCATED:
		    if(accepted)
		    {
			ab_rfcabort2();
		    }
		    else
		    {
			ab_rfcclose();
		    }
		    return(ret);

		case RfcIoException.RFCIO_NO_DATA:	/* receive time out in listen */
		    return(ret);

		default:
		{
		    String msg = ab_rfcmsgget();
		    if(trace)
		    {
			FastStringBuffer text = 
			    new FastStringBuffer( 128 );
			text.append( "Error> ab_rfclisten [" );
			text.append( hrfc );
			text.append( "] channel-listen failed with Message:" );
			text.append( msg );
			text.append( "\n" );
			Trc.ab_rfctrc( text.toString() );
		    }
		    throw new RfcIoException( ret, msg );
		}
	    }
	}
	else
	{
	    // Any negative driver result is reported as RFCIO_NO_DATA, the same as a receive timeout.
	    if(ret<0)
	    {
		return(RfcIoException.RFCIO_NO_DATA);
	    } 
	    else
	    {
		return(0);
	    }
	}
    }

    /**
     * Rewinds to the start of the last received block so it can be parsed again; outside input
     * mode it does nothing.
     */
    public void ab_rfcreset()
    {
	if(input)
	{
	    m_buffer_ptr = 0;
	    m_bytes_in_buffer = m_bytes_read;
	    m_bytes_free = 0;
	}
    }

    /**
     * Drops whatever is buffered in either direction and leaves the buffer empty for a new send.
     */
    public void ab_rfcreset_send()
    {
	m_buffer_ptr      = 0;
	m_bytes_in_buffer = 0;
	m_bytes_read      = 0;
	m_bytes_free      = m_buffer_length;
    }

    public void ab_rfccon()
	throws RfcIoException
    {
	/* Send Conversation information */
	byte session[] = { 1 };

	// Only the first credential set among ticket, external id and certificate is sent, otherwise
	// user and password. Each credential is cleared after sending so a later call does not resend
	// it. userid is sent in every branch when set.
	if( mysapsso2 != null )
	{
	    RfcPut.ab_rfcput_string( this, 1648, mysapsso2 );
	    mysapsso2 = null;
	    if( userid != null )
		RfcPut.ab_rfcput_string( this, 273, userid );
	}
	else if( extid_data != null )
	{
	    RfcPut.ab_rfcput_string( this, 1651, extid_data );
	    extid_data = null;
	    RfcPut.ab_rfcput_string( this, 1652, extid_type );
	    if( userid != null )
		RfcPut.ab_rfcput_string( this, 273, userid );
	}
	else if( x509cert != null )
	{
	    RfcPut.ab_rfcput_string( this, 1650, x509cert );
	    x509cert = null;
	    if( userid != null )
		RfcPut.ab_rfcput_string( this, 273, userid );
	}
	else
	{
     
	    if( userid != null )
		RfcPut.ab_rfcput_string( this, 273, userid );

	    // The password is sent only when signon is true, and through ab_rfcscrput_string rather
	    // than the plain string put.
	    if( signon && auth !=null)
		RfcPut.ab_rfcscrput_string( this, 279, auth );
	}

	// The ticket request is an empty field sent once, after which getsso2 is cleared.
	if ( getsso2 )
	{
	    RfcPut.ab_rfcput( this, 1649, null, 0, 0);
	    getsso2 = false;
	}

	// Client and language are always put; the alias user only when set. The one-byte session value
	// 1 is sent last.
	RfcPut.ab_rfcput_string( this, 276, mandt );

	if( alias_user != null )
	    RfcPut.ab_rfcput_string( this, 297, alias_user );
		
	RfcPut.ab_rfcput_string( this, 277, lang );

	RfcPut.ab_rfcput( this, 1281, session, session.length, 0);
    }


    /**
     * Writes one header line with handle, name, driver type, access counter, the step text and
     * conv_id, then a hex dump of the first blen bytes of buffer; it does nothing when trace is
     * off.
     */
    public void rfctrace( String text, byte[] buffer, int blen )
    {
	if ( !trace ) return;

	FastStringBuffer tmp = new FastStringBuffer( 256 );

	FileWriter traceFile = Trc.opentrace();

	String access_counter = "";
	synchronized ( g_rfc_thr_access_counter_mut )
	{
	    g_rfc_thr_access_counter++;
	    access_counter = String.valueOf( g_rfc_thr_access_counter );
	}

	tmp.append( ">>>> [" );
	tmp.append( hrfc );
	tmp.append( "] " );
	tmp.append( name );
	tmp.append( " " );
	tmp.append( Trc.rfctype( type ) );
	tmp.append( " <ac: " );
	tmp.append( access_counter );
	tmp.append( ">" );
	tmp.append( " >>> " );
	tmp.append( text );
	tmp.append( " " );
	if(conv_id != null)
	{
	    tmp.append( "(" );
	    for ( int i = 0; i < conv_id.length; i++ )
	    {
		// Each conv_id byte adds one character, taken from Trc.HEX at its low four bits; byte 0x3A
		// uses index 10.
		tmp.append( Trc.HEX [ conv_id[i] & 0xF ] );
	    }
	    tmp.append( ")" );
	}
	tmp.append( "\n" );

	// If the header line cannot be written, the hex dump is skipped as well.
	try
	{
	    traceFile.write( tmp.toString() );
	}
	catch( Exception ex )
	{
	    /* do nothing */
	    return;
	}

	Trc.rfc_hexdump( traceFile, 0, buffer, blen );
    }



    /**
     * Returns every field to its default so the block can be reused. conv_id keeps its array but
     * is zeroed. The trace counter restarts with a new lock object.
     */
    void reset()
    {
	name = null;
	type = 0;
	destination = null;
	channel = null;
	codepage = null;
	communication_cp = null;
	rfc_role = 0;
	own_type = null;
	own_rel = null;
	partner_type = null;
	partner_rel = null;
	kernel_rel = null;
	java.util.Arrays.fill( conv_id, (byte)0 );
	version = 0x00;
	intformat = 0x00;
	floatformat = 0x00;
	compression = 0x00;
	charset = null;
	real_charset = null;
	sysid = null;
	protocol = 0;
	protosend = 0;
	protorecv = 0;
	m_buffer = null;
	m_buffer_ptr = 0;
	m_buffer_length = 0;
	m_bytes_in_buffer = 0;
	m_bytes_free = 0;
	m_bytes_read = 0;
	target = null;
	mandt = null;
	auth = null;
	lang = null;
	userid = null;
	alias_user = null;
	cuserid = null;
	systnr = null;
	trace = false;
	signon = false;
	snc = false; /* true if this is a snc connection */
	used = false;
	deallocated = false;
	opened = false;
	accepted = false;
	input = false;
	output = false;
	inCallback = false;
	closed = false;
	close_pending = false;
	identified = false;
	reg_exclusiv = false;
	unresp_call = 0;
	wtime = 0;
	hrfc = 0;
	htRFC = 0;
	wcount = 0;
	pcs = 0x00; /*codepage*/
	real_pcs = 0x00; /*codepage*/
	ignoreConvErr = 0x00;
	substituteSymbol = 0x00;
	unicodeHeader = null;
	changeComm_cp = false;
	mysapsso2 = null;
	getsso2 = false;
	x509cert = null;
	extid_data = null;
	extid_type = null;
	th_client_id = null;
	rfc_uuid = null;
	rfc_uuid_set = false;
	g_rfc_thr_access_counter = 0;
	g_rfc_thr_access_counter_mut = new Integer(0);
	sessionId = null;
	groupKey = null;
    }

    /**
     * Driver type values accepted by open_channel and createChannel; any other value creates no
     * driver.
     */
    public static final int RFC_TYPE_DIRECT_CPIC		= 0;
    public static final int RFC_TYPE_PLAYBACK			= 10;
    public static final int RFC_TYPE_REGISTER_CPIC  	= 12;
	
    /**
     * Modes for ab_rfcproto; only PROTO_SET and PROTO_GET store the result.
     */
    public static final int PROTO_SET			 = 0;
    public static final int PROTO_GET  			 = 1;
    public static final int PROTO_ASSUME 		 = 3;

    /*RFC-Protocol-Parameter:*/
    public static final int RFCPROT_VERSION_3	= 0x100;
    public static final int RFCPROT_SERVER_MODE	= 0x200;
    public static final int RFCPROT_SIMPLE		= 0;
    public static final int RFCPROT_SPACE_COMPRESSION	= 1; /* data is compressed: SPACE */
    public static final int RFCPROT_LZ_COMPRESSION		= 2; /* data is compressed: LZ */
    public static final int RFCPROT_ENCRYPTION		= 4;
    public static final int RFCPROT_DEBUGGING		= 8;
    /**
     * 0x200 | 0x8 | 0x2 | 0x1 = 0x20B, which lacks both the version 3 bit 0x100 and the encryption
     * bit 0x4.
     */
    public static final int RFCPROT_MAX		= (RFCPROT_SERVER_MODE|RFCPROT_DEBUGGING|RFCPROT_LZ_COMPRESSION|RFCPROT_SPACE_COMPRESSION);

    /*RFC-Header:*/
    public static final byte RFCHEADER_VERSION = 0x1;
    /**
     * Values for header[0], chosen by whether the negotiated protocol has the version 3 bit.
     */
    public static final byte RFCHEADER_MAXVERSION = 0x3;
    public static final byte RFCHEADER_NOCOMPR_NOCRYPT = 0x1;
    public static final byte RFCHEADER_COMPR_NOCRYPT = 0x2;
    public static final byte RFCHEADER_NOCOMPR_CRYPT = 0x3;
    public static final byte RFCHEADER_COMPR_CRYPT = 0x4;

    /*Unicode RFC-Header*/
    public static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2 = 0x05;
    /**
     * The _2 value goes in header[3] when pcs is 2.
     */
    public static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_4 = 0x06;

    /**
     * Global trace switch, ORed into a block's trace flag by rfcio_setopt, setRegisterInfo and
     * createChannel, so it affects only blocks set up afterwards.
     */
    private static boolean m_gRfcTrace = false;
    /**
     * Kept in seconds with a default of 60, and set and read only through the two accessors below.
     */
    private static int m_clientConnectTimeout = 60; // in seconds


    /* Switches tracing of all exchanged data on or off for every connection */
    public static void setGeneralTrace(boolean useTrace)
    {
	// Takes effect only for blocks configured after the call, because each block copies the flag
	// into its own trace field.
	m_gRfcTrace = useTrace;
    }

    public static boolean isGeneralTraceOn()
    {
	return m_gRfcTrace;
    }

    public static int getClientConnectTimeout()
    {
	return m_clientConnectTimeout;
    }

    public static void setClientConnectTimeout(int seconds)
    {
	m_clientConnectTimeout = seconds;
    }



    /**
     * Builds a driver bound to a throwaway control block with handle 0 and the global trace
     * setting; an unknown type gives null.
     */
    public static RfcDriver createChannel(int type)
    {
	RfcIoOpenCntl dummy_cntl = new RfcIoOpenCntl();
	dummy_cntl.hrfc = 0;
	dummy_cntl.trace = m_gRfcTrace;

	switch(type)
	{
	    case RFC_TYPE_DIRECT_CPIC:
		return new RfcTypeDirectCpic(dummy_cntl);
	    case RFC_TYPE_PLAYBACK:
		return new RfcTypePlayback(dummy_cntl);
	    case RFC_TYPE_REGISTER_CPIC:
		return new RfcTypeRegisterCpic(dummy_cntl);
	    default:
		return null;
	}
    }


} /* RfcIoOpenCntl */
