/*
 * Holds multi-channel seismic samples with their metadata, writes them as a MATLAB 5.0 MAT-file of
 * deflate-compressed records, and reads such files back. A writer sizes the holder with the
 * two-argument constructor, names each channel with setChannelCode, fills scale factors and
 * samples through index-based setters, sets the start time, then calls write. A reader uses the
 * default constructor and readFile, which rebuilds the channel table from record names, checks it
 * against the stored MLChVars list and sorts the keys by digitizer and channel number. Both paths
 * share the key-to-ChannelData hash and _keys, and cleanupBeforeExit releases the temporary sample
 * arrays.
 */
package kmi.seismic;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import kmi.tools.ByteUtil;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.TimeFormatUtil;

public class MatLabL5DataHolder
{
	/**
	 * Last error text. readFile clears it at entry and sets it on any failure, and allocData can
	 * also set it when a temporary sample array cannot be created.
	 */
	String	_errorVal;
	
	/**
	 * Writers key channels by "Ch<idx+1>_<channel>" from setChannelCode, while readFile keys them
	 * by the "Ch_<dig>_<ch>_<id>" prefix of record names.
	 */
	Hashtable		_channelData = null;		// has per-channel data
	/**
	 * Gives the channels their order. Every index-based accessor looks up _keys[idx], so an index
	 * whose key was never set reaches Hashtable.get(null), which throws NullPointerException.
	 */
	String[]		_keys = null;				// hash keys
	/**
	 * Channel names read from the MLChVars cell array. readFile requires the same count as the
	 * hash and every hash key to appear here.
	 */
	String[]		_mlChVars = null;
	int		_channelCount = 0;					// number of channels
	/**
	 * Epoch milliseconds, which setStartTime stores with the UTC offset already added.
	 */
	long 	_startTimeMsec = 0;
	String	_eventId = null;	
	String	_networkId = null;
	String	_smartsId = null;	
	String	_startTimeString = null;
	String	_mlStartTimeString = null;
	/**
	 * GMT calendar shared by setStartTime and readFile, so the formatted times do not depend on
	 * the JVM default zone.
	 */
	private Calendar				_calendar	= Calendar.getInstance (TimeZone.getTimeZone ("GMT"));
	/**
	 * Offset in milliseconds, set from whole hours by setUTCOffset and added only in setStartTime.
	 */
	long			_utcOffset = 0;
	String			_rhVer = "N/A";
	/**
	 * Queue of name/value text entries. dumpHeader writes each one as a char record and then
	 * empties the queue, and write refills it for each channel.
	 */
	Vector	_dataHeader = null;
	
	/**
	 * The text header takes 124 bytes, followed by a 2-byte version and the 2-byte "IM" marker,
	 * 128 bytes in all.
	 */
	static final int HDR_LENGTH = 124;
	/**
	 * Bytes before the variable name in each record buffer: six 8-byte slots (matrix tag, flags
	 * tag, flags, dimensions tag, dimensions, name tag), so 6 * 8 = 48.
	 */
	static final int COMPRESS_BASE = 48;
	/**
	 * Fixed bytes in each cell element: the same 48-byte lead plus an 8-byte data tag. The empty
	 * element name adds no bytes.
	 */
	static final int ARRAY_ELEMENT_BASE = 56;
	
	/**
	 * Data type codes placed in element tags. Each is written as a 32-bit int through bufInt.
	 */
	static final int miINT8    = 1;
	static final int miINT32   = 5;
	static final int miUINT32  = 6;
	static final int miDOUBLE  = 9;
	static final int miMATRIX  = 14;
	static final int miCOMPRESSED = 15;
	static final int miUTF8 = 16;
	
	/**
	 * Class codes written into the first word of the array flags. readFile reads this word back to
	 * decide how to parse a record.
	 */
	static final int mxCELL_CLASS = 1;
	static final int mxCHAR_CLASS = 4;
	static final int mxDOUBLE_CLASS = 6;
	
	/**
	 * Name length written for cell elements, which carry no variable name.
	 */
	static final int CHAR_CLASS_PAD = 0;
	static final int RAMSAMPLES		= 40000;	// in-memory allocation

	/**
	 * These codes are indexes into _unitStr and values of write's units argument. readFile derives
	 * the same code from the Units record text.
	 */
	private final int UNIT_COUNTS	= 0;
	private final int UNIT_VOLTS	= 1;
	private final int UNIT_G		= 2;
	private final int UNIT_CM		= 3;
	private final int UNIT_GAL		= 4;
	
	private final String _unitStr[] = {"Counts",
									   "Volts",
									   "g",
									   "cm",
									   "gal"};

	/**
	 * Leaves _channelData and _keys null, so the per-channel getters return their defaults until
	 * readFile builds the table.
	 */
	public MatLabL5DataHolder()
	{
		_channelCount = 0;
		_networkId = "KX";
		_smartsId = "KMI";
	}

	/**
	 * Sizes _keys for a fixed channel count. setChannelCode must run for an index before any other
	 * per-index setter, because those setters look up _keys[idx].
	 */
	public MatLabL5DataHolder(int channels, String rhVer)
	{
		_channelCount = channels;
		_keys = new String[_channelCount];
		_mlChVars = null;
																	// create hash table
		_channelData = new Hashtable ();
		_networkId = "KX";
		_smartsId = "KMI";
		_rhVer = rhVer;
	}
	
	public String	error	()
	{
		return _errorVal;
	}
	
	public int getChannelCount()
	{
		return _channelCount;
	}
	
