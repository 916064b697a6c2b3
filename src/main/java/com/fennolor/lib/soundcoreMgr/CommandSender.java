/*
 * Turns one command and its payload into one or more framed packets and puts them on a command
 * thread's queue. The static send methods load one shared instance with the device, size limit and
 * thread, use it, then reset it, all under the class lock, so concurrent callers never see each
 * other's settings. A payload within the limit goes out as one packet. A larger payload for a
 * fixed set of command IDs is cut into items and sent as consecutive packets, each with a
 * command-specific header that is copied from or rebuilt out of the original payload.
 */
package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityString;

/**
 *  Splits commands into packets and queues them for sending to the device.
 */
final class CommandSender{

    private static final String TAG = "CommandSender";
    private static final byte STARTBYTEID = (byte)0x5A;
    
    // the lone instance of the CommandSender.
    private static CommandSender theSender = new CommandSender();
    
    private SoundCoreDevice mDevice;
    private int             mMaxPayLoadSize;
    private CommandThread   mCommandThread;
    
    private CommandSender()
    {
        reset();
    }

    /**
     * Uses the default start byte and otherwise behaves the same as the overload below.
     */
    public static synchronized void
    send(SoundCoreDevice 	device,
         int 				maxPayLoadSize,
         CommandThread 		commandThread,
         int 				cmdID, 
         byte[] 			payload, 
         int 				len, 
         int 				seqnum) {
        
        theSender.set(device, maxPayLoadSize, commandThread);
        theSender.send(STARTBYTEID, cmdID, payload, len, seqnum);
        // Because the fields are cleared here, a direct call to the instance send outside these
        // wrappers finds no device and only logs a warning.
        theSender.reset();
    }
    
    public static synchronized void
    send(SoundCoreDevice 	device,
    	 int 				maxPayLoadSize,
    	 CommandThread 		commandThread,
         byte 				startbyteID, 
         int 				cmdID, 
         byte[] 			payload, 
         int 				len, 
         int 				seqnum) {
        
        theSender.set(device, maxPayLoadSize, commandThread);
        theSender.send(startbyteID, cmdID, payload, len, seqnum);
        theSender.reset();
    }

    private void
    set(SoundCoreDevice device, int maxPayLoadSize, CommandThread cmdThread) {
        mDevice = device;
        mMaxPayLoadSize = maxPayLoadSize;
        mCommandThread = cmdThread;
    }

    private void
    reset() {
        mDevice = null;
        mMaxPayLoadSize = 0;
        mCommandThread = null;
    }

