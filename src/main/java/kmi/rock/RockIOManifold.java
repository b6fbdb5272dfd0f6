package kmi.rock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.CircularBuffer;
import kmi.tools.CircularBufferInputStream;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * RockIOManifold
 * 
 * RockIOManifold allows multiple DSP Boards (BioForce boards) to send data
 * packets to a user program through a single data file.  It performs
 * almost all processing of header bytes and data streams, so that small
 * upper-level objects are Java-friendly.
 *
 * Note: RockIOManifold makes the RockDSPPacket objects immediately; data
 * packets that arrive in parts are only enqueued once the partial packet
 * is complete.
 */
public class RockIOManifold {
	
	/**
	 * Per-board receive buffer of 49152 bytes.
	 */
	private static int CircBufSize = 3*16*1024;
	private static int MaxBFBoards = 16;
	
	/**
	 * The worker reads into this buffer; it stays null until setXferSize is called.
	 */
	private byte[] _nsspDataBuf = null;  // xfer buffer
	private byte[] _pktLenPeekBuf = new byte[2];
	
	private CircularBuffer _circBuf[] = null;
	private CircularBufferInputStream _circBufInStream[] = null;
	
	private boolean _llMode = false;
	private int _smallPollDelay = 200, _largePollDelay = 1000;
	
	private int _ackPendingBitmap = 0;
	private int _ackReplyBitmap = 0;
	private int _ackSuccessBitmap = 0;
	
	private int _nBFBoards = 0;
	private int _pollDelay = 1000;
	private boolean _bfError = false;
	private boolean _debug = false;
	private boolean _discardData = false;
	
	private IOWorker _ioWorker = new IOWorker(this);
	private Object _ackNotifySync = new Object();
	private Object _dataAvailableSync = new Object();
	private Object _delaySync = new Object();
	
	private RandomAccessFile _nsspCtlIO = null;
	private RandomAccessFile _nsspDataIO = null;
	
	private String _cmdPending = "";  // short: e.g., "sp1" for "sp1,1"
	private String _nsspCtlFile = null;
	private String _nsspDataFile = null;
	private String _ackInfo = null;
	
	private Vector _dspPktRxQueue = new Vector(128);
	private Vector _dspPktTxQueue = new Vector(32);
	
	/**
	 * Writes the board count to the control file, opens the data file and
	 * starts the I/O worker thread that receives and sends packets.
	 * @param ctlFile e.g., "/dev/nsspl-00"
	 * @param dataFile e.g., "/dev/nsspd-00"
	 */
	public RockIOManifold(int nBFBoards, String dataFile, String ctlFile) 
			throws IOException
	{
		
		UserMsg.log("RockIOManifold v1.1.0");
		// Acks are tracked with one bit per board in an int, so the count is limited to 1..16.
		if(nBFBoards < 1 || nBFBoards > MaxBFBoards)
			throw new RuntimeException("Invalid nBFBoards: " + nBFBoards);
		
		_nBFBoards = nBFBoards;
		_nsspDataFile = dataFile;
		_nsspCtlFile = ctlFile;
		_circBuf = new CircularBuffer[_nBFBoards];
		_circBufInStream = new CircularBufferInputStream[_nBFBoards];
		for(int i = 0; i < _nBFBoards; i++) {
			CircularBuffer cb = new CircularBuffer(CircBufSize);
			_circBuf[i] = cb;
			_circBufInStream[i] = new CircularBufferInputStream(cb);
		}
		
		try {
			_nsspCtlIO = new RandomAccessFile(_nsspCtlFile, "rw");
			// Sends the board count to the driver as, e.g., "B4". Only the data file stays open.
			_nsspCtlIO.writeBytes("B" + _nBFBoards);
			_nsspCtlIO.close();
			_nsspCtlIO = null;
			_nsspDataIO = new RandomAccessFile(_nsspDataFile, "rw");
		} catch(IOException ioe) {
			// Closes whatever was opened before rethrowing. The worker has not been started yet.
			cleanup();
			throw ioe;
		}
		
		_ioWorker.start();
		
	}
	
	/**
	 * Terminate I/O worker thread and close interface file.
	 */
	public void cleanup()
	{
		
		_ioWorker.quit();
		if(_nsspCtlIO != null) {
			try {
				_nsspCtlIO.close();
			} catch(IOException ioe) {
			}
		}
		if(_nsspDataIO != null) {
			try {
				_nsspDataIO.close();
			} catch(IOException ioe) {
			}
		}
		
	}
	
