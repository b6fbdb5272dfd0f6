/*
 * Holds the header and channel data of a fixed-column text accelerogram (MSM) file: readFile
 * parses one, loadStyle builds headers from a style file, and write prints header plus channel
 * columns. Each header section is a list of lines padded to 90 characters. Named variables defined
 * in defineVars map either to a section, line, start column and width, or to a slot in an internal
 * integer or real table. The get and set header methods scan that shared variable list, so
 * defineVars must have run before any of them. write scales each channel sample by _dataScale and
 * lays the channels out in blocks of as many columns as the data format allows.
 */
package kmi.seismic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class MSMDataHolder {

	/**
	 * Last failure message set by presetVars, write or loadStyle; stays null until one of them
	 * fails.
	 */
	String errorVal;

	// ---------- Instance Variables ----------

	ArrayList _titleHeader = null;	// Title Header

	ArrayList _archiveHeader = null;	// Archive Version Header

	ArrayList _stationHeader = null;	// Station Header

	ArrayList _accelerographHeader = null;	// AcceleroGraph Header

	ArrayList _epicenterHeader = null;	// Epicenter Header

	ArrayList _recordHeader = null;	// Record Header

	ArrayList _sensorHeader = null;	// Sensor Header

	ArrayList _commentHeader = null;	// Comment Header

	ArrayList _dataHeader = null;	// Data Header

	/**
	 * Every headerVar adds itself here in its constructor, in definition order; getters return the
	 * first entry with a matching name, setters update every such entry.
	 */
	ArrayList _hdrVars = null;
	
	/**
	 * Unit-code table filled by defineVars; setUnits scans it for the current UNITCODE.
	 */
	ArrayList _unitModes = null;

	/**
	 * Channel sample arrays by slot, filled through setData; write prints slots 0 to 11 as
	 * channels 1 to 12, and setScaling scans all 13 slots, skipping null ones.
	 */
	FileBasedTempDataArray[] _data = new FileBasedTempDataArray[13];

	final int MAX_ARRAY = 100000;
	/**
	 * Upper bound on the sample count readFile accepts before it allocates datas.
	 */
	final int RAMSAMPLES = 800000;
	/**
	 * Backing store for VAL_INTEGER values; a value's slot is its defineValue id minus one, e.g.
	 * UNITCODE (id 3) lives in _intValue[2].
	 */
	int[] _intValue = null;

	/**
	 * Backing store for VAL_REAL values, indexed the same way, e.g. SENSORFSING (id 44) lives in
	 * _realValue[43].
	 */
	double[] _realValue = null;

	/**
	 * Multiplier applied to every sample in write; setScaling recomputes it from the unit code,
	 * otherwise it stays 1.0.
	 */
	double _dataScale = 1.0;

	/**
	 * Rows per channel that write emits and setScaling scans.
	 */
	public int _samplecount;
	public String _sps = "";
	public String _sps2 ="";
	/**
	 * write prints a column block only if its first channel is at most this value.
	 */
	public int numchannels = 0;
	public int eventnumber = 1;
	/**
	 * chnums[k] is the number printed in the CANAL label for channel k+1 in write's headings.
	 */
	public int[] chnums = new int[12];
	public String intrvl1 = "";
	public String intrvl2 = "";
	public String fsvals1 = "";
	public String fsvals2 = "";
	public String dmp1 = "";
	public String dmp2 = "";
	public String thrshld1 = "";
	public String thrshld2 = "";
	public String smpledur1 = "";
	public String smpledur2 = "";
	public String smples1 = "";
	public String smples2 = "";
	public String totalsamples = "";
	public String totalsamples2 = "";
	public String naturalfreq = "";
	public String naturalfreq2 = "";
	public String trgrs1 = "";
	public String trgrs2 = "";
	public boolean scndchncol = false;
	public String peaksample1 = "";
	public String peakix1 = "";
	public String peaksample2 = "";
	public String peakix2 = "";
	/**
	 * Channel count parsed by readFile; must be 1 to 12 for the data rows to be read.
	 */
	public int chcount;
	/**
	 * Samples per second parsed by readFile from the text before the first '/' on the sample-rate
	 * line.
	 */
	public int spsfromfile;
	// ---------- Constants ----------

	final String VAL_VERSION = "1.0";

	// ---------- Reference Variables ----------

	String MSM_FILENAME = "";
	String startTime = "";
	int year;
	int julianDay;
	int month;
	int dayOfMonth;
	int hour;
	int minute;
	int timeQuality;
	int timeSource;
	int recorderType;
	int recorderBits;

	/**
	 * Scratch state of readFile: the current line, the field cut from it, and the current line
	 * padded to 90 characters.
	 */
	public String fileLine= "";
	public String fieldText = "";
	public String paddedLine = "";
	/**
	 * Duration and sample count are parsed by readFile from the text before the first '/'; units,
	 * data format and record start are the trimmed 49-character fields starting at index 41.
	 */
	public int evtdur = 0;
	public int smplcnt = 0;
	public String unitsfromfile = "";
	public String dataformatfromfile ="";
	public String recstart ="";
	/**
	 * Samples read by readFile, indexed [channel-1][row]; always 12 channel rows of smplcnt
	 * values, with channels above chcount left at 0.0.
	 */
	public double[][] datas =null;
	public double [] data1=null;
	public double[] data2=null;
	public double[] data3=null;
	public double[] data4=null;
	public double[] data5=null;
	public double[] data6=null;
	public double[] data7 = null;
	public double[] data8 = null;
	public double[] data9=null;
	public double[] data10=null;
	public double[] data11 = null;
	public double[] data12 = null;




	int sensorType;
	int sensorSN;
	/**
	 * readFile stores the station code field here.
	 */
	public String recorderName ="";
	int recorderSN;
	int recorderChans;
	String recordID = "";
	double recorderLSB;
	double recorderFS;
	double preevent;
	double postevent;
	double seconds;
	double utcOffset;
	double samplePeriod;
	double recordLength;
	double sensorNatFreq;
	double sensorDamping;
	double sensorSens;
	double sensorGain;
	double sampleIntervalMS;
	double seriesLength;
	int unitCode;

	// ---------- Enumerations ----------

	// Header Type
	final int HDR_UNKNOWN = 0;
	/**
	 * Section codes; loadStyle picks them from dot headers and getHeaderByType maps 1 to 9 to
	 * their line lists.
	 */
	final int HDR_TITLE = 1;
	final int HDR_ARCH = 2;
	final int HDR_STATION = 3;
	final int HDR_SENSOR = 4;
	final int HDR_EPIC = 5;
	final int HDR_REC = 6;
	final int HDR_ACCEL = 7;
	final int HDR_COMMENT = 8;
	final int HDR_DATA = 9;
	/**
	 * VAL_INTEGER and VAL_REAL (10, 11) serve as the type of internal values and never clash with
	 * the TYPE_ codes 0 to 5, so one switch in loadStyle handles both kinds; their section codes
	 * HDR_INTEGER and HDR_REAL map to no line list.
	 */
	final int VAL_INTEGER = 10;
	final int VAL_REAL = 11;
	final int HDR_INTEGER = 12;
	final int HDR_REAL = 13;

	// Header Variable Type
	final int TYPE_UNKNOWN = -1;
	/**
	 * TYPE_REAL1 to TYPE_REAL4 give 1 to 4 decimal places when setReal writes the field.
	 */
	final int TYPE_STRING = 0;
	final int TYPE_INTEGER = 1;
	final int TYPE_REAL1 = 2;
	final int TYPE_REAL2 = 3;
	final int TYPE_REAL3 = 4;
	final int TYPE_REAL4 = 5;

	// Constants
	final int VAL_UNKNOWN = -999;

	/**
	 * Sizes of the internal integer and real tables, and the upper bound for the INTn and REALn
	 * names in setHeaderInteger and setHeaderReal.
	 */
	final int VAL_NUMINTS = 100;
	final String VAL_FMTINTS = "10I8";
	final int VAL_NUMREALS = 100;
	final String VAL_FMTREALS = "6F13.6";

	/**
	 * Creates empty lists only; no variables exist until defineVars runs inside readFile or
	 * loadStyle, so the header getters and setters throw on a fresh instance because
	 * _hdrVars.get(0) has no element.
	 */
	public MSMDataHolder( int numpts, int channels ) {

		_titleHeader = new ArrayList();

		_archiveHeader = new ArrayList();

		_stationHeader = new ArrayList();

		_epicenterHeader = new ArrayList();

		_recordHeader = new ArrayList();

		_accelerographHeader = new ArrayList();

		_sensorHeader = new ArrayList();

		_commentHeader = new ArrayList();

		_dataHeader = new ArrayList();

		_hdrVars = new ArrayList(); 
		_unitModes = new ArrayList();
	}

	/**
	 * Same empty state as the two-argument constructor.
	 */
	public MSMDataHolder( ) {

		_titleHeader = new ArrayList();

		_archiveHeader = new ArrayList();

		_stationHeader = new ArrayList();

		_epicenterHeader = new ArrayList();

		_recordHeader = new ArrayList();

		_accelerographHeader = new ArrayList();

		_sensorHeader = new ArrayList();

		_commentHeader = new ArrayList();

		_dataHeader = new ArrayList();

		_hdrVars = new ArrayList();

		_unitModes = new ArrayList();

	}

	/**
	 * Each released slot is set to null, so a second call does nothing and write later prints
	 * those channels as blank columns.
	 */
	public void cleanup( ) {
		// Release all of the TempDataArrays.
		for (int i=0; i<_data.length; i++) 
			if (_data[i] != null) { 
				_data[i].cleanup(); 
				_data[i] = null; 
			}
	}

	/**
	 * Returns the last message stored in errorVal, or null if none has been stored.
	 */
	public String error( ) { return errorVal; }
	
	
	/**
	 * Registers every header field and internal value in _hdrVars and every unit code in
	 * _unitModes, and allocates the two internal tables.
	 */
	private void defineVars( ) {

		// Constants
		_intValue = new int[VAL_NUMINTS];
		_realValue = new double[VAL_NUMREALS];
		//____________________________________________________________________
		// Title Header
		defineHeaderVar("TitleLine1", HDR_TITLE, TYPE_STRING, 2, 1, 80 );
		defineHeaderVar("TitleLine2", HDR_TITLE, TYPE_STRING, 3, 1, 80 );
		defineHeaderVar("TitleLine3", HDR_TITLE, TYPE_STRING, 4, 1, 80 );
		defineHeaderVar("TitleLine4", HDR_TITLE, TYPE_STRING, 5, 1, 80 );

		//____________________________________________________________________
		// Archive Header
		defineHeaderVar("MSMFORMAT", HDR_ARCH, TYPE_STRING, 1, 42, 5 );
		defineHeaderVar("MSMVERSION", HDR_ARCH, TYPE_STRING, 2, 42, 5 );
		defineHeaderVar("FILENAME", HDR_ARCH, TYPE_STRING, 3, 42, 48 );
		defineHeaderVar("FILEDATE", HDR_ARCH, TYPE_STRING, 4, 42, 48 );

		//____________________________________________________________________
		// Station Header
		defineHeaderVar("STATIONNAME", HDR_STATION, TYPE_STRING, 3, 42, 48 );
		defineHeaderVar("STATIONCODE", HDR_STATION, TYPE_STRING, 4, 42, 48 );
		defineHeaderVar("STATIONLOC1", HDR_STATION, TYPE_STRING, 5, 42, 48 );
		defineHeaderVar("STATIONLOC2", HDR_STATION, TYPE_STRING, 6, 42, 48 );
		defineHeaderVar("STATIONLOC3", HDR_STATION, TYPE_STRING, 7, 42, 48 );
		// STALONGITUDE and STALATITUDE are also defined below as internal reals; setHeaderReal
		// writes both copies, while getHeaderReal and getVarType find this text field first.
		defineHeaderVar("STALONGITUDE", HDR_STATION, TYPE_REAL3, 10, 42, 10 );
		defineHeaderVar("STALATITUDE", HDR_STATION, TYPE_REAL3, 11, 42, 10 );
		defineHeaderVar("STAELEVATION", HDR_STATION, TYPE_INTEGER, 12, 42, 10 );
		defineHeaderVar("SOILTYPE1", HDR_STATION, TYPE_STRING, 13, 42, 39 );
		defineHeaderVar("INSTITUTE1", HDR_STATION, TYPE_STRING, 16, 42, 39 );
		defineHeaderVar("INSTITUTE2", HDR_STATION, TYPE_STRING, 17, 42, 39 );

		//____________________________________________________________________
		// Accelerograph Header
		defineHeaderVar("RECORDERMODEL", HDR_ACCEL, TYPE_STRING, 3, 42, 48 );
		// RECORDERSN, TIMEQUALITY, PREEVENTSECS and POSTEVENTSECS likewise exist both as header
		// fields here and as internal values below, so setters update both.
		defineHeaderVar("RECORDERSN", HDR_ACCEL, TYPE_INTEGER, 4, 42, 10 );
		defineHeaderVar("CHANNELCOUNT", HDR_ACCEL, TYPE_INTEGER, 5, 42, 10 );
		defineHeaderVar("CHANNELORIENTATION1", HDR_ACCEL, TYPE_STRING, 6, 42, 48 );
		defineHeaderVar("CHANNELORIENTATION2", HDR_ACCEL, TYPE_STRING, 7, 42, 48 );
		defineHeaderVar("SAMPLERATES1", HDR_ACCEL, TYPE_STRING, 8, 42, 48 );
		defineHeaderVar("SAMPLERATES2", HDR_ACCEL, TYPE_STRING, 9, 42, 48 );
		defineHeaderVar("FULLSCALEVALS1", HDR_ACCEL, TYPE_STRING, 10, 42, 48 );
		defineHeaderVar("FULLSCALEVALS2", HDR_ACCEL, TYPE_STRING, 11, 42, 48 );
		defineHeaderVar("NATFREQ1", HDR_ACCEL, TYPE_STRING, 12, 42, 48 );
		defineHeaderVar("NATFREQ2", HDR_ACCEL, TYPE_STRING, 13, 42, 48 );
		defineHeaderVar("DAMP1", HDR_ACCEL, TYPE_STRING, 14, 42, 48 );
		defineHeaderVar("DAMP2", HDR_ACCEL, TYPE_STRING, 15, 42, 48 );
		defineHeaderVar("INTERVAL1", HDR_ACCEL, TYPE_STRING, 16, 42, 48 );
		defineHeaderVar("INTERVAL2", HDR_ACCEL, TYPE_STRING, 17, 42, 48 );
		defineHeaderVar("THRESHOLD1", HDR_ACCEL, TYPE_STRING, 18, 42, 48 );
		defineHeaderVar("THRESHOLD2", HDR_ACCEL, TYPE_STRING, 19, 42, 48 );
		defineHeaderVar("PREEVENTSECS", HDR_ACCEL, TYPE_REAL1, 20, 42, 20 );
		defineHeaderVar("POSTEVENTSECS", HDR_ACCEL, TYPE_REAL1, 21, 42, 20 );

		//____________________________________________________________________
		// Epicenter Header
		defineHeaderVar("EQDATE", HDR_EPIC, TYPE_STRING, 1, 42, 48 );
		defineHeaderVar("EQTIME", HDR_EPIC, TYPE_STRING, 2, 42, 48 );
		defineHeaderVar("MAGNITUDE", HDR_EPIC, TYPE_REAL2, 3, 42, 5 );
		defineHeaderVar("EPICENTERLAT", HDR_EPIC, TYPE_STRING, 4, 42, 20 );
		defineHeaderVar("EPICENTERLON", HDR_EPIC, TYPE_STRING, 5, 42, 20 );
		defineHeaderVar("HYPODEPTH", HDR_EPIC, TYPE_STRING, 6, 42, 20 );
		defineHeaderVar("HYPOINSTITUTE", HDR_EPIC, TYPE_STRING, 7, 42, 48 );
		defineHeaderVar("HYPOINSTITUTE2", HDR_EPIC, TYPE_STRING, 8, 42, 48 );

		//____________________________________________________________________
		// Record Header
		defineHeaderVar("RECORDSTART", HDR_REC, TYPE_STRING, 3, 42, 48 );
		defineHeaderVar("TIMEQUALITY", HDR_REC, TYPE_INTEGER, 4, 42, 10 );
		defineHeaderVar("TOTALDUR1", HDR_REC, TYPE_STRING, 5, 42, 48 );
		defineHeaderVar("TOTALDUR2", HDR_REC, TYPE_STRING, 6, 42, 48 );
		defineHeaderVar("TOTALSAMPLES1", HDR_REC, TYPE_STRING, 7, 42, 48 );
		defineHeaderVar("TOTALSAMPLES2", HDR_REC, TYPE_STRING, 8, 42, 48 );
		defineHeaderVar("PEAKACCEL1", HDR_REC, TYPE_STRING, 9, 42, 48 );
		defineHeaderVar("PEAKSAMPLE1", HDR_REC, TYPE_STRING, 10, 42, 48 );
		defineHeaderVar("PEAKACCEL2", HDR_REC, TYPE_STRING, 11, 42, 48 );
		defineHeaderVar("PEAKSAMPLE2", HDR_REC, TYPE_STRING, 12, 42, 48 );
		// UNITS is eight columns wide, enough for the longest name setScaling writes (cm/sec^2);
		// DATAFORMAT is nine wide, enough for 6F9.3.
		defineHeaderVar("UNITS", HDR_REC, TYPE_STRING, 13, 42, 8 );
		defineHeaderVar("DECIMATIONFACTOR", HDR_REC, TYPE_INTEGER, 14,  42, 5 );
		defineHeaderVar("DATAFORMAT", HDR_REC, TYPE_STRING, 15, 42, 9 );

		//____________________________________________________________________
		// Sensor Header
		defineHeaderVar("ACCELCOMMENT1", HDR_SENSOR, TYPE_STRING, 1, 42, 90 );
		defineHeaderVar("ACCELCOMMENT2", HDR_SENSOR, TYPE_STRING, 2, 42, 90 );
		defineHeaderVar("ACCELCOMMENT3", HDR_SENSOR, TYPE_STRING, 3, 42, 90 );

		//____________________________________________________________________
		// Comment Header
		defineHeaderVar("COMMENT1", HDR_COMMENT, TYPE_STRING, 1, 42, 90 );
		defineHeaderVar("COMMENT2", HDR_COMMENT, TYPE_STRING, 2, 42, 90 );
		defineHeaderVar("COMMENT3", HDR_COMMENT, TYPE_STRING, 3, 42, 90 );
		defineHeaderVar("COMMENT4", HDR_COMMENT, TYPE_STRING, 4, 42, 90 );
		defineHeaderVar("COMMENT5", HDR_COMMENT, TYPE_STRING, 5, 42, 90 );
		defineHeaderVar("COMMENT6", HDR_COMMENT, TYPE_STRING, 6, 42, 90 );
		defineHeaderVar("COMMENT7", HDR_COMMENT, TYPE_STRING, 7, 42, 90 );
		defineHeaderVar("COMMENT8", HDR_COMMENT, TYPE_STRING, 8, 42, 90 );
		defineHeaderVar("COMMENT9", HDR_COMMENT, TYPE_STRING, 9, 42, 90 );
		defineHeaderVar("COMMENT10", HDR_COMMENT, TYPE_STRING, 10, 42, 90 );


		//========================================================================
		// Integers
		//========================================================================
		defineValue( "PROCESSINGSTAGE", VAL_INTEGER, 1 );
		defineValue( "PHYSDATATYPE4", VAL_INTEGER, 2 );
		defineValue( "UNITCODE", VAL_INTEGER, 3 );
		defineValue( "TRIGGERTYPE", VAL_INTEGER, 5 );
		defineValue( "RECORDERTYPE", VAL_INTEGER, 30 );
		defineValue( "RECORDINGMEDIUM", VAL_INTEGER, 31 );
		defineValue( "RECORDERSN", VAL_INTEGER, 32 );
		defineValue( "RECORDERBITS", VAL_INTEGER, 35 );
		defineValue( "EFFECTIVEBITS", VAL_INTEGER, 36 );
		defineValue( "TRIGGERNUMBER", VAL_INTEGER, 38 );
		defineValue( "STARTYEAR", VAL_INTEGER, 40 );
		defineValue( "STARTJULIANDAY", VAL_INTEGER, 41 );
		defineValue( "STARTMONTH", VAL_INTEGER, 42 );
		defineValue( "STARTDAYOFMONTH", VAL_INTEGER, 43 );
		defineValue( "STARTHOUR", VAL_INTEGER, 44 );
		defineValue( "STARTMINUTE", VAL_INTEGER, 45 );
		defineValue( "TIMEQUALITY", VAL_INTEGER, 46 );
		defineValue( "TIMESOURCE", VAL_INTEGER, 47 );
		defineValue( "SENSORTYPEI", VAL_INTEGER, 52 );
		defineValue( "SENSORSN", VAL_INTEGER, 53 );
		defineValue( "SENSORAZIMUTH", VAL_INTEGER, 54 );

		//========================================================================
		// Reals
		//========================================================================
		defineValue( "STALATITUDE", VAL_REAL, 1 );
		defineValue( "STALONGITUDE", VAL_REAL, 2 );
		defineValue( "STAELEVATION", VAL_REAL, 3 );
		defineValue( "RECORDERLSB", VAL_REAL, 22 );
		defineValue( "RECORDERFULLSCALE", VAL_REAL, 23 );
		defineValue( "PREEVENTSECS", VAL_REAL, 24 );
		defineValue( "POSTEVENTSECS", VAL_REAL, 25 );
		defineValue( "STARTSECOND", VAL_REAL, 30 );
		defineValue( "UTCOFFSET", VAL_REAL, 32 );
		defineValue( "SAMPLEINTERVAL", VAL_REAL, 34 );
		defineValue( "V1MEAN", VAL_REAL, 36 );
		defineValue( "SENSORNATFREQ", VAL_REAL, 40 );
		defineValue( "SENSORDAMPING", VAL_REAL, 41 );
		defineValue( "SENSORSENS", VAL_REAL, 42 );
		defineValue( "SENSORFSINV", VAL_REAL, 43 );
		defineValue( "SENSORFSING", VAL_REAL, 44 );
		defineValue( "SENSORGAIN", VAL_REAL, 47 );
		defineValue( "SENSOROFFSETN", VAL_REAL, 50 );
		defineValue( "SENSOROFFSETE", VAL_REAL, 51 );
		defineValue( "SENSOROFFSETV", VAL_REAL, 52 );
		defineValue( "SAMPLEINTERVALMS", VAL_REAL, 62 );
		defineValue( "SERIESLENGTH", VAL_REAL, 63 );
		defineValue( "SERIESMAXVAL", VAL_REAL, 64 );
		defineValue( "SERIESMAXTIME", VAL_REAL, 65 );
		defineValue( "SERIESAVERAGE", VAL_REAL, 66 );
		defineValue( "V1GFACTOR", VAL_REAL, 88 );

		//========================================================================
		// Unit Modes
		//========================================================================
		new unitMode( 50, 0, "Raw acceleration counts", "raw accel.   pts", "counts" );
		new unitMode( 51, 1, "Uncorrected Acceleration", "acceleration pts", "volts" );
		new unitMode( 52, 1, "Uncorrected Acceleration", "acceleration pts", "mvolts" );
		new unitMode( 2, 1, "Uncorrected Acceleration", "acceleration pts", "g" );
		new unitMode( 11, 1, "Uncorrected Acceleration", "acceleration pts", "mg" );
		new unitMode( 12, 1, "Uncorrected Acceleration", "acceleration pts", "ug" );
		new unitMode( 4, 1, "Uncorrected Acceleration", "acceleration pts", "cm/sec2" );
		new unitMode( 7, 1, "Uncorrected Acceleration", "acceleration pts", "in/sec2" );
		new unitMode( 10, 1, "Uncorrected Acceleration", "acceleration pts", "gal" );
	}

	/**
	 * Runs after the style file has filled the sections, so the archive section needs at least two
	 * lines, and the MSMVERSION field must read 1.0 or an error is stored and false returned. It
	 * then sets the default data format and fills both internal tables with MAX_VALUE; the .set
	 * lines parsed afterwards overwrite those values.
	 */
	private boolean presetVars( ){
		if ( !getHeaderString( "MSMVERSION" ).trim().equals( VAL_VERSION ) ) {
			errorVal = "MSM version does not match";
			return false;
		}

		setHeaderString( "DATAFORMAT", "6F9.3" );
		setHeaderReal( "UNKNOWNR", VAL_UNKNOWN );
		for (int i=0; i<VAL_NUMINTS; i++) _intValue[i] = Integer.MAX_VALUE;
		for (int i=0; i<VAL_NUMREALS; i++) _realValue[i] = Double.MAX_VALUE;
		return true;
	}

	/**
	 * Runs after the .set lines, so the values set here replace anything the style file gave for
	 * these names.
	 */
	private boolean initializeVars( ) {
		setHeaderInteger( "PHYSDATATYPE4", 1 );
		setHeaderInteger( "MSMVERSIONI", (int)(Misc.atof(VAL_VERSION) * 100.00 ) );
		setHeaderInteger( "RECORDINGMEDIUM", 3 );
		return true;
	}

	public String getHeader( ) { return new String(); }

	private void defineHeaderVar( String varname, int varhdr, int vartyp, int hdrline, int hdrix, int varlen ) {
		new headerVar( varname, varhdr, vartyp, hdrline - 1, hdrix - 1, varlen );
	}

	/**
	 * Internal values keep their 0-based slot in the line field and have no column or width; any
	 * type other than VAL_INTEGER or VAL_REAL registers nothing.
	 */
	private void defineValue( String varname, int valtyp, int valid ) {
		if ( valtyp == VAL_INTEGER ) new headerVar( varname, HDR_INTEGER, valtyp, valid - 1, 0, 0 );
		if ( valtyp == VAL_REAL ) new headerVar( varname, HDR_REAL, valtyp, valid - 1, 0, 0 );
	}

	/**
	 * These delegates call the lookup on the first registered headerVar, which scans the whole
	 * shared list; with no variables defined the get(0) call throws.
	 */
	private int getVarType( String varname ) { return ((headerVar)_hdrVars.get( 0 )).getVarType( varname ); }

	/**
	 * Returns the raw fixed-width field with its padding, so callers trim; null if no string
	 * variable has that exact upper-case name.
	 */
	public String getHeaderString( String varname ) { return ((headerVar)_hdrVars.get( 0 )).getString( varname ); }

	public int getHeaderInteger( String varname ) { return ((headerVar)_hdrVars.get( 0 )).getInteger( varname ); }

	public double getHeaderReal( String varname ) { return ((headerVar)_hdrVars.get( 0 )).getReal( varname ); }

	/**
	 * Names INT1 to INT100 write straight into _intValue, e.g. INT5 sets slot 4; any other name,
	 * or an index outside 1 to 100, goes through the named lookup.
	 */
	public void setHeaderInteger( String varname, int value ) {
		boolean varFound = false;
		// Set value if variable is internal.
		if (varname.startsWith("INT")) {
			int varix = Misc.atoi( varname.substring( 3 ) );
			if (varix >= 1 && varix <= VAL_NUMINTS) { _intValue[varix - 1] = value; varFound = true; }
		}
		// Otherwise look it up.
		if (!varFound) ((headerVar)_hdrVars.get( 0 )).setInteger( varname, value );
	}

	/**
	 * Names REAL1 to REAL100 write straight into _realValue, e.g. REAL2 sets slot 1; others go
	 * through the named lookup.
	 */
	public void setHeaderReal( String varname, double value ) {
		boolean varFound = false;
		// Set value if variable is internal.
		if (varname.startsWith("REAL")) {
			int varix = Misc.atoi( varname.substring( 4 ) );
			if (varix >= 1 && varix <= VAL_NUMREALS) { _realValue[varix - 1] = value; varFound = true; }
		}
		// Otherwise look it up.
		if (!varFound) ((headerVar)_hdrVars.get( 0 )).setReal( varname, value );
	}

	/**
	 * Writes into every field with this name, padded or cut to its width.
	 */
	public void setHeaderString( String varname, String value ) { ((headerVar)_hdrVars.get( 0 )).setString( varname, value ); }

	/**
	 * Slot ix is printed as channel ix+1 by write; cleanup later releases and clears it.
	 */
	public void setData( FileBasedTempDataArray d, int ix ) { _data[ix] = d; }

	/**
	 * Builds the file name from the trimmed STATIONCODE field and the GMT calendar fields of the
	 * given epoch seconds, and also writes a readable date string into FILEDATE.
	 */
	public String makeFileName( int seconds, boolean is24 ) {
		// Generate the filename from the station code and the date:
		//   s?-aaaa-mm-ddhhmm-ss
		// where: s?      station code
		//        aaaa    4 digit number
		//        mm      2 digit number (leading zero if necessary)
		//        dd      2 digit number (leading zero if necessary)
		//        hh      2 digit number (leading zero if necessary), 24 hour clock
		//        mm      2 digit number (leading zero if necessary)
		//        ss      2 digit number (leading zero if necessary)
		String weekdayname = "", monthname = "";
		String stationcode = getHeaderString( "STATIONCODE" ).trim();
		// GMT is fixed so the name and FILEDATE do not depend on the host time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// seconds * 1000L is a long product, so second counts near the int limit do not overflow
		// when converted to milliseconds.
		calendar.setTime( new Date( seconds * 1000L ) );
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		switch (calendar.get( Calendar.DAY_OF_WEEK )) {
		case 1: weekdayname = "Sun"; break;
		case 2: weekdayname = "Mon"; break;
		case 3: weekdayname = "Tue"; break;
		case 4: weekdayname = "Wed"; break;
		case 5: weekdayname = "Thu"; break;
		case 6: weekdayname = "Fri"; break;
		case 7: weekdayname = "Sat"; break;
		}
		// Calendar.MONTH is 0-based, hence the +1.
		switch (calendar.get( Calendar.MONTH ) + 1) {
		case 1: monthname = "Jan"; break;
		case 2: monthname = "Feb"; break;
		case 3: monthname = "Mar"; break;
		case 4: monthname = "Apr"; break;
		case 5: monthname = "May"; break;
		case 6: monthname = "Jun"; break;
		case 7: monthname = "Jul"; break;
		case 8: monthname = "Aug"; break;
		case 9: monthname = "Sep"; break;
		case 10: monthname = "Oct"; break;
		case 11: monthname = "Nov"; break;
		case 12: monthname = "Dec"; break;
		}
		String shortname = stationcode + "-" + Misc.itoa( calendar.get( Calendar.YEAR ), 4 );
		String longname = shortname + "-" + Misc.itoa( (calendar.get( Calendar.MONTH ) + 1), 2 ) + "-" + Misc.itoa( calendar.get( Calendar.DAY_OF_MONTH ), 2 );
		// Hour and minute follow the day with no separator, and only the seconds get their own
		// dash.
		String filename = longname + Misc.itoa( calendar.get( Calendar.HOUR_OF_DAY ), 2 ) + Misc.itoa( calendar.get( Calendar.MINUTE ), 2 ) + "-" + Misc.itoa( calendar.get( Calendar.SECOND ), 2 );

		// FILEDATE gets day name, month name, day, hh:mm:ss and year; setString cuts or pads this
		// to the 48-column field.
		setHeaderString( "FILEDATE", weekdayname + " " + monthname + " " + Misc.itoa( calendar.get( Calendar.DAY_OF_MONTH ), 2 ) + " " + Misc.itoa(calendar.get( Calendar.HOUR_OF_DAY ), 2 ) + ":" + Misc.itoa(calendar.get( Calendar.MINUTE ), 2 ) + ":" + Misc.itoa(calendar.get(Calendar.SECOND ), 2) + " " + Misc.itoa(calendar.get( Calendar.YEAR ), 4 ) );
		return filename;
	}

	/**
	 * Rescans the updated string from its start after every replacement, e.g. a-b-c with - and /
	 * gives a/b/c.
	 */
	String strReplace( String original, String find, String replace ) {
		int pos = 0;
		int lenFind = find.length();
		while (pos >= 0) { 
			pos = original.indexOf( find );
			if (pos >= 0) original = original.substring( 0,  pos ) + replace + original.substring( pos + lenFind );
		}
		return original;
	}

	/**
	 * Appends spaces until the string reaches length; a longer string comes back unchanged, never
	 * cut.
	 */
	private String padTo( String newString, int length ) {
		StringBuffer sb = new StringBuffer( newString );
		while (sb.length() < length) sb.append( ' ' ); 
		return sb.toString();
	}

	/**
	 * Walks the file in a fixed order: each value sits a set number of lines after a separator or
	 * a known label, and labels are checked at several points to reject other files. Values are
	 * cut from indices 41 to 89, so such lines must be at least 90 characters, and the rate,
	 * duration and count fields must contain '/'; otherwise a runtime exception escapes, since
	 * only IOException is caught. Returns true after the data rows are read.
	 */
	public boolean readFile( String filename ) {
		// Reads an MSM text file.
		BufferedReader in = null;

		// Defines the variables so the header getters work afterwards; the parse itself fills only
		// two archive lines and one station line.
		defineVars();

		try {
			// Open the file.
			in = new BufferedReader( new FileReader( filename ) );
			// The first line is discarded and the search for the asterisk line starts at the
			// second.
			fileLine = in.readLine();fileLine= in.readLine();


			while(fileLine!=null) {
				// A line of asterisks opens the header; every line before it is skipped by the
				// else branch below.
				if(fileLine.startsWith("***************************")) {
					fileLine= in.readLine();
					paddedLine = padTo(fileLine,90);
					this._archiveHeader.add(paddedLine);
					// The first 40 characters must hold the archive title text, otherwise the file
					// is rejected.
					fieldText = fileLine.substring(0,40).trim();
					if(!fieldText.equals("ARCHIVO ESTANDAR DE ACELERACION")) {
						UserMsg.log("Not an MSM file");
						this.cleanup();
						in.close();
						return false;
					}
					fileLine= in.readLine();
					paddedLine = padTo(fileLine,90);
					this._archiveHeader.add(paddedLine);
					// The version sits at indices 41 to 45 and must equal VAL_VERSION.
					fieldText = fileLine.substring(41,46).trim();
					if(!fieldText.equals(VAL_VERSION)) {
						UserMsg.log("Wrong MSM version");
						this.cleanup();
						in.close();
						return false; }
					// Skip to the next separator; the station name is two lines past it.
					while(!fileLine.startsWith("=====")) {
						fileLine = in.readLine();
					}
					fileLine = in.readLine();
					fileLine = in.readLine();
					paddedLine = padTo(fileLine,90);
					this._stationHeader.add(paddedLine);
					fieldText = fileLine.substring(41,90);
					UserMsg.log("Station name = " + fieldText);

					fileLine = in.readLine();
					// The station code line must carry its label in the first 35 characters.
					fieldText= fileLine.substring(0,35).trim();
					if(!fieldText.equals("CLAVE DE LA ESTACION")) {
						UserMsg.log("Not an MSM file");
						this.cleanup();
						in.close();
						return false; }
					fieldText = fileLine.substring(41,90).trim();
					UserMsg.log("Station code = " + fieldText);
					this.recorderName = fieldText;
					// Skip past the station block; the recorder model is two lines after the
					// separator, followed by serial number and channel count on consecutive lines.
					while(!fileLine.startsWith("=======")) {
						fileLine = in.readLine();
					}
					fileLine = in.readLine();
					fileLine = in.readLine();
					fieldText= fileLine.substring(41,90).trim();
					UserMsg.log("recorder model = " + fieldText);
					String instrument = fieldText;
					fileLine=in.readLine();
					fieldText = fileLine.substring(41,90).trim();
					UserMsg.log("Recorder sn = " + fieldText);
					recorderSN = Misc.atoi(fieldText);
					fileLine = in.readLine();
					fieldText= fileLine.substring(41,90).trim();
					UserMsg.log("Number of channels = " + fieldText);
					chcount = Misc.atoi(fieldText);
					// Three more reads land on the sample-rate line; only the number before the
					// first '/' is kept.
					for(int i = 0; i < 3; i++) {
						fileLine = in.readLine();
					}
					fieldText = fileLine.substring(41,90).trim();
					fieldText=fieldText.substring(0,fieldText.indexOf("/"));
					this.spsfromfile = Misc.atoi(fieldText);
					UserMsg.log("SPS FOR THESE CHANNELS = "+ spsfromfile);
					// Skip two separators; the record start sits two lines after the second.
					while(!fileLine.startsWith("========")) {
						fileLine = in.readLine();
					}
					fileLine = in.readLine();
					while(!fileLine.startsWith("========")) {
						fileLine = in.readLine();
					}
					fileLine = in.readLine();
					fileLine = in.readLine();
					fieldText = fileLine.substring(41,90).trim();
					recstart = fieldText;
					// Two lines on, the duration line must carry its label; the number before '/'
					// becomes evtdur.
					for(int i = 0; i < 2; i++) {
						fileLine = in.readLine();
					}
					fieldText = fileLine.substring(0,35).trim();
					if(!fieldText.equals("DURACION DEL REGISTRO (s), C1-C6")) {
						UserMsg.log("NOT AN MSM FILE!");
						this.cleanup();
						in.close();
						return false; }
					fieldText = fileLine.substring(41,90).trim();
					fieldText  =fieldText.substring(0,fieldText.indexOf("/"));
					this.evtdur = Misc.atoi(fieldText);
					UserMsg.log("event duration = " + evtdur) ;
					// The sample count is two lines below the duration line, again the number
					// before '/'.
					fileLine = in.readLine();
					fileLine = in.readLine();
					fieldText = fileLine.substring(41,90).trim();
					fieldText= fieldText.substring(0,fieldText.indexOf("/"));
					this.smplcnt = Misc.atoi(fieldText);
					UserMsg.log("Sample count = " +smplcnt);
					// Six lines below, the units line must carry its label.
					for(int i = 0; i < 6; i++) {
						fileLine = in.readLine();
					}
					fieldText = fileLine.substring(0,35).trim();
					UserMsg.log("current line = "+fieldText);
					if(!fieldText.equals("UNIDADES DE LOS DATOS")) {
						UserMsg.log("NOT AN MSM FILE!");
						this.cleanup();
						in.close();
						return false;
					}
					unitsfromfile = fileLine.substring(41,90).trim();
					UserMsg.log("Units from file = " + unitsfromfile);
					// The data format is two lines below the units.
					fileLine = in.readLine();
					fileLine = in.readLine();
					dataformatfromfile = fileLine.substring(41,90).trim();
					UserMsg.log("data format from file = " + dataformatfromfile);
					while(!fileLine.startsWith("=====")) {
						fileLine = in.readLine();
					}
					fileLine = in.readLine();
					while(!fileLine.startsWith("=====")) {
						fileLine = in.readLine();
					}
					fileLine = in.readLine();
					while(!fileLine.startsWith("=====")) {
						fileLine = in.readLine();
					}
					// Past three more separators, six heading lines are skipped; the next read in
					// the data loop is the first data row.
					for(int i = 0; i < 6; i++) {
						fileLine = in.readLine();
					}
					// Parse the Fortran-style data format, e.g. 6F9.3 or 10I8.
					String dataFormat = dataformatfromfile;
					int places = Misc.atoi(dataFormat.substring(dataFormat.indexOf('.')+1));
					int elength = Misc.atoi(dataFormat.substring(dataFormat.indexOf('F')+1))+1;
					int llength = Misc.atoi(dataFormat.substring(1));




					// For 10I8: elength = 8 + 1 = 9, llength = 10, places = 0; the letter must not
					// be the first character, since both checks need an index above 0.
					if(dataFormat.indexOf('I') >0) {
						elength = Misc.atoi(dataFormat.substring(dataFormat.indexOf('I')+1))+1;
						llength = Misc.atoi(dataFormat.substring(0,dataFormat.indexOf("I")));
						places = 0;
					}
					// For 6F9.3: llength 6, places 3, and elength one more than the width after F.
					if(dataFormat.indexOf('F') > 0) {
						elength = Misc.atoi(dataFormat.substring(dataFormat.indexOf('F')+1))+1;
						places = Misc.atoi(dataFormat.substring(dataFormat.indexOf('.')+1));
						llength = Misc.atoi(dataFormat.substring(0,dataFormat.indexOf("F")));
					}

					UserMsg.log("llength = " + llength + "\n" + "places = " + places+ "\n" + "elength = " + elength);
					// Guards the allocation and the loops: 1 to 12 channels, 0 to RAMSAMPLES rows,
					// at least one column per line; a rejected file is logged and closed.
					if(chcount < 1 || chcount > 12 || smplcnt < 0 || smplcnt > RAMSAMPLES || llength < 1) {
						UserMsg.log("Invalid channel count, sample count or data format");
						this.cleanup();
						in.close();
						return false;
					}
					// Always 12 channel rows, so channels above chcount stay 0.0.
					datas = new double [12][smplcnt];
					// Channels come in blocks of llength columns, each block holding smplcnt rows,
					// and lastcol stops at chcount; with 6F9.3 and 8 channels the first block
					// fills channels 1 to 6 and the second channels 7 and 8.
					for(int i = 1; i <= chcount; i=i+llength) {
						int lastcol = Math.min(i+llength,chcount+1); 

						for(int r = 0; r < smplcnt; r++) {
							fileLine = in.readLine();
							int stringOffset = 0;
								for(int c = i; c < lastcol; c++) {

									// Each value takes elength characters from the start of the
									// row, so every row must be at least (lastcol - i) * elength
									// characters long.
									datas[c-1][r] = Misc.atod(fileLine.substring(stringOffset,stringOffset+elength));
									stringOffset = stringOffset + elength;
								}
						}
						// When another block follows, four heading lines separate it from this
						// one.
						if(i+llength<=chcount) {
							for(int a = 0; a < 4; a++) {
								fileLine = in.readLine();
							}}

					}
					// Releases the _data channel arrays; the parsed samples stay in datas.
					this.cleanup();
					in.close();
					return true; }


				else {
					fileLine= in.readLine();}

			}
			// Reached only when the file ends before any asterisk line.
			return false;
		} catch (IOException e) {
			UserMsg.log("failed to read file");
			return false;
		}
	}

	private String getSubstring( String original, int start, int end ) { return original.substring( start - 1, end - 1 );	}

	/**
	 * Writes the header lists, then a heading block, then the channel data in blocks of llength
	 * columns per line, each value right-aligned in elength characters with the format's decimal
	 * places. Returns false and stores a message on an I/O error.
	 */
	public boolean write( BufferedWriter out ) {
		// Write an MSM file.
		boolean writeOK = true;
		String chcountstring = getHeaderString("CHANNELCOUNT");
		int xindex = 0;
		
		int i, c, lastcol;
		StringBuffer sb = new StringBuffer();
		String s = "";
		DecimalFormat dformat;
		// Scaling runs before the header loops, so the UNITS and series values it sets are part of
		// the header text written below.
		if ( _data != null ) setScaling();

		try {
			// Write header.
			for (i=0; i<_titleHeader.size(); i++) {
				out.write( (String)_titleHeader.get( i ) );
				out.newLine();
			}
			for (i=0; i<_archiveHeader.size(); i++) {
				out.write( (String)_archiveHeader.get( i ) );
				out.newLine();
			}
			for (i=0; i<_stationHeader.size(); i++) {
				out.write( (String)_stationHeader.get( i ) );
				out.newLine();
			}

			for (i=0; i<_accelerographHeader.size(); i++) {
				out.write( (String)_accelerographHeader.get( i ) );
				out.newLine();
			}
			for (i=0; i<_epicenterHeader.size(); i++) {
				out.write( (String)_epicenterHeader.get( i ) );
				out.newLine();
			}
			for (i=0; i<_recordHeader.size(); i++) {
				out.write( (String)_recordHeader.get( i ) );
				out.newLine();
			}
			for (i=0; i<_sensorHeader.size(); i++) {
				out.write( (String)_sensorHeader.get( i ) );
				out.newLine();
			}
			for (i=0; i<_commentHeader.size(); i++) {
				out.write( (String)_commentHeader.get( i ) );
				out.newLine();
			}
			for (i=0; i<_dataHeader.size(); i++) {
				out.write( (String)_dataHeader.get( i ) );
				out.newLine();
			}
			DecimalFormat df = new DecimalFormat();
			// Parse the Fortran-style data format, e.g. 6F9.3 or 10I8.
			String dataFormat = getHeaderString("DATAFORMAT");
			int places = Misc.atoi(dataFormat.substring(dataFormat.indexOf('.')+1));
			int elength = Misc.atoi(dataFormat.substring(dataFormat.indexOf('F')+1))+1;
			int llength = Misc.atoi(dataFormat.substring(1));


			

			if(dataFormat.indexOf('I') >0) {
				elength = Misc.atoi(dataFormat.substring(dataFormat.indexOf('I')+1))+1;
				llength = Misc.atoi(dataFormat.substring(0,dataFormat.indexOf("I")));
				places = 0;
			}
			if(dataFormat.indexOf('F') > 0) {
				elength = Misc.atoi(dataFormat.substring(dataFormat.indexOf('F')+1))+1;
			     places = Misc.atoi(dataFormat.substring(dataFormat.indexOf('.')+1));	
			     llength = Misc.atoi(dataFormat.substring(0,dataFormat.indexOf("F")));
			}
			
			// Fixed places with no grouping, so 1234.5 with 3 places prints 1234.500 rather than
			// 1,234.500; the decimal separator follows the default locale.
			dformat = new DecimalFormat();
			dformat.setMinimumFractionDigits(places);
			dformat.setMaximumFractionDigits(places);
			dformat.setGroupingUsed(false);
		
			
			sb.setLength(0);
			int a;
			String chnum;
			String topascii = "";
			String bottomascii="";
			// Column header: separator line, channel names, blank line, separator line.
			for(xindex = 1; xindex<=4;xindex++) {
					if(xindex == 1) {
						for(a = 1;a<=llength;a++) {
							topascii = "+";
							while(topascii.length()<elength) {
								topascii = "-"+topascii;
							}
							sb.append(topascii);
						}
						 out.write(sb.toString());
						 out.newLine();
						 sb.setLength(0);
					}
					if(xindex==2) {
						for (a = 1;a<=llength;a++) {
							
							// Labels for column positions 1 to llength, right-aligned in elength
							// characters.
							chnum = "CANAL-"+chnums[a-1];					
							while(chnum.length()<elength) {
								chnum = " "+chnum;}
							sb.append(chnum);}
						out.write(sb.toString());
						out.newLine();
						sb.setLength(0);
					}
					if(xindex==3) {
						
						
						out.newLine();
						sb.setLength(0);
					}
					if(xindex==4) {
						for(a = 1;a<=llength;a++) {
							bottomascii ="+";
							while(bottomascii.length()<elength) {
								bottomascii="-"+bottomascii;
							}
							sb.append(bottomascii);
						}
						out.write(sb.toString());
						out.newLine();
						sb.setLength(0);
					}
			}
			
			
				if(_data!= null) {
					// i is the first channel of each block: with llength 6 the blocks start at
					// channels 1 and 7, and lastcol never exceeds 13, so only slots 0 to 11 are
					// printed.
					for(i =1; i <_data.length; i=i+llength) {
						lastcol = Math.min(i+llength, _data.length);
						// A block is written only if it starts at or below numchannels, but each
						// of its rows has a cell for every column of the block, even past
						// numchannels.
						if(i<=this.numchannels) {
							for(int r = 0; r<this._samplecount;r++) {
								for(c = i; c < lastcol;c++) {
									if(this._data[c-1]!= null) {
										// Each sample is multiplied by _dataScale, formatted and
										// left-padded to elength; a longer string is not cut and
										// widens its row.
										s = dformat.format(this._data[c-1].get(r)*this._dataScale);
										while(s.length()<elength) {
											s= " "+ s;}}
									else {
										// A null channel prints as elength spaces so the other
										// columns keep their positions.
										if(this._data[c-1] == null) {
											s="";
											while(s.length()<elength) {
												s=" "+s;
											}}
									}
									sb.append(s);
								}

								out.write(sb.toString());
								out.newLine();

									
										
								sb.setLength(0);
								
							}
						}
						
						// If another block follows, its heading is written: dashes, labels for the
						// next llength channels, a blank line, dashes.
						if((i+llength)<=this.numchannels) {
							
							sb.setLength(0);
							for(a = 1;a<=llength;a++) {
								topascii = "+";
								while(topascii.length()<elength) {
									topascii = "-"+topascii;
								}
								sb.append(topascii);
							}
							 out.write(sb.toString());
							 out.newLine();
							 sb.setLength(0);
							 for (a = 1;a<=llength;a++) {
								 int cchannel = llength+i+(a-1);
								 // Labels stop at channel 12, the last entry of chnums.
								 if(cchannel<13) {
								 chnum = "CANAL-"+chnums[llength+i+(a-1)-1];
								 while(chnum.length()<elength) {
										chnum = " "+chnum;}
								 sb.append(chnum);}
							 }
							 out.write(sb.toString());
								out.newLine();
								out.newLine();
								sb.setLength(0);
								
								 for(a = 1;a<=llength;a++) {
										bottomascii ="+";
										while(bottomascii.length()<elength) {
											bottomascii="-"+bottomascii;
										}
										sb.append(bottomascii);
									}
								out.write(sb.toString());
								out.newLine();
								sb.setLength(0);
						}
						
					
					}
				}
			
			// Cleared at the end of each write.
			this.scndchncol = false;

		} catch (IOException e) {
			errorVal = "IO Exception in write()";
			writeOK = false;
		}

		return writeOK;
	}

	public boolean write_data( BufferedWriter out ) {
		boolean writeOK = true;


		return writeOK;
	}


	/**
	 * Lines after a dot header go to that section's list padded to 90 characters, and .set lines
	 * are kept for later. After reading, presetVars checks the version and sets defaults, the .set
	 * lines assign variables, initializeVars applies fixed values and setUnits derives the
	 * processing stage; this order decides which value wins.
	 */
	public boolean loadStyle( String filename ) {
		// Load the style. The style file specifies the format of the header.
		BufferedReader in = null;

		int linecount = 0;
		String line;
		defineVars();
		ArrayList sLines = new ArrayList();

		try {
			// Open the file.
			in = new BufferedReader( new FileReader( filename ) );
			// Data before the first section header is an error reported with its line number.
			int section = HDR_UNKNOWN;
			// Read the style file.
			while (true) {
				line = in.readLine();
				if (line == null) break;
				// Counts every line, comments included, so the error message points at the real
				// file line.
				++linecount;

				// Ignore comments.
				if ( line.startsWith( ";" ) || line.startsWith( "12345" ) ) continue;

				// Look for section headers.
				if ( line.startsWith( "." ) ) {
					String lowerLine = line.toLowerCase();	// Allow mixed case headers.
					// An unrecognised dot line leaves the section unchanged and is dropped.
					if ( lowerLine.startsWith( ".titleheader" ) ) section = HDR_TITLE;
					if ( lowerLine.startsWith( ".archiveheader" ) ) section = HDR_ARCH;
					if ( lowerLine.startsWith( ".stationheader" ) ) section = HDR_STATION;
					if ( lowerLine.startsWith( ".accelerographheader" ) ) section = HDR_ACCEL;
					if ( lowerLine.startsWith( ".epicenterheader" ) ) section = HDR_EPIC;
					if ( lowerLine.startsWith( ".recordheader" ) ) section = HDR_REC;
					if ( lowerLine.startsWith( ".sensorheader" ) ) section = HDR_SENSOR;
					if ( lowerLine.startsWith( ".commentheader" ) ) section = HDR_COMMENT;
					if ( lowerLine.startsWith( ".dataheader" ) ) section = HDR_DATA;
					// .set lines are only collected here; they are applied after presetVars.
					if ( lowerLine.startsWith( ".set" ) ) sLines.add( line );
					continue;
				}

				switch (section) {
				case HDR_UNKNOWN:
					errorVal = "Unexpected data at line " + linecount;
					return false;
				case HDR_TITLE:
					// Padding to 90 lets the fixed-column header variables that end by column 90
					// be read and spliced without running past the line.
					line = padTo( line, 90 );
					_titleHeader.add( line );
					break;
				case HDR_ARCH:
					line = padTo( line, 90 );
					_archiveHeader.add( line );
					break;
				case HDR_STATION:
					line = padTo( line, 90 );
					_stationHeader.add( line );
					break;
				case HDR_SENSOR:
					line = padTo( line, 90 );
					_sensorHeader.add( line );
					break;
				case HDR_EPIC:
					line = padTo( line, 90 );
					_epicenterHeader.add( line );
					break;
				case HDR_REC:
					line = padTo( line, 90 );
					_recordHeader.add( line );
					break;
				case HDR_ACCEL:
					line = padTo( line, 90 );
					_accelerographHeader.add( line );
					break;
				case HDR_COMMENT:
					line = padTo( line, 90 );
					_commentHeader.add( line );
					break;
				case HDR_DATA:
					line = padTo( line, 90 );
					_dataHeader.add( line );
					break;
				}
			}
		} catch (IOException e) {
			errorVal = "I/O Exception in loadStyle()";
			return false;
		}

		// Set presets.
		if ( !presetVars( ) ) return false;

		// Parse any .set lines.
		int ii, tc;
		String sLine;
		String setValue;
		StringTokenizer st;
		int sCount = sLines.size();
		String setType;
		// Each line has the form .set NAME value; lines with fewer than three tokens are skipped,
		// and the name is upper-cased to match the stored names.
		for (ii=0; ii<sCount; ii++) {
			// Skip .set, then read the variable name and its value.
			sLine = (String)sLines.get( ii );
			st = new StringTokenizer( sLine );
			if ( st.countTokens() < 3 ) continue;
			st.nextToken();
			setType = st.nextToken().toUpperCase();
			// INTn and REALn names with n above 0 are skipped, so a style file cannot write raw
			// table slots.
			if (setType.startsWith( "INT" ) && Misc.atoi( setType.substring( 3 ) ) > 0) continue;
			if (setType.startsWith( "REAL" ) && Misc.atoi( setType.substring( 4 ) ) > 0) continue;

			// The type of the first variable with this name decides the parse; undefined names are
			// ignored.
			tc = getVarType( setType );
			switch (tc) {
			case TYPE_UNKNOWN:
				continue;
			case TYPE_INTEGER:
				setHeaderInteger( setType, Misc.atoi( st.nextToken() ) );
				break;
			case TYPE_STRING:
				// For strings the value is everything after the second space, so inner spaces
				// survive: .set STATIONNAME Main Hall sets Main Hall.
				setValue = sLine.substring( sLine.indexOf( ' ' ) + 1 );
				setHeaderString( setType, setValue.substring( setValue.indexOf( ' ' ) + 1 ) );
				break;
			case TYPE_REAL1:
			case TYPE_REAL2:
			case TYPE_REAL3:
			case TYPE_REAL4:
			// VAL_REAL and VAL_INTEGER types come from defineValue entries.
			case VAL_REAL:
				setHeaderReal( setType, Misc.atod( st.nextToken() ) );
				break;
			case VAL_INTEGER:
				setHeaderInteger( setType, Misc.atoi( st.nextToken() ) );
				break;
			}
		}

		// Set initial values of header vars.
		if ( !initializeVars( ) ) return false;

		// Set the units and processing stage.
		setUnits();
		
		return true;
	}

	/**
	 * Picks the counts-to-units factor for UNITCODE and writes the unit name into UNITS, then
	 * scans the channels for the largest raw sample and a running sum. maxsample is the largest
	 * positive count for RECORDERBITS, e.g. 24 bits gives 2^23 - 1 = 8388607; with SENSORFSING 2.0
	 * and code 4 one count is 2 * 980.665 / 8388607, about 0.000234 cm/sec^2.
	 */
	private void setScaling() {
		// Set the data scale and units for the unit code.
		int unitcode = getHeaderInteger( "UNITCODE" );
		double maxsample = Math.pow( 2.0, getHeaderInteger( "RECORDERBITS" ) - 1 ) - 1.0;

		switch (unitcode) {
		case 2:		// g
			_dataScale = getHeaderReal( "SENSORFSING" ) / maxsample;
			setHeaderString( "UNITS", "g" );
			break;
		case 4:		// cm / second^2
			_dataScale = getHeaderReal( "SENSORFSING" ) * 980.665 / maxsample;
			setHeaderString( "UNITS", "cm/sec^2" );
			break;
		case 7:		// inches / second^2
			_dataScale = getHeaderReal( "SENSORFSING" ) * 386.08858267716533 / maxsample;
			setHeaderString( "UNITS", "in/sec^2" );
			break;
		case 10:		// GALs
			_dataScale = getHeaderReal( "SENSORFSING" ) * 981.0 / maxsample;
			setHeaderString( "UNITS", "Gal" );
			break;
		case 11:		// milli-g
			_dataScale = getHeaderReal( "SENSORFSING" ) * 1000.0 / maxsample;
			setHeaderString( "UNITS", "mg" );
			break;
		case 12:		// micro-g
			_dataScale = getHeaderReal( "SENSORFSING" ) * 1000000.0 / maxsample;
			setHeaderString( "UNITS", "ug" );
			break;
		case 50:	// Raw uncorrected counts.
			// Raw counts are written unscaled.
			_dataScale = 1.0;
			setHeaderString( "UNITS", "Counts" );
			break;
		case 51:	// Volts
			// Volts and millivolts scale from RECORDERFULLSCALE instead of SENSORFSING.
			_dataScale = getHeaderReal( "RECORDERFULLSCALE" ) / maxsample;
			setHeaderString( "UNITS", "Volts" );
			break;
		case 52:	// mVolts
			_dataScale = getHeaderReal( "RECORDERFULLSCALE" ) * 1000.0 / maxsample;
			setHeaderString( "UNITS", "mVolts" );
			break;
		// Any other code is treated as Gal; the local unitcode becomes 10 so the series values
		// below are still stored.
		default:
			// Default to Gals.
			unitcode = 10;		// GALs
			_dataScale = getHeaderReal( "SENSORFSING" ) * 981.0 / maxsample;
			setHeaderString( "UNITS", "Gal" );
			setUnits();
		}

		// Create a display string for the maximum value in G.
		double maxval = Integer.MIN_VALUE;
		double averageval = 0.0;
		int maxix = 0;
		for (int i=0; i<_samplecount; i++) {
			for (int c=0; c<_data.length; c++) {
				if (_data[c] != null) {
					double sample = _data[c].get( i );
					averageval += sample;
					if (sample > maxval) {
						maxval = sample;
						maxix = i;
					}
				}
			}
		}
		// The sum over all non-null channels is divided by _samplecount; with zero samples this is
		// 0.0 / 0, which gives NaN.
		averageval = averageval / _samplecount;
		DecimalFormat format = new DecimalFormat();
		format.setMinimumFractionDigits( 3 );
		format.setMaximumFractionDigits( 3 );
		format.setGroupingUsed( false );

		String maxstring = format.format( maxval / maxsample * getHeaderReal( "SENSORFSING" ) ) + " g";

		// Code 50 leaves these values as they were; the others store the interval in milliseconds
		// (0.01 s gives 10) and the scaled maximum and average.
		if (unitcode != 50) {
			setHeaderReal( "SAMPLEINTERVALMS", getHeaderReal( "SAMPLEINTERVAL" ) * 1000.0 );
			setHeaderReal( "SERIESMAXVAL", maxval * _dataScale );
			setHeaderReal( "SERIESAVERAGE", averageval * _dataScale );
		}
	}

	/**
	 * Copies the processing stage of the table entry whose code equals UNITCODE into
	 * PROCESSINGSTAGE, e.g. 50 gives 0 and 4 gives 1; with no match the stage is left as it was.
	 */
	private void setUnits() {
		// Set the processing stage for the units code.

		int ii;
		int unitcode = getHeaderInteger( "UNITCODE" );

		unitMode um;
		int modeCount = _unitModes.size(); 
		for (ii=0; ii<modeCount; ii++) {
			um = (unitMode)_unitModes.get( ii );
			if (um._unitcode == unitcode) {
				setHeaderInteger( "PROCESSINGSTAGE", um._procstage );
			}
		}
	}

	/**
	 * One named variable: for header fields its section, 0-based line and column, and width; for
	 * internal values its 0-based table slot, kept in _hdrline. The lookup methods scan the whole
	 * outer _hdrVars list by exact name and ignore their own fields, so any instance can serve as
	 * the receiver.
	 */
	private class headerVar {

		// ---------- Instance Variables ----------

		String _varname;
		int _varhdr;
		int _vartyp;
		int _hdrline;
		int _hdrix;
		int _varlen;

		public headerVar( String varname, int varhdr, int vartyp, int hdrline, int hdrix, int varlen ) {
			// Names are upper-cased here but lookups compare exactly, so callers must pass
			// upper-case names.
			_varname = varname.toUpperCase();
			_varhdr = varhdr;
			_vartyp = vartyp;
			_hdrline = hdrline;
			_hdrix = hdrix;
			_varlen = varlen;
			_hdrVars.add( this );
		}

		// Looks up a variable's type by name.
		public int getVarType( String varName ) {
			// The first match wins, so for a name defined twice the earlier definition's type is
			// returned; TYPE_UNKNOWN when absent.
			int i, varCount = _hdrVars.size();
		    headerVar varObj;
		    for ( i = 0; i < varCount; i++ ) {
		      varObj = (headerVar)_hdrVars.get( i );
		      if ( varObj._varname.equals( varName ) ) return varObj._vartyp;
		    }
		    return TYPE_UNKNOWN;
		}

		// Looks up a string variable's value by name.
		public String getString( String varName ) {
			int i, varCount = _hdrVars.size();
		    headerVar varObj;
		    for ( i = 0; i < varCount; i++ ) {
		      varObj = (headerVar)_hdrVars.get( i );
		      // Only TYPE_STRING entries match; e.g. STATIONCODE is cut from station line index 3,
		      // characters 41 to 88.
		      if ( varObj._varname.equals( varName ) && varObj._vartyp == TYPE_STRING ) return ((String)getHeaderByType(varObj._varhdr).get( varObj._hdrline )).substring( varObj._hdrix, varObj._hdrix + varObj._varlen );
		    }
		    return null;
		}

		/**
		 * Returns the first entry that fits: a TYPE_INTEGER field parsed from its line text or a
		 * VAL_INTEGER table slot; 0 when nothing matches.
		 */
		public int getInteger( String varName ) {
			int i, varCount = _hdrVars.size();
		    headerVar varObj;
		    for ( i = 0; i < varCount; i++ ) {
		      varObj = (headerVar)_hdrVars.get( i );
		      if ( varObj._varname.equals( varName ) ) { 
		    	  if ( varObj._vartyp == TYPE_INTEGER ) return Misc.atoi( ((String)getHeaderByType(varObj._varhdr).get( varObj._hdrline )).substring( varObj._hdrix, varObj._hdrix + varObj._varlen ) );
		    	  if ( varObj._vartyp == VAL_INTEGER ) return _intValue[varObj._hdrline];
		      }
		    }
		    return 0;
		}

		/**
		 * Reads TYPE_REAL fields from their line text and VAL_REAL values from _realValue; 0.0
		 * when no real variable has the name.
		 */
		public double getReal( String varName ) {
			int i, varCount = _hdrVars.size();
		    headerVar varObj;
		    for ( i = 0; i < varCount; i++ ) {
		      varObj = (headerVar)_hdrVars.get( i );
		      if ( varObj._varname.equals( varName ) ) switch (varObj._vartyp) {
		      case TYPE_REAL1:
		      case TYPE_REAL2:
		      case TYPE_REAL3:
		      case TYPE_REAL4:
		    	  return Misc.atod( ((String)getHeaderByType(varObj._varhdr).get( varObj._hdrline )).substring( varObj._hdrix, varObj._hdrix + varObj._varlen ) );
		      case VAL_REAL:
		    	  return _realValue[varObj._hdrline];
		      }
		    }
		    return 0.0;
		}

		/**
		 * Updates every entry with this name: a text field gets the decimal digits left-aligned
		 * and padded or cut to its width (123456 in width 5 becomes 12345), a table slot gets the
		 * value.
		 */
		public void setInteger( String varname, int value ) {
			int i, varCount = _hdrVars.size();
		    headerVar varObj;
		    for ( i = 0; i < varCount; i++ ) {
		      varObj = (headerVar)_hdrVars.get( i );
		      if ( varObj._varname.equals( varname ) ) {
		    	  if ( varObj._vartyp == TYPE_INTEGER ) {
		    		  ArrayList sl = getHeaderByType( varObj._varhdr );
		    		  String s = (String)sl.get( varObj._hdrline );
		    		  String numstring = "" + value;
		    		  if (numstring.length() > varObj._varlen) numstring = numstring.substring(0, varObj._varlen); else
		    		  if (numstring.length() < varObj._varlen) numstring = padTo( numstring, varObj._varlen );
		    		  s = s.substring( 0, varObj._hdrix ) + numstring + s.substring( varObj._hdrix + varObj._varlen );
		    		  sl.set( varObj._hdrline, s );
		    	  }
		    	  if ( varObj._vartyp == VAL_INTEGER ) _intValue[varObj._hdrline] = value;
		      }
		    }
		}

		/**
		 * Text fields get the value with the type's decimals, padded to the width but not cut, so
		 * a longer number pushes the rest of the line right; e.g. 19.4326 as TYPE_REAL3 in width
		 * 10 becomes 19.433 and four spaces.
		 */
		public void setReal( String varname, double value ) {
			int i, varCount = _hdrVars.size();
		    headerVar varObj;
		    for ( i = 0; i < varCount; i++ ) {
		      varObj = (headerVar)_hdrVars.get( i );
		      if ( varObj._varname.equals( varname ) ) {
		    	  if ( varObj._vartyp == VAL_REAL ) {
		    		  _realValue[varObj._hdrline] = value;
		    	  } else {
		    		  int decimals = 3;
		    		  if (varObj._vartyp == TYPE_REAL1) decimals = 1;
		    		  if (varObj._vartyp == TYPE_REAL2) decimals = 2;
		    		  if (varObj._vartyp == TYPE_REAL3) decimals = 3;
		    		  if (varObj._vartyp == TYPE_REAL4) decimals = 4;
		    		  ArrayList sl = getHeaderByType( varObj._varhdr );
		    		  String s = (String)sl.get( varObj._hdrline );
		    		  DecimalFormat format = new DecimalFormat();
		    		  format.setMinimumFractionDigits( decimals );
		    		  format.setMaximumFractionDigits( decimals );
		    		  format.setGroupingUsed( false );
		    		  String numstring = format.format( value );
		    		  numstring = padTo( numstring, varObj._varlen );
		    		  s = s.substring( 0, varObj._hdrix ) + numstring + s.substring( varObj._hdrix + varObj._varlen );
		    		  sl.set( varObj._hdrline, s );
		    	  }
		      } 
		    }
		}

		/**
		 * Fits the value to the field width by cutting or padding, then splices it in so the rest
		 * of the line keeps its columns; every entry with the name is updated.
		 */
		public void setString( String varname, String value ) {
			int i, varCount = _hdrVars.size();
		    headerVar varObj;
		    for ( i = 0; i < varCount; i++ ) {
		      varObj = (headerVar)_hdrVars.get( i );
		      if ( varObj._varname.equals( varname ) ) {
		    	  ArrayList sl = getHeaderByType( varObj._varhdr );
		    	  String s = (String)sl.get( varObj._hdrline );
		    	  String field = value;
		    	  if (field.length() > varObj._varlen) field = field.substring(0, varObj._varlen); else
		    	  if (field.length() < varObj._varlen) field = padTo( field, varObj._varlen );
		    	  s = s.substring( 0, varObj._hdrix ) + field + s.substring( varObj._hdrix + varObj._varlen );
		    	  sl.set( varObj._hdrline, s );
		      }
		    }
		}

		/**
		 * Maps a section code to its line list; any other code, including HDR_INTEGER and
		 * HDR_REAL, gives null.
		 */
		public ArrayList getHeaderByType( int headerType ) {
			ArrayList sl = null;
			switch(headerType) {
			case HDR_TITLE: sl = _titleHeader; break;
			case HDR_ARCH: sl = _archiveHeader; break;
			case HDR_STATION: sl = _stationHeader; break;
			case HDR_SENSOR: sl = _sensorHeader; break;
			case HDR_EPIC: sl = _epicenterHeader; break;
			case HDR_REC: sl = _recordHeader; break;
			case HDR_ACCEL: sl = _accelerographHeader; break;
			case HDR_COMMENT: sl = _commentHeader; break;
			case HDR_DATA: sl = _dataHeader; break;
			}
			return sl;
		}
	} 
	
	/**
	 * Unit table entry; setUnits reads only the unit code and processing stage, and the
	 * constructor adds the entry to _unitModes.
	 */
	private class unitMode {

		// ---------- Instance Variables ----------
		
		int _unitcode;
		int _procstage;
		String _physprop1;
		String _physprop2;
		String _unitdescr;
		
		public unitMode( int unitcode, int procstage, String physprop1, String physprop2, String unitdescr) {
			_unitcode = unitcode;
			_procstage = procstage;
			_physprop1 = physprop1;
			_physprop2 = physprop2;
			_unitdescr = unitdescr;
			_unitModes.add( this );
		}
	}
}
