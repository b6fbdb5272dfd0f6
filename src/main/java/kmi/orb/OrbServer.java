package kmi.orb;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.Callback;
import kmi.tools.FileUtil;
import kmi.tools.MD5Calc;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RingBufferFile;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * Ring buffer server class for JRBServer. Properly, I suppose this should be
 * called an ORBServer. This class manages access to the ring buffer via
 * OrbThreads.
 */

public class OrbServer
{

	/**
	 * _rb is an instance of the RingBufferFile class, which manages the ring
	 * buffer itself. The right place for it, really, would be in the static
	 * area but since there could be, theoretically, more than one ring buffer
	 * server (and, therefore, more than one ring buffer) running in the same
	 * JVM, I put it here.
	 */
	RingBufferFile _rb;
	/** Whether remote puts are allowed */
	boolean _remotePuts = false; // remoteput client flag

	/** Ring buffer file name */
	String _fileName = null;
	/** Maximum allowable simultaneous clients */
	int _maxClients = 0;
	/** Base port number */
	int _basePort = 0;
	/** Pointer to parameters object */
	Parameters _p = null;
	/** Array of ORBThreads */
	OrbThread[] _threads = null;
	/** ORBServer creation timestamp */
	long _orbServerStarted = 0;
	/** Ring Buffer creation timestamp */
	long _ringBufferStarted = 0;
	/** Client ORBThread timeout interval */
	long _orbTimeout = -1;
	/** Current ring buffer packetID */

	int _latestPacketId = -1;
	/** Source information array */
	ArrayList _sources = null;
	/** Version string */
	String _version = "KMI vX.X";
	/** Message tracking flag bit field */
	int _messagesFlag = 0;
	/** Connection tracking flag bit field */
	int _connectionsFlag = 0;
	/** Thread ID number */
	int _threadNo = 1;
	/** Packet buffer size for adding packets to stream */
	int _dataVectorSize = 0;
	/** Controlled-access list of client threads */
	private Vector _orbThreadList = new Vector();
	/** This object's TCP service provider */
	private TCPServiceProvider _serviceProvider = new ServiceStarter();
	/** TCP server listening for Orb client connections */
	private TCPServer _tcpServer = null;
	/** Whether ORBServer is accepting new packets */
	boolean _shuttingDown = false;
	/** Handle for outgoing connection */
	private ClientThread _clientConnection = null;
	/** Flag to set the ring buffer as a native Antelope one */
	boolean _isAntelope = false;
	/** Flag to set the server as a rock instead of a CD1.1 style ORBServer */
	boolean _iAmARock = false;
	/** Spew the messages we see */
	boolean _debug = false;
	/** Spew Bad gaps if we see them */
	boolean _gapChecks = false;
	/** Set high to improve client latency */
	boolean _lowLatency = false;
	/** Set NAGE level for Xmit Packets */
	boolean _nageling = true;
	/** Last insert time per source name, used by the gap checks */
	Hashtable gapTestTimes = null;

	/** Creates a ring buffer server.
	 * 
	 * @param fileName
	 *            the name of the file for the ring buffer to reside in.
	 * @param size
	 *            the size of the ring buffer in bytes.
	 * @param maxClients
	 *            the maximum number of clients allowed to connect
	 * @param basePort
	 *            the base port number
	 * @param params
	 *            Pointer to parameters object
	 * @param timeout
	 *            client thread timeout interval */
	public OrbServer(String fileName, long size, int maxClients, int basePort,
			Parameters params, long timeout, boolean isAntelope,
			boolean iAmARock) throws IOException
	{
		_basePort = basePort;
		_maxClients = maxClients;
		_orbTimeout = timeout;
		_isAntelope = isAntelope;
		_iAmARock = iAmARock;
		_p = params;

		_rb = new RingBufferFile(size, fileName);

		_orbServerStarted = System.currentTimeMillis();
		_ringBufferStarted = _rb.getRingBufferStartTime();
		_messagesFlag = 0;
		_connectionsFlag = 0;
		_ringBufferCorrupted = false;
		_ringBufferScanInProgress = true;
		gapTestTimes = new Hashtable();
		statisticsScanInit();
		_version = "KMI v" + "1.0";
		// The listener starts last. Until the scan is reported finished, addOrbThread turns every
		// client away.
		_tcpServer = new TCPServer(_serviceProvider, _basePort);
		new Thread(_tcpServer).start();
	}

	/**
	 * Creates a ring buffer server using the default file name.
	 */
	public OrbServer(long size, int maxClients, int basePort, Parameters params,
			long timeout, boolean isAntelope, boolean iAmARock)
			throws IOException
	{
		this("kmi.orb", size, maxClients, basePort, params, timeout,
				isAntelope, iAmARock);
	} // OrbServer ()

	public void setRemotePutsAllowed(boolean puts)
	{
		_remotePuts = puts;
	}

	boolean _ringBufferCorrupted = false;
	boolean _ringBufferScanInProgress = false;