	/**
	 * Performs a timed blocking wait for one or more data packets.
	 * @return false if the wait was interrupted, true otherwise
	 */
	public boolean waitForData(int timeoutMs)
	{
		
		boolean retval = true;
		
		// Waits only when the queue is empty. A timeout also returns true.
		if(_dspPktRxQueue.size() < 1) {
			synchronized(_dataAvailableSync) {
				try {
					
					_dataAvailableSync.wait(timeoutMs);
					
				} catch(InterruptedException ie) {
					retval = false;
				}
			}
		}
		
		return retval;
		
	}
	
	/**
	 * Returns true if a data packet is ready for creation.
	 */
	private boolean isPktAvailable(CircularBuffer cb)
	{
		
		boolean retval = false;
		
		int nBytesInBuf = cb.bytesUsed(); // for synch
		
		// A buffer at least half full (24576 of 49152 bytes) counts as holding a packet without
		// checking its length.
		if(nBytesInBuf >= CircBufSize/2) {
			retval = true;
		} else if(nBytesInBuf > 4) {  // must peek inside packet
			cb.peek(_pktLenPeekBuf, 0, 2);
			int expectedLen = ByteUtil.toInt2Swapped(_pktLenPeekBuf, 0);
			// The peeked length is compared with the whole buffered count, so a packet is read
			// only once all its bytes are present.
			if(nBytesInBuf >= expectedLen) {
				retval = true;
			}
		}
		
		return retval;
		
	}
	
	/**
	 * Get depth of RX packet queue.
	 */
	public int getRxQueueSize()
	{
		
		return _dspPktRxQueue.size();
		
	}

	/**
	* Flush the rx packet queue without reading.
	*/
	public void clearRxQueue()
	{
		
		synchronized(_dspPktRxQueue) {
			_dspPktRxQueue.removeAllElements();
		}
		
	}

	/**
	* Flush the tx packet queue.
	*/
	public void clearTxQueue() 
	{
		
		synchronized(_dspPktTxQueue) {
			_dspPktTxQueue.removeAllElements();
		}
		
	}

	/**
	* @return depth of tx packet queue.
	*/
	public int getTxQueueSize() 
	{
		
		int retval = 0;
			
		synchronized(_dspPktTxQueue) {
			retval = _dspPktTxQueue.size();
		}
		
		return retval;
		
	}

	/**
	 * Retrieves in FIFO order the next available packet from the queue.
	 * @return the next packet, or null if the queue is empty
	 */
	public RockDSPPacket getNextDSPPkt()
	{
		
		RockDSPPacket retval = null;
		
		synchronized(_dspPktRxQueue) {
			if(_dspPktRxQueue.size() > 0) {
				retval = (RockDSPPacket) _dspPktRxQueue.elementAt(0);
				_dspPktRxQueue.removeElementAt(0);
			}
		}
		
		return retval;
		
	}
	
	/**
	 * Set _discardData to indicate if the the RX thread should discard,
	 * rather than enqueue, received data packets. In the default state,
	 * the user sould read data regularly to prevent the data buffer from
	 * growing.
	 * @brief If true, data packets will be discarded upon receipt
	 */
	public void setDiscardData(boolean flag) { _discardData = flag; }
	
	/**
	 * Set _debug.
	 */
	public void setDebug(boolean flag) { _debug = flag; }
	
	/**
	 * Replaces the nsspDataBuf transfer buffer with one of the given size.
	 */
	public void setXferSize(int xferSize)
	{
		_nsspDataBuf = new byte[xferSize];
	}
	
	/**
	 * Set LL mode, which is low-latency mode
	 */
	public void setLLMode(boolean flag) 
	{
		_llMode = flag;
		if(_llMode) {
			_smallPollDelay = 20;
			_largePollDelay = 20;
		} else {
			_smallPollDelay = 200;
			_largePollDelay = 500;
		}
	}