	/**
	 * Returns 0 when there is no table or the key has no entry. The index is not range-checked
	 * here, so an index past the end of _keys throws ArrayIndexOutOfBoundsException.
	 */
	public int getScanCount(int channelindex)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[channelindex]);
			if (ch != null)
				return ch.dataScans();
		}
		return 0;
	}
	
	public int getSample(int channel, int sample)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[channel]);
			if (ch != null)
				return ch.getSample(sample) ;
		}
		return 0;
	}
	
	/**
	 * Gives a filled temporary array and its scan count to the channel. The holder then owns the
	 * array: cleanupBeforeExit calls cleanup on it.
	 */
	public void	setSampleData(int channel, int sps, FileBasedTempDataArray data, int scans)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[channel]);
			if (ch != null)
			{
				ch.setData(data, scans);
				ch.setSps(sps);
			}
		}
	}
	
	public void setEventId(String event)
	{
		_eventId = event;
	}
	
	public String getEventId()
	{
		return _eventId;
	}
	
	public void	setStationID(String stationID)
	{
		_smartsId = stationID;
	}
	
	public void setNetworkCode(String network)
	{
		_networkId = network;
	}

	public String getNetworkCode()
	{
		return _networkId;
	}

	/**
	 * Sets a per-channel network code, which ChannelData.getNetworkCode prefers over the
	 * holder-wide one.
	 */
	public void setNetworkCode(int idx, String net)
	{
		if (idx < _channelCount)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				ch.setNetworkCode(net);
		}
	}

	public String getNetworkCode(int idx)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				return ch.getNetworkCode();
		}
		return "";
	}

	
	/**
	 * Stores whole hours as milliseconds, so -5 becomes -18000000. Only later setStartTime calls
	 * use it.
	 */
	public void	setUTCOffset(int hours)
	{
		_utcOffset = hours * 3600 * 1000;
	}
	
	public int getSPS(int channelindex)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[channelindex]);
			if (ch != null)
				return ch.getSPS();
		}
		return 0;
	}

	public String getChannelName(int channel)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[channel]);
			if (ch != null)
				return ch.getChannelId();
		}
		return "";
	}
	
	/**
	 * Creates or reuses the entry under "Ch" + (idx + 1) + "_" + channel; for example, idx 0 with
	 * "HNZ" gives "Ch1_HNZ". The variable name used in write is built from the digitizer number,
	 * channel number and id, not from this key.
	 */
	public void setChannelCode(int idx, int digNum, int chNum, String channel)
	{
		if (idx < _channelCount)
		{
			ChannelData	ch;
			_keys[idx] = new String ("Ch" + (idx + 1) + "_" + channel);
			//	Look for existing channel reference in hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch == null)
			{
				//	Create new channel reference and add it to hash
				ch = new ChannelData (0);
				_channelData.put (_keys[idx], ch);
			}
			ch.setChannelId(channel);
			ch.setDigNum(digNum);
			ch.setChNum(chNum);

		}
	}
	
	public void setChannelSOH(int idx, boolean soh)
	{
		if (idx < _channelCount)
		{
			ChannelData	ch;
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				ch.setSOH(soh);
		}
	}

	/**
	 * Reports SOH as 1 or 0 so it can be stored as an int. A missing channel reads as 0.
	 */
	public int getChannelSOH(int idx)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if ((ch != null) && (ch.getSOH() == true))
				return 1;
		}
		return 0;
	}
	
	public double getChannelFSVolts(int idx)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				return ch.getFSVolts();
		}
		return 0.0;
	}
	
	public void setFSV(int idx, double fsv)
	{
		if (idx < _channelCount)
		{
			ChannelData	ch;
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				ch.setFSVolts(fsv);
		}
	}
	
	public double getChannelSensitivity(int idx)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				return ch.getSensitivity();
		}
		return 0.0;
	}
	
	public void setSensitivity(int idx, double s)
	{
		if (idx < _channelCount)
		{
			ChannelData	ch;
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				ch.setSensitivity(s);
		}
	}
	
	public int getChannelFSADC(int channelindex)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[channelindex]);
			if (ch != null)
				return ch.getFSADC();
		}
		return 0;
	}
	
	public void setFSADC(int idx, int fsadc)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				ch.setFSADC(fsadc);
		}
	}
	
	/**
	 * Unlike the other numeric getters, a missing channel reports gain 1 here.
	 */
	public int getChannelGain(int channelindex)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[channelindex]);
			if (ch != null)
				return ch.getGain();
		}
		return 1;
	}
	
	public void setGain(int idx, int gain)
	{
		if (idx < _channelCount)
		{
			ChannelData	ch;
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				ch.setGain(gain);
		}
	}
	
	/**
	 * Station and network ids must be set before this call, because they become part of the event
	 * id here. The Z suffix is added only when the offset is zero, so shifted times carry no zone
	 * marker.
	 */
	public void setStartTime (long time)
	{
		_startTimeMsec = time + _utcOffset;
		_calendar.setTime (new Date (_startTimeMsec));
		_eventId   = TimeFormatUtil.toFileName (_calendar) + "_" + _networkId + "_" + _smartsId;
		_startTimeString = TimeFormatUtil.toISO8601 (_calendar);
		if (_utcOffset == 0)
			_startTimeString += "Z";
		_mlStartTimeString = TimeFormatUtil.toMatLab0String (_calendar);
	}
	
	public long getStartTime()
	{
		return _startTimeMsec;
	}
	
	public void setStartTimeStr(String starttime)
	{
		_startTimeString = starttime;
	}
	
	public String getStartTimeStr()
	{
		return _startTimeString;
	}
	
	public void setmlStartTimeStr(String starttime)
	{
		_mlStartTimeString = starttime;
	}
	
	public String getmlStartTimeStr()
	{
		return _mlStartTimeString;
	}
	
	public String getStationName()
	{
		return _smartsId;
	}

	public void	setStationCode(int idx, String station)
	{
		if (idx < _channelCount)
		{
			ChannelData	ch;
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				ch.setStationCode(station);
		}
	}
	
	public String	getStationCode(int idx)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				return ch.getStationCode();
		}
		return "";
	}
		
	public void setLocationCode(int idx, String channel)
	{
		if (idx < _channelCount)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				ch.setLocationCode(channel);
		}
	}
	
	public String getLocationCode(int idx)
	{
		if (_channelData != null)
		{
			ChannelData	ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[idx]);
			if (ch != null)
				return ch.getLocationCode();
		}
		return "";
	}
	
	/**
	 * Releases each channel's temporary sample array and drops the table. After this the getters
	 * return their defaults.
	 */
	public void cleanupBeforeExit()
	{
		if (_channelData != null)
		{
			Enumeration	enm;
			enm = _channelData.keys ();
			while (enm.hasMoreElements ())
			{
				ChannelData	ch;
				String	s = (String) enm.nextElement ();
				ch = (ChannelData)_channelData.get(s);
				ch.cleanup();
			}
			_channelData = null;
		}
	}
	
	/**
	 * Right-pads with spaces up to len. A longer string is returned as it is and is not cut.
	 */
	private String padTo(String in, int len)
	{
		StringBuffer s = new StringBuffer(in);
		
		while (s.length() < len)
			s.append(' ');
		return s.toString();
	}

	/**
	 * Requires an event id to be set. Each character that is not a letter or digit becomes '_', so
	 * event id "A-B:C" with endString "x" yields "MA_B_C_x.mat".
	 */
	public String makeFileName (String endString)
	{
		StringBuffer	name;
		char c;
		int	i, len;
		
		//	Construct output file name of the form M<event-id>["_"<endString>].mat
		name = new StringBuffer ();
		name.append ('M');
		len = _eventId.length ();
		for (i = 0; i < len; ++i)
		{
			c = _eventId.charAt (i);
			if (Character.isLetterOrDigit (c))
				name.append (c);
			else
				name.append ('_');
		}
		if (endString != null)
		{
			name.append ('_');
			name.append (endString);
		}
		name.append (".mat");
		return name.toString ();
	}
	
	/**
	 * Writes the 128-byte file header and the global header entries. Then, for each channel, it
	 * writes the scalar records, the text entries and the samples, and it ends with the MLChVars
	 * cell. units must be 0 to 4, or the _unitStr lookup throws. Units is flushed before any
	 * channel record, and readFile relies on that order when it scales samples.
	 */
	public void write(DataOutputStream out, int units) throws IOException
	{
		long	now = System.currentTimeMillis();
		String vName;
		

		out.writeBytes (padTo("MATLAB 5.0 MAT-file, Platform: Rockhound v" + _rhVer + ", Created on: " + _mlStartTimeString, HDR_LENGTH));	// 0-123
		// writeChar emits two big-endian bytes, 0x00 0x01, which together with the two "IM" bytes
		// fill offsets 124 to 127.
		out.writeChar (1);		// 124-125 this endian-ness here is odd
		out.writeBytes ("IM");
		// These six entries go out in the first dumpHeader call. readFile later requires EventId,
		// StartTime, MLStartTime, StationId and NetworkId.
		_dataHeader = new Vector ();
		_dataHeader.add(new HeaderEntry("EventId", _eventId));
		_dataHeader.add(new HeaderEntry("StartTime",_startTimeString));
		_dataHeader.add(new HeaderEntry("MLStartTime", _mlStartTimeString));
		_dataHeader.add(new HeaderEntry("StationId", _smartsId));
		_dataHeader.add(new HeaderEntry("NetworkId", _networkId));
		_dataHeader.add(new HeaderEntry("Units", _unitStr[units]));
		dumpHeader(out);
		

		Vector chvars = new Vector();
		
		for (int i = 0; i < _channelCount; i++)
		{
			ChannelData ch;
			//	Get channel reference from hash
			ch = (ChannelData)_channelData.get(_keys[i]);
			
			if (ch != null)
			{
				// Digitizer 1, channel 2 and id "HNZ" give "Ch_1_2_HNZ". readFile splits this name
				// on '_' to rebuild the same key, and the same name is collected for MLChVars.
				vName = "Ch_" + ch.getDigNum() + "_" + ch.getChNum() + "_" + ch.getChannelId();
				chvars.add(vName);
				dumpIntArray(out,vName + "_SPS", new int[] {ch.getSPS()});
				int[] soh = new int[1];
				if (ch.getSOH() == true)
					soh[0] = 1;
				else
					soh[0] = 0;
				dumpIntArray(out,vName + "_SOH", soh);
				// Scale factors are written only for non-SOH channels. readFile substitutes fixed
				// values when SOH is set.
				if (soh[0] == 0)
				{
					dumpIntArray(out,vName + "_FSADC", new int[] {ch.getFSADC()});
					dumpIntArray(out,vName + "_GAIN", new int[] {ch.getGain()});
					dumpDoubleArray(out,vName + "_FSVOLTS", new double[] {ch.getFSVolts()});
					dumpDoubleArray(out,vName + "_SENSITIVITY", new double[] {ch.getSensitivity()});
				}
				
				// These entries are queued and then written by the dumpHeader call at the end of
				// this iteration.
				_dataHeader.add(new HeaderEntry(vName + "_CHA", ch.getChannelId()));
				_dataHeader.add(new HeaderEntry(vName + "_STA", ch.getStationCode()));
				String cnet = ch.getNetworkCode();
				if (cnet != null)
				_dataHeader.add(new HeaderEntry(vName + "_NET", cnet));
				String cloc = ch.getLocationCode();
				if (cloc != null)
				_dataHeader.add(new HeaderEntry(vName + "_LOC", cloc));
				
				// Samples stay raw integers for SOH channels or when counts are requested.
				// Otherwise each sample is converted to a double.
				int allocSize = ch.allocSize();
				if ((soh[0] == 1) || (units == UNIT_COUNTS))
				{
					int[] l = new int[allocSize];
					for (int j = 0; j < allocSize; j++)
						l[j] = ch.getSample(j);
					
					dumpIntArray(out,vName, l);
				}
				else
				{
					double[] l = new double[allocSize];
					double lsb;
					for (int j = 0; j < allocSize; j++)
					{
						// Converts counts to volts: sample 4194304 with FS volts 2.5 and FSADC
						// 8388608 gives 1.25. The arithmetic is in double, so a zero FSADC yields
						// infinity or NaN instead of an exception.
						lsb = (ch.getSample(j)*ch.getFSVolts()) / ch.getFSADC();
						
						switch (units)
						{
							case UNIT_VOLTS:
							{
								l[j] = lsb;
								break;
							}
							case UNIT_G:
							{
								// Volts divided by sensitivity, so 1.25 V with sensitivity 1.25
								// becomes 1.0.
								l[j] = lsb / ch.getSensitivity();
								break;
							}
							case UNIT_CM:
							{
								// The g value times 980.665, so 1.0 becomes 980.665.
								l[j] = (lsb/ch.getSensitivity()) *980.665;
								break;
							}
							case UNIT_GAL:
							{
								// Same as the cm case but with the factor 981.0, so 1.0 becomes
								// 981.0.
								l[j] = (lsb/ch.getSensitivity()) *981.0;
								break;
							}
						}
					}					
					dumpDoubleArray(out,vName, l);
				}
			}
			// Writes this channel's queued entries. When the channel is absent the queue is
			// already empty and nothing is written.
			dumpHeader(out);
		}

		// Written last. readFile rejects a file that has no MLChVars record.
		dumpStringArray(out, "MLChVars", chvars);
	}
	
	/**
	 * Writes each queued entry as its own char-array record and then replaces the queue with an
	 * empty one. On the stream, each record is a 4-byte miCOMPRESSED tag, the 4-byte compressed
	 * length and then the deflated bytes.
	 */
	public void	dumpHeader(DataOutputStream out) throws IOException
	{
		HeaderEntry hdr;
		byte[] buff;
		String var,val;
		int size, first, paddedLen;
		int i, j, k;
		
		for (i = 0; i < _dataHeader.size(); i++)
		{
			hdr = (HeaderEntry)_dataHeader.get(i);
			dumpInt(out,miCOMPRESSED);
			var = hdr.getVar();
			val = hdr.getVal();
			
			first = COMPRESS_BASE;
			// The name and the value are each padded to a multiple of 8. "EventId" (7 chars) with
			// a 20-char value gives 48 + 8 + 8 + 24 = 88 bytes, and 80 in the payload size field.
			k = (var.length() + 7)/8;
			paddedLen = k*8;
			first += paddedLen;
			first += 8;
			k = (val.length() + 7)/8;
			first += k*8;
			size = first;
			buff = new byte[size];
			bufInt(miMATRIX,buff,0);
			bufInt(size - 8,buff,4);			// payload size
			bufInt(miUINT32,buff,8);			// array flags tag
			bufInt(8,buff,12); 
			bufInt(mxCHAR_CLASS,buff,16);		// class
			bufInt(0,buff,20);
			bufInt(miINT32,buff,24);			// dimensions tag
			bufInt(8,buff,28);					// size of dimensions
			bufInt(1,buff,32);			// dim 1
			// The value is stored as a 1 by N char row, where N is its length in chars.
			bufInt(val.length(),buff,36); // dim 2
			bufInt(miINT8,buff,40);			// var name tag
			bufInt(var.length(),buff,44);		// var name length
  			j = 48;
			// copy var name
			for (k = 0; k < var.length(); k++)
				buff[j+k] = var.getBytes()[k];
			j += paddedLen;
			bufInt(miUTF8,buff,j);	
			bufInt(val.length(),buff,j+4);		// data length
			j += 8;
			for (k = 0; k < val.length(); k++)
				buff[j+k] = val.getBytes()[k];

			
			// The output buffer is twice the input size. newSize is what one deflate call produced
			// from the finished input.
			byte[] b = new byte[size*2];
			Deflater z;
			int newSize;
			z = new Deflater ();
			z.setInput (buff);
			z.finish ();
			newSize = z.deflate (b);
			Deflater def = null;
			
			// The compressed length comes before the bytes so that readFile can read exactly one
			// record.
			dumpInt(out, newSize);

			out.write(b, 0, newSize);
		}
		_dataHeader = null;
		_dataHeader = new Vector();
	}
	
	/**
	 * Builds a 1 by N record whose class word says double while its data tag says 32-bit int, then
	 * deflates it the same way as dumpHeader. Name "Ch_1_2_HNZ_SPS" (14 chars, padded to 16) with
	 * one value gives 48 + 16 + 8 + 4 = 76, rounded up to 80 with the last 4 bytes zero.
	 */
	public void dumpIntArray(DataOutputStream out, String var, int[] data) throws IOException
	{
		byte[] buff;
		int size, first, paddedLen;
		int j, k;

		dumpInt(out,miCOMPRESSED);
		

		first = COMPRESS_BASE;
		k = (var.length() + 7)/8;
		paddedLen = k*8;
		first += paddedLen;
		first += 8;
		size = first + data.length*4;
		// Rounds the whole buffer up to a multiple of 8 so the data block ends on a 64-bit
		// boundary.
		k = (size + 7)/8;
		size = k * 8; 
		buff = new byte[size];
		bufInt(miMATRIX,buff,0);
		bufInt(size - 8,buff,4);			// payload size
		bufInt(miUINT32,buff,8);			// array flags tag
		bufInt(8,buff,12); 
		bufInt(mxDOUBLE_CLASS,buff,16);		// class
		bufInt(0,buff,20);
		bufInt(miINT32,buff,24);			// dimensions tag
		bufInt(8,buff,28);					// size of dimensions
		bufInt(1,buff,32);			// dim 1
		bufInt(data.length,buff,36); // dim 2
		bufInt(miINT8,buff,40);			// var name tag
		bufInt(var.length(),buff,44);		// var name length
  		j = 48;
		// copy var name
		for (k = 0; k < var.length(); k++)
			buff[j+k] = var.getBytes()[k];
		j = j + paddedLen;
		bufInt(miINT32,buff,j);	
		bufInt(data.length*4,buff,j+4);		// data length
		j = j + 8;
		for (k = 0; k < data.length; k++)
		{
			bufInt(data[k],buff, j);
			j = j+4;
		}
		
		byte[] b = new byte[size*2];
		Deflater z;
		int newSize;
		z = new Deflater ();
		z.setInput (buff);
		z.finish ();
		newSize = z.deflate (b);
		Deflater def = null;
	
		dumpInt(out, newSize);
		out.write(b, 0, newSize);
	}
	
	/**
	 * Same layout as dumpIntArray, but with 8-byte doubles under a miDOUBLE tag. Name
	 * "Ch_1_2_HNZ_FSVOLTS" (18 chars, padded to 24) with one value gives 48 + 24 + 8 + 8 = 88
	 * bytes.
	 */
	public void dumpDoubleArray(DataOutputStream out, String var, double[] data) throws IOException
	{
		byte[] buff;
		int size, first, paddedLen;
		int j, k;
		
		dumpInt(out,miCOMPRESSED);
		
		first = COMPRESS_BASE;
		k = (var.length() + 7)/8;
		paddedLen = k*8;
		first += paddedLen;
		first += 8;
		size = first + data.length*8;
		k = (size + 7)/8;
		size = k * 8; 
		buff = new byte[size];
		bufInt(miMATRIX,buff,0);
		bufInt(size - 8,buff,4);			// payload size
		bufInt(miUINT32,buff,8);			// array flags tag
		bufInt(8,buff,12);
		bufInt(mxDOUBLE_CLASS,buff,16);		// class
		bufInt(0,buff,20);
		bufInt(miINT32,buff,24);			// dimensions tag
		bufInt(8,buff,28);					// size of dimensions
		bufInt(1,buff,32);			// dim 1
		bufInt(data.length,buff,36); // dim 2
		bufInt(miINT8,buff,40);			// var name tag
		bufInt(var.length(),buff,44);		// var name length
		j = 48;
		// copy var name
		for (k = 0; k < var.length(); k++)
			buff[j+k] = var.getBytes()[k];
		j = j + paddedLen;
		bufInt(miDOUBLE,buff,j);
		bufInt(data.length*8,buff,j+4);		// data length
		j = j + 8;
		for (k = 0; k < data.length; k++)
		{
			bufDouble(data[k],buff, j);
			j = j+8;
		}

		byte[] b = new byte[size*2];
		Deflater z;
		int newSize;
		z = new Deflater ();
		z.setInput (buff);
		z.finish ();
		newSize = z.deflate (b);
		Deflater def = null;
	
		dumpInt(out, newSize);
		out.write(b, 0, newSize);
	}
	
	/**
	 * Writes a 1 by N cell array whose elements are unnamed char rows, one for each string in
	 * data.
	 */
	public void dumpStringArray(DataOutputStream out, String var, Vector data) throws IOException
	{
		int[] datalen;
		byte[] buff;
		String s;
		int size, first, paddedLen;
		int i, j, k;
		
		dumpInt(out,miCOMPRESSED);

		
		// size arrays from MLChVars
		datalen = new int[data.size()];
		first = COMPRESS_BASE;
		k = (var.length() + 7)/8;
		paddedLen = k*8;
		first = first + paddedLen;
		for (i = 0; i < data.size(); i++)
		{
			// Each element takes 56 bytes plus its text padded to 8. "MLChVars" (8 chars) with two
			// 10-char names gives 48 + 8 + 2 * (56 + 16) = 200 bytes.
			first += ARRAY_ELEMENT_BASE;
			k = (((String)data.get(i)).length() + 7)/8;
			datalen[i] = k*8;
			first += datalen[i];
		}
		size = first;
		buff = new byte[size];
		bufInt(miMATRIX,buff,0);
		bufInt(size - 8,buff,4);			// payload size
		bufInt(miUINT32,buff,8);			// array flags tag
		bufInt(8,buff,12);
		bufInt(mxCELL_CLASS,buff,16);		// class
		bufInt(0,buff,20);
		bufInt(miINT32,buff,24);			// dimensions tag
		bufInt(8,buff,28);					// size of dimensions
		bufInt(1,buff,32);					// dim 1
		bufInt(data.size(),buff,36); // dim 2
		bufInt(miINT8,buff,40);					// var name tag
		bufInt(var.length(),buff,44);		// var name length
		// copy var name
		j = 48;
		for (k = 0; k < var.length(); k++)
			buff[j+k] = var.getBytes()[k];
		j = j + paddedLen;

		for (i = 0; i < data.size(); i++)
		{
			s = (String) data.get(i);
			bufInt(miMATRIX,buff,j+0);
			// The element size leaves out its own 8-byte tag: 56 + 16 - 8 = 64 for a 10-char name.
			bufInt(ARRAY_ELEMENT_BASE + datalen[i] - 8,buff,j+4);

			bufInt(miUINT32,buff,j+8);			// array flags tag
			bufInt(8,buff,j+12);
			bufInt(mxCHAR_CLASS,buff,j+16);		// class
			bufInt(0,buff,j+20);
			bufInt(miINT32,buff,j+24);			// dimensions tag
			bufInt(8,buff,j+28);				// size of dimensions
			bufInt(1,buff,j+32);
			bufInt(s.length(),buff,j+36);
			bufInt(miINT8,buff,j+40);			// var name tag
			bufInt(CHAR_CLASS_PAD,buff,j+44);	// empty var name
			// The data tag sits at element offset 48 because the empty name adds nothing after the
			// name tag. The text starts at 56.
			bufInt(miUTF8,buff,j+48);
			bufInt(s.length(),buff,j+52);

			j = j + ARRAY_ELEMENT_BASE;
			for (k = 0; k < s.length(); k++)
				buff[j+k] = s.getBytes()[k];
			j = j + datalen[i];
		}
		
		byte[] b = new byte[size*2];
		Deflater z;
		int newSize;
		z = new Deflater ();
		z.setInput (buff);
		z.finish ();
		newSize = z.deflate (b);
		Deflater def = null;
		
		dumpInt(out, newSize);
		out.write(b, 0, newSize);
	}
	
	/**
	 * Every 32-bit field in a record buffer goes through ByteUtil.swapInt, and readFile reverses
	 * this with the same swap when it reads.
	 */
	public void	bufInt(int val, byte[] array, int pos)
	{
		ByteUtil.stuffInt(ByteUtil.swapInt(val),array,pos);
	}
	
	public void	bufDouble(double val, byte[] array, int pos)
	{
		ByteUtil.stuffLong(ByteUtil.swapLong (Double.doubleToLongBits(val)),array,pos);
	}

	/**
	 * Applies the same swap as bufInt, so the stream prefix of each record uses the same byte
	 * order as the record contents.
	 */
	public void	dumpInt(DataOutputStream out, int val) throws IOException
	{
		out.writeInt(ByteUtil.swapInt(val));
	}

	/**
	 * Clears prior state, checks the text header, then reads records until a tag is not
	 * miCOMPRESSED. At end of file the freshly zeroed tag buffer fails that test, which ends the
	 * loop. Returns true only when the required keys are present and the channel keys match
	 * MLChVars; on false, error() holds the reason.
	 */
	public boolean readFile(String fileName)
	{
		int		byteCount;
		// Unit code taken from the Units record and used to turn stored doubles back into counts.
		// If no Units record comes first it stays 0, and no scaling case applies.
		int units = 0;
		byte buffer[];
		FileInputStream in = null;
		
		try
		{
			_errorVal = null;
			_eventId = null;
			_smartsId = null;
			_networkId = null;
			_startTimeString = null;
			_mlStartTimeString = null;
			
			_channelData = new Hashtable();
			_mlChVars = null;
			
			in    = new FileInputStream (fileName);
			if (in != null)
			{
				
				buffer = new byte[HDR_LENGTH+4];			// 128 long header
				in.read(buffer,0, HDR_LENGTH+4);
				String temp = new String(buffer);

				// The version text must start at offset 0. The platform tag may appear anywhere in
				// the 128 bytes.
				int idx = temp.indexOf("MATLAB 5.0");
				if (idx != 0)
				{
					_errorVal = "Missing MATLAB 5.0 tag";
					return false;
				}
				idx = temp.indexOf("Platform: Rockhound");
				if (idx < 0)
				{
					_errorVal = "Missing Rockhound tag";
					return false;
				}
				
				
				do		// do this until we hit a problem
				{
					buffer = new byte[4];
					in.read(buffer,0,4);
					int ctag = ByteUtil.swapInt(ByteUtil.toInt4(buffer, 0));
					
					// test for miCOMPRESSED
					if (ctag != miCOMPRESSED)	
					{
						break;
					}
					
					// get its size
					byteCount = 4;
					buffer = new byte[byteCount];
					in.read(buffer,0,byteCount);
					int size = ByteUtil.swapInt(ByteUtil.toInt4(buffer, 0));
					// Rejects negative sizes, and sizes larger than the bytes still available from
					// the stream, before allocating the buffer.
					if ((size < 0) || (size > in.available()))
					{
						_errorVal = "Invalid record size " + size;
						buffer = null;
						break;
					}
					
					buffer = new byte[size];
					in.read(buffer,0,size);

					
					Inflater inflate = new Inflater();
					inflate.setInput(buffer,0, size);
					byte[] b;
					Vector bufs = new Vector();
					int len = 0;
					
					// Inflates in 100-byte chunks until the input is used up or the stream ends.
					// payLoad joins whole chunks, so it can run past the real record with trailing
					// zeros.
					do
					{
						b = new byte[100];
						inflate.inflate(b);
						bufs.add(b);
					} while ((inflate.getRemaining() > 0) && !inflate.finished() && !inflate.needsDictionary());
					
					inflate.end();
					inflate = null;
					for (int i = 0; i < bufs.size(); i++)
						len += ((byte[])bufs.get(i)).length;
					
					byte[] payLoad = new byte[len];
					int cnt = 0;
					// consolidate
					for (int i = 0; i < bufs.size(); i++)
					{
						b = (byte[])bufs.get(i);
						for (int j = 0; j < b.length; j++)
							payLoad[cnt++] = b[j];
					}
					bufs = null;
					b = null;
									
					// payload records
					int offset = 0;
					
					// record type
					int recType = ByteUtil.swapInt(ByteUtil.toInt4 (payLoad, offset));
					offset += 4;
					if (recType != miMATRIX)						// array
					{
						_errorVal = "Record is not a miMATRIX type. Is " + recType;
						buffer = null;
						break;
					}
					// Follows the layout the dump methods build: class word at 16, dimension 2 at
					// 36, name length at 44, name at 48.
					offset += 4;									// size
					offset += 8;									// array flags tag
					int flagsClass = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, offset));
					offset += 8;									// array flags
					offset += 8;									// dimension data type and size
					offset += 4;									// dimension 1
					offset += 4;									// dimension 2
					offset += 4;									// var name data type
					int varNameSize = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, offset));
					offset += 4;									// var name size
					
					String varName = new String(payLoad, offset, varNameSize);
					offset += varNameSize;
					// Rounds up to a multiple of 8; a 14-char name ends at 62, so the data tag is
					// read from 64.
					offset = ((offset + 7)/8)*8;					// align to next 64-bit
					
					switch(flagsClass)
					{
						case mxCELL_CLASS:
							if (varName.equalsIgnoreCase("MLChVars"))
							{
								// The element count is the second dimension, at fixed offset 36. A
								// count that cannot fit in the remaining bytes at 56 bytes per
								// element is rejected before allocation.
								int count = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, 36));	// dimension 2
								if ((count < 0) || (count > (payLoad.length - offset) / ARRAY_ELEMENT_BASE))
								{
									_errorVal = "Malformed array at " + varName;
									break;
								}
								_mlChVars = new String[count];
								for (int i = 0; i < count; i++)
								{
									if (ByteUtil.swapInt(ByteUtil.toInt4(payLoad, offset)) == miMATRIX)
									{
										// Reads the length at element offset 52 and the text from
										// offset 56, matching dumpStringArray's layout.
										int strLen = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, offset + 52));
										_mlChVars[i] = new String(payLoad, offset + ARRAY_ELEMENT_BASE, strLen);
										offset += ARRAY_ELEMENT_BASE + ((strLen + 7)/8)*8;
									}
									else
										_errorVal = "Malformed array at " + varName;
								}
							}
							else _errorVal = "Unrecognized key " + varName;
							break;

						case mxCHAR_CLASS:
							// Skips the data type tag and reads the byte count. The value text
							// follows directly.
							offset += 4;								// data type
							int dataSize = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, offset));
							offset += 4;								// data size
							String data = new String(payLoad, offset, dataSize);
							offset += dataSize;
							
							if (varName.equalsIgnoreCase("StationId"))
								setStationID(data);
							else if (varName.equalsIgnoreCase("NetworkId"))
								setNetworkCode(data);
							else if (varName.equalsIgnoreCase("EventId"))
								setEventId(data);
							else if (varName.equalsIgnoreCase("StartTime"))
							{
								setStartTimeStr(data);
								StringTokenizer st;
								// Quotes are blanked, and the string is split on '-', ':', 'T' and
								// 'Z'. "2010-01-02T03:04:05Z" yields six tokens, and month 01
								// becomes Calendar month 0. A seventh token, when present, is
								// multiplied by 10 to give milliseconds. Fewer than six tokens
								// leave the time at 0, and no UTC offset is applied.
								data = data.replace('\'',' ');
								data = data.trim();
								
								_startTimeMsec = 0;
								st = new StringTokenizer (data, "-:TZ");

								if (st.countTokens () >= 6)
								{
									Calendar calendar = Calendar.getInstance (TimeZone.getTimeZone ("GMT"));
									
									calendar.set (Calendar.YEAR, Misc.atoi (st.nextToken ()));
									calendar.set (Calendar.MONTH, Misc.atoi (st.nextToken ()) - 1);
									calendar.set (Calendar.DATE, Misc.atoi (st.nextToken ()));
									calendar.set (Calendar.HOUR_OF_DAY, Misc.atoi (st.nextToken ()));
									calendar.set (Calendar.MINUTE, Misc.atoi (st.nextToken ()));
									calendar.set (Calendar.SECOND, Misc.atoi (st.nextToken ()));
									if (st.hasMoreTokens ())
										calendar.set (Calendar.MILLISECOND, Misc.atoi (st.nextToken ()) * 10);
									else
										calendar.set (Calendar.MILLISECOND, 0);
									
									_startTimeMsec = calendar.getTime ().getTime ();
									_calendar.setTime (new Date (_startTimeMsec));
								}
							}
							else if (varName.equalsIgnoreCase("MLStartTime"))
								setmlStartTimeStr(data);
							else if (varName.startsWith("Ch_"))
							{
								// "Ch_1_2_HNZ_CHA" splits into five tokens, and the first four
								// rebuild the key "Ch_1_2_HNZ"; the entry is created with its
								// numbers the first time the key is seen. A channel id that
								// contains '_' changes the token count, and the record is reported
								// as unrecognized.
								StringTokenizer st;
								st = new StringTokenizer (varName, "_");
								if (st.countTokens() == 5)
								{
									String Ch,digNum, chNum, ch, what;
									Ch = st.nextToken();
									digNum = st.nextToken();
									chNum = st.nextToken();
									ch = st.nextToken();
									what = st.nextToken();
									ChannelData		chData;
									String chID = Ch + "_" + digNum + "_" + chNum + "_" + ch;
									chData = (ChannelData) _channelData.get (chID);
									if (chData == null)
									{
										chData = new ChannelData(0);
										_channelData.put(chID, chData);
										chData.setDigNum(Misc.atoi(digNum));
										chData.setChNum(Misc.atoi(chNum));
									}
									if (what.equalsIgnoreCase("CHA"))
										chData.setChannelId(data);
									else if (what.equalsIgnoreCase("STA"))
										chData.setStationCode(data);
									else if (what.equalsIgnoreCase("NET"))
										chData.setNetworkCode(data);
									else if (what.equalsIgnoreCase("LOC"))
										chData.setLocationCode(data);
									else _errorVal = "Unrecognized key " + varName;
								}
								else _errorVal = "Unrecognized key " + varName;
							}
							else if (varName.startsWith("Units"))
							{
								// The last matching unit name wins. An unknown name leaves units
								// unchanged.
								for (int uidx = 0; uidx < _unitStr.length; uidx++)
								{
									if (_unitStr[uidx].equalsIgnoreCase(data))
										units = uidx;
								}
							}
							else _errorVal = "Unrecognized key " + varName;
							break;

						case mxDOUBLE_CLASS:
							int dataType = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, offset));
							offset += 4;							// data type
							dataSize = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, offset));

							offset += 4;							// data size;
							// The byte count must fit inside the inflated payload after the data
							// tag.
							if ((dataSize < 0) || (dataSize > payLoad.length - offset))
							{
								_errorVal = "Invalid data size at " + varName;
								break;
							}
							if (varName.startsWith("Ch_"))
							{
								StringTokenizer st;
								st = new StringTokenizer (varName, "_");
								String Ch,digNum, chNum, ch, what;
								what = null;
								// Scalar records have a fifth token naming the field. Sample
								// arrays carry only the four-token channel name and leave what
								// null.
								if (st.countTokens() >= 4)
								{
									Ch = st.nextToken();
									digNum = st.nextToken();
									chNum = st.nextToken();
									ch = st.nextToken();
									if (st.hasMoreTokens())
										what = st.nextToken();
									ChannelData		chData;
									String chID = Ch + "_" + digNum + "_" + chNum + "_" + ch;
									chData = (ChannelData) _channelData.get (chID);
									if (chData == null)
									{
										chData = new ChannelData(0);
										_channelData.put(chID, chData);
										chData.setDigNum(Misc.atoi(digNum));
										chData.setChNum(Misc.atoi(chNum));
									}
									
									int value;
									double vdouble;
									double lsb;
									switch (dataType)
									{
										case miDOUBLE:
										{
											// An 8-byte double record is read as a scalar field.
											// Any other size is treated as a sample array.
											if (dataSize == 8)
											{
												value = offset;
												long x;
												x = ByteUtil.toLong(payLoad, value, 8);
												x = ByteUtil.swapLong(x);
												vdouble = Double.longBitsToDouble(x);
												if (what.equalsIgnoreCase("FSVOLTS"))
													chData.setFSVolts(vdouble);
												else if (what.equalsIgnoreCase("SENSITIVITY"))
													chData.setSensitivity(vdouble);
												else
													_errorVal = "Unrecognized key " + varName;
											}
											else
											{
												// Inverts write's scaling using values read earlier,
												// so _FSADC, _FSVOLTS, _SENSITIVITY and Units must
												// come before the samples, which is the order write
												// uses. With FSADC 8388608, FS volts 2.5 and
												// sensitivity 1.25, a g value of 1.0 maps back to
												// 4194304.
												lsb = chData.getFSADC() / chData.getFSVolts();
												switch (units)
												{
													case UNIT_VOLTS:
													{
														break;
													}
													case UNIT_G:
													{
														lsb *=  chData.getSensitivity();
														break;
													}
													case UNIT_CM:
													{
														lsb = (lsb * chData.getSensitivity()) / 980.665;
														break;
													}
													case UNIT_GAL:
													{
														lsb = (lsb * chData.getSensitivity()) / 981.0;
														break;
													}
												}
												byteCount = 8;
												int intval;
												dataSize /= byteCount;
												// The byte count becomes a sample count and is added
												// to the channel's scans before the array is sized
												// from that total.
												chData.add(dataSize);
												chData.allocData();
												
												for (int i = 0; i < dataSize; i++)
												{
													value = offset;
													long x;
													x = ByteUtil.toLong(payLoad, value, byteCount);
													x = ByteUtil.swapLong(x);
													vdouble = Double.longBitsToDouble(x);
													vdouble *= lsb;
													// Rounds half away from zero, so 2.5 becomes 3 and
													// -2.5 becomes -3.
													if (vdouble < 0.0)
														intval = (int) (vdouble - 0.5);
													else
														intval = (int) (vdouble + 0.5);
													chData.setSample(intval, i);
													offset += byteCount;
												}
											}
											break;
										}
										case miINT32:
										{
											if (dataSize == 4)
											{
												value = offset;
												value = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, value));
												if (what.equalsIgnoreCase("SPS"))
													chData.setSps(value);
												else if (what.equalsIgnoreCase("FSADC"))
													chData.setFSADC(value);
												else if (what.equalsIgnoreCase("GAIN"))
													chData.setGain(value);
												else if (what.equalsIgnoreCase("SOH"))
												{
													// A nonzero SOH overwrites the channel's settings
													// with fixed values: 1 sps, gain 1, FSADC 8388608,
													// 5.0 V and sensitivity 2.5. Because write emits
													// _SPS before _SOH, this replaces the rate that was
													// just read.
													if (value != 0)
													{
														chData.setSOH(true);
														chData.setSps(1);
														chData.setGain(1);
														chData.setFSADC(8*1024*1024);
														chData.setFSVolts(5.0);
														chData.setSensitivity(2.5);
													}
													else
													{
														chData.setSOH(false);
													}
												}
												else
													_errorVal = "Unrecognized key " + varName;
											}
											else
											{
												// 32-bit integer arrays hold raw counts and are
												// stored without scaling.
												byteCount = 4;
												dataSize /= byteCount;
												chData.add(dataSize);
												chData.allocData();
												
												for (int i = 0; i < dataSize; i++)
												{
													value = offset;
													value = ByteUtil.swapInt(ByteUtil.toInt4(payLoad, value));
													chData.setSample(value, i);
													offset += byteCount;
												}
											}
											break;
										}
									}
								}
							}
							else _errorVal = "Unrecognized key " + varName;
					}
					
					payLoad = null;
					buffer = null;

				} while (_errorVal == null);		// end of main loop



				// After an error this block is skipped, and false is returned with _errorVal set.
				if (_errorVal == null)
				{
					if ((_eventId == null) ||
					(_smartsId == null) ||
					(_networkId == null) ||
					(_startTimeString == null) ||
					(_mlStartTimeString == null) ||
					(_channelData.size() == 0) ||
					(_mlChVars == null)) 
					{
						_errorVal = "Basic file keys are missing";
						return false;
					}
		
					// Hashtable enumeration order is unspecified, so the keys are collected here
					// and sorted below.
					_channelCount = _channelData.size();		// Now we know number of channels
					_keys = new String[_channelCount];
																			// get ordered hash table keys
					Enumeration	enm;
					enm = _channelData.keys ();

					byteCount = 0;
					while (enm.hasMoreElements ())
					{
						String	s = (String) enm.nextElement ();
						_keys[byteCount++] = s;
					}
					// make sure _keys = _mlChVars
					if (_mlChVars.length != _keys.length)
					{
						_errorVal = "Found keys and MLChVars don't match";
						return false;
					}
					int i,j;
					boolean found;
					// Each key must match some MLChVars entry, ignoring case. Together with the
					// equal lengths, this ties the records read to the listed channels.
					for (i = 0; i < _keys.length; i++)
					{
						found = false;
						for (j = 0; j < _mlChVars.length; j++)
						{
							if (_keys[i].equalsIgnoreCase(_mlChVars[j]))
							{
								found = true;
								break;
							}
						}
						if (found == false)
						{
							_errorVal = "Key " + _keys[i] + " not found in MLChVars";
							return false;
						}
					}
					
					// Orders keys by digitizer number, then by channel number. Each pass swaps the
					// first adjacent pair that is out of order and restarts from the front, and
					// the loop ends on a pass with no swap. For example, (2,1),(1,3),(1,1) ends as
					// (1,1),(1,3),(2,1).
					boolean swap = true;
					ChannelData c1, c2;
					while (swap)
					{
						swap = false;
						
						for (i = 0; i < _channelCount-1; i++)
						{
							c1 = (ChannelData) _channelData.get (_keys[i]);
							c2 = (ChannelData) _channelData.get (_keys[i+1]);
							if (c1.getDigNum() > c2.getDigNum())
								swap = true;
							else if (c1.getDigNum() == c2.getDigNum())
							{
								if (c1.getChNum() > c2.getChNum())
									swap = true;
							}
							if (swap)
							{
								String	k;
								
								k = _keys[i];
								_keys[i] = _keys[i+1];
								_keys[i+1] = k;
								break;
							}
						}
					}

					return true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a read past the payload, ends the read with its text as the
			// error.
			_errorVal = e.toString ();
		}
		finally
		{
			// Runs on every path, including the early returns.
			if (in != null)
				try { in.close (); } catch (IOException e) {}
		}
		return false;
	}
	
	//
	//	ChannelData - object to hold channel-specific data.
	//
	private class ChannelData
	{
		/**
		 * Sample count. allocData sizes the temporary array from it, and write loops over it.
		 */
		int			_scans;
		String		_id;
		String		_stationCode;
		String		_networkCode;
		String		_locationCode;
		int			_sps;
		int			_fsadc;
		int			_gain;
		int			_dignum;
		int			_chnum;
		boolean		_soh;
		double		_fsVolts;
		double		_sensitivity;
		/**
		 * When this is null, getSample returns 0 and setSample does nothing.
		 */
		FileBasedTempDataArray	_data = null;



		
		/**
		 * Station, network and location start as null so that the getters can fall back to the
		 * holder-wide ids.
		 */
		public ChannelData (int scans)
		{
			//	Save class fields
			_scans     = scans;
			_id        = null;
			_stationCode = null;
			_networkCode = null;
			_locationCode = null;
			_soh = false;
		}
	
		//
		//	add (scans) - add to the number of 32-bit scans.
		//
		public void	add (int scans)
		{
			_scans += scans;
		}

		/**
		 * Sizes the array from _scans, so add must run first. The array is named "ml5samples_"
		 * plus the channel id. On failure _data stays null and the text goes into the outer
		 * _errorVal, which stops readFile's loop after the current record.
		 */
		public void allocData()
		{
			try
			{
				_data = new FileBasedTempDataArray("ml5samples_" + _id, RAMSAMPLES, _scans);
			}
			catch (IOException e)
			{
				_data = null;
				_errorVal = e.toString ();
			}
		}
		
		/**
		 * Takes a caller's array and sets the scan count to match. cleanup later releases that
		 * array.
		 */
		public void setData(FileBasedTempDataArray fbta, int samples)
		{
			_data = fbta;
			_scans = samples;
		}
		
		public void setSps(int sps)
		{
			_sps = sps;
		}
		
		public void setFSADC(int fsadc)
		{
			_fsadc = fsadc;
		}
		
		public void setFSVolts(double fsVolts)
		{
			_fsVolts = fsVolts;
		}
		
		public void setSensitivity(double sens)
		{
			_sensitivity = sens;
		}
		
		public void setGain(int gain)
		{
			_gain = gain;
		}
		
		public void setSOH(boolean soh)
		{
			_soh = soh;
		}
	
		public int	dataScans ()
		{
			return _scans;
		}
		
		/**
		 * Same as dataScans. write sizes its output arrays from this value.
		 */
		public int allocSize()
		{
			return _scans;
		}
		
		public int getSample(int sample)
		{
			if (_data != null)
				return _data.get(sample);
			return 0;
		}
		
		public void setSample(int sample, int idx)
		{
			if (_data != null)
				_data.set(sample, idx);
		}

		public int getSPS()
		{
			return _sps;
		}

		public void	setChannelId (String id)
		{
			_id = id;
		}
		
		public void	setDigNum (int dig)
		{
			_dignum = dig;
		}
		
		public int getDigNum ()
		{
			return _dignum;
		}

		public void	setChNum (int ch)
		{
			_chnum = ch;
		}
		
		public int getChNum ()
		{
			return _chnum;
		}
		
		public String	getChannelId ()
		{
			return _id;
		}
		
		public void setStationCode (String code)
		{
			_stationCode = code;
		}
		
		/**
		 * Falls back to the station id of the enclosing holder.
		 */
		public String	getStationCode()
		{
			if (_stationCode != null)
				return _stationCode;
			return _smartsId;
		}
		
		public void setNetworkCode (String code)
		{
			_networkCode = code;
		}
		
		/**
		 * Falls back to the holder-wide network id, so the null check in write fails only when
		 * both ids are null.
		 */
		public String	getNetworkCode()
		{
			if (_networkCode != null)
				return _networkCode;
			return _networkId;
		}
		
		public void setLocationCode (String code)
		{
			_locationCode = code;
		}
		
		/**
		 * Has no fallback, so write leaves out the _LOC entry when no location code was set.
		 */
		public String	getLocationCode()
		{
			return _locationCode;
		}
	
		public double getFSVolts()
		{
			return _fsVolts;
		}
		
		public double getSensitivity()
		{
			return _sensitivity;
		}
		
		public int getFSADC()
		{
			return _fsadc;
		}
		
		public int getGain()
		{
			return _gain;
		}
		
		public boolean getSOH()
		{
			return _soh;
		}
		
		/**
		 * Releases the temporary array once. Later calls do nothing.
		 */
		public void cleanup()
		{
			if (_data != null)
			{
				_data.cleanup();
				_data = null;
			}
		}
	}
	
	private class HeaderEntry
	{
		/**
		 * dumpHeader writes _var as the variable name and _val as the char array contents.
		 */
		String _var;
		String _val;
		
		public HeaderEntry(String varIn, String valIn)
		{
			_var = varIn;
			_val = valIn;
		}
		
		public String getVar() {return _var;}
		public String getVal() {return _val;}
	}
	
}