	/**
	 * Returns -1 when the buffer is marked corrupted, 1 when the scan has finished and 0 while it
	 * runs. addOrbThread accepts clients only on 1. The constructor starts with the scan in
	 * progress, so no client is accepted until ringBufferScanInProgress(false) is called.
	 */
	public int statisticsScanComplete()
	{
		if (_ringBufferCorrupted)
		{
			return -1;
		}
		else if (!_ringBufferScanInProgress)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	public void terminate()
	{
		// The listener stops first, so no new client arrives while existing threads are
		// terminated. storePacket checks _shuttingDown both before and under the _rb lock.
		_tcpServer.quit();
		if (_clientConnection != null)
		{
			_clientConnection.quit();
		}
		synchronized (_orbThreadList)
		{
			for (int n = _orbThreadList.size() - 1; n >= 0; n--)
			{
				OrbThread thread = (OrbThread) _orbThreadList.elementAt(n);
				if (thread.isTerminated() == false)
				{
					thread.terminate();
				}
			}
		}
		_shuttingDown = true;
		UserMsg.debug("RB Server shutting down.");
	}

	String _trustedClients = "";

	public void setTrustedClients(String trustedClients)
	{
		_trustedClients = trustedClients;
	}

	private String _remoteHost = null;// host of the server we're connecting to
	private int _remotePort = 0; // port of that server
	private String _signer = null; // signing name
	private String _method = null; // signing method (Hopefully SharedSecret)
	private String _secret = null; // signing secret

	public void clientConnection(String remoteHost, int remotePort,
			String signer)
	{
		_remoteHost = remoteHost;
		_remotePort = remotePort;
		_signer = signer;
		// Debug and gap checks are reset here, so setDebug and setGapChecks take effect only when
		// called after this method. With a null host no outgoing thread is started.
		_debug = false;
		_gapChecks = false;
		if (_remoteHost != null)
		{
			_clientConnection = new ClientThread(this);
			_clientConnection.start();
		}
	}

	public void setDebug(boolean debug)
	{
		_debug = debug;
	}

	public void setGapChecks(boolean gapChecks)
	{
		_gapChecks = gapChecks;
	}

	public boolean getRemotePutsAllowed()
	{
		return _remotePuts;
	}

	public void setFlags(int messages, int connections)
	{
		_messagesFlag = messages;
		_connectionsFlag = connections;
	} // setFlags ()

	public int getMessagesFlag()
	{
		return _messagesFlag;
	} // getMessagesFlag ()

	public int getConnectionsFlag()
	{
		return _connectionsFlag;
	} // getConnectionsFlag ()

	public void setLowLatency(boolean flag, boolean nageling)
	{
		_lowLatency = flag;
		_nageling = nageling;
	}

	public void statisticsScanInit()
	{
		_sources = new ArrayList();
		_latestPacketId = -1;

		_rb.initScanBuffer();
	} // statisticsScanInit ()

	/**
	 * Toggles the status of the ringBufferCorrupted flag.
	 */
	public void ringBufferCorrupted(boolean bFlag)
	{
		_ringBufferCorrupted = bFlag;
	} // ringBufferCorrupted ()

	/**
	 * Toggles the status of the ringBufferScanInProgress flag.
	 */
	public void ringBufferScanInProgress(boolean bFlag)
	{
		_ringBufferScanInProgress = bFlag;
	} // ringBufferScanInProgress ()

	/**
	 * Adds a new OrbSource object to the _sources array.
	 */

	public void newSource(String name, int oldestPktId, int newestPktId,
			int packetCount, int byteCount, double oldestTime, double newestTime)
	{
		// The source is appended without checking for an existing entry of the same name.
		OrbSource orbSrcNew = new OrbSource(name);
		_sources.add(orbSrcNew);

		int i = _sources.size() - 1;
		((OrbSource) _sources.get(i)).setSourceDetails(oldestPktId,
				newestPktId, packetCount, byteCount, oldestTime, newestTime);

	} // newSource ()

	/**
	 * Updates the oldest packet, oldest time and name information for each
	 * OrbSource in the _sources array.
	 */
	public void updateOldestSources()
	{
		byte[] rcdBytes = null;
		long lRecordOffset = 0;
		String srcName;

		int i;
		long j;

		// The walk starts at the oldest record and stops once every source has an oldest packet.
		// It also stops when a record cannot be read, when there is no next record (-1) or on an
		// IOException. Only the first record seen for each such source is used.
		lRecordOffset = _rb.getOldestDataOffset();

		synchronized (_rb)
		{

			int sNone = 0;

			// - Build a count of how many sources have no PktId values.
			for (i = 0; i < _sources.size(); i++)
			{
				if (((OrbSource) _sources.get(i)).getOldestPktId() < 0)
				{
					sNone++;
				}
			}

			// - Keep scanning the buffer and looking for more dopey
			// without-a-PktId sources until the count reaches 0 or
			// there are no more records in the buffer.

			while (sNone > 0)
			{
				try
				{
					rcdBytes = _rb.readRecord(lRecordOffset);

					if (rcdBytes != null)
					{
						// The source name sits at offset 16, with its length at offset 6, as
						// storePacket lays it out.
						srcName = new String(rcdBytes, 16, ByteUtil.toInt2(
								rcdBytes, 6));
						i = 0;

						while (i < _sources.size())
						{
							if (((OrbSource) _sources.get(i)).name().equals(
									srcName))
							{
								if (((OrbSource) _sources.get(i))
										.getOldestPktId() < 0)
								{
									((OrbSource) _sources.get(i))
											.setPacketOldestInfo(rcdBytes);
									sNone--;
								}

								break;
							}

							i++;

						}

						j = _rb.getNextRecordOffset(lRecordOffset);
						if (j != -1)
						{
							lRecordOffset = j;
						}
						else
						{
							break;
						}

					}
					else
					{
						break;
					}
				}
				catch (IOException ioe)
				{
					break;
				}

			} // while (sNone > 0)
		}
	} // updateOldestSources ()

	/**
	 * Returns the maximum number of clients allowed
	 */

	public int getClients()
	{
		return _maxClients;
	}

	/**
	 * Returns the number of active clients
	 */

	public int countActiveClients()
	{
		int nRet;

		synchronized (_orbThreadList)
		{
			// Terminated threads are removed first so they are not counted.
			cleanupOrbThreadList();
			nRet = _orbThreadList.size();
		}

		return (nRet); // No need for clone(), since integers are
		// immutable.

	} // countActiveClients ()

	/**
	 * Returns a snapshot of the current array of OrbThreads
	 */

	public OrbThread[] getOrbThreadSnapshot()
	{
		OrbThread[] otaRet;

		synchronized (_orbThreadList)
		{
			cleanupOrbThreadList();
			// The copy lets callers walk the threads without holding the lock on _orbThreadList.
			otaRet = new OrbThread[_orbThreadList.size()];

			for (int i = 0; i < otaRet.length; i++)
			{
				otaRet[i] = (OrbThread) _orbThreadList.elementAt(i);
			} // for ()
		}

		return (otaRet); // No need for clone(), since the contents of the
		// referenced array were cloned.

	} // getOrbThreadSnapshot ()

	/**
	 * Returns true if the ORBThread with the specified threadNo still exists
	 */

	public boolean threadExists(int threadNo)
	{
		return (getThread(threadNo) != null ? true : false);

	} // threadExists ()

	/**
	 * Returns a reference to the OrbThread with the specified threadNo or null
	 * if that thread is not in the list.
	 */

	public OrbThread getThread(int threadNo)
	{
		synchronized (_orbThreadList)
		{
			for (int n = _orbThreadList.size() - 1; n >= 0; n--)
			{
				OrbThread ot = (OrbThread) _orbThreadList.elementAt(n);
				if (ot.getThreadNo() == threadNo)
				{
					return (ot);
				} // if ()
			}
		}

		return (null);

	} // getThread ()

	/**
	 * Returns the _version field.
	 */
	public String getVersion()
	{
		return _version;
	} // getVersion ()

	/**
	 * Set the version string
	 */
	public void setVersion(String v)
	{
		_version = v;
	}

	/** How many puts we go between writing pkt times */
	private static final int PKT_MODULO = 1000;

	/**
	 * A shortcut method to store a packet into the ring buffer. This method
	 * prefixes a header which contains the packet ID, size, the length of
	 * the source name and the packet time.
	 */
	public int storePacket(int pktSize, int srcNameLen, double pktTime,
			byte[] byteSrcNameArray, byte[] bytePacketArray)
	{
		if (_shuttingDown)
		{
			UserMsg.debug("RB packet tossed during shutdown.");
			return -1;
		}
		int pktID = bumpPacketId();
		// Each record is a 16-byte header followed by the source name and then the packet. Bytes
		// 0-3 hold the packet ID, 4-5 the packet size, 6-7 the source name length and 8-15 the
		// packet time as a double. A 5-byte name with a 100-byte packet makes a 121-byte record.
		int recordLength = byteSrcNameArray.length + bytePacketArray.length + 16;
		byte bytRcdBytes[] = new byte[recordLength];
		// - Add the four byte packet ID.
		ByteUtil.stuffInt(pktID, bytRcdBytes, 0);
		// - Pack the packet size into two bytes.
		ByteUtil.stuff2ByteInt(pktSize, bytRcdBytes, 4);
		// - Pack the source name length into two bytes.
		ByteUtil.stuff2ByteInt(srcNameLen, bytRcdBytes, 6);
		// - Add the eight-byte double time.
		ByteUtil.stuffDouble(pktTime, bytRcdBytes, 8);
		// - Add the source name.
		System.arraycopy(byteSrcNameArray, 0, bytRcdBytes, 16, srcNameLen);
		// - Add the packet.
		System.arraycopy(bytePacketArray, 0, bytRcdBytes, 16 + srcNameLen,
				pktSize);
		byte[] buffer;
		try
		{
			// writeRecord returns null once the record is stored. Otherwise it returns a record it
			// pushed out of the buffer to make room. The loop removes that record from its
			// source's statistics and tries again until the new record fits.
			while (true)
			{
				PktSeeker seeker = null;
				synchronized (_rb)
				{
					// Checked again under the _rb lock, because terminate can set the flag after
					// the check at the top of the method.
					if (_shuttingDown)
					{
						UserMsg.debug("RB packet tossed late in shutdown.");
						return -1;
					}
					long whereIWrote = _rb.getNextDataOffset();
					buffer = _rb.writeRecord(bytRcdBytes);
					if (buffer == null)
					{
						// A seek entry is kept for every PKT_MODULO-th packet ID, and for the
						// first stored packet when the list is empty. Old entries are dropped so
						// the list holds at most one more entry than the number of whole thousands
						// of packets in the buffer. With 2500 packets counted over all sources, at
						// most 3 entries stay.
						if (pktID % PKT_MODULO == 0 || _pktIdList.size() == 0)
						{
							_pktIdList.add(new PktSeeker(pktID, whereIWrote,
									pktTime));
							int totalPackets = 0;
							int sources = getSourcesCount();
							for (int n = 0; n < sources; n++)
							{
								totalPackets += getPacketCount(n);
							}
							while (totalPackets / PKT_MODULO < _pktIdList
									.size() - 1)
							{
								_pktIdList.remove(0);
							}
						}
						if (_gapChecks)
						{
							String sourceName = new String(byteSrcNameArray);
							// Only names with "/GENC" after the first character are tracked.
							// pktTime is in seconds, so a step of more than 1000 ms since the last
							// insert for the same source is logged.
							if (sourceName.indexOf("/GENC") > 0)
							{
								long time = (long) (pktTime * 1000.0);
								Long oldTime = (Long) gapTestTimes
										.get(sourceName);
								if (oldTime != null)
								{
									if (time > oldTime.longValue() + 1000)
									{
										UserMsg.debug("RB insert: ("
												+ sourceName + ") "
												+ oldTime.longValue() + " vs "
												+ time);
									}
								}
								gapTestTimes.put(sourceName, new Long(time));
							}
						}
					}
				}
				if (buffer == null)
				{
					// was inserted
					synchronized (_rb)
					{
						// Wakes any thread waiting on _rb.
						_rb.notifyAll();
					}
					synchronized (_rb)
					{
						int sourceIndex = -1;
						String sourceName = new String(bytRcdBytes, 16,
								ByteUtil.toInt2(bytRcdBytes, 6));
						for (int i = 0; i < _sources.size(); i++)
						{
							if (((OrbSource) _sources.get(i)).name().equals(
									sourceName))
							{
								sourceIndex = i;
								break;
							}
						}
						if (sourceIndex == -1)
						{
							_sources.add(new OrbSource(sourceName));
							sourceIndex = _sources.size() - 1;
						}
						((OrbSource) _sources.get(sourceIndex)).setPacketDetails(bytRcdBytes);
						return pktID;
					}
				}
				// - A record was pushed out of the buffer; update its source.
				synchronized (_rb)
				{
					int sourceIndex = -1;
					String sourceName = new String(buffer, 16, ByteUtil
							.toInt2(buffer, 6));
					for (int i = 0; i < _sources.size(); i++)
					{
						if (((OrbSource) _sources.get(i)).name().equals(
								sourceName))
						{
							sourceIndex = i;
							break;
						}
					}
					if (sourceIndex == -1)
					{
						// Sources whose names contain "/pf/st" are left out of the missing-source
						// error.
						if (sourceName.indexOf("/pf/st") < 0)
						{
							UserMsg.error("RBServer - Missing source info for "
									+ sourceName);
						}
					}
					else
					{
						if ((((OrbSource) _sources.get(sourceIndex))
								.removePacketDetails(buffer)) == false)
						{
							// A false return drops the source entry from _sources.
							_sources.remove(sourceIndex);
						}
					}
				}
			}
		}
		catch (IOException ioe)
		{
			return -1;
		}
	} // storePacket ()

	/**
	 * Sets the vector size of the packet array when adding packets to the
	 * stream in ORBThreads.
	 */
	public void setDataVectorSize(int size)
	{
		_dataVectorSize = size;
	} // setDataVectorSize ()

	/**
	 * Returns the vector size of the packet array used when adding packets to
	 * the stream in ORBThreads.
	 */
	public int getDataVectorSize()
	{
		return _dataVectorSize;
	} // getDataVectorSize ()

	//
	// Stats to speed up seeking
	//
	private class PktSeeker
	{
		int _pktId;
		long _whereIWrote;
		double _timeVal;

		public PktSeeker(int pktId, long whereIWrote, double timeVal)
		{
			_pktId = pktId;
			_whereIWrote = whereIWrote;
			_timeVal = timeVal;
		}
	}

	private Vector _pktIdList = new Vector();

	public int pktVectorSize()
	{
		return _pktIdList.size();
	}

	public int startOfModulo(int pktId)
	{
		// Rounds down to a multiple of PKT_MODULO, so 2345 gives 2000.
		return pktId / PKT_MODULO * PKT_MODULO;
	}

	public String pktStatsString(int offset)
	{
		if (offset < _pktIdList.size())
		{
			PktSeeker ps = (PktSeeker) _pktIdList.get(offset);
			return ps._pktId + "," + ps._whereIWrote + "," + ps._timeVal;
		}
		else
		{
			return null;
		}
	}

	public void addPktStats(int pktId, long where, double timeVal)
	{
		_pktIdList.add(new PktSeeker(pktId, where, timeVal));
	}

	public long getSeekByPktCode(long defaultStart, int desired, int startPktId)
	{
		int val = startPktId;
		PktSeeker candidate = null;
		for (int i = 0; i < _pktIdList.size(); i++)
		{
			PktSeeker atThisPoint = (PktSeeker) _pktIdList.get(i);
			// Picks the entry with the largest packet ID that is not above desired and is above
			// startPktId. If none qualifies, the caller's defaultStart is returned. For entries
			// 1000, 2000 and 3000, with desired 2500 and startPktId 0, the offset stored for 2000
			// is used.
			if (desired >= atThisPoint._pktId && atThisPoint._pktId > val)
			{ // Found < we wrote...
				val = atThisPoint._pktId;
				candidate = atThisPoint;
			}
		}
		long offset;
		if (candidate != null)
		{
			offset = candidate._whereIWrote;
		}
		else
		{
			offset = defaultStart;
		}
		return offset;
	}

	public long getSeekByTime(long defaultStart, double desired)
	{
		double val = -1;
		PktSeeker candidate = null;
		for (int i = 0; i < _pktIdList.size(); i++)
		{
			PktSeeker atThisPoint = (PktSeeker) _pktIdList.get(i);
			// Picks the latest entry whose time is not after desired. val starts at -1, so any
			// entry with a non-negative time can qualify.
			if (desired >= atThisPoint._timeVal && atThisPoint._timeVal > val)
			{ // Found < we wrote...
				val = atThisPoint._timeVal;
				candidate = atThisPoint;
			}
		}
		long offset;
		if (candidate != null)
		{
			offset = candidate._whereIWrote;
		}
		else
		{
			offset = defaultStart;
		}
		return offset;
	}

	/**
	 * Returns the starting time stamp of the ring buffer as a double in seconds
	 * since the epoch.
	 */
	public double rbStarted()
	{
		// Converts milliseconds to seconds, so 1500 gives 1.5.
		return (double) _ringBufferStarted / 1000;
	} // rbStarted ()

	/**
	 * Returns the RingBufferFile instance used by this OrbServer.
	 */
	public RingBufferFile getRingBuffer()
	{
		return _rb;
	} // getRingBuffer ()

	/**
	 * Returns the start time of the ringBufferServer as a double.
	 */
	public double serverStarted()
	{
		return (double) _orbServerStarted / 1000;
	} // serverStarted ()

	/**
	 * Returns the latest packet ID inserted in the Ring Buffer.
	 */
	public int latestPacketId()
	{
		return _latestPacketId;
	} // latestPacketId ()

	/**
	 * Sets the latest packet ID value. This value is used to assign to and
	 * increment the next incoming ring buffer packet ID.
	 */
	public void setLatestPacketId(int pktID)
	{
		_latestPacketId = pktID;
	} // setLatestPacketId ()

	/**
	 * The bumpPacketId method is used to increment the _latestPacketId field.
	 */
	synchronized protected int bumpPacketId()
	{
		_latestPacketId = incrPacketId(_latestPacketId);
		return _latestPacketId;
	} // bumpPacketId ()

	/**
	 * Returns the pktID field value with one added to it. The method works with
	 * a rollover edge detector.
	 */
	public int incrPacketId(int pktIdVal)
	{
		// - Test for wraparound edge.
		if (pktIdVal == java.lang.Integer.MAX_VALUE || pktIdVal == -1)
		{
			// Both the largest int and the unset value -1 lead to 0. The first ID after
			// statisticsScanInit is therefore 0, and IDs cycle through 0..Integer.MAX_VALUE.
			pktIdVal = 0;
		}
		else
		{
			// + Add One
			pktIdVal += 1;
		}
		return pktIdVal;
	} // incrPacketId ()

	/**
	 * Returns the pktID field value with one subtracted from it. The method
	 * works with a rollover edge detector.
	 */
	public int decrPacketId(int pktIdVal)
	{
		// - Test for wraparound edge.
		if (pktIdVal == 0)
		{
			// Steps back across the wrap that incrPacketId makes, so 0 becomes Integer.MAX_VALUE.
			pktIdVal = java.lang.Integer.MAX_VALUE;
		}
		else
		{
			// - Subtract One
			pktIdVal -= 1;
		}
		return pktIdVal;
	} // decrPacketId ()

	/**
	 * Returns the number of sources in the ring buffer.
	 */
	public int getSourcesCount()
	{
		return _sources.size();

	} // getSourcesCount ()

	/**
	 * Returns the network source name of the source at entry ndx.
	 */
	public byte[] getSourceName(int ndx)
	{
		byte[] baData = ((OrbSource) _sources.get(ndx)).name().getBytes();
		// Names are padded with zero bytes to 64. A name longer than 64 bytes makes arraycopy
		// throw.
		byte[] baRet = new byte[64];

		System.arraycopy(baData, 0, baRet, 0, baData.length);
		return baRet;

	} // getSourceName ()

	/**
	 * Returns the network source name of the source at entry ndx. This accessor
	 * allows the JRBClient.java object to get the string and do
	 * sourceName.substring (1).replace('/', '_').
	 */
	public String getSourceNameStr(int ndx)
	{
		return ((OrbSource) _sources.get(ndx)).name();
	} // getSourceNameStr ()

	/**
	 * Returns the oldest pktID of the source at entry ndx.
	 */
	public int getOldestPktId(int ndx)
	{
		return ((OrbSource) _sources.get(ndx)).getOldestPktId();
	} // getOldestPktId ()

	/**
	 * Returns the newest pktID of the source at entry ndx.
	 */
	public int getNewestPktId(int ndx)
	{
		return ((OrbSource) _sources.get(ndx)).getNewestPktId();
	} // getNewestPktId ()

	/**
	 * Returns the count of packets from the source at entry ndx.
	 */
	public int getPacketCount(int ndx)
	{
		return ((OrbSource) _sources.get(ndx)).getPacketCount();
	} // getPacketCount ()

	/**
	 * Returns the total bytes of the source at entry ndx.
	 */
	public int getByteCount(int ndx)
	{
		return ((OrbSource) _sources.get(ndx)).getByteCount();
	} // getByteCount ()

	/**
	 * Returns the oldest packet time in the source at entry ndx.
	 */
	public double getOldestTime(int ndx)
	{
		return ((OrbSource) _sources.get(ndx)).getOldestTime();
	} // getOldestTime ()

	/**
	 * Returns the newest packet time in the source at entry ndx.
	 */
	public double getNewestTime(int ndx)
	{
		return ((OrbSource) _sources.get(ndx)).getNewestTime();

	} // getNewestTime ()

	/**
	 * Removes closed ORBThreads from the _orbThreadList Vector while holding
	 * the lock on _orbThreadList.
	 */
	private void cleanupOrbThreadList()
	{
		synchronized (_orbThreadList)
		{
			// - Walk the list backwards so removals don't shift the
			// entries still to be checked.

			for (int n = _orbThreadList.size() - 1; n >= 0; n--)
			{
				OrbThread ot = (OrbThread) _orbThreadList.elementAt(n);

				if (ot.isTerminated() == true)
				{
					_orbThreadList.removeElementAt(n);
					ot = null;
				} // if ()
			}
		}
	} // cleanupOrbThreadList ()

	/**
	 * Adds a new ORBThread to the _orbThreadList Vector.
	 */
	private OrbThread addOrbThread(SimpleSocket socket)
	{

		// The checks run in order: scan state, client limit, then socket. The client limit counts
		// list entries as they stand, and ServiceStarter removes terminated threads just before
		// calling this.
		if (statisticsScanComplete() != 1)
		{
			UserMsg.info("RB Server statistics scan in progress.");
			socket.disconnect();
			return null;
		}
		else if (_orbThreadList.size() >= _maxClients)
		{
			UserMsg.warning("Max RB connections exceeded.");
			socket.disconnect();
			return null;
		}
		else if (socket == null || socket.toString() == null)
		{
			UserMsg.warning("RB Server: Socket failure, retrying");
			return null;
		}

		boolean isTrusted = false;

		// TCP_NODELAY is set only when low latency is asked for and nagling is turned off.
		if (_lowLatency && !_nageling)
		{
			try
			{
				socket.getSocket().setTcpNoDelay(true);
			}
			catch (SocketException se)
			{
				UserMsg.error("Socket nagling: " + se.toString());
			}
		}

		// - Create a new orbThread.
		int threadId = _threadNo++;
		// The thread number is used up even when the client is rejected below, so numbers stay
		// unique but can skip. The thread is created before the trust check, so an untrusted
		// client's thread is terminated.
		OrbThread ot = new OrbThread(socket, this, threadId, _basePort, _p,
				_orbTimeout, _isAntelope, _iAmARock, _debug, _gapChecks);

		// - Empty string = all allowed.
		if (_trustedClients.length() != 0)
		{
			String remHostName = "";
			// The host is the first whitespace-separated token of socket.toString(). It is
			// compared case-insensitively with each whitespace-separated name in _trustedClients.
			StringTokenizer stk = new StringTokenizer(socket.toString());

			if (stk.hasMoreTokens() == true)
			{

				remHostName = stk.nextToken();

			} // if ()

			StringTokenizer stkTrusted = new StringTokenizer(_trustedClients);

			// - Cycle through the trusted clients checking for a match.
			while (stkTrusted.hasMoreTokens() == true)
			{

				String strTrustedName = stkTrusted.nextToken();
				if (remHostName.equalsIgnoreCase(strTrustedName) == true)
				{

					isTrusted = true;
					break;

				} // if (), checking each allowed name as we go
			} // while (stkTrusted.hasMoreTokens() == true)
		} // if (_trustedClients.length() != 0)
		else
		{

			isTrusted = true;

		} // else ()
		if (isTrusted == true)
		{
			// - Thread created.
			ot.setRemoteHostAndPort(socket.getRemoteAddress(), socket
					.getRemotePort());
			UserMsg.log("RB Client Connected from " + socket.toString() + " ("
					+ threadId + ")");
			if (_orbThreadList.size() == 0)
			{
				// The first-connect time is reset only when the list is empty, so getRTMTime
				// measures from the first client of the current run of connections.
				_orbFirstConnectTime = System.currentTimeMillis();
			}
			_orbThreadList.addElement(ot);

			if (_debug)
			{
				UserMsg.debug("RB Client connection " + _orbThreadList.size()
						+ " of " + _maxClients + " (" + threadId + ")");
			}
			return ot;
		}
		else
		{

			UserMsg.log("Untrusted RB Connection from " + socket.toString()
					+ " (" + threadId + ")");

			// - If it isn't then close it.
			ot.terminate();
			return null;

		} // else (), terminate untrusted threads

	} // addOrbThread (SimpleSocket socket)

	public String getRTMTime()
	{
		// Returns milliseconds since the first client of the current run connected, or null when
		// no client is listed.
		if (_orbThreadList.size() > 0)
		{
			return "" + (System.currentTimeMillis() - _orbFirstConnectTime);
		}
		else
		{
			return null;
		}
	}

	//
	// Allow the server to hook up a callback for us.
	//
	private Callback _broadcastCallback = null;
	private long _orbFirstConnectTime = 0;

	public Callback getBroadcastCallback()
	{
		return _broadcastCallback;
	}

	public void setBroadcastCallback(Callback callback)
	{
		_broadcastCallback = callback;
	}

	class ServiceStarter implements TCPServiceProvider
	{

		// ------------------------------------------------------------------------
		// class ServiceStarter
		//
		// An implementation of the TCPServiceProvider interface for the
		// OrbServer
		// class. This method provides a new TCP thread for the main server to pass
		// the socket to. This method is called by the constructor.
		// ------------------------------------------------------------------------
		public void provideService(SimpleSocket socket)
		{
			// Cleanup our orb thread list

			cleanupOrbThreadList();
			OrbServer.this.addOrbThread(socket);
		}

	} // class ServiceStarter

	//
	// Outgoing client connection
	//
	protected static class ClientThread extends Thread
	{
		private boolean _terminate;
		private final OrbServer server;

		//
		// Create the thread, but postpone reading resources until later so
		// that the (slow) constructor does not block the main Jrbserver
		// thread.
		//
		protected ClientThread(OrbServer server)
		{
			this.server = server;
			_terminate = false;
		}

		public void quit()
		{
			_terminate = true;
			this.interrupt();
		}

		public String sgnSign(String challenge)
		{
			// Sign a challenge with an MD5 hash of it plus our secret.
			if (server._method.equalsIgnoreCase("SharedSecret") == true)
			{
				byte[] cb = (challenge + server._secret).getBytes();
				try
				{
					byte[] bA = MD5Calc.calc(cb, 0, cb.length);
					StringBuffer sbSign = new StringBuffer();

					for (int i = 0; i < bA.length; i++)
					{
						sbSign.append(Misc.toHex(bA[i], 2));
					} // for (int i = 0...), two hex chars per byte

					return sbSign.toString().toLowerCase();
				} // try
				catch (Exception e)
				{
					UserMsg
							.error("* ORBServer MD5 error: "
									+ e.toString());
					return null;
				} // catch ()

			} // if "SharedSecret"
			else
			{
				// - Support more methods, installation permitting.
				UserMsg.error("* ORBServer invalid signature method "
						+ server._method);
			} // else ()

			return null;
		} // sgnSign ()

		//
		// Reads the signing secret, then keeps connecting to the remote
		// server, authenticating and serving it through an ORBThread.
		//
		public void run()
		{
			BufferedReader r = null;
			// Makes three passes. The first opens sgd.cfg. If that fails, the second copies
			// defaultsgd.cfg over it and opens again. The third gives up, which a failed copy also
			// leads to.
			openLoop:
			for (int i = 0; i < 3; i++)
			{
				try
				{
					switch (i)
					{
					case 0:
						// Initial case: Just try to open file
						break;
					case 1:
						// First time open failed: copy file from default
						// contents
						FileUtil.copy("defaultsgd.cfg", "sgd.cfg");
						break;
					case 2:
						// Second time open failed: give up
						UserMsg
								.error("* ORBServer Unable to open sgd.cfg secrets file");
						break openLoop;
					}
					r = new BufferedReader(new FileReader("sgd.cfg"));
				}
				catch (IOException e)
				{
					continue;
				}
				break;
			}
			if (r == null)
			{
				// Without a secrets file or a matching secret, the server's handle is cleared and
				// the thread ends without connecting.
				server._clientConnection = null;
				_terminate = true;
			}
			else
			{
				try
				{
					while (true)
					{
						String s = r.readLine();
						if (s == null)
						{
							r.close();
							break;
						}
						if (s.startsWith("#"))
						{
							continue;
						}
						// Only lines with exactly three whitespace-separated tokens are read:
						// signer, method and secret. The signer matches case-insensitively, and a
						// later matching line overrides an earlier one.
						StringTokenizer st = new StringTokenizer(s);
						if (st.countTokens() == 3)
						{
							String signer = st.nextToken();
							if (signer.equalsIgnoreCase(server._signer))
							{
								server._method = st.nextToken();
								server._secret = st.nextToken();
							}
						}
					}
				}
				catch (IOException e)
				{
				}
				if (server._secret == null)
				{
					UserMsg.error("* ORBServer AUTH Secret not found");
					server._clientConnection = null;
					_terminate = true;
				}
			}
			// _terminate is read only here, so after quit the thread may finish its current
			// attempt first.
			while (_terminate == false)
			{
				// Waits 2 s before each attempt, which sets the retry rate.
				Misc.sleep(2000);
				if (server._debug)
					UserMsg.debug("ORBClient: Waiting for connection to "
							+ server._remoteHost + ":" + server._remotePort);
				SimpleSocket socket = new SimpleSocket(server._remoteHost,
						server._remotePort);
				socket.useServerDisconnect();
				// Any exception in an attempt is swallowed, and the loop tries again after the
				// next wait.
				try
				{
					socket.connect();
					if (socket != null && !socket.isConnected())
					{
						continue;
					}
					if (server._debug)
						UserMsg.debug("ORBClient: Connected");
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					if (server._debug)
						UserMsg.debug("ORBClient: Send authentication request");
					out.write("AuTH".getBytes());
					byte[] buf = new byte[1024];
					int n = 0;
					int c;
					// The challenge is read byte by byte until a zero byte, end of stream or 30 s
					// have passed. The first four bytes are a tag and are skipped, so more than
					// four bytes are needed. A reply longer than 1024 bytes throws, and the catch
					// below leads to a new connection.
					long limit = System.currentTimeMillis() + 30000;
					while (System.currentTimeMillis() < limit)
					{
						if (in.available() > 0)
						{
							c = in.read();
							if (c <= 0)
							{
								break;
							}
							buf[n++] = (byte) c;
						}
						else
						{
							Misc.sleep(100);
						}
					}
					if (n <= 4)
					{
						UserMsg.error("* ORBServer AUTH Challenge missing");
						socket.disconnect();
					}
					else
					{
						if (server._debug)
							UserMsg.debug("ORBClient: Got challenge");
						String challenge = new String(buf, 4, n - 4);
						String response = sgnSign(challenge);
						if (response == null)
						{
							socket.disconnect();
						}
						else
						{
							// The response is "ReSP", the signer and the hex signature, with each
							// space turned into a zero byte as separator. A space inside the
							// signer would be split the same way.
							byte[] rb = ("ReSP" + server._signer + " "
									+ response + " ").getBytes();
							for (int i = 0; i < rb.length; i++)
							{
								if (rb[i] == ' ')
								{
									rb[i] = 0;
								}
							}
							out.write(rb);
							if (server._debug)
								UserMsg.debug("ORBClient: Send challenge response");
							// The outgoing socket goes through the same checks as incoming ones:
							// scan state, client limit and the trusted list. A null thread falls
							// through and the loop connects again.
							OrbThread orbThread = server.addOrbThread(socket);
							if (server._debug)
								UserMsg.debug("ORBClient: Started client ORBThread");
							while (orbThread != null)
							{
								// Checks every 10 s whether the ORBThread has ended, then clears
								// it from the list before reconnecting.
								Misc.sleep(10000);
								if (orbThread.isTerminated())
								{
									server.cleanupOrbThreadList();
									break;
								}
							}
							if (server._debug)
								UserMsg.debug("ORBClient: Client ORBThread terminated");
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

} // class OrbServer