	/**
	 * Enqueue the packet for transmission.
	 * @brief toBoard  If negative, broadcast this packet
	 */
	public void sendDSPPkt(RockDSPPacket pkt, int toBoard)
	{
		
		if(toBoard >= _nBFBoards) {
			throw new RuntimeException("Invalid toBoard: " + toBoard);
		}
		
		synchronized(_dspPktTxQueue) {
			if(toBoard < 0) {
				// A broadcast sends the given packet to board 0 and a duplicate to each other
				// board.
				pkt.setBFBoard(0);
				_dspPktTxQueue.addElement(pkt);
				for(int i = 1; i < _nBFBoards; i++) {
					RockDSPPacket pktCopy = pkt.duplicate();
					pktCopy.setBFBoard(i);
					_dspPktTxQueue.addElement(pktCopy);
				}
			} else {
				pkt.setBFBoard(toBoard);
				_dspPktTxQueue.addElement(pkt);
			}
		}
		
		// Wakes the worker so the packet goes out before the current poll delay ends.
		_ioWorker.pollASAP();
		
	}
	
	/**
	 * Enqueue the packet for transmission and wait for the ack.
	 * @param pkt A command packet
	 * @param toBoard If negative, broadcast this packet
	 * @param timeoutMs Maximum time to wait for the acks, in milliseconds
	 * @return true on success, false on failure/timeout
	 */
	public boolean sendDSPPktWaitForAck(RockDSPPacket pkt, int toBoard, int timeoutMs)
	{
		
		boolean retval = false;
		
		// vv synchronized on ackNotifySync
		synchronized(_ackNotifySync) {
			
			// Only one acked command may be pending at a time. The wait below releases the lock,
			// so a second caller arriving meanwhile gets an Error.
			if(_ackPendingBitmap != 0) {
				throw new Error("Error: sendDSPPktWaitForAck");
			}
			
			_ackReplyBitmap = _ackSuccessBitmap = 0;
			
			String cmd = pkt.getCmd();
			StringTokenizer st = new StringTokenizer(cmd, ",");
			// Only the first comma-separated token is kept, e.g. "sp1" from "sp1,1". Acks are
			// matched against it with startsWith.
			_cmdPending = st.nextToken();
			
			if(toBoard < 0) {
				// A broadcast waits on every board, e.g. 3 boards give the bitmap 0b111.
				for(int i = 0; i < _nBFBoards; i++) {
					_ackPendingBitmap |= (1 << i);
				}
			} else {
				_ackPendingBitmap |= (1 << toBoard);
			}
			
			// vv Enqueue for transmission
			try {
				sendDSPPkt(pkt, toBoard);
			} catch(RuntimeException re) {
				_ackPendingBitmap = 0;
				throw re;
			}
			
			try {
				
				// Waiting releases the lock so notifyAckRx can record replies. It returns on
				// timeout or once every pending board has replied.
				_ackNotifySync.wait(timeoutMs);
				
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}
			
			// Success needs every pending board both to reply and to succeed. A status 2 reply
			// sets only the reply bit, so it fails.
			if((_ackPendingBitmap & _ackReplyBitmap) == _ackPendingBitmap 
			&& (_ackPendingBitmap & _ackSuccessBitmap) == _ackPendingBitmap)
			{
				retval = true;
			} else if(_cmdPending.equals("sld") || _cmdPending.equals("cld")) {
				UserMsg.error(_cmdPending.toUpperCase() + " Ack incomplete: " 
						+ Integer.toBinaryString(_ackReplyBitmap));
			}
			// Clearing the bitmap allows the next acked command.
			_ackPendingBitmap = 0;
			
		}
		// ^^ End synchronized
		
		return retval;
		
	}
	