    void 
    send(byte startbyteID, int cmdID, byte[] payload, int len, int seqnum)
    {
        if ( mDevice == null )
        {
            CtUtilityLogger.w(TAG, "send() - no device to send! - " +
            			"cmdID:" + CtUtilityString.hexConvert((byte)cmdID));
            return;
        }
        // The manager is asked to ensure a connection; when it reports failure, the command is
        // dropped after a warning, before any splitting.
        if ( CtSoundCoreManager.instance().connectDevice() == false )
        {
            CtUtilityLogger.w(TAG, "send() - RFComm not connected and cannot be connected! - " +
        			"cmdID:" + CtUtilityString.hexConvert((byte)cmdID));
            return;
        }
        
        if ( len == 0 ) {
	        	CtUtilityLogger.i(TAG,
	        			"send() - " +
	        			"cmdID:" + CtUtilityString.hexConvert((byte) cmdID));
        } else {
	        	CtUtilityLogger.i(TAG,
	        			"send() - " +
	        			"cmdID:" + CtUtilityString.hexConvert((byte) cmdID) +
	        			" payloadlen:" + len +
	        			" payload:" + CtUtilityString.hexConvert(payload));
        }
		
        int maxItemEntries = 0,
        	numItemEntries = 0;
        // For the item-list commands 17, 18 and 19, the limit is also counted in items. With a
        // 65-byte limit, (65 - 5) / 6 gives 10 items, and a 31-byte payload for command 17 holds
        // (31 - 1) / 2 = 15 items.
        if ( cmdID == 17 || 
             cmdID == 19 ||
        	 cmdID == 18
             ) {
        	maxItemEntries = (mMaxPayLoadSize - 5) / 6;
        	
        	// determine number of entries found in payload:
        	// skip the count byte and divide by how many bytes per entry
        	switch(cmdID) {
        	case 17:
        	case 19:
        		numItemEntries = (len - 1) / 2; 
        		break;
        	case 18:
        		numItemEntries = (len - 1) / 6;
        		break;
        	default:
        		numItemEntries = 0;
        		break;
        	}        		
         }
         
	     // A payload within the byte limit, and for item-list commands also within the item limit,
	     // is queued unchanged as one packet. For other IDs both item counts stay 0, so only the
	     // byte limit decides.
	     if ( len <= mMaxPayLoadSize && numItemEntries <= maxItemEntries )
         {
        	 nqCommand(startbyteID, cmdID, payload, len, seqnum);
         } else {
        	 
             // Firmware have defined specific header length for different command.
             // Thus, different check is needed when parsing the incoming command payload.
            int payloadCmdLen,
            	payloadEntrySize;   // payload size used per entry.
            
            // Each ID gets a header length, written into every packet, and a fixed item size. An
            // oversized payload with any ID not listed is logged and dropped, and nothing is
            // queued.
            switch(cmdID)
            {
                case 17:
                case 19:
                	payloadCmdLen = 1;
                	payloadEntrySize = 2;
                	break;
                case 18:
                	payloadCmdLen = 1;
                	payloadEntrySize = 6;
                	break;
                case 53:
                    payloadCmdLen = 3;
                    payloadEntrySize = 1;
                    break;
                case 55:	// I2C passthrough
                    // The top two bits of the first byte pick the operation: both clear means
                    // write-only with a 3-byte header, both set means write-read with a 4-byte
                    // header, and the mixed patterns are rejected.
                    if ( (payload[0] | 0x3F) == 0x3F ) { // Write-Only...
                        payloadCmdLen = 3;
                    } else if ( (payload[0] & 0xC0) == 0xC0 ) { // Write-Read...
                        payloadCmdLen = 4;
                    } else {
                        CtUtilityLogger.e(TAG, "Payload for command exceeded "
                        					+ "max payload length for unknown"
                        					+ " I2C Passthrough operation");
                        return;
                    }
                    payloadEntrySize = 1;
                    break;
                case 56:
                    payloadCmdLen = 6;
                    payloadEntrySize = 1;
                    break;
                case 81:	// datastore
                    // Only a zero first byte can be split; any other value is logged and dropped.
                    if ( payload[0] != 0x00 ) {
                        CtUtilityLogger.e(TAG, "Payload for command exceeded "
                        					+ "max payload length for unknown"
                        					+ " DATASTORE operation");
                        return;
                    }
                    payloadCmdLen = 4;
                    payloadEntrySize = 1;
                    break;
                default:
                    CtUtilityLogger.e(TAG, "Payload for command exceeded "
                    					+ "max payload length for unhandled"
                    					+ " command ID: " + cmdID);
                    return;
            }

            // Item-list commands keep the limit computed above. The rest fit as many items as
            // bytes remain after their header: a 65-byte limit with command 53's 3-byte header
            // gives 62 items.
            if ( cmdID != 17 && cmdID != 19 && cmdID != 18 ) {
                maxItemEntries = (mMaxPayLoadSize - payloadCmdLen) / payloadEntrySize;
            }

	         // Items are counted after the header, and trailing bytes that do not fill a whole
	         // item are not sent. In the 31-byte example, the 15 items go as a packet of 10 with
	         // the more flag set, then a final packet of 5.
	         int remainingItems = (len - payloadCmdLen) / payloadEntrySize,
	         	packetCount = 0,
	        	offset = payloadCmdLen;					// to track offset in payload source
	         
	         for ( ; remainingItems > 0; ++packetCount ) // loop ends when payload has been enqueued
	         {
	             int itemCount,
	             	 moreFlag;
	             // determine what is to be sent this loop.
	             if ( remainingItems > maxItemEntries ) {
	                 // this packet is full and another follow-up packet is needed.
	                 itemCount = maxItemEntries;
	                 moreFlag = 1;
	             }
	             else
	             {
	                 // this packet only has the remaining last chunk to send.
	                 itemCount = remainingItems;
	                 moreFlag = 0;
	             }
	             // The packet length is the header plus this packet's item bytes, e.g. 3 + 62 = 65
	             // for a full command 53 packet.
	             int itemBytes = itemCount * payloadEntrySize;
	             int msgLen = itemBytes + payloadCmdLen;
	             byte[] msg = new byte[ msgLen ];
	         
		         // build the header placed before the items of this packet.
		         switch ( cmdID )
		         {
		             case 17:
		             case 18:
		             case 19:
		            	 // first byte holds the number of items in this packet.
		            	 msg[0] = (byte) itemCount;
		            	 break;
		             case 53:
		            	 // 2 bytes for packet count
		                 // 1 byte for payload data length value
		                 msg[0] = (byte)( packetCount & 0xFF);
		                 msg[1] = (byte)( (packetCount >> 8) & 0xFF );
		                 msg[2] = (byte)( msgLen - payloadCmdLen );
		                 break;
		             case 55:
		                 msg[0] = payload[0];
		                 msg[1] = payload[1];
		                 if ( (payload[0] | 0x3F) == 0x3F ) 	// Write-Only...
		                 {
		                	 // The item count goes in the low seven bits, and bit 7 marks that
		                	 // another packet follows.
		                	 msg[2] = (byte)( moreFlag != 0 ? itemCount | 0x80 : itemCount ); // Leftmost bit for MORE flag
		                 }
		                 else if ( (payload[0] & 0xC0) == 0xC0 ) // Write-Read
		                 {
		                     msg[2] = payload[2];
		                     msg[3] = (byte)( moreFlag != 0 ? itemCount | 0x80 : itemCount ); // Leftmost bit for MORE flag
		                 }
		                 break;
		             case 56:
		                 msg[0] = payload[0];
		                 msg[1] = payload[1];
		                 msg[2] = (byte) moreFlag;
		                 msg[3] = payload[3];
		                 msg[4] = (byte) itemCount;
		                 // This is the starting item index of the packet, cut to one byte.
		                 msg[5] = (byte)( packetCount * maxItemEntries );	// item offset of this packet
		                 break;
		             case 81:
		                 msg[0] = payload[0];
		                 msg[1] = (byte) moreFlag;
		                 msg[2] = payload[2];
		                 msg[3] = payload[3];
		                 break;
		             default:
		            	 break;
		         }
		         // Items are copied in order from the running offset, which carries over between
		         // packets, so each packet continues where the last one stopped.
		         for ( int soFar = 0; soFar < itemBytes; soFar += payloadEntrySize )
		         {
		             for ( int chunk = 0; chunk < payloadEntrySize; ++chunk )
		             {
		                 msg[payloadCmdLen + soFar + chunk] = payload[offset];
		                 offset++;
		             }
		         }
		         // Every packet of one command is queued with the same sequence number.
		         nqCommand(startbyteID, cmdID, msg, msgLen, seqnum);
		         remainingItems -= itemCount;
	         }
            }
        }

    private void nqCommand(byte startbyteID, int cmdID, byte[] payload, int len, int seqnum)
    {
         // Commands are dropped silently without a connected device.
         if (mDevice != null && mDevice.isConnected() && mCommandThread != null)
         {
             // The frame is four header bytes, each value cut to one byte, then the payload, so a
             // 62-byte payload yields a 66-byte frame.
             byte[] msg = new byte[ len + 4 ];
	         msg[0] = (byte) seqnum;
	         msg[1] = startbyteID;    // startByteId
	         msg[2] = (byte) cmdID;
	         msg[3] = (byte) len;
	         
	         if ( len != 0 )
	        	 System.arraycopy(payload, 0, msg, 4, len);
	         
             // This call may block while the thread's queue is full.
             mCommandThread.put(msg);
         }
    }
}