	/**
	 * Notifies the RockIOManifold that an ack packet has been received.
	 * @param ackPkt Must be an ack packet
	 * @return Error string or null
	 */
	public String notifyAckRx(RockDSPPacket ackPkt)
	{
		
		String retval = null;
		
		synchronized(_ackNotifySync) {
				
			RockDPktType_Ack ack = new RockDPktType_Ack(ackPkt);
			
			StringTokenizer st = new StringTokenizer(ack.getMessage(), ",");
			int nTokens = st.countTokens();
			
			// An ack needs at least a command token and a status token.
			if(nTokens < 2) {
				retval = "Malformed ack packet.";
			} else {
				
				String msgCmd = st.nextToken();
				int ackStatus = -1;
				
				try {
					
					ackStatus = Integer.parseInt(st.nextToken(), 10);
					
				} catch(NumberFormatException nfe) {
					
					retval = "Non-numeric ackStatus field in ack packet.";
					return retval;
					
				}
				int bfBoard = ackPkt.getBFBoard();
				
				switch(ackStatus) {
				case 0:
				{
					// Invalid command
					retval = "BF" + bfBoard + ": Invalid cmd, " + ack.getMessage();
					break;
				}
				case 1:
				{
					if(nTokens > 2) {
						retval = "BF" + bfBoard + ": " + ack.getMessage();
					}
					break;
				}
				case 2:
				{
					// Failed completion
					_ackReplyBitmap |= (1 << bfBoard);
					// The waiter is woken once all pending boards have replied, even if some
					// failed, so it returns false early.
					if((_ackPendingBitmap & _ackReplyBitmap) == _ackPendingBitmap) {
						_ackNotifySync.notifyAll();
					}
					retval = "BF" + bfBoard + "; Failed completion, " + ack.getMessage();
					break;
				}
				case 3:
				case 4:  // Success/ack info
				{
					// A success reply counts only while a command is pending and its command token
					// starts with the pending one.
					if(_ackPendingBitmap != 0 && msgCmd.startsWith(_cmdPending)) {
						_ackReplyBitmap |= (1 << bfBoard);
						_ackSuccessBitmap |= (1 << bfBoard);
						if((_ackPendingBitmap & _ackReplyBitmap) == _ackPendingBitmap) {
							_ackNotifySync.notifyAll();
						}
					}
					if(nTokens > 2) {
						// Extra text with status 3 is returned as a message. With status 4 it is
						// kept for ackInfo().
						if(ackStatus == 3) {
							retval = "BF" + bfBoard + ": " + ack.getMessage();
						} else {
							_ackInfo = ack.getMessage();
						}
					}
					break;
				}
				
				default:
					
					retval = "Out of range ackStatus field in ack packet, " + ackStatus;
					
				}
				
			} // ^^ End if nTokens below range
			
		}
		// ^^ End synchronized
		
		return retval;
		
	}
	
	/**
	 * Afford access to any material found in an 'Ack Info' string.
	 */
	public String ackInfo() { return _ackInfo; }
	
	/** 
	 * Purge _ackInfo
	 */
	public void clearAckInfo()
	{
		_ackInfo = null;
	}
	
	/**
	 * @return true if a Biofield board has failed
	 */
	public boolean isBFError()
	{
		
		// Reading the flag clears it, so each failure is reported once.
		if(_bfError) {
			_bfError = false;
			return true;
		} else {
			return false;
		}
		
	}
	
	/*
	 * toString(): Generate string describing the RockIOManifold.
	 * 
	 * Format: #ClassName|parameter list|#/ClassName
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		String cs = "#RockIOManifold";
		sb.append(cs);
		sb.append("|");
		cs = "#/RockIOManifold";
		sb.append(cs);
		return sb.toString();
	} // ^^ End toString
	
	// Note: inner classes and static initializers last, as a general rule,
	// in Java code.
	
	private static class IOWorker extends Thread {
		
		private boolean _quit;
		
		private final RockIOManifold manifold;
	
		private IOWorker(RockIOManifold manifold)
		{
			this.manifold = manifold;
			_quit = false;
		}
		
		public void run()
		{
			
			setPriority(Thread.MAX_PRIORITY);
			int mode = 1;  // 0=short poll delay, 1=long poll delay, 2=poll again without waiting
			boolean notifyFlag = false;
			boolean pktAvailable = false;
			int fileReadErrorCount = 0;
			while(!_quit) {
				if(mode <= 1) {
					if(mode == 0) {
						manifold._pollDelay = manifold._smallPollDelay;
					} else {
						manifold._pollDelay = manifold._largePollDelay;
					}
					synchronized(manifold._delaySync) {
						try {
							manifold._delaySync.wait(manifold._pollDelay);
						} catch(InterruptedException ie) {
						}
					}
				}
				try {
					
					if(_quit) {
						break;
					}
					// Every read and write starts at position 0 of the data file.
					manifold._nsspDataIO.seek(0L);
					int nBytesRead = manifold._nsspDataIO.read(manifold._nsspDataBuf);
					
					if(_quit) {
						break;
					}
					// Only a read of more than 2 bytes carries data: byte 0 names the board and
					// the payload starts at offset 2.
					if(nBytesRead > 2) {
						
						// The board number is a signed byte, so values from 128 to 255 arrive
						// negative and are rejected by the range check below.
						int bfBoard = manifold._nsspDataBuf[0];
						
						if(bfBoard < 0 || bfBoard >= manifold._nBFBoards) {
							UserMsg.error("RockIOManifold: Invalid BF board number " + bfBoard);
						} else {
						
							CircularBuffer cb = manifold._circBuf[bfBoard];
							CircularBufferInputStream cbis = manifold._circBufInStream[bfBoard];
							
							// Mode 2 makes the next pass read again without waiting, while data
							// keeps coming.
							mode = 2;
							nBytesRead -= 2;
							if(cb.write(manifold._nsspDataBuf, 2, nBytesRead) < nBytesRead) {
								UserMsg.error("RockIOManifold: Circular buffer overflow for BF" + bfBoard);
							}
							
							pktAvailable = manifold.isPktAvailable(cb);
							while(pktAvailable) {
								RockDSPPacket pkt = new RockDSPPacket();
								pkt.fill(cbis);
								// Type 2 data packets may arrive in parts; the combiner returns
								// null until one is complete. The discard flag drops only data
								// packets, never acks or other types.
								if(pkt.getTypeCode() == RockDSPPacket.PktData) {  // data packet, possibly partial
									RockDSPPacket fullDataPkt = PartialPktCombiner.addDataPacket(pkt);
									if(!manifold._discardData && fullDataPkt != null) {
										notifyFlag = true;
										manifold._dspPktRxQueue.addElement(fullDataPkt);
									}
								} else {
									notifyFlag = true;
									manifold._dspPktRxQueue.addElement(pkt);
								}
								pktAvailable = manifold.isPktAvailable(cb);
							}
						}
					} else {
						// An empty read steps mode down by one and never below 0.
						if(mode > 0) {
							mode--;
						}
					}
					
					// vv Send while there are packets in the TX queue
					RockDSPPacket outgoingPkt;
					// Outgoing packets are written after incoming data is handled, each from file
					// position 0.
					while( (outgoingPkt = getNextTXPkt()) != null) {
						manifold._nsspDataIO.seek(0L);
						outgoingPkt.write(manifold._nsspDataIO);
						// After sending, the next pass waits only the short poll delay.
						mode = 0;
					}
					
					if(notifyFlag) {
						notifyFlag = false;
						synchronized(manifold._dataAvailableSync) {
							// notify wakes a single thread blocked in waitForData.
							manifold._dataAvailableSync.notify();
						}
					}
					
				} catch(java.lang.OutOfMemoryError oome) {
					System.err.println("RockIOManifold: JVM OUT OF MEMORY!");
					System.exit(9);
				} catch(RockDSPPacketException rdpe) {
					if(!_quit) {
						UserMsg.error(rdpe);
					}
				} catch(IOException ioe) {
					fileReadErrorCount++;
					Misc.sleep(1000);
					// Every IO error sleeps 1 s. The 16th in a row, about 16 s, raises the board
					// error flag and restarts the count.
					if(fileReadErrorCount > 15 && !_quit) {
						fileReadErrorCount = 0;
						manifold._bfError = true;
						UserMsg.error(ioe);
					}
				} // ^^ End try
				
				if(_quit) {
					break;
				}
				
			}
			
		}
		
		public void pollASAP()
		{
			synchronized(manifold._delaySync) {
				manifold._pollDelay = 0;
				manifold._delaySync.notifyAll();
			}
			
		}
		
		private RockDSPPacket getNextTXPkt()
		{
			RockDSPPacket retval = null;
			
			synchronized(manifold._dspPktTxQueue) {
				if(manifold._dspPktTxQueue.size() > 0) {
					retval = (RockDSPPacket) manifold._dspPktTxQueue.elementAt(0);
					manifold._dspPktTxQueue.removeElementAt(0);
				}
			}
			
			return retval;
		}

		public void quit() 
		{
			// The loop checks the flag around each file read and at the end of each pass. pollASAP
			// cuts the current wait short.
			_quit = true;
			pollASAP();
		}
		
	} // ^^^ End of IOWorker //
	
} // ^^^ End of RockIOManifold //
