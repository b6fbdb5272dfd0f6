/*
 * Encodes integer samples into fixed-size SEED data records using Steim1 or Steim2 difference
 * compression, and decodes such records from a file into a sample array. For encoding, the
 * sample-count constructor builds a template header and blockettes, setters fill identifiers and
 * start time, loadData supplies samples, and a compress method groups first differences through a
 * state machine; Add_word fills frames and finish_record closes each record and advances its time.
 * For decoding, readFile, or preset followed by processRecord per record, validates each header
 * and unpacks every frame into a file-backed array that getMData reads. Each constructor
 * initialises only the fields its own side uses.
 */
package kmi.seismic;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 *
 * Compress integer array of same sample rate into seed data records.
 * 
 * Decompress data blocks from miniseed file and hold the decompressed data values
 * so they can be delivered.
 *
 */

public class MiniSeedChannelHolder {
  /**
   * Template fixed header filled by the setters; compress copies it into a working header, and
   * that copy shares its identifier arrays and start time with this one (see DATA_HEADER.load).
   */
  DATA_HEADER p_fsdh;
  /**
   * Record size in bytes, 2 raised to blk_sz_exp; an exponent of 9 gives 512, which is eight
   * 64-byte frames.
   */
  short data_rec_length;
  /**
   * How many samples one compress call reads from p_dbuf; set by the encoding constructor and 0 in
   * a decoding instance.
   */
  int Number_of_samples;
  int blk_sz_exp;
  /**
   * Count and byte size of the blockettes written into every record; the encoding constructor sets
   * one blockette 1000 of 8 bytes.
   */
  long num_cont_blk;
  int num_cont_blk_bytes;
  /**
   * Count and byte size of blockettes written into the first record only; both start at zero, so
   * the copy loaded into once_blk is not written.
   */
  long num_once_blk;
  int num_once_blk_bytes;
  Blockette cont_blk = new Blockette();
  Blockette once_blk = new Blockette();
  /**
   * Blockette 1001 written at byte 56 of every record; its timing quality is refreshed for each
   * sample encoded, so a record carries the value current when it was closed.
   */
  Blockette timing_blk = new Blockette();
  /**
   * Compressed output addressed in 32-bit words: record n starts at word n * data_rec_length / 4.
   */
  FileBasedIntArray p_seed_data_records;
  /**
   * Input samples and their per-sample clock quality, set by loadData and read through
   * sampleHistory and getClock.
   */
  FileBasedTempDataArray p_dbuf;
  /**
   * Integer sample rate given to the encoding constructor; makeFileName turns it into a one-letter
   * rate code. It stays 0 in a decoding instance.
   */
  int _sps;
  /**
   * When true, processRecord reads the encoding byte of blockette 1000 before anything else and
   * returns -2 when it is zero.
   */
  boolean _q8Mode;
  /**
   * When true, a record whose last decoded sample differs from its stored last value is still
   * counted in xnErrorCnt but not reported.
   */
  boolean _suppressLastError;
  
  /**
   * Static, so the pause inside the compress loops is limited to once a second across all
   * instances together, not per instance.
   */
  static long _lastSleepTime = 0;

  /**
   * Steim1 encoder states: D1 and D2 name the widths in bytes of the differences held so far, and
   * the states ending in _f are final, meaning a full 32-bit data word is ready. These values
   * index finalState and, times three, the rows of transition.
   */
  static final int _START_STATE = 0;
  static final int _D1 = 1;
  static final int _D2 = 2;
  static final int _D1_D1 = 3;
  static final int _D1_D1_D1 = 4;
  static final int _D4_f = 5;
  static final int _D2_D2_f = 6;
  static final int _D1_D1_D1_D1_f = 7;
  /**
   * Integer flags used for DATA_STATE.get_new_x0.
   */
  static final int TRUE = 1;
  static final int FALSE = 0;

  static final int RAMSAMPLES = 40000;

  /**
   * Steim2 encoder states 0 to 21 are partial groups named by the widest difference held so far,
   * in bits, and how many are held (_D6_3 is three differences, the widest fitting 6 bits); 22 to
   * 28, ending in _F, are final. Each value equals its row number in transition2 and its index in
   * finalState2.
   */
  static final int _D4 = 1;
  static final int _D4_2 = 7;
  static final int _D4_3 = 12;
  static final int _D4_4 = 16;
  static final int _D4_5 = 19;
  static final int _D4_6 = 21;
  static final int _D4_7_F = 28;
  
  static final int _D5 = 2;
  static final int _D5_2 = 8;
  static final int _D5_3 = 13;
  static final int _D5_4 = 17;
  static final int _D5_5 = 20;
  static final int _D5_6_F = 27;

  static final int _D6 = 3;     
  static final int _D6_2 = 9;
  static final int _D6_3 = 14;
  static final int _D6_4 = 18;
  static final int _D6_5_F = 26;

  static final int _D8 = 4;     
  static final int _D8_2 = 10;
  static final int _D8_3 = 15;
  static final int _D8_4_F = 25;

  static final int _D10 = 5;
  static final int _D10_2 = 11;
  static final int _D10_3_F = 24;

  static final int _D15 = 6;
  static final int _D15_2_F = 23;

  static final int _D30_F = 22;

  static final int DNIB_0 = 0;     
  static final int DNIB_1 = 1;
  static final int DNIB_2 = 2;
  static final int DNIB_3 = 3;

  /**
   * File naming schemes chosen by the fileType argument of makeFileName.
   */
  public static final int MFILES = 1;
  public static final int SEEDFILES = 2;
  public static final int MSEEDFILES = 3;

  //BLOCKETTE OFFSET SEQUENCE (0 - 71)

//Data Header
  public static final int SEQNUM = 0;
  public static final int QUALITYINDICATOR = 6;
  public static final int STATIONID = 8;
  public static final int LOCATIONID = 13;
  public static final int CHANNELID = 15;
  public static final int NETWORKCODE = 18;
  /**
   * Ten bytes: two-byte year and day of year, then hour, minute and second bytes, one pad byte,
   * and a two-byte fraction in units of 100 microseconds, the same layout BTIME.dataIx writes.
   */
  public static final int RECORDSTARTTIME = 20;
  public static final int NUMSAMPLES = 30;
  public static final int SAMPLERATEFACTOR = 32;
  public static final int SAMPLERATEMULTI = 34;
  public static final int ACTIVITYFLAG = 36;
  public static final int IOFLAG = 37;
  public static final int DATA1FLAG = 38;
  public static final int NUMBKT2FOLLOW = 39;
  public static final int TIMECORRECTION = 40;
  public static final int DATAOFFSET = 44;
  public static final int FIRSTBKTOFFSET = 46;

  /**
   * The offsets from 48 on assume blockette 1000 sits right after the 48-byte header and the next
   * blockette at byte 56, which is where finish_record writes them; processRecord reads encoding,
   * word order and the record-length exponent from these fixed places.
   */
  public static final int BKT1000 = 48;
  public static final int NEXTBKTOFFSET1 = 50;
  public static final int ENCODINGFORMAT = 52;  // compression code
  public static final int WORDORDER = 53;
  public static final int EXPONENT = 54;

  public static final int BKT1001 = 56;
  public static final int NEXTBKTOFF2 = 58;  
  /**
   * Blockette 1001 field offsets, in the same byte order blk1001Data writes: timing quality, the
   * microsecond byte, a reserved byte, then the frame count.
   */
  public static final int TIMEQUALITY = 60;
  public static final int MICROSEC = 61;
  public static final int FRAMECNT = 63;

//DATA ARRAYS
public static final int DFW0 = 64;               //w0 for first frame
/**
 * In the first data frame at byte 64, word 0 is the control word, word 1 the record's first sample
 * and word 2 its last sample.
 */
public static final int DFX0 = 68;
public static final int DFXN = 72;

  /**
   * Capacity, in samples, requested for the decoded sample array.
   */
  public static final int MAX_ARRAY = 750000;

  private boolean DEBUGS11 = false;    // debug output of decode history
  private boolean DEBUGS12 = false;

  private boolean DEBUGS21 = false;    // debug decode history with record hdrs
  private boolean DEBUGS22 = false;

  private boolean DEBUGS2x = true;

  /**
   * Sequence number characters kept only for debug output.
   */
  private char sqnc[]= new char[6];
  private String ts;
  private int cxh;
  private int dnibh;

  /**
   * When true, processRecord stops at the first forward time gap and returns 1 instead of filling
   * the gap with repeated values.
   */
  public boolean terminateAtTimeGap;

  // following are for extracting data with time from seed files
  int latestTimingQuality;
  int fileLength;
  int numStdRecords;
  int year;
  int dayofyear;
  int month;
  int day;
  int hour;
  int minute;
  int second;
  int fract_secs;
  /**
   * Start of the first record in epoch milliseconds; 0 means no record has been parsed, which
   * getFormattedTime reports as none.
   */
  long    startTimeMsec;
  int startyear;
  int startdayofyear;
  int startmonth;
  int startday;
  int starthour;
  int startminute;
  int startsecond;
  int startfract_secs;
  /**
   * Tolerance around the expected start of the next record, one sample period either side of
   * numsams periods after this record's start; newmSecMin and newmSecMax hold the absolute bounds.
   */
  long elapsedTimePlus;
  long elapsedTimeMinus;
  long newmSecMax;
  long newmSecMin;
  /**
   * Start time of the record most recently parsed, in epoch milliseconds.
   */
  long decodeTimemSec;
  /**
   * numsams is the current record's header count; tempnumsams counts down as its samples are
   * decoded, so a non-zero remainder means header and data disagree; totalnumsams is the running
   * total, including gap fill and less discarded records.
   */
  int numsams;
  int tempnumsams;
  int totalnumsams;
  int uncsams;
  /**
   * After the first record, the integer rate resolved from its factor and multiplier, or the raw
   * factor when the multiplier is 1.
   */
  int sps;
  int mult;
  int encodingFormat;
  int wordOrder;
  /**
   * The record-length exponent read from blockette 1000, not a byte count.
   */
  int dataRecLength;
  /**
   * Highest timing quality byte seen in any record's blockette 1001.
   */
  int timeQuality;
  int tempTQ;
  int u10Seconds;
  int frameCnt;
  /**
   * Running integrated sample value; each decoded difference is added to it, and it carries over
   * from one record to the next.
   */
  int lastSam;
  /**
   * Control word of the frame being decoded, shifted left as each two-bit code is consumed; x0 and
   * xn are the first and last sample values stored in the record's first frame.
   */
  int w0;
  int x0;
  int xn;
  int delta;
  int nibble;
  /**
   * Byte index into the current record of the next data word to read.
   */
  int sr9ix;
  byte sr9Buf[];
  DATA_HEADER   ndh;
  /**
   * Decoded and gap-fill samples in file order; uncix is the next free index.
   */
  FileBasedIntArray   uncsamBuf;
  int uncix;
  /**
   * Tallies of each data-word layout decoded, reported by getCompressionStats.
   */
  int zerocnt;
  int onecnt1;
  int onecnt;
  int twocnt1;
  int twocnt;
  int threecnt;
  int fourcnt;
  int fivecnt;
  int sixcnt;
  int sevencnt;
  int cx;
  int dnib;
  int diff;
  /**
   * Counts of records whose last decoded sample misses xn, of Steim2 first differences that miss
   * x0, of records with a non-zero microsecond byte, and of 512-byte records with fewer than seven
   * frames.
   */
  int xnErrorCnt;
  int x0ErrorCnt;
  int uSecTACnt;
  int shortFrameCnt;

  /**
   * k is the number of data words left to decode in the current frame: 13 in a first frame after
   * the control word, x0 and xn, otherwise 15.
   */
  int  k = 0;
  int  kix = 0;
  /**
   * Set when the next decoded difference starts a record or follows a gap; that difference is then
   * replaced by x0 rather than added to lastSam.
   */
  boolean firstdiffFlag = false;
  /**
   * Selects the top two bits, where both the frame's control codes and the per-word Steim2 dnib
   * are read after shifting.
   */
  public static final int w0dnibmask   = 0xc0000000;  //top two bits are dnib
  public static final int fourmask     = 0xf0000000;
  public static final int fivemask     = 0xf8000000;
  public static final int sixmask      = 0xfc000000;
  public static final int tenmask      = 0xffc00000;
  public static final int fifteenmask  = 0xfffe0000;
  public static final int thirtymask   = 0xfffffffc;
  
  /**
   * Last sample of the most recently closed record; compress takes its first difference from this,
   * so successive calls continue without a jump.
   */
  int lastValue = 0; 
  
  /**
   * 1 marks the Steim1 states 5 to 7, where a 32-bit data word is complete.
   */
  private static final int[] finalState = {0,0,0,0,0,1,1,1};   
  /**
   * 1 marks the Steim2 states 22 to 28, where a 32-bit data word is complete.
   */
  private static final int[] finalState2 = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1};   

  /**
   * Steim1 table indexed by state * 3 + class, where class 0 means the difference fits a byte, 1
   * two bytes and 2 needs four. Each entry gives the next state, how many samples to step back,
   * and the vals slot for the current difference (-1 for none). Example: differences 5 and -7 lead
   * to _D1_D1; a following 300 is class 1, so the entry ungets one sample and emits 5 and -7 as
   * two 16-bit halves, and 300 is taken again next.
   */
  private TRANSITION[] transition= { 
      new TRANSITION(_D1,0,0),
      new TRANSITION(_D2,0,0),
      new TRANSITION(_D4_f,0,0),

      new TRANSITION(_D1_D1,0,1),
      new TRANSITION(_D2_D2_f,0,1),
      new TRANSITION(_D4_f,1,-1),

      new TRANSITION(_D2_D2_f,0,1),
      new TRANSITION(_D2_D2_f,0,1),
      new TRANSITION(_D4_f,1,-1),

      new TRANSITION(_D1_D1_D1,0,2),
      new TRANSITION(_D2_D2_f,1,-1),
      new TRANSITION(_D2_D2_f,1,-1),

      new TRANSITION(_D1_D1_D1_D1_f,0,3),
      new TRANSITION(_D2_D2_f,2,-1),
      new TRANSITION(_D2_D2_f,2,-1),
    };
  
  /**
   * Steim2 table indexed by state * 7 + class, where class 0 to 6 means the difference fits 4, 5,
   * 6, 8, 10, 15 or 30 bits. A group moves to the next count at the wider of the two widths while
   * count times width still fits one word; otherwise the entry ungets one sample and finishes the
   * held differences at the layout for their count. Example: from _D6_3 an 8-bit difference goes
   * to _D8_4_F with slot 3, but a 10-bit one ungets and emits the three held values as 10-bit
   * fields.
   */
  private TRANSITION2[] transition2= { 
      new TRANSITION2(_D4,0,0),
      new TRANSITION2(_D5,0,0),
      new TRANSITION2(_D6,0,0),
      new TRANSITION2(_D8,0,0),
      new TRANSITION2(_D10,0,0),
      new TRANSITION2(_D15,0,0),
      new TRANSITION2(_D30_F,0,0),

      new TRANSITION2(_D4_2,0,1),
      new TRANSITION2(_D5_2,0,1),
      new TRANSITION2(_D6_2,0,1),
      new TRANSITION2(_D8_2,0,1),
      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D30_F,1,-1),

      new TRANSITION2(_D5_2,0,1),
      new TRANSITION2(_D5_2,0,1),
      new TRANSITION2(_D6_2,0,1),
      new TRANSITION2(_D8_2,0,1),
      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D30_F,1,-1),

      new TRANSITION2(_D6_2,0,1),
      new TRANSITION2(_D6_2,0,1),
      new TRANSITION2(_D6_2,0,1),
      new TRANSITION2(_D8_2,0,1),
      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D30_F,1,-1),

      new TRANSITION2(_D8_2,0,1),
      new TRANSITION2(_D8_2,0,1),
      new TRANSITION2(_D8_2,0,1),
      new TRANSITION2(_D8_2,0,1),
      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D30_F,1,-1),

      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D10_2,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D30_F,1,-1),

      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D15_2_F,0,1),
      new TRANSITION2(_D30_F,1,-1),

      new TRANSITION2(_D4_3,0,2),
      new TRANSITION2(_D5_3,0,2),
      new TRANSITION2(_D6_3,0,2),
      new TRANSITION2(_D8_3,0,2),
      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D15_2_F,1,-1),
      new TRANSITION2(_D15_2_F,1,-1),

      new TRANSITION2(_D5_3,0,2),
      new TRANSITION2(_D5_3,0,2),
      new TRANSITION2(_D6_3,0,2),
      new TRANSITION2(_D8_3,0,2),
      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D15_2_F,1,-1),
      new TRANSITION2(_D15_2_F,1,-1),

      new TRANSITION2(_D6_3,0,2),
      new TRANSITION2(_D6_3,0,2),
      new TRANSITION2(_D6_3,0,2),
      new TRANSITION2(_D8_3,0,2),
      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D15_2_F,1,-1),
      new TRANSITION2(_D15_2_F,1,-1),

      new TRANSITION2(_D8_3,0,2),
      new TRANSITION2(_D8_3,0,2),
      new TRANSITION2(_D8_3,0,2),
      new TRANSITION2(_D8_3,0,2),
      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D15_2_F,1,-1),
      new TRANSITION2(_D15_2_F,1,-1),

      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D10_3_F,0,2),
      new TRANSITION2(_D15_2_F,1,-1),
      new TRANSITION2(_D15_2_F,1,-1),

      new TRANSITION2(_D4_4,0,3),
      new TRANSITION2(_D5_4,0,3),
      new TRANSITION2(_D6_4,0,3),
      new TRANSITION2(_D8_4_F,0,3),
      new TRANSITION2(_D10_3_F,1,-1),
      new TRANSITION2(_D10_3_F,1,-1),
      new TRANSITION2(_D10_3_F,1,-1),

      new TRANSITION2(_D5_4,0,3),
      new TRANSITION2(_D5_4,0,3),
      new TRANSITION2(_D6_4,0,3),
      new TRANSITION2(_D8_4_F,0,3),
      new TRANSITION2(_D10_3_F,1,-1),
      new TRANSITION2(_D10_3_F,1,-1),
      new TRANSITION2(_D10_3_F,1,-1),

      new TRANSITION2(_D6_4,0,3),
      new TRANSITION2(_D6_4,0,3),
      new TRANSITION2(_D6_4,0,3),
      new TRANSITION2(_D8_4_F,0,3),
      new TRANSITION2(_D10_3_F,1,-1),
      new TRANSITION2(_D10_3_F,1,-1),
      new TRANSITION2(_D10_3_F,1,-1),

      new TRANSITION2(_D8_4_F,0,3),
      new TRANSITION2(_D8_4_F,0,3),
      new TRANSITION2(_D8_4_F,0,3),
      new TRANSITION2(_D8_4_F,0,3),
      new TRANSITION2(_D10_3_F,1,-1),
      new TRANSITION2(_D10_3_F,1,-1),
      new TRANSITION2(_D10_3_F,1,-1),

      new TRANSITION2(_D4_5,0,4),
      new TRANSITION2(_D5_5,0,4),
      new TRANSITION2(_D6_5_F,0,4),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),

      new TRANSITION2(_D5_5,0,4),
      new TRANSITION2(_D5_5,0,4),
      new TRANSITION2(_D6_5_F,0,4),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),

      new TRANSITION2(_D6_5_F,0,4),
      new TRANSITION2(_D6_5_F,0,4),
      new TRANSITION2(_D6_5_F,0,4),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),
      new TRANSITION2(_D8_4_F,1,-1),

      new TRANSITION2(_D4_6,0,5),
      new TRANSITION2(_D5_6_F,0,5),
      new TRANSITION2(_D6_5_F,1,-1),
      new TRANSITION2(_D6_5_F,1,-1),
      new TRANSITION2(_D6_5_F,1,-1),
      new TRANSITION2(_D6_5_F,1,-1),
      new TRANSITION2(_D6_5_F,1,-1),

      new TRANSITION2(_D5_6_F,0,5),
      new TRANSITION2(_D5_6_F,0,5),
      new TRANSITION2(_D6_5_F,1,-1),
      new TRANSITION2(_D6_5_F,1,-1),
      new TRANSITION2(_D6_5_F,1,-1),
      new TRANSITION2(_D6_5_F,1,-1),
      new TRANSITION2(_D6_5_F,1,-1),

      new TRANSITION2(_D4_7_F,0,6),
      new TRANSITION2(_D5_6_F,1,-1),
      new TRANSITION2(_D5_6_F,1,-1),
      new TRANSITION2(_D5_6_F,1,-1),
      new TRANSITION2(_D5_6_F,1,-1),
      new TRANSITION2(_D5_6_F,1,-1),
      new TRANSITION2(_D5_6_F,1,-1) 
    };

  //Constructor for channelsamplebuffer
public MiniSeedChannelHolder (int numberOfSamples, int blk_sz_exp, int sampleRate) {

  // Sets up an encoder for numberOfSamples samples per compress call at an integer rate, writing
  // records of 2^blk_sz_exp bytes.
  this.Number_of_samples = numberOfSamples;
  this.blk_sz_exp = blk_sz_exp;
  // The short cast holds exponents up to 14; an exponent of 9 gives 512.
  data_rec_length = (short) Math.pow(2.d,(double)(this.blk_sz_exp));

  // Size passed to FileBasedIntArray: eight per sample, but not below one record length; 1000
  // samples give 8000.
  int buflen = numberOfSamples * 2 * 4; 
  if (buflen < data_rec_length) buflen = data_rec_length;  

  // On IOException the error is reported through UserMsg and construction carries on.
  try { p_seed_data_records = new FileBasedIntArray("csamples",RAMSAMPLES ,buflen); }
  catch(IOException e) { UserMsg.error("Error Unable to allocate memory for csamples"); }


  p_fsdh = new DATA_HEADER();

  p_fsdh.Number_of_samples = 0;
  // Every record carries two blockettes after the header: 1000 and the timing blockette 1001.
  p_fsdh.Number_of_blockettes_follow = 2;

  // Splits the rate into the header's factor and multiplier; any rate under 10000 is stored as the
  // factor with multiplier 1.
  FactorMultiplier(p_fsdh,sampleRate);
  _sps = sampleRate;

  Blockette bk1000 = new Blockette();
  if(bk1000 == null) {
    UserMsg.error("Error Unable to allocate memory for blockette 1000");
  }

  bk1000.blockette_type = 1000;
  // This offset is relative here; compress adds 48, giving byte 56, where finish_record writes the
  // 1001 blockette.
  bk1000.next_blockette_byte = 8;
  bk1000.word_order = 1;
  bk1000.data_rec_length = blk_sz_exp;
  bk1000.reserved =  0;

  // Blockette 1000 is the single continuous blockette, 8 bytes, repeated in each record.
  num_cont_blk = 1;
  num_cont_blk_bytes = Blockette.blk1000Size;
  cont_blk.load(bk1000);

  // With count and size zero, finish_record skips the once-only copy unless these fields are
  // changed.
  num_once_blk = 0;
  num_once_blk_bytes = 0;
  once_blk.load(bk1000);   

  Blockette bk1001 = new Blockette();
  if(bk1001 == null) {
    UserMsg.error("Error Unable to allocate memory for blockette 1001");
  }

  bk1001.blockette_type = 1001;
  // An offset of 0 ends the blockette chain; frame count 7 is the number of data frames in a
  // 512-byte record once frame 0 holds the header.
  bk1001.next_blockette_byte = 0;
  bk1001.timing_quality = 0;
  bk1001.usec99 = 0;
  bk1001.frame_count = 7;
  bk1001.reserved =  0;

  timing_blk.load(bk1001);   

  lastValue = 0;
  _q8Mode = false;
  _suppressLastError = false;
}

  //Constructor for readfile
  public MiniSeedChannelHolder(int blk_sz_exp) {

    // Sets up a decoder expecting records of 2^blk_sz_exp bytes; processRecord rejects any record
    // whose blockette 1000 exponent differs.
    terminateAtTimeGap = false;    // default

    this.blk_sz_exp = blk_sz_exp;
    data_rec_length = (short) Math.pow(2.d,(double)(this.blk_sz_exp));

    Number_of_samples = 0;

    fileLength = 0;
    numStdRecords = 0;

    startyear = 0;
    startdayofyear = 0;
    startmonth = 0;
    startday = 0;
    starthour = 0;
    startminute = 0;
    startsecond = 0;
    startfract_secs = 0;

    year = 0;
    dayofyear = 0;
    month = 0;
    day = 0;
    hour = 0;
    minute = 0;
    second = 0;
    fract_secs = 0;
    startTimeMsec = 0;

    elapsedTimePlus = 0;
    elapsedTimeMinus = 0;
    newmSecMin = 0;
    newmSecMax = 0;
    decodeTimemSec = 0;

    numsams = 0;
    totalnumsams = 0;
    uncsams = 0;

    sps = 0;
    mult = 0;
    timeQuality = 0;
    u10Seconds = 0;

    lastSam = 0;

    ndh = new DATA_HEADER();
    // Holds one record; readFile reads each record into it before parsing.
    sr9Buf = new byte[data_rec_length];

    uncix = 0;
    zerocnt = 0;
    onecnt = 0;
    twocnt = 0;
    threecnt = 0;
    fourcnt = 0;
    fivecnt = 0;
    sixcnt = 0;
    sevencnt = 0;
    firstdiffFlag = false;
    xnErrorCnt = 0;
    x0ErrorCnt = 0;
    uSecTACnt = 0;
    shortFrameCnt = 0;

    _q8Mode = false;
    _suppressLastError = false;
  }

public void  setQ8Mode(boolean q8Mode) {
  _q8Mode = q8Mode;
}

public void suppressLastError(boolean suppressLastError) {
  _suppressLastError = suppressLastError;
}
  
/**
 * Releases the compressed output array, which only the encoding constructor creates.
 */
public void cleanup() {
  p_seed_data_records.cleanup();
}

/**
 * Copies at most five bytes and pads the rest with spaces; longer input is cut. The array filled
 * is shared with the working header of any later compress call.
 */
public void setStationName(byte stationName[]) {
  int i, ch;
  for(i = 0;i < 5; i++) {
    if(i < stationName.length) ch = stationName[i]; else ch = (byte) ' ';
    p_fsdh.Station_identifier_code[i] = (byte) ch;
  }
}

/**
 * Two bytes, space-padded; shorter input is padded and longer input cut.
 */
public void setNetworkCode(byte networkCode[]) {
  int i, ch;
  for(i = 0;i < 2; i++) {
    if(i < networkCode.length) ch = networkCode[i]; else ch = (byte) ' ';
    p_fsdh.Network_Code[i] = (byte) ch;
  }
}

/**
 * Two bytes, space-padded like the network code.
 */
public void setLocationCode(byte locationCode[]) {
  int i, ch;
  for(i = 0;i < 2; i++) {
    if(i < locationCode.length) ch = locationCode[i]; else ch = (byte) ' ';
    p_fsdh.Location_identifier[i] = (byte) ch;
  }
}

/**
 * Three bytes, space-padded; with p_fsdh these identify the channel in every record header.
 */
public void setChannelName(byte channelName[]) {
  int i, ch;
  for(i = 0; i < 3; i++) {
    if(i < channelName.length) ch = channelName[i]; else ch = (byte) ' ';
    p_fsdh.Channel_identifier[i] = (byte) ch;

  }
}

/**
 * The first argument is treated as whole seconds, since it is multiplied by 1000 into
 * milliseconds; the second is added as milliseconds and stored times ten as the header fraction in
 * 100-microsecond units, e.g. 123 gives a fraction of 1230.
 */
public void setTime(int uSecs,short u10Secs) {
  Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  calendar.setTime(new Date((long)uSecs * 1000+(long)u10Secs));
  p_fsdh.Record_start_time.year = calendar.get(Calendar.YEAR);
  p_fsdh.Record_start_time.day = calendar.get(Calendar.DAY_OF_YEAR);
  p_fsdh.Record_start_time.hours = calendar.get(Calendar.HOUR_OF_DAY);
  p_fsdh.Record_start_time.minutes = calendar.get(Calendar.MINUTE);
  p_fsdh.Record_start_time.seconds = calendar.get(Calendar.SECOND);
  p_fsdh.Record_start_time.frac_secs = u10Secs*10;    // microSecs/100
}

/**
 * The second argument is in 100-microsecond units: it is stored as the fraction unchanged and
 * divided by ten into milliseconds for the calendar, so 1234 adds 123 ms and stores 1234.
 */
public void setTimeX10(int uSecs,int hundredu) {
  Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  calendar.setTime(new Date((long)uSecs * 1000+(long)(hundredu/10)));
  p_fsdh.Record_start_time.year = calendar.get(Calendar.YEAR);
  p_fsdh.Record_start_time.day = calendar.get(Calendar.DAY_OF_YEAR);
  p_fsdh.Record_start_time.hours = calendar.get(Calendar.HOUR_OF_DAY);
  p_fsdh.Record_start_time.minutes = calendar.get(Calendar.MINUTE);
  p_fsdh.Record_start_time.seconds = calendar.get(Calendar.SECOND);
  p_fsdh.Record_start_time.frac_secs = hundredu;    //microSecs/100
}



/**
 * Keeps a reference only; samples and clock values are read lazily during compress, so the buffer
 * must hold at least Number_of_samples entries.
 */
public void loadData(FileBasedTempDataArray buf) {
  p_dbuf = buf;
}

/**
 * Seeds the value the first difference is taken from; give it the last sample of the preceding
 * data so the first record continues smoothly.
 */
public void setLastValue(int value) {
  lastValue = value;
}

public int getLastValue() {
  return lastValue;
}

//Compress the loaded samples with Steim1 into the seed data buffer.
//Returns the number of data records written.

public int compress_steim1(boolean msleepFlag) {
  // Differences held for the word being built; Steim1 groups hold at most four.
  int[] vals = new int[4];
  long fglen;
  long santi = 0;
  int temp = 0;

  // Local tally of words by their two-bit code; it is not returned.
  long[]  counts = new long[4];
  
  DATA_STATE current_state = new DATA_STATE();
  sampleHistory  sampHist = new sampleHistory();

  // Initialise the encoding and compression flags for the Blockettes.
  once_blk.encoding_format   = 10;
  // Format 10 is the value processRecord accepts as Steim1 when reading blockette 1000.
  cont_blk.encoding_format   = 10;

  // Rate as a double, used by update_fsdh_time to advance each record's start; factor 100 with
  // multiplier 1 gives 100.0.
  current_state.sample_rate = eval_rate(p_fsdh.Sample_rate_factor,p_fsdh.Sample_rate_multiplier);

  //check if continuous block is being used to modify the sample rate.
  if(num_cont_blk_bytes != 0) {
    // Only a blockette of type 100 overrides the header rate; the constructor creates type 1000,
    // so the header rate is used unless cont_blk is replaced.
    if(cont_blk.blockette_type == 100)
      current_state.sample_rate  = cont_blk.sampleRate();
  }

  /* This is the initialisation of current_state.This is only done once per encode*/
  current_state.frames_per_record = data_rec_length / 64;
  current_state.record_offset     = 0;
  // Frame 0 holds the 48-byte header and the blockettes, so data starts at the next 64-byte
  // boundary: (8 + 0 + 47) / 64 = 0, giving frame 1.
  current_state.seed_frame        = 1 + ((num_cont_blk_bytes + num_once_blk_bytes + 48 - 1) / 64);
  // Words 0 to 2 of the first data frame are the control word, x0 and xN, so data words start at
  // index 3.
  current_state.seed_index        = 3;
  current_state.w0                = 0;
  current_state.num_data_rec      = 0;
  current_state.data_rec_length   = data_rec_length;
  current_state.left_over         = 0.0;
  current_state.get_new_x0        = TRUE;

  // The first difference is taken against the previous data's last sample rather than against
  // zero.
  current_state.xN = lastValue;

  current_state.num_cont_blk       = num_cont_blk;
  current_state.num_cont_blk_bytes = num_cont_blk_bytes;
  current_state.cont_blk           = cont_blk;
  current_state.num_once_blk       = num_once_blk;
  current_state.num_once_blk_bytes = num_once_blk_bytes;
  current_state.once_blk           = once_blk;
  current_state.timing_blk         = timing_blk;

  // Turns the relative next-blockette offsets into offsets within the record: 8 becomes 56.
  for(int i = 0;i < num_cont_blk; i++) {
    if (cont_blk.next_blockette_byte != 0) cont_blk.next_blockette_byte += 48;
  }

  for(int i = 0;i < num_once_blk; i++) {
    if(once_blk.next_blockette_byte != 0) once_blk.next_blockette_byte += (48 + num_cont_blk_bytes);
  }

  //write out rest of data header
  DATA_HEADER current_seed = new DATA_HEADER();
  // load shares the identifier arrays and the start time object with p_fsdh, so filling the
  // sequence number and advancing the time below change p_fsdh as well; a later compress call
  // therefore starts where this one ended.
  current_seed.load(p_fsdh);
  current_seed.Data_header_indicator  = 'D';
  current_seed.Reserved_bytes_A       = ' ';
  current_seed.Number_of_samples      = 0;

  for(int i =0;i<6;i++) {
    // The sequence number stays at ASCII zeros; nothing below changes it per record.
    current_seed.SequenceNumber[i] = '0';

  }
  // Number of following blockettes: the continuous and once-only blockettes plus the 1001.
  current_seed.Number_of_blockettes_follow = (int) (num_cont_blk + num_once_blk) + 1;

  // With any blockette present, the first one starts right after the 48-byte header.
  if((num_cont_blk | num_once_blk) != 0)
    current_seed.First_blockette =  48;
  else
    current_seed.First_blockette =  0;

  // Data offset in bytes: frame 1 gives 64.
  current_seed.Beginning_of_data      = (64 * current_state.seed_frame);

  Arrays.fill(counts,0);

  fglen = Number_of_samples;

  int state = 0;
  int lw = 0;
 for(int lp=0;lp < fglen;lp++) {
   if(msleepFlag) {
     // pause briefly at most once a second
     long now = System.currentTimeMillis();
     if(now - _lastSleepTime > 1000L) {
       _lastSleepTime = now;
       Misc.sleep(100);
      }
   }

    // The clock quality of the sample being encoded goes into the shared timing blockette, so the
    // value written when a record closes is that of the sample current at that moment.
    current_state.timing_blk.timing_quality = p_dbuf.getClock(lp);
    // get_new_x0 is set at the start and after every finish_record, so the first sample read for
    // each record becomes its x0.
    if(current_state.get_new_x0 != FALSE)
    {
       current_state.x0 = sampHist.get(lp);
       current_state.get_new_x0 = FALSE;
     }

     // After a step back, xN was reloaded, so this difference is recomputed from the correct
     // neighbour rather than the sample last read.
     int dif    = sampHist.get(lp) - current_state.xN;
     current_state.xN = sampHist.get(lp);

    //Find the Data type of dif.
     if(dif <= 127 && dif >= -128) {
       byte dif_one =(byte) dif;
       lw  = 0;
     } else if (dif <=32767 && dif > -32768){
       short dif_two = (short) dif;
       lw  = 1;
     } else {
       lw  =  2;
     }

     // Row for the current state, column for this difference's width class.
     int  category = (state * 3) + lw;

     // Stepping back lowers lp so the loop's increment revisits a sample that did not fit, and xN
     // is reloaded from the sample before it. Example: in _D1_D1_D1 a two-byte difference ungets
     // two, emitting the first two held differences as halves; the third held one and the current
     // one are then computed again.
     if (transition[category].unget!=0) {
       lp -= transition[category].unget;
       current_state.xN = sampHist.get(lp);           // get previous sample to recalculate difs
     }

     // Entries that unget have slot -1, because the current difference will be recomputed after
     // the step back.
     if (-1 < transition[category].dif_index) {
       vals[transition[category].dif_index] = dif;
     }

     // A final state packs immediately below and then returns to the start state.
     state = transition[category].new_state;

     // In a final state, temp becomes the 32-bit data word and lw is reused as the Steim1 two-bit
     // code in the control word: 1 for four bytes, 2 for two 16-bit halves, 3 for one full word.
     if (finalState[state] != 0)
     {
       switch (state){
       case _D4_f:
         temp      = vals[0];
         lw = 3;
         current_seed.Number_of_samples += 1;
         break;
       case _D2_D2_f:
         // Each difference is masked to its width so its sign bits do not spill into the
         // neighbouring field; -1 and 2 give 0xFFFF0002.
         temp      = ((vals[0] & 0xFFFF) << 16) | (vals[1] & 0xFFFF);
         
         lw = 2;
         current_seed.Number_of_samples += 2;
         break;
       case _D1_D1_D1_D1_f:
         temp      = ((vals[0] & 0xFF) << 24) |  ((vals[1] & 0xFF) << 16 ) |
         ((vals[2] & 0xFF) << 8) | (vals[3] & 0xFF);
         
         lw = 1;
         current_seed.Number_of_samples += 4;
         break;
       }

       // counts is indexed by the two-bit code just chosen.
       counts[lw] += 1;

       state     = _START_STATE;
       Add_word(p_seed_data_records, current_seed, temp, lw, current_state);
     }
   }

 // Flush the differences of an unfinished state.
if (finalState[state] == 0){
  // After the last sample, held differences are written at a width they all fit; _D1_D1_D1 cannot
  // fill four bytes, so it writes two 16-bit halves and then a full word for the third.
  if (state != _START_STATE){
// check for different final states
    switch (state){
    // A single held difference, whether from _D1 or _D2, is written as one full 32-bit word.
    case _D1:
      lw = 3;
      counts[lw] += 1;
      temp      = vals[0];
      current_seed.Number_of_samples += 1;
      break;
    case _D2: lw          =  3;
      counts[lw] += 1;
      temp      = vals[0];
      current_seed.Number_of_samples += 1;
      break;
    case _D1_D1: lw       =  2;
      counts[lw] += 1;
      temp      = ((vals[0] & 0xFFFF) << 16) | (vals[1] & 0xFFFF);
      current_seed.Number_of_samples += 2;
      break;
    case _D1_D1_D1:
      lw     =  2;
      counts[lw] += 1;
      temp      = ((vals[0] & 0xFFFF) << 16) | (vals[1] & 0xFFFF);
      current_seed.Number_of_samples += 2;
      
      Add_word(p_seed_data_records,current_seed,temp,lw,current_state);
      
      lw    =  3;
      counts[lw] += 1;
      temp      = vals[2];
      current_seed.Number_of_samples += 1;
      break;
    }
    
    Add_word(p_seed_data_records, current_seed, temp, lw, current_state);
  }
 }
 // Write out a partially filled last record.
 if (current_seed.Number_of_samples != 0)
 {
   // The control word of a partly filled frame is written here, because Add_word stores it only
   // when a frame fills.
   p_seed_data_records.set(current_state.w0,current_state.record_offset + (current_state.seed_frame * 16) );
  finish_record(p_seed_data_records, current_seed, current_state);
 }

 // Number of records closed by this call; record n starts at word n * data_rec_length / 4 of
 // getCompressedData().
 return(current_state.num_data_rec);
}//EndFuction compress_steim1

//Compress the loaded samples with Steim2 into the seed data buffer.
public int compress_steim2(boolean msleepFlag) {
  // Differences held for the current Steim2 group; seven is the largest group, the 4-bit one.
  int[] vals = new int[8];
  long fglen;
  long santi = 0;
  int temp = 0;

  long[]  counts = new long[8];
  
  DATA_STATE current_state = new DATA_STATE();
  sampleHistory sampHist = new sampleHistory();

  // Initialise the encoding and compression flags for the Blockettes.
  once_blk.encoding_format   = 11;
  // Format 11 is the value processRecord accepts as Steim2.
  cont_blk.encoding_format   = 11;

  current_state.sample_rate = eval_rate(p_fsdh.Sample_rate_factor, p_fsdh.Sample_rate_multiplier);

  //check if continuous block is being used to modify the sample rate.
  if(num_cont_blk_bytes != 0) {
    if(cont_blk.blockette_type == 100)
      current_state.sample_rate  = cont_blk.sampleRate();
  }

  /* This is the initialisation of current_state.  This is only done once per encode */
  current_state.frames_per_record = data_rec_length / 64;
  current_state.record_offset     = 0;
  current_state.seed_frame        = 1 + ((num_cont_blk_bytes + num_once_blk_bytes + 48 - 1) / 64) ;
  current_state.seed_index        = 3;
  current_state.w0                = 0;
  current_state.num_data_rec      = 0;
  current_state.data_rec_length   = data_rec_length;
  current_state.left_over         = 0.0;
  current_state.get_new_x0        = TRUE;

  current_state.xN = lastValue;   // for lookback

  current_state.num_cont_blk       = num_cont_blk;
  current_state.num_cont_blk_bytes = num_cont_blk_bytes;
  current_state.cont_blk           = cont_blk;
  current_state.num_once_blk       = num_once_blk;
  current_state.num_once_blk_bytes = num_once_blk_bytes;
  current_state.once_blk           = once_blk;
  current_state.timing_blk         = timing_blk;

  for(int i = 0;i < num_cont_blk; i++) {
    if (cont_blk.next_blockette_byte != 0) cont_blk.next_blockette_byte += 48;
    }

  for(int i = 0;i < num_once_blk; i++) {
    if(once_blk.next_blockette_byte != 0) once_blk.next_blockette_byte += (48 + num_cont_blk_bytes);
  }

  DATA_HEADER current_seed = new DATA_HEADER();
  current_seed.load(p_fsdh);

  current_seed.Data_header_indicator  = 'D';
  current_seed.Reserved_bytes_A       = ' ';
  current_seed.Number_of_samples      = 0;

  for(int i =0;i<6;i++) {
    current_seed.SequenceNumber[i] = '0';
  }

  // Number of following blockettes: the continuous and once-only blockettes plus the 1001.
  current_seed.Number_of_blockettes_follow = (int) (num_cont_blk + num_once_blk) + 1;

  if((num_cont_blk | num_once_blk) != 0)
    current_seed.First_blockette =  48;
  else
    current_seed.First_blockette =  0;

  current_seed.Beginning_of_data      = (64 * current_state.seed_frame);

  Arrays.fill( counts,0);

  fglen = Number_of_samples;

  int state = 0;
  int lw = 0;
 for(int lp=0;lp < fglen;lp++) 
 {
  if(msleepFlag) {
     // pause briefly at most once a second
     long now = System.currentTimeMillis();
     if(now - _lastSleepTime > 1000L) {
       _lastSleepTime = now;
       Misc.sleep(100);
      }
    }

    // Same per-sample timing refresh and x0 capture as in the Steim1 loop.
    current_state.timing_blk.timing_quality = p_dbuf.getClock(lp);
    if(current_state.get_new_x0 != FALSE) {
        current_state.x0 = sampHist.get(lp);   
        current_state.get_new_x0 = FALSE; 
     }

     int dif    = sampHist.get(lp) - current_state.xN; 
     current_state.xN = sampHist.get(lp);

    // The class is the narrowest signed width holding the difference: -8..7 needs 4 bits, -16..15
    // five, up to -16384..16383 for 15; anything else takes 30 bits.
    if(dif <= 7 && dif >= -8)
    { 
      lw = 0;   // 4 bits
    }else if (dif <= 15 && dif >= -16)
    { 
      lw = 1;   // 5 bits
    }else if (dif <= 31 && dif >= -32){
      lw = 2;   // 6 bits
    }else if (dif <= 127 && dif >= -128){
      lw = 3;   // 8 bits
    }else if (dif <= 511 && dif >= -512){
      lw = 4;   // 10 bits
    }else if (dif <= 16383 && dif >= -16384){
      lw= 5;    // 15 bits
    }else{
      lw = 6 ;  // 30 bits
    }
    // Row for the current state, column for this difference's width class.
    int  category = (state * 7) + lw;

    // Every Steim2 step back is by one sample; lastValue follows the reloaded xN as well.
    if (transition2[category].unget!=0) {
      lp -= transition2[category].unget;        // unget;
      current_state.xN = sampHist.get(lp);           // get previous sample to recalculate difs
      lastValue = current_state.xN;
    }

    // Slot -1 entries keep nothing, since the current difference will be recomputed.
    if (-1 < transition2[category].dif_index) vals[transition2[category].dif_index] = dif; 

    state = transition2[category].new_state;

    // In a final state temp gets the 32-bit word with its dnib in the top two bits where the
    // layout needs one, and lw is the control-word code: 2 for the 30, 15 and 10-bit words, 1 for
    // four bytes, 3 for the 6, 5 and 4-bit words.
    if (finalState2[state] != 0){

      switch (state){
      case _D30_F:
        // dnib 01 marks one 30-bit difference.
        temp      = 0x40000000  | (vals[0] & 0x3FFFFFFF);
        lw = 2;
        current_seed.Number_of_samples += 1;
        break;
      case _D15_2_F:
        // dnib 10 marks two 15-bit differences, the first in the higher bits.
        temp      = 0x80000000 | ((vals[0] & 0x7FFF) << 15) | (vals[1] & 0x7FFF);
        lw = 2;
        current_seed.Number_of_samples += 2;
        break;
      case _D10_3_F:
        // dnib 11 marks three 10-bit differences.
        temp      = 0xC0000000|((vals[0] & 0x03FF) << 20) | ((vals[1] & 0x03FF) << 10) | (vals[2] & 0x03FF);
        lw = 2;
        current_seed.Number_of_samples += 3;
        break;
      case _D8_4_F:
        // Code 01 with no dnib: four 8-bit differences filling all 32 bits.
        temp      = ((vals[0] & 0xFF) << 24) |  ((vals[1] & 0xFF) << 16 ) |
          ((vals[2] & 0xFF) << 8) | (vals[3] & 0xFF);
          lw = 1;
          current_seed.Number_of_samples += 4;
          break;
      case _D6_5_F:
        // Code 11 with dnib 00: five 6-bit differences in bits 29 to 0.
        temp      = 0x0<<30 | ((vals[0] & 0x3F) << 24) | ((vals[1] & 0x3F) << 18) | ((vals[2] 
                & 0x3F) << 12) | ((vals[3] & 0x3F) << 6) | (vals[4] & 0x3F);
              lw = 3;
              current_seed.Number_of_samples += 5;
              break;
      case _D5_6_F:
        // Code 11 with dnib 01: six 5-bit differences in bits 29 to 0.
        temp      = 0x40000000|((vals[0] & 0x1F) << 25) | ((vals[1] & 0x1F) << 20) | ((vals[2] & 0x1F) << 15) | ((vals[3] & 0x1F) << 10) | ((vals[4] & 0x1F) << 5) | (vals[5] & 0x1F);
        lw = 3;
        current_seed.Number_of_samples += 6;
        break;
      case _D4_7_F:
        // Code 11 with dnib 10: seven 4-bit differences in bits 27 to 0; bits 29 and 28 stay zero,
        // which is why the decoder shifts two more bits before reading them.
        temp      =  0x80000000|((vals[0] & 0x0F) << 24) | ((vals[1] & 0x0F) << 20) | 
            ((vals[2] & 0xF) << 16) | ((vals[3] & 0xF) << 12) | ((vals[4] & 0xF) << 8)| 
            ((vals[5] & 0x0F) << 4) | (vals[6] & 0x0F);

        lw = 3;
        current_seed.Number_of_samples += 7;
        break;
        }
        counts[lw] += 1;
        state     = _START_STATE;
        Add_word(p_seed_data_records, current_seed, temp, lw, current_state);

        vals[7] = 0;
        vals[6] = 0;
        vals[5] = 0;
        vals[4] = 0;
        vals[3] = 0;
        vals[2] = 0;
        vals[1] = 0;
        vals[0] = 0;
      }
  }//End For

  // Flush the differences of an unfinished state.
    if (finalState2[state] == 0){
    // After the last sample, held differences are packed in the layout for their count: one as 30
    // bits, two as 15, three as 10, four as bytes, five as 6 bits and six as 5 bits.
    if (state != _START_STATE){
      // check for different final states
      switch (state) {
      case _D4:
      case _D5:
      case _D6:
      case _D8:
      case _D10:
      case _D15:
        temp        = (0x40000000) | ((vals[0] & 0x3FFFFFFF));
        lw          =  2;
        current_seed.Number_of_samples += 1;
        break;
          
      case _D4_2:
      case _D5_2:
      case _D6_2:
      case _D8_2:
      case _D10_2:
        temp        = (0x80000000) | ((vals[0] & 0x7FFF) << 15) | (vals[1] & 0x7FFF);
        lw          =  2;
        current_seed.Number_of_samples += 2;
        break;

      case _D4_3:
      case _D5_3:
      case _D6_3:
      case _D8_3:
        temp        = (0xC0000000) | ((vals[0] & 0x03FF) << 20) | ((vals[1] & 0x03FF) << 10) | (vals[2] & 0x03FF);
        lw          =  2;
        current_seed.Number_of_samples += 3;
        break;        

      case _D4_4:
      case _D5_4:
      case _D6_4:
        temp        = ((vals[0] & 0xFF) << 24) |  ((vals[1] & 0xFF) << 16 ) |
        ((vals[2] & 0xFF) << 8) | (vals[3] & 0xFF);
        lw          =  1;
        current_seed.Number_of_samples += 4;
        break;

      case _D4_5:
      case _D5_5:
        temp      = 0x0<<30 | (vals[0] & 0x3F) << 24 | (vals[1] & 0x3F) << 18 | (vals[2] & 0x3F) << 12 | (vals[3] & 0x3F) << 6 | (vals[4] & 0x3F);
        lw = 3;
        current_seed.Number_of_samples += 5;
        break;

      case _D4_6:
        temp      = 0x40000000|((vals[0] & 0x1F) << 25) | ((vals[1] & 0x1F) << 20) | ((vals[2] & 0x1F) << 15) | ((vals[3] & 0x1F) << 10) | ((vals[4] & 0x1F) << 5) | (vals[5] & 0x1F);
        lw = 3;
        current_seed.Number_of_samples += 6;
        break;

      default:
        break;
    }//End Switch

          Add_word(p_seed_data_records, current_seed, temp,  lw,  current_state);

          vals[7] = 0;
          vals[6] = 0;
          vals[5] = 0;
          vals[4] = 0;
          vals[3] = 0;
          vals[2] = 0;
          vals[1] = 0;
          vals[0] = 0;
    }
  }

  // A record with samples is closed even when its frames are only partly filled.
  if (current_seed.Number_of_samples != 0){
  p_seed_data_records.set(current_state.w0,current_state.record_offset + (current_state.seed_frame * 16) );
  finish_record(p_seed_data_records, current_seed, current_state);
  }
  return(current_state.num_data_rec);
}//End Compress_steim2

/**
 * Builds an output file name from a time in epoch seconds, read in GMT. Hourly names use one
 * character each for month, day and hour; otherwise fileType selects the M, SEED or miniSEED
 * pattern, and any other value gives an empty name. Spaces, such as padding in station codes,
 * become underscores at the end.
 */
public String makeFileName(int toSec, byte station[], byte network[], byte loc[], int kstnnum, byte seedname[],
						boolean bDoyflag, boolean bHourly, boolean bUseSiSLCode,
						int fileType, boolean ASYNC) {
  String fileName = "";
  Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  calendar.setTime(new Date((long)toSec * 1000));
 
	if(bHourly) {
	 final String s = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	 // Adding one second before flooring to the hour moves a time one second before an hour
	 // boundary into the next hour: 3599 becomes 3600.
	 int sec = toSec + 1;
   toSec = (sec / 3600) * 3600;   // mask off minutes and seconds
	 calendar.setTime(new Date((long)toSec * 1000));
	 StringBuffer buffer = new StringBuffer(80);
	 buffer.append("C");
	 // Zero-based months 0 to 11 map to characters 1 to C, days 1 to 31 to 1 to V, and hours 0 to
	 // 23 to 0 to N.
	 buffer.append(s.charAt(calendar.get(Calendar.MONTH) + 1));
	 buffer.append(s.charAt(calendar.get(Calendar.DAY_OF_MONTH)));
	 buffer.append(s.charAt(calendar.get(Calendar.HOUR_OF_DAY)));
	 buffer.append("00__.");
	 // The rate letter and two-digit station number replace the seed name only when bUseSiSLCode
	 // is set, _sps is positive and ASYNC is false; rates outside the list give a question mark.
	 if( !(bUseSiSLCode && ((_sps > 0)?true:false) && (ASYNC == false)) ) 	{
	   buffer.append(new String(seedname));
      } else {
	   switch(_sps) {
		case 1: buffer.append("I"); break;
		case 10: buffer.append("X"); break;
		case 20: buffer.append("T"); break;
		case 40: buffer.append("F"); break;
		case 50: buffer.append("L"); break;
		case 100: buffer.append("C"); break;
		case 200: buffer.append("B"); break;
		case 250: buffer.append("S"); break;
		case 500: buffer.append("D"); break;
		case 1000: buffer.append("M"); break;
		case 2000: buffer.append("H"); break;
		default: buffer.append("?"); break;
      } 

	  // Pads the station number to at least two digits: 7 becomes 07.
	  String padStr = kstnnum+"";
	  while( padStr.length() < 2 ) padStr = "0"+padStr;
	  buffer.append(padStr);

	 } // end else (... (bUseSiSLCode && ...

	fileName = buffer.toString();
  } else {   // not ALLHOURLY

    switch(fileType) {
	  case MFILES:
      // Pattern: year, then day of year or month and day, then hour, minute and second, then
      // .station.number.seedname.m; the widths are passed to Misc.itoa.
      String yr = Misc.itoa(calendar.get(Calendar.YEAR),4);
      String dy = "";
      if(bDoyflag) dy = yr + Misc.itoa(calendar.get(Calendar.DAY_OF_YEAR),3);
      else dy = yr + Misc.itoa(calendar.get(Calendar.MONTH)+1,2)+
                    Misc.itoa(calendar.get(Calendar.DAY_OF_MONTH),2);
      fileName = dy+Misc.itoa(calendar.get(Calendar.HOUR_OF_DAY),2)+
                    Misc.itoa(calendar.get(Calendar.MINUTE),2)+
                    Misc.itoa(calendar.get(Calendar.SECOND),2);
      fileName += "."+new String(station)+ "." +Misc.itoa(kstnnum,3)+
                    "." +new String(seedname)+".m";
      break;

	  case SEEDFILES:
			case MSEEDFILES: 
				// Pattern: station.network.seedname.location.year, then day of year or month and
				// day, then an underscore with hour, minute and second, then .seed or .mseed by
				// fileType.
				fileName = new String(station)+"."+new String(network)+"."+
							new String(seedname)+"."+new String(loc);
				fileName += "." + Misc.itoa(calendar.get(Calendar.YEAR),4);

			String doy = "";
          if(bDoyflag) doy = fileName + Misc.itoa(calendar.get(Calendar.DAY_OF_YEAR),3);
          else doy = fileName + Misc.itoa(calendar.get(Calendar.MONTH)+1,2)+
                    Misc.itoa(calendar.get(Calendar.DAY_OF_MONTH),2);
          fileName = doy + "_"+
                    Misc.itoa(calendar.get(Calendar.HOUR_OF_DAY),2)+
                    Misc.itoa(calendar.get(Calendar.MINUTE),2)+
                    Misc.itoa(calendar.get(Calendar.SECOND),2);
          if(fileType == SEEDFILES) fileName += ".seed";
			 else fileName += ".mseed";
           break;

	  default:
           break;
        } // !switch
	} // !else

  fileName = strReplace(fileName, " ","_");
  return fileName;
}

/**
 * Replaces every occurrence of regexpr in in with repexpr, searching again from the start after
 * each replacement; matching is literal through indexOf, not a regular expression.
 */
String strReplace(String in, String regexpr, String repexpr) {
  String rtn = in;
  String fpart, spart;
  int ixls, reglen;
  ixls = 0;
  reglen = regexpr.length();
  while( ixls >=  0 ) {
    ixls = in.indexOf(regexpr);
    if( ixls >= 0 ) {
		fpart = in.substring(0,ixls);
		spart = in.substring(ixls + reglen);
		in = fpart + repexpr + spart;
    }
  }
  rtn = in;
  return rtn;
}

/**
 * Scales rates of 10000 or more down by tens into the factor, counting the tens in a positive
 * multiplier: 20000 becomes factor 2000, multiplier 10. The factor is truncated to a short, so 2.5
 * stores 2.
 */
private void FactorMultiplier(DATA_HEADER fsdh, float rate) {
  short mult = 1;

  if(rate >= 10000.0) {
	while(rate >= 10000.0) {
	  rate /= (float) 10;
	  mult *= 10;
	}
  }

  fsdh.Sample_rate_factor = (short) rate;
  fsdh.Sample_rate_multiplier = mult;
}

/**
 * Resolves a factor and multiplier into a rate by their signs: factor 100, multiplier 1 gives 100;
 * factor 1, multiplier -10 gives 0.1. If either is zero the result stays 0.
 */
private double eval_rate(int factor, int multi) {
  double sampling_rate = 0;

  if (factor > 0  && multi > 0)
    sampling_rate = (double) factor * multi;

  else if (factor > 0  && multi < 0)
    sampling_rate = (double) -factor / (double) multi;

  else if (factor < 0  && multi > 0)
    sampling_rate = (double) -multi / (double) factor;

  else if (factor < 0  && multi < 0)
    sampling_rate = (double) multi / (double) factor;
  return(sampling_rate);
}

/**
 * Stores one data word in the current frame and records its two-bit code in the frame's control
 * word, closing the frame and, when the record is full, the record.
 */
private void Add_word(FileBasedIntArray compressed_buffer, DATA_HEADER currentseed, int temp,
			     int lws, DATA_STATE current_state){

  // Word index 3 shifts the code by 24, into bits 25 and 24; index 15 puts it in bits 1 and 0.
  // Bits 31 and 30 belong to word 0, the control word itself, and stay 00.
  current_state.w0 |= (lws << 2 * (15 - current_state.seed_index));
  // Word address: 16 words per 64-byte frame, offset from the current record's first word.
  compressed_buffer.set(temp, current_state.record_offset + (current_state.seed_frame * 16) + current_state.seed_index);
  current_state.seed_index++;
  // After word 15 the frame is full: its control word goes to word 0, and later frames start at
  // index 1 because only the first data frame carries x0 and xN.
  if (current_state.seed_index > 15){
    compressed_buffer.set(current_state.w0,current_state.record_offset + (current_state.seed_frame * 16));
    current_state.seed_index        = 1;
    current_state.seed_frame++;
    current_state.w0                = 0; 

    // A 512-byte record has frames_per_record 8, so it closes when frame 7 fills, after 13 + 6 *
    // 15 = 103 data words.
    if (current_state.seed_frame >= current_state.frames_per_record) finish_record(compressed_buffer, currentseed, current_state);
  }
}


/**
 * Completes the record at record_offset with x0, xN, header and blockettes, then moves the state
 * and working header on to the next record.
 */
private void finish_record(FileBasedIntArray c_buf, DATA_HEADER current_seed, DATA_STATE current_state)
{
  // write the first and last sample values of the record
  c_buf.set(current_state.x0, current_state.record_offset +  17);
  c_buf.set(current_state.xN, current_state.record_offset + 18);
  // Lets the next compress call continue its differences from this record's last sample.
  lastValue = current_state.xN;

  // The next sample read becomes the new record's x0.
  current_state.get_new_x0 = TRUE;

  //store header record
  current_seed.store(c_buf,current_state.record_offset);

  //Save blockettes to the compressed buffer
  current_state.cont_blk.store(c_buf, current_state.record_offset + 12, current_state.num_cont_blk_bytes);

  // The 1001 blockette goes two words after blockette 1000, at byte 56, matching the offset
  // computed in compress.
  current_state.timing_blk.store(c_buf, current_state.record_offset + 12 + 2, Blockette.blk1001Size);

  // once-only blockettes go into the first record only
  if(current_state.num_data_rec == 0 && (current_state.num_once_blk_bytes > 0)) {
    // Placed directly after the continuous blockettes, whose size is converted from bytes to
    // words.
    current_state.once_blk.store(c_buf, 
    current_state.record_offset + 12 + current_state.num_cont_blk_bytes/4, 
    current_state.num_once_blk_bytes);
  }

  //Update Variables in current buffer
  current_state.num_data_rec++;
  // With 512-byte records the second record begins at word 128.
  current_state.record_offset =  current_state.num_data_rec * current_state.data_rec_length / 4;
  // Later records carry no once-only blockettes, so their data start comes from the continuous
  // blockettes alone.
  current_state.seed_frame        = 1 + ((current_state.num_cont_blk_bytes + 48 - 1) / 64);
  current_state.seed_index        = 3;
  current_state.w0                = 0;

  // Must run before Number_of_samples is cleared, because the time advance is the closed record's
  // duration.
  update_fsdh_time(current_seed, current_state); 

  current_seed.Number_of_samples      = 0;            	
  // Following blockettes in later records: the continuous ones plus 1001.
  current_seed.Number_of_blockettes_follow = (int)current_state.num_cont_blk + 1;

  if (current_state.num_cont_blk != 0)
    current_seed.First_blockette =  48;
  else
    current_seed.First_blockette =  0;

  // Data offset in bytes for the next record, e.g. 64 for frame 1.
  current_seed.Beginning_of_data      = 64 * current_state.seed_frame;
}

// **************************************************************************
// *  update_fsdh_time
// **************************************************************************

private void update_fsdh_time(DATA_HEADER current_seed, DATA_STATE current_state)
{
  // Advances the header start time by the closed record's duration in units of 100 microseconds,
  // carrying into seconds, minutes, hours, day and year. The fraction below one unit is kept in
  // left_over so rounding does not build up: 50 samples at 3 per second give 166666.67, and 0.67
  // carries into the next record.
  double temp;
  int datahours, datamins, datasecs, doy;
  int datamsec;

  temp = (current_seed.Number_of_samples * 10000.0 / current_state.sample_rate)
  + current_state.left_over;

  // keep the fraction, the cast to int floors the result.
  current_state.left_over = temp - (int) temp;

  // Example: 103 samples at 100 per second give 10300, which is 1 second and 300 units.
  datasecs     = (int) (temp/10000.0);
  datamsec     =(int)(temp-(datasecs * 10000.0));

  // With a start fraction of 9800 the sum is 10100: the fraction becomes 100 and the next step
  // carries one more second.
  datamsec += current_seed.Record_start_time.frac_secs;

  current_seed.Record_start_time.frac_secs
  = datamsec % 10000;

  // Whole seconds carried out of the fraction.
  datasecs += (datamsec - current_seed.Record_start_time.frac_secs) / 10000;

  datasecs += current_seed.Record_start_time.seconds;

  current_seed.Record_start_time.seconds
  = datasecs % 60;

  datamins      = (datasecs / 60) + current_seed.Record_start_time.minutes;

  current_seed.Record_start_time.minutes
  = datamins % 60;

  datahours  = (datamins / 60) + current_seed.Record_start_time.hours;

  current_seed.Record_start_time.hours
  = datahours % 24;

  doy     = (datahours / 24) + current_seed.Record_start_time.day;

  // past the year's last day: day 1 of the next year
  if(doy > 365 + leap_year(current_seed.Record_start_time.year)) {
    // A day past 365, or 366 in a leap year, wraps into the next year, so day 366 of a non-leap
    // year becomes day 1.
    doy -= 365 + leap_year(current_seed.Record_start_time.year);
    current_seed.Record_start_time.year++;
  }

  current_seed.Record_start_time.day
  = doy;
}

/**
 * Gregorian leap rule returning 1 or 0: divisible by 4 counts, except years divisible by 100 but
 * not by 400.
 */
private int leap_year(int year)
{
  int return_value = 0;

  if((year % 4) == 0)
    return_value = 1;
  if(((year % 100) == 0) && ((year % 400) != 0))
    return_value = 0;

  return(return_value);

}

  public FileBasedIntArray getCompressedData() {
    return p_seed_data_records;
  }

  public int getDataRecLen() {
    return data_rec_length;
  }

  /**
   * Releases the decoded sample array if readFile or preset created one.
   */
  public void cleanupBeforeExit(){
    if(uncsamBuf != null) uncsamBuf.cleanup();
  }

  /**
   * This method will read in a miniseed file and hold the decompressed contents for use.
   */
//================================
  public synchronized boolean readFile(String fname, StringBuffer msg) throws IOException {
     // Reads every full record of the file through processRecord and returns true when all were
     // accepted or a time gap ended reading; on failure msg holds the reason and false is
     // returned.
     boolean done;
     FileInputStream istr;
     boolean rtn;

     rtn = false;
     msg.setLength(0);

     try{
      istr = new FileInputStream(fname);
      // available() is taken as the file length; the division leaves out any trailing partial
      // record, so 1300 bytes with 512-byte records give 2 records.
      fileLength = istr.available();
      numStdRecords = fileLength / data_rec_length;
      if(DEBUGS11 || DEBUGS21){
        UserMsg.error("File open... length "+
        fileLength+"  --   # Std Records= "+numStdRecords);
      }
     }catch(IOException e){ msg.append(e.toString()); return rtn; }

     if(numStdRecords <= 0){
        msg.append("There are no data records in the file");
        istr.close();
        return rtn;
     }

     try{
      // Decoded samples and any gap-fill values go here in order.
      uncsamBuf = new FileBasedIntArray("uncsamples",RAMSAMPLES,MAX_ARRAY);
     }catch(IOException e) {
        msg.append("Error Unable to allocate memory for uncsamples");
        istr.close();
        return rtn;
     }
     uncix = 0;
     lastSam = 0;
     // The first difference of the file is replaced by x0.
     firstdiffFlag = true;

     for(int i = 0; i < numStdRecords; i++){
        istr.read(sr9Buf);
        int ret;
        done = false;
        // -1 releases the sample array and returns false, 1 returns true after a gap stopped
        // reading, 0 goes on; -2 from q8 mode matches no case, so that record is passed over and
        // reading continues.
        ret = processRecord(i,sr9Buf,true,msg);
        switch(ret) {
          case -1:
            if(istr != null)istr.close();
            uncsamBuf.cleanup();
            done = true;
            break;
          case 0:
            break;
          case 1:
            done = true;
            rtn = true;
            if(istr != null)istr.close();
            break;
        }
        if(done) return rtn;
     }

     if(DEBUGS11 || DEBUGS21){
      if(encodingFormat == 0X0A)UserMsg.error("STEIM1 compression stats ("+
      totalnumsams + " samples): skip: "+zerocnt+" 1-32: "+onecnt1+" 2-16: "+twocnt1+" 4-8: "+fourcnt);

      if(encodingFormat == 0X0B)UserMsg.error("STEIM2 compression stats ("+
      totalnumsams + " samples): skip: "+zerocnt+" 1-30: "+onecnt+" 2-15: "+twocnt+" 3-10: "+
      threecnt+" 4-8: "+fourcnt+" 5-6: "+fivecnt+" 6-5:"+sixcnt+" 7-4: "+sevencnt);
     }
     // Reported even when debug output is off.
     if(xnErrorCnt != 0) UserMsg.error(" STEIM1/2 Bad record(s) where Xn != LastSam:  "+xnErrorCnt
		 + "/" + numStdRecords);
     if(istr != null)istr.close();
     rtn = true;
     return rtn;
  } // !readFile

  // pre-"read" the file - just do the preamble, so that stats from the file can be available
  // without decompressing the data.  When data is needed, then readfile should be invoked for real
  public synchronized void preset(int len, StringBuffer msg) {
    // Prepares the same state readFile sets before its loop, from a given length and without
    // opening a file, so records can then be passed to processRecord one by one. An allocation
    // failure is caught and leaves uncsamBuf as it was.
    msg.setLength(0);
    this.fileLength = len;
    numStdRecords = fileLength / data_rec_length;
    totalnumsams = 0;
    try{
      uncsamBuf = new FileBasedIntArray("uncsamples",RAMSAMPLES,MAX_ARRAY);
    }catch(IOException e){
    }
    uncix = 0;
    lastSam = 0;
    firstdiffFlag = true;
  }

//================================
  public synchronized int processRecord(int recNum, byte[] rec, boolean doit, StringBuffer errmsg) {
    // Parses one record's header and blockettes and, when doit is true, decodes its frames into
    // uncsamBuf. It returns 0 to go on, -1 with a reason in errmsg for a record it cannot use, 1
    // when terminateAtTimeGap stops at a gap, and -2 in q8 mode for a zero encoding byte. Record 0
    // sets identifiers, start time and rate; later ones are checked against them.
    String decodeTime;

    int startsix = 0;
    for(int i = 0; i < 6; i++) ndh.SequenceNumber[i] = rec[startsix+i];

    if(DEBUGS11 || DEBUGS21) {
      for(int ii = 0; ii < 6; ii++) sqnc[ii] = (char)ndh.SequenceNumber[ii];
      UserMsg.error("\nBEGIN Record#"+(recNum + 1)+" SeqNum= "+
        sqnc[0]+sqnc[1]+sqnc[2]+sqnc[3]+sqnc[4]+sqnc[5]);
    }

    // Only the first record supplies identifiers, start fields, flags and the data and blockette
    // offsets checked below.
    if(recNum == 0) {

    for(int i = 0; i < 5; i++) ndh.Station_identifier_code[i] = rec[STATIONID+i];

    ndh.Location_identifier[0] = rec[LOCATIONID];
    ndh.Location_identifier[1] = rec[LOCATIONID + 1];
    ndh.Channel_identifier[0] =  rec[CHANNELID];
    ndh.Channel_identifier[1] =  rec[CHANNELID + 1];
    ndh.Channel_identifier[2] =  rec[CHANNELID + 2];
    ndh.Network_Code[0] = rec[NETWORKCODE];
    ndh.Network_Code[1] = rec[NETWORKCODE + 1];

    year = ByteUtil.toInt2(rec,RECORDSTARTTIME);
    dayofyear = ByteUtil.toInt2(rec,RECORDSTARTTIME+2);
    hour = ByteUtil.toInt1(rec,RECORDSTARTTIME+4);
    minute = ByteUtil.toInt1(rec,RECORDSTARTTIME+5);
    second = ByteUtil.toInt1(rec,RECORDSTARTTIME+6);
    fract_secs = ByteUtil.toInt2(rec,RECORDSTARTTIME+8);

    // check q8 compression here
    if(_q8Mode) {
      encodingFormat = ByteUtil.toInt1(rec, BKT1000+4);
      if(encodingFormat == 0) {
	      return -2;
      }
    }

    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    calendar.set(Calendar.YEAR,year);
    calendar.set(Calendar.DAY_OF_YEAR, dayofyear);
    calendar.set(Calendar.HOUR_OF_DAY,hour);
    calendar.set(Calendar.MINUTE,minute);
    calendar.set(Calendar.SECOND,second);
    // fract_secs is in 100-microsecond units, so dividing by 10 gives milliseconds: 1234 gives 123
    // ms.
    calendar.set(Calendar.MILLISECOND, fract_secs / 10);    //100 microsec

    // Saved once, as the start of the whole file, for getFormattedTime and the start getters.
    startTimeMsec = calendar.getTime().getTime();
    decodeTimemSec = startTimeMsec;

    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DAY_OF_MONTH);

    startyear = year;
    startdayofyear = dayofyear;
    startmonth = month;
    startday = day;
    starthour = hour;
    startminute = minute;
    startsecond = second;
    startfract_secs = fract_secs;

    if(DEBUGS11 || DEBUGS21) {
      decodeTime = getDecodeTime();
      UserMsg.error("   Decode Time:  "+decodeTime);
    }

    numsams = ByteUtil.toInt2(rec, NUMSAMPLES);
    tempnumsams = numsams;
    totalnumsams += numsams;
    ndh.Number_of_samples = numsams;
    uncsams = 0;
    if(DEBUGS11 || DEBUGS21) UserMsg.error("   # samples this record: "+tempnumsams+"  cum: "+totalnumsams);

    // Resolved to integer samples per second: multiplier 1 keeps the factor, factor 20 with
    // multiplier 10 gives 200, and factor 1 with multiplier -10 gives 0 by integer division, which
    // is then rejected as invalid.
    sps = ByteUtil.toIntSE2(rec, SAMPLERATEFACTOR);
    mult = ByteUtil.toIntSE2(rec, SAMPLERATEMULTI);

    if(mult == 1 && sps != 0) {
      ndh.Sample_rate_factor = sps;
    } else if(sps > 0 && mult > 0) {
	 ndh.Sample_rate_factor = sps * mult;
	 sps = ndh.Sample_rate_factor;
    } else if(sps > 0 && mult < 0) {
	 ndh.Sample_rate_factor = -sps / mult;
	 sps = ndh.Sample_rate_factor;
    } else if(sps < 0 && mult > 0) {
	 ndh.Sample_rate_factor = -mult/sps;
	 sps = ndh.Sample_rate_factor;
    } else if(sps < 0 && mult < 0) {
	 ndh.Sample_rate_factor = mult/sps;
	 sps = ndh.Sample_rate_factor;
    } else {
	 errmsg.append("Non integer sample rate, sps= "+sps+" mult= "+mult);
	 return -1;     // bail
    }

    if(ndh.Sample_rate_factor == 0) {
	 errmsg.append("Invalid sample rate, Sample_rate_factor= "+ndh.Sample_rate_factor);
	 return -1;     // bail;
    }

    // Window for the next record: at 100 per second with 412 samples the expected start is 4120 ms
    // later, and the integer divisions give bounds of 4110 and 4130 ms.
    elapsedTimePlus  = 1000 * (numsams + 1) / ndh.Sample_rate_factor;
    elapsedTimeMinus = 1000 * (numsams - 1) / ndh.Sample_rate_factor;

    // Bounds are absolute epoch milliseconds from this record's start.
    newmSecMin = calendar.getTime().getTime();
    newmSecMax = newmSecMin;
    newmSecMin += elapsedTimeMinus;
    newmSecMax += elapsedTimePlus;

    if(DEBUGS11 || DEBUGS21) {
      UserMsg.error(" "+numsams+"sams / "+ndh.Sample_rate_factor+"sps = ");
      UserMsg.error("newmSecMin = "+newmSecMin+"   newmSecMax = "+newmSecMax);
    }

    ndh.Activity_flags = ByteUtil.toInt1(rec, ACTIVITYFLAG);
    ndh.IO_flags = ByteUtil.toInt1(rec, IOFLAG);
    ndh.Data_quality_flags = ByteUtil.toInt1(rec, DATA1FLAG);
    ndh.Number_of_blockettes_follow = ByteUtil.toInt1(rec, NUMBKT2FOLLOW);
    ndh.Time_correction = ByteUtil.toInt4(rec, TIMECORRECTION);
    ndh.Beginning_of_data = ByteUtil.toInt2(rec, DATAOFFSET);
    ndh.First_blockette = ByteUtil.toInt2(rec, FIRSTBKTOFFSET);

    // checking that data block and first blockette are positioned correctly
    if( ((ndh.Beginning_of_data != 64) && (ndh.Beginning_of_data != 128)) || (ndh.First_blockette != 48) ) {
       errmsg.append("Data and/or Blockettes in wrong place");
       return -1;
    }
   } else {
//----------- recNum > 0 ----------------------------------------
    year = ByteUtil.toInt2(rec, RECORDSTARTTIME);
    dayofyear = ByteUtil.toInt2(rec, RECORDSTARTTIME + 2);
    hour = ByteUtil.toInt1(rec, RECORDSTARTTIME + 4);
    minute = ByteUtil.toInt1(rec, RECORDSTARTTIME + 5);
    second = ByteUtil.toInt1(rec, RECORDSTARTTIME + 6);
    fract_secs = ByteUtil.toInt2(rec, RECORDSTARTTIME + 8);

    // check q8 compression here
    if(_q8Mode) {
      encodingFormat = ByteUtil.toInt1(rec, BKT1000+4);
      if(encodingFormat == 0) {
        return -2;
      }
    }

    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    calendar.set(Calendar.YEAR,year);
    calendar.set(Calendar.DAY_OF_YEAR, dayofyear);
    calendar.set(Calendar.HOUR_OF_DAY,hour);
    calendar.set(Calendar.MINUTE,minute);
    calendar.set(Calendar.SECOND,second);
    calendar.set(Calendar.MILLISECOND, fract_secs / 10);    //100 microsec

    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DAY_OF_MONTH);

    decodeTimemSec = calendar.getTime().getTime();

    if(DEBUGS11 || DEBUGS21) {
      decodeTime = getDecodeTime();
      UserMsg.error("   Decode Time:  "+decodeTime);
    }

    // Compares this record's raw factor and multiplier with sps and mult kept from the first
    // record, where sps may already hold the resolved rate; the record is refused only when both
    // differ.
    int nsps = ByteUtil.toIntSE2(rec, SAMPLERATEFACTOR);
    int nmult = ByteUtil.toIntSE2(rec, SAMPLERATEMULTI);
    if(sps != nsps && mult != nmult) {
      errmsg.append("Sample Rate changed, was "+sps+" & "+mult+", now "+ nsps+" & "+nmult);
      return -1;
    }

    numsams = ByteUtil.toInt2(rec, NUMSAMPLES);
    tempnumsams = numsams;
    totalnumsams += numsams;
    ndh.Number_of_samples = numsams;
    uncsams = 0;
    if(DEBUGS11 || DEBUGS21) UserMsg.error("   # samples this record: "+tempnumsams+"  cum: "+totalnumsams);

    // The data offset is read again for each record; the first-blockette offset is kept from
    // record 0.
    ndh.Beginning_of_data = ByteUtil.toInt2(rec, DATAOFFSET);

//----- time gap test --------------
    if(! (newmSecMin <= decodeTimemSec && decodeTimemSec <= newmSecMax) ) {
      if(DEBUGS11 || DEBUGS21) {
        UserMsg.error("Time Gap starting at sample "+(totalnumsams - numsams + 1));
        UserMsg.error(" min =  "+newmSecMin+"    decode = "+decodeTimemSec+"    max = "+newmSecMax);
      }

      // time is merely out of order - discard this record
      if(decodeTimemSec < newmSecMin) {
        // An early record is dropped: its count is removed and nothing is decoded.
        totalnumsams -= numsams;
        return 0;
      }

      // After a gap the first difference of this record is replaced by x0 rather than added to the
      // fill value.
      firstdiffFlag = true;

      // if we are here, then we have a time gap
      //       check terminate flag - if true, don't read in the data, just quit
      if(terminateAtTimeGap) {
        // The gapped record's samples are not counted, and the 1 result makes readFile stop with
        // success.
        totalnumsams -= numsams;
        errmsg.append("Unable to read further. Samples  0.."+totalnumsams+" available.");
        return 1;
      }

      // fill in gap to next record with the last sample value
      double tstep = 1000.0 / sps;
      if(tstep > 0) {
        for(double ms = newmSecMin + tstep; ms < decodeTimemSec; ms += tstep) {
          uncsamBuf.set(lastSam, uncix++);
          totalnumsams++;
        }
      }
    }
//------------------------------------

    elapsedTimePlus  = 1000 * (numsams + 1) / ndh.Sample_rate_factor;
    elapsedTimeMinus = 1000 * (numsams - 1) / ndh.Sample_rate_factor;

    // The window now follows this record, for the test on the next one.
    newmSecMin = calendar.getTime().getTime();
    newmSecMax = newmSecMin;
    newmSecMin += elapsedTimeMinus;
    newmSecMax += elapsedTimePlus;

    if(DEBUGS11 || DEBUGS21) {
      UserMsg.error(" "+numsams+"sams / "+ndh.Sample_rate_factor+" sps");
      UserMsg.error("newmSecMin = "+newmSecMin+"   newmSecMax = "+newmSecMax);
    }
   }

//----------------------------------------------------------------

    if( (ByteUtil.toChar(rec, BKT1000) == 1000) && ((ByteUtil.toChar(rec, BKT1001) == 0) ||
        (ByteUtil.toChar(rec, BKT1001) == 1001) || (ByteUtil.toChar(rec, BKT1001) == 100)) ) {


      // These checks run only when byte 48 holds type 1000 and byte 56 holds 0, 1001 or 100;
      // otherwise encodingFormat, frameCnt and the rest keep their values from the previous
      // record.
      encodingFormat = ByteUtil.toInt1(rec, ENCODINGFORMAT);
      if((encodingFormat != 10) && (encodingFormat != 11)) {
        errmsg.append("Not STEIM1 or STEIM2");
        return -1;
      }

      // Only word order 1 is accepted; the decoder reads multi-byte values with ByteUtil in one
      // fixed order.
      wordOrder = ByteUtil.toInt1(rec, WORDORDER);

      if(wordOrder != 1) {
        errmsg.append("Not Bigendian");
        return -1;
      }

      // Must equal the exponent this decoder was built for, since sr9Buf holds exactly one such
      // record.
      dataRecLength = ByteUtil.toInt1(rec, EXPONENT);
      if(dataRecLength != blk_sz_exp) {
        errmsg.append("Record size error - Not 2^" + blk_sz_exp +
               ",  is 2^" + dataRecLength);
        return -1;
      }

      // without a frame count, derive it from the record size
      frameCnt = ByteUtil.toInt1(rec, FRAMECNT);
      // Steim2 always uses the derived count: 2^9 minus 48 is 464, and 464 / 64 gives 7.
      if( (frameCnt == 0) || (encodingFormat == 11)) {
        frameCnt = (int) (Math.pow(2.,dataRecLength) - ndh.First_blockette) / 64;
      }

      // Counted only for 512-byte records.
      if( (dataRecLength == 9) && (frameCnt < 7) ) {
        shortFrameCnt++;
        if(DEBUGS11 || DEBUGS21) UserMsg.error("   Short Record: reclen= 2^"+dataRecLength+",  frameCnt= "+frameCnt);
      }


      // Only the highest quality seen is kept.
      tempTQ = ByteUtil.toInt1(rec, TIMEQUALITY);

      if(tempTQ > timeQuality) timeQuality = tempTQ;

      // Records with any non-zero microsecond byte are only counted.
      u10Seconds = ByteUtil.toInt1(rec, MICROSEC);
      if(u10Seconds != 0) {
        uSecTACnt++;
        if(DEBUGS11 || DEBUGS21) UserMsg.error("   100 microSecond time adjustment.");
      }
    }

    // Decoding starts at the record's data offset.
    sr9ix = ndh.Beginning_of_data;

    if(DEBUGS11 || DEBUGS21) {
      UserMsg.error("Data for SeqNum= "+sqnc[0]+sqnc[1]+sqnc[2]+sqnc[3]+sqnc[4]+sqnc[5]);
    }

    // With doit false only the header is parsed and counted, and nothing is decoded.
    if(! doit) return 0;

    int m = 0;
    if(encodingFormat == 11) if( ByteUtil.toInt4(rec, DFW0) == 0 ) m = 0;
    // frameCnt frames of 64 bytes are decoded from the data offset; the bounds test stops before
    // reading past the record.
    for(int j = m; j < frameCnt; j++) {

      // each frame is 64 bytes and must lie inside the record
      if(sr9ix < 0 || sr9ix + 64 > rec.length) break;

      // A frame other than the first, or a Steim2 first frame whose control word is zero, is read
      // as 15 data words after its control word; otherwise the first frame yields x0 and xn as
      // well and 13 data words.
      if((encodingFormat == 11 && ByteUtil.toInt4(rec, sr9ix) == 0) || j != m) {
          k = 15;
          // Stops before reading past one record length.
          if(sr9ix >= data_rec_length) break;
          w0 = ByteUtil.toInt4(rec, sr9ix);
          sr9ix += 4;

          if(DEBUGS11 || DEBUGS21) {
            ts = Integer.toHexString(w0).toUpperCase();
            UserMsg.error("   Frame"+(j+1)+":  w0= 0x"+ts+" ix= "+sr9ix);
          }

          // Two bits: the code belonging to the control word itself.
          w0 <<= 2;                  //shift off nibble top bits
      } else {                      // first frame also holds x0 and xn
          k = 13;
          w0 = ByteUtil.toInt4(rec, sr9ix);
          x0 = ByteUtil.toIntSE4(rec, sr9ix + 4);
          // Every record's first frame sets firstdiffFlag, so its first decoded difference is
          // replaced by x0 instead of continuing from the previous record.
          if(encodingFormat == 10 || encodingFormat == 11) firstdiffFlag = true;
          xn = ByteUtil.toIntSE4(rec, sr9ix + 8);
          sr9ix += 12;

          if(DEBUGS11 || DEBUGS21) {
            ts = Integer.toHexString(w0).toUpperCase();
            UserMsg.error("   Frame"+(j+1)+":  w0= 0x"+ts+"  x0= "+x0+"  xn= "+xn+" ix= "+sr9ix);
          }

          // Six bits: the codes belonging to the control word, x0 and xn.
          w0 <<= 6;                                // shift off nibble top bits
      }

      // Each pass takes one two-bit code from w0, highest first, and decodes the matching data
      // word.
      for(int i = 0; i < k; i++) {

        cx = w0 & w0dnibmask;                //collect the top 2 bits and clear rest
        w0 <<=  2;


        // Codes: 00 no data, 01 four 8-bit differences, 10 two 16-bit differences in Steim1 or a
        // dnib-selected word in Steim2, 11 one 32-bit difference in Steim1 or a dnib-selected word
        // in Steim2.
        switch(cx) {
          case 0x80000000:
            // Steim1 code 10: two signed 16-bit differences, each added to lastSam in turn.
            if(encodingFormat == 10) {
              twocnt1++;
              for(int ix = 0; ix < 2; ix++) {
                        delta = ByteUtil.toIntSE2(rec,sr9ix);
                        lastSam += delta;

                        if( DEBUGS12 && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                            UserMsg.error("      10 "+(ix+1)+"          lastsam-1 = "+lastSam+" delta= "+delta);
                        }

                        // In Steim1 the first difference of a record is discarded and the sample
                        // set to x0.
                        if(firstdiffFlag) {
                            firstdiffFlag = false;
                            lastSam = x0;
                            if(DEBUGS12 || DEBUGS22) {
                              UserMsg.error("   1stLS= "+lastSam);
                            }
                        }
                        uncsamBuf.set(lastSam, uncix++);
                        uncsams++;
                        sr9ix += 2;
                        tempnumsams--;

                        if( DEBUGS12 && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                            UserMsg.error("      10          + delta="+delta+" = newLastsam= "+lastSam+"   sr9ix= "+sr9ix);
                        }
                      }
                    }

                if(encodingFormat == 11) {

                      // For Steim2 the word's top two bits choose the layout; shifting them off
                      // leaves the fields left-aligned, so each is taken from the top and
                      // sign-extended by an arithmetic right shift.
                      delta = ByteUtil.toIntSE4(rec,sr9ix);

                      sr9ix += 4;
                      dnib = delta & w0dnibmask;      //collect the top two bits and clear rest
                      delta <<= 2;                   //shift off dnib top bits

                      if(DEBUGS21) {
                        cxh = (cx >> 30) & 3;
                        dnibh = (dnib >> 30) & 3;
                        UserMsg.error("   kix= "+i+"  cx= "+cxh+"  dnib= "+dnibh+"  #sam= "+tempnumsams);
                      }

                      // Under code 10: dnib 10 is two 15-bit fields, 11 three 10-bit fields, 01
                      // one 30-bit field; 00 is not a valid layout here.
                      switch(dnib) {
                        case 0x80000000:                        // twocnt
                          twocnt++;
                          for(int ix = 0; ix < 2; ix++) {
                            // The mask keeps the top 15 bits and >> 17 sign-extends them; a field
                            // of all ones gives -1.
                            diff = delta & 0xFFFE0000;             //collect 15 bits in top diff; clear rest
                            diff >>= 17;                           //sign extend
                            lastSam += diff;

                            if(firstdiffFlag) {
                                firstdiffFlag = false;
                                // Steim2 keeps a first value that already equals x0 and only
                                // counts and corrects a mismatch.
                                if(lastSam != x0) {
                                    ++x0ErrorCnt;
                                    lastSam = x0;      // correct Xn
                                    if( (DEBUGS12 || DEBUGS22) && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                                      UserMsg.error("   1stLS= "+lastSam);
                                    }
                                }
                            }

                            if( DEBUGS22 && recNum <= 1 && j <= 1) {
                                UserMsg.error("      10 10 "+(ix+1)+"          +diff= "+diff+"= lastsam= "+lastSam);
                            }

                            uncsamBuf.set(lastSam, uncix++);
                            uncsams++;
                            tempnumsams--;
                            delta <<= 15;
                          }
                          break;

                        // Three 10-bit fields, taken from the top in order and shifted by 10 after
                        // each.
                        case 0xC0000000:                   //threecnt
                          threecnt++;
                          for(int ix = 0; ix < 3; ix++) {
                                diff = delta & 0xFFC00000;  //collect 10 bits in top diff; clear rest
                                diff >>= 22;                 // sign extend from bot 10 bits
                                lastSam += diff;

                                if(firstdiffFlag) {
                                    firstdiffFlag = false;
                                    if(lastSam != x0) {
                                        ++x0ErrorCnt;
                                        lastSam = x0;      // correct Xn
                                        if( (DEBUGS12 || DEBUGS22) && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                                          UserMsg.error("   1stLS= "+lastSam);
                                        }
                                    }
                                }

                                if( DEBUGS22 && recNum <= 1 && j <= 1) {
                                  UserMsg.error("      10 11 "+(ix+1)+"          +diff= "+diff+"= lastsam= "+lastSam);
                                }

                                uncsamBuf.set(lastSam, uncix++);
                                uncsams++;
                                tempnumsams--;
                                delta <<= 10;
                          }
                          break;

                  // One 30-bit field: clearing the two low bits and shifting right by two
                  // sign-extends it.
                  case 0x40000000:                                          // onecnt
                          onecnt++;
                          diff  = delta & 0xFFFFFFFC;
                          diff >>= 2;                                // sign extend from 30 bits
                          lastSam += diff;

                          if(firstdiffFlag) {
                            firstdiffFlag = false;
                            if(lastSam != x0) {
                                ++x0ErrorCnt;
                                lastSam = x0;      // correct Xn
                                if( (DEBUGS12 || DEBUGS22) && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                                  UserMsg.error("   1stLS= "+lastSam);
                                }
                            }
                          }

                          uncsamBuf.set(lastSam, uncix++);
                          uncsams++;
                          tempnumsams--;

                          if( DEBUGS22 && recNum <= 1 && j <= 1) {
                            UserMsg.error("      10 01 1          +diff= "+diff+"= lastsam= "+lastSam);
                          }
                          break;
                        default:
                            if(DEBUGS11 || DEBUGS21) UserMsg.error("  SeqNum= "+sqnc[0]+sqnc[1]+sqnc[2]+sqnc[3]+sqnc[4]+sqnc[5]+
                                  "  ERROR  [10] illegal dnib= "+dnibh);
                            break;
                      }
                    }
                    break;

          case 0xC0000000:
            // Steim1 code 11: one signed 32-bit difference.
            if(encodingFormat == 10) {
              onecnt1++;
              delta = ByteUtil.toIntSE4(rec,sr9ix);

              if( DEBUGS12 && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                  UserMsg.error("      11          lastsam-1 = "+lastSam+" delta= "+delta);
              }

              lastSam += delta;

              // The difference is discarded for a record's first sample, as with code 10.
              if(firstdiffFlag) {
                  firstdiffFlag = false;
                  lastSam = x0;
                  delta = 0;
                  if(DEBUGS12 || DEBUGS22) {
                    UserMsg.error("  1stLS= "+lastSam);
                  }
              }
              uncsamBuf.set(lastSam, uncix++);
              uncsams++;
              sr9ix += 4;
              tempnumsams--;

              if( DEBUGS12 && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                  UserMsg.error("      11          = newLastsam= "+lastSam+"   sr9ix= "+sr9ix);
              }
            }

            // Under code 11: dnib 10 is seven 4-bit fields, 00 five 6-bit fields, 01 six 5-bit
            // fields.
            if(encodingFormat == 11) {

                delta = ByteUtil.toIntSE4(rec,sr9ix);

                sr9ix += 4;
                dnib = delta & w0dnibmask;      //collect the top two bits and clear rest
                delta <<= 2;                   //shift off dnib top bits

                if(DEBUGS21) {
                  cxh = (cx >> 30) & 3;
                  dnibh = (dnib >> 30) & 3;
                  UserMsg.error("   kix= "+i+"  cx= "+cxh+"  dnib= "+dnibh+"  #sam= "+tempnumsams);
                }

                switch(dnib) {
                case 0x80000000:                                     // sevencnt
                    // Seven 4-bit fields start at bit 27 of the original word, so two more bits
                    // are shifted off first.
                    delta <<= 2;
                    sevencnt++;
                    for(int ix = 0; ix < 7; ix++) {
                            diff = delta & 0xF0000000;            //collect 4 bits in top diff; clear rest
                            diff >>= 28;                          // sign extend from bot 4 bits
                            lastSam += diff;

                            if( DEBUGS22 && recNum <= 1 && j <= 1) {
                              UserMsg.error("      11 10 "+(ix+1)+"          +diff= "+diff+
                                "= lastsam= "+lastSam);
                            }

                            if(firstdiffFlag) {
                                firstdiffFlag = false;
                                if(lastSam != x0) {
                                    ++x0ErrorCnt;
                                    lastSam = x0;      // correct Xn
                                    if( (DEBUGS12 || DEBUGS22) && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                                      UserMsg.error("1stLS= "+lastSam);
                                    }
                                }
                            }

                            uncsamBuf.set(lastSam, uncix++);
                            uncsams++;
                            tempnumsams--;
                            delta <<= 4;
                    }
                    break;

                // Five 6-bit fields, each sign-extended by >> 26.
                case 0x00000000:                                  // fivecnt
                    fivecnt++;
                    for(int ix = 0; ix < 5; ix++) {
                            diff = delta & 0xFC000000;       //collect 6 bits in top diff; clear rest
                            diff >>= 26;                     // sign extend from bot 6 bits
                            lastSam += diff;

                            if( DEBUGS22 && recNum <= 1 && j <= 1) {
                              UserMsg.error("      11 00 "+(ix+1)+"          +diff= "+diff+
                                "= lastsam= "+lastSam);
                            }

                            if(firstdiffFlag) {
                                firstdiffFlag = false;
                                if(lastSam != x0) {
                                    ++x0ErrorCnt;
                                    lastSam = x0;      // correct Xn
                                    if( (DEBUGS12 || DEBUGS22) && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                                      UserMsg.error("   1stLS= "+lastSam);
                                    }
                                }
                            }

                            uncsamBuf.set(lastSam, uncix++);
                            uncsams++;
                            tempnumsams--;
                            delta <<= 6;
                    }
                    break;

                // Six 5-bit fields, each sign-extended by >> 27.
                case 0x40000000:                                  // sixcnt
                    sixcnt++;
                    for(int ix = 0; ix < 6; ix++) {
                            diff = delta & 0xF8000000;       //collect 5 bits in top diff; clear rest
                            diff >>= 27;                     // sign extend from bot 5 bits
                            lastSam += diff;

                            if( DEBUGS22 && recNum <= 1 && j <= 1) {
                              UserMsg.error("      11 01 "+(ix+1)+"          +diff= "+diff+
                                "= lastsam= "+lastSam);
                            }

                            if(firstdiffFlag) {
                                firstdiffFlag = false;
                                if(lastSam != x0) {
                                    ++x0ErrorCnt;
                                    lastSam = x0;      // correct Xn
                                    if( (DEBUGS12 || DEBUGS22) && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                                      UserMsg.error("   1stLS= "+lastSam);
                                    }
                                }
                            }

                            uncsamBuf.set(lastSam, uncix++);
                            uncsams++;
                            tempnumsams--;
                            delta <<= 5;
                    }
                    break;

                default:
                    if(DEBUGS11 || DEBUGS21) UserMsg.error("  SeqNum= "+sqnc[0]+sqnc[1]+sqnc[2]+sqnc[3]+sqnc[4]+sqnc[5]+
                                  "  ERROR  [11] illegal dnib= "+dnibh);
                    break;
                }
            }
            break;

          // Code 00 words carry no samples; the index still moves past the word.
          case 0x00000000:                  //skip this word
            zerocnt++;

            if(DEBUGS11 || DEBUGS21) {
              cxh = (cx >> 30) & 3;
              UserMsg.error("     kix= "+i+"  cx= "+cxh+"   skip  #sam= "+tempnumsams);
            }

            // A Steim2 record whose first word is a skip sets lastSam to x0 here, so the next
            // difference is added to x0.
            if(firstdiffFlag && encodingFormat == 11) {
              firstdiffFlag = false;
              lastSam = x0;
            }
            // Steim1: a skip word in the last frame resets the first difference
            if(j == (frameCnt - 1) && encodingFormat == 10) firstdiffFlag = true;

            sr9ix += 4;
            break;

          // Code 01 in both formats: four signed bytes, each a difference.
          case 0x40000000:                   // four 8 bit differences
            if(DEBUGS21) {
              cxh = (cx >> 30) & 3;
              dnibh = 0;
              UserMsg.error("   kix= "+i+"  cx= "+cxh+"  dnib= "+dnibh+"  #sam= "+tempnumsams);
            }
            fourcnt++;
            for(int ix = 0; ix < 4; ix++) {
              // Read one byte at a time and sign-extended.
              delta = ByteUtil.toIntSE1(rec,sr9ix);
              lastSam += delta;

              if(firstdiffFlag) {
                  firstdiffFlag = false;
                  lastSam = x0;
                  if(DEBUGS12 || DEBUGS22) {
                    UserMsg.error("   1stLS= "+lastSam);
                  }
              }
              if( (DEBUGS12 || DEBUGS22) && ((recNum <= 1) || (recNum == 9) || (recNum == 18) || (recNum == 27)) && (j <= 1) ) {
                  UserMsg.error("      01 -- "+(ix+1)+"          +diff= "+delta+"= lastsam= "+lastSam);
              }

              uncsamBuf.set(lastSam, uncix++);
              uncsams++;
              tempnumsams--;
              sr9ix++;
            }
            break;

                default:
                    if(DEBUGS11 || DEBUGS21) UserMsg.error("  SeqNum0= "+sqnc[0]+sqnc[1]+sqnc[2]+sqnc[3]+sqnc[4]+sqnc[5]+
                                                    "  ERROR  illegal cx= "+cxh);
                    break;
            } //END switch
          }

        if(DEBUGS11 || DEBUGS21)
          UserMsg.error("FrameEnd "+(j+1)+":   lastSam= "+lastSam+" (of "+uncsams+")");

      }                   //END for loop through frames in record


      if(DEBUGS11 || DEBUGS21) {
        UserMsg.error("END  Record# "+(recNum+1)+":   xn= "+xn+"  lastSam= "+lastSam+"  samCnt= "+numsams);
      }


      // The last decoded sample should equal the record's stored xn; a mismatch is counted even
      // when reporting is suppressed.
      if(lastSam != xn) {
        if(! _suppressLastError) {
          UserMsg.error("Rec# "+(recNum + 1)+"/"+numStdRecords+" Error -- lastSam("+lastSam+") != xn("+xn+") at sr9ix= "+sr9ix+", w/ "+tempnumsams+" samples unprocessed");
        }
        xnErrorCnt++;
      }
      // Samples left over mean the header count and the decoded data disagree; this is reported
      // regardless of _suppressLastError.
      if(tempnumsams != 0) {
          UserMsg.error("Rec# "+(recNum + 1)+"/"+numStdRecords+" Error -- Record Header # samples= "+numsams+
                        " actual #= "+uncsams);
      }

    // Decoding problems are only reported and counted, so the record still returns 0.
    return 0;
  } // !processrec

//===============================

  public String getStationID() {
    // Identifiers come from the first record; the bytes become a String through the platform's
    // default charset.
    String sid = new String(ndh.Station_identifier_code) ;
    return sid;
  }

  public String getLocationID() {
    String lid = new String(ndh.Location_identifier);
    return lid ;
  }

  public String getChannelID() {
    String cid = new String(ndh.Channel_identifier) ;
    return cid;
  }

  public String getNetworkCode() {
    String ncd = new String(ndh.Network_Code) ;
    return ncd;
  }

  /**
   * Builds text from startTimeMsec: three-letter month, day of month, year, day of year in
   * parentheses, then hours, minutes, seconds and milliseconds. Returns none when no record has
   * been parsed.
   */
  public String getFormattedTime() {
    String rtn = "none";
    if(startTimeMsec == 0) return rtn;

    GMTCalendar caldr = new GMTCalendar(startTimeMsec);
    StringBuffer buf = new StringBuffer();

	// Month index times three selects the three-letter name.
	final String m = "JanFebMarAprMayJunJulAugSepOctNovDec";
   	int ix = 3 * caldr.get(Calendar.MONTH);
   	buf.append(m.substring(ix, ix+3));
   	buf.append(" " + caldr.get(Calendar.DAY_OF_MONTH));
   	buf.append(", " + caldr.get(Calendar.YEAR));
   	buf.append("  ("+caldr.get(Calendar.DAY_OF_YEAR)+")");
   	buf.append("  " + Misc.itoa(caldr.get(Calendar.HOUR_OF_DAY), 2));
   	buf.append(":" + Misc.itoa(caldr.get(Calendar.MINUTE), 2));
   	buf.append(":" + Misc.itoa(caldr.get(Calendar.SECOND), 2));
   	buf.append("." + Misc.itoa(caldr.get(Calendar.MILLISECOND), 3));
    rtn = buf.toString();
    return rtn;
 }

 /**
  * Same layout as getFormattedTime, for the start of the most recently parsed record.
  */
 public String getDecodeTime() {
    String rtn = "none";
    if(decodeTimemSec == 0) return rtn;

    GMTCalendar caldr = new GMTCalendar(decodeTimemSec);
    StringBuffer buf = new StringBuffer();

		final String m = "JanFebMarAprMayJunJulAugSepOctNovDec";
   		int ix = 3 * caldr.get(Calendar.MONTH);
   		buf.append(m.substring(ix, ix+3));
   		buf.append(" " + caldr.get(Calendar.DAY_OF_MONTH));
   		buf.append(", " + caldr.get(Calendar.YEAR));
   		buf.append("  ("+caldr.get(Calendar.DAY_OF_YEAR)+")");
   		buf.append("  " + Misc.itoa(caldr.get(Calendar.HOUR_OF_DAY), 2));
   		buf.append(":" + Misc.itoa(caldr.get(Calendar.MINUTE), 2));
   		buf.append(":" + Misc.itoa(caldr.get(Calendar.SECOND), 2));
   		buf.append("." + Misc.itoa(caldr.get(Calendar.MILLISECOND), 3));
    rtn = buf.toString();
    return rtn;
 }
 public long getDecodeMSec() {
    return decodeTimemSec;
 }

 /**
  * These start fields all come from the first record.
  */
 public int getYear() {
    return startyear;
 }

 public int getDayOfYear() {
    return startdayofyear;
 }

 public int getMonth() {
    return startmonth;
 }

 public int getDay() {
    return startday;
 }

 public int getHour() {
    return starthour;
 }

 public int getMinute() {
    return startminute;
 }

 public int getSecond() {
    return startsecond;
 }

 public int get100uSeconds() {
    return startfract_secs;
 }

 public long getStartTimeMsec() {
    return startTimeMsec;
 }

 /**
  * The rate resolved from the first record, in whole samples per second.
  */
 public int getSamplerate() {
    return sps;
 }

 /**
  * Time correction read from the first record's header.
  */
 public int getTimeCorrection() {
    return ndh.Time_correction;
 }

 public int getTimingQuality() {
    return latestTimingQuality;
 }

 public int getxnErrorCount() {
    return xnErrorCnt;
 }

 /**
  * Number of records whose microsecond byte was non-zero.
  */
 public int getTimeCorrectionCount() {
    return uSecTACnt;
 }

 /**
  * Number of 512-byte records with fewer than seven frames.
  */
 public int getShortFrameCount() {
    return shortFrameCnt;
 }

 /**
  * Names the encoding from the most recent blockette 1000 read, or prints the raw code.
  */
 public String getEncodingFormat() {
    String rtn;

    switch(encodingFormat) {
     case 0X0A:
        rtn = "0x0A STEIM1 compression";
        break;
     case 0X0B:
        rtn = "0x0B STEIM2 compression";
        break;
     default:
        rtn = "Compression code= "+encodingFormat;
        break;
   }
    return rtn;
 }

 /**
  * Word-layout tallies for the encoding last seen; empty for any encoding other than Steim1 or
  * Steim2.
  */
 public String getCompressionStats() {
    String rtn;

    rtn = "";
    if(encodingFormat == 0X0A)
      rtn = "("+totalnumsams+" samples) STEIM1:  skip: "+zerocnt+"  1-32: "+
        onecnt1+"  2-16: "+twocnt1+"  4-8: "+fourcnt;

    if(encodingFormat == 0X0B)
      rtn = "("+totalnumsams+" samples) STEIM2: skip: "+zerocnt+"  1-30: "+
      onecnt+"  2-15: "+twocnt+"  3-10: "+threecnt+"  4-8: "+fourcnt+
      "  5-6: "+fivecnt+"  6-5:"+sixcnt+"  7-4: "+sevencnt;

    return rtn;
 }


 /**
  * Any value other than 1 is shown as little-endian.
  */
 public String getWordOrder() {
    if(wordOrder == 1)
      return "1  Bigendian";
    else
      return "0  Littlendian";
 }

 /**
  * Other exponents show Math.pow's double, so 12 gives 2^12  4096.0bytes.
  */
 public String getDataRecordLength() {
    if(dataRecLength == 9)
      return "2^9  512 bytes";

    return "2^"+dataRecLength+"  "+Math.pow(2,dataRecLength)+"bytes";
 }

 /**
  * Header sample counts plus gap-fill samples, less discarded records.
  */
 public int getScanCount() {
    return totalnumsams;
 }

 /**
  * Sample i in file order, including gap-fill values.
  */
 public int getMData(int i) {
    return uncsamBuf.get(i);
 }

  /**
   * A transition of the Steim2 encoding state machine.
  */
  private class TRANSITION2 {
    int  new_state;
    /**
     * unget is how many samples to step back before going on; dif_index is the vals slot for the
     * current difference, or -1 when it will be recomputed after the step back.
     */
    int  unget;
    int  dif_index;

    TRANSITION2(int NS, int NG, int DI) {
      new_state = NS;
      unget     = NG;
      dif_index = DI;
    }
  }

  /**
   * A transition of the Steim1 encoding state machine.
  */
  private class TRANSITION {
    /**
     * Same meaning as in TRANSITION2: next state, samples to step back, and vals slot or -1.
     */
    int  new_state;
    int  unget;
    int  dif_index;

    TRANSITION(int NS, int NG, int DI) {
      new_state = NS;
      unget     = NG;
      dif_index = DI;
    }
  }

  /**
   * This class is used to store information needed to create mini seed data blocks.
  */

  private class DATA_STATE {
    /**
     * TRUE when the next sample read should become the record's x0.
     */
    int   get_new_x0;
    int  unused;
    int   x0;                      //data blocks integration constant
    /**
     * Previous sample; when a record closes, its last sample.
     */
    int   xN;
    /**
     * Control word being built for the current frame, one two-bit code per word.
     */
    int   w0;                      //first word in a steim frame
    /**
     * Records closed so far; also used to place the next one.
     */
    int   num_data_rec;
    int   data_rec_length;
    /**
     * Frame within the record, and word index within that frame, where the next data word goes.
     */
    int   seed_frame;                 //current frame within the record
    int  seed_index;               //index within frame
    /**
     * First word of the current record in the output array.
     */
    int   record_offset;
    int   frames_per_record;
    /**
     * Rate used for time advances, and the fraction of a 100-microsecond unit carried between
     * records.
     */
    double sample_rate;
    double left_over;
    long    num_cont_blk;
    int num_cont_blk_bytes;
    Blockette  cont_blk;
    long    num_once_blk;
    int num_once_blk_bytes;
    Blockette  once_blk;
    Blockette  timing_blk;
  }

  /*
   * The fixed section of the data header.
  */

  private class DATA_HEADER {
    /**
     * Byte size of the fixed header, which store writes as 12 words.
     */
    static final int structSize = 48;

    /**
     * Six ASCII bytes of sequence number at the start of the header.
     */
    byte[]     SequenceNumber = new byte[6];                //6 bytes

    byte   Data_header_indicator;
    byte   Reserved_bytes_A;

    byte[]     Station_identifier_code = new byte[5];
    byte[]     Location_identifier = new byte[2];
    byte[]     Channel_identifier = new byte[3];
    byte[]     Network_Code = new byte[2];

    /**
     * Ten bytes at offset 20 when serialised.
     */
    BTIME      Record_start_time = new BTIME();              //10

    int   Number_of_samples;
    int  Sample_rate_factor;
    int  Sample_rate_multiplier;
    int  Activity_flags;
    int  IO_flags;
    int  Data_quality_flags;
    int  Number_of_blockettes_follow;

    int   Time_correction;

    int  Beginning_of_data;

    int  First_blockette;

    /**
     * Serialises into the first 48 bytes of b at the offsets named by SEQNUM through
     * FIRSTBKTOFFSET; single-byte fields keep only their low 8 bits through the casts.
     */
    public void data(byte b[]) {
      System.arraycopy(SequenceNumber,0,b,0,6);
      b[6] = Data_header_indicator;
      b[7] = Reserved_bytes_A;
      System.arraycopy(Station_identifier_code,0,b,8,5);
      System.arraycopy(Location_identifier,0,b,13,2);
      System.arraycopy(Channel_identifier,0,b,15,3);
      System.arraycopy(Network_Code,0,b,18,2);
      Record_start_time.dataIx(b,20);
      ByteUtil.stuff2ByteInt(Number_of_samples,b,30);
      ByteUtil.stuff2ByteInt(Sample_rate_factor,b,32);
      ByteUtil.stuff2ByteInt(Sample_rate_multiplier,b,34);
      b[36] = (byte)Activity_flags;
      b[37] = (byte)IO_flags;
      b[38] = (byte)Data_quality_flags;
      b[39] = (byte)Number_of_blockettes_follow;
      ByteUtil.stuffInt(Time_correction,b,40);
      ByteUtil.stuff2ByteInt(Beginning_of_data,b,44);
      ByteUtil.stuff2ByteInt(First_blockette,b,46);
    }

    /**
     * Arrays and the BTIME are copied by reference, so both headers then share them and a change
     * through either shows in both.
     */
    public void load(DATA_HEADER d) {
      SequenceNumber = d.SequenceNumber;
      Data_header_indicator = d.Data_header_indicator;
      Reserved_bytes_A = d.Reserved_bytes_A;
      Station_identifier_code = d.Station_identifier_code;
      Location_identifier = d.Location_identifier;
      Channel_identifier = d.Channel_identifier;
      Network_Code = d.Network_Code;
      Record_start_time = d.Record_start_time;
      Number_of_samples = d.Number_of_samples;
      Sample_rate_factor = d.Sample_rate_factor;
      Sample_rate_multiplier = d.Sample_rate_multiplier;
      Activity_flags = d.Activity_flags;
      IO_flags = d.IO_flags;
      Data_quality_flags = d.Data_quality_flags;
      Number_of_blockettes_follow = d.Number_of_blockettes_follow;
      Time_correction = d.Time_correction;
      Beginning_of_data = d.Beginning_of_data;
      First_blockette  = d.First_blockette;
    }

    /**
     * Serialises the header and writes it as 12 ints, four bytes each through ByteUtil.toInt4,
     * from word starttmp on.
     */
    public void store(FileBasedIntArray data, int starttmp) {
      int i = 0;
      byte[] b = new byte[48];

      data(b);
      while(i < 48) {
        data.set(ByteUtil.toInt4(b,i),starttmp);
        i += 4;
        starttmp++;
        }
     }
   }

 /*
 *This Class is for making the blockette 1000 and blockette 1001
 *
 */

  private class Blockette {
    /**
     * Both blockette types take 8 bytes, two output words.
     */
    public static final int blk1000Size = 8;
    public static final int blk1001Size = 8;

    public int   blockette_type;
    public int   next_blockette_byte;

  // next here are for b1000
    private int   encoding_format;
    private int  word_order;
    private int   data_rec_length;
    private int  reserved;
    private float  sample_rate;

  //blockette 1001
    private int  timing_quality;
    private int  usec99;
    private int  frame_count;

    /**
     * Layout of blockette 1000: type, next offset, encoding format, word order, record-length
     * exponent, reserved.
     */
    public void blk1000Data(byte b[]) {
      ByteUtil.stuff2ByteInt(blockette_type,b,0);
      ByteUtil.stuff2ByteInt(next_blockette_byte,b,2);
      b[4] = (byte)encoding_format;
      b[5] = (byte)word_order;
      b[6] = (byte)data_rec_length;
      b[7] = (byte)reserved;
    }

    /**
     * Layout of blockette 1001: type, next offset, timing quality, microsecond byte, reserved,
     * frame count.
     */
    public void blk1001Data(byte b[]) {
      ByteUtil.stuff2ByteInt(blockette_type,b,0);
      ByteUtil.stuff2ByteInt(next_blockette_byte,b,2);
      b[4] = (byte)timing_quality;
      b[5] = (byte)usec99;
      b[6] = (byte)reserved;
      b[7] = (byte)frame_count;
    }
    /**
     * Copies every value; all fields are primitives, so the two blockettes stay independent.
     */
    public void load(Blockette b) {
      blockette_type = b.blockette_type;
      next_blockette_byte = b.next_blockette_byte;
      encoding_format = b.encoding_format;
      word_order = b.word_order;
      data_rec_length = b.data_rec_length;
      reserved = b.reserved;
      sample_rate = b.sample_rate;
      timing_quality = b.timing_quality;
      usec99 = b.usec99;
      frame_count = b.frame_count;
    }
   /**
    * length must equal length(), 8 for types 1000 and 1001; any mismatch, including any other
    * type, is reported and nothing is written. Otherwise two ints are written from offsetin.
    */
   public void store(FileBasedIntArray data, int offsetin, int length) {
      int i = 0;

      if(length != length()) {
        UserMsg.error("Length for Blockette "+
                     blockette_type+" is incorrect: "+length+":"+length());
        return;
      }
      byte[] b = new byte[length];
      if(blockette_type == 1000) {
        blk1000Data(b);
      }
      if(blockette_type == 1001) {
        blk1001Data(b);
      }
      while(i < length) {
         data.set(ByteUtil.toInt4(b,i),offsetin);
         i += 4;
         offsetin++;
        }
      }
      /**
       * Returned for a type 100 continuous blockette; the blockettes created by the encoding
       * constructor leave it at 0.
       */
      public float sampleRate() {
         return sample_rate;
      }
      /**
       * -1 for any type other than 1000 and 1001, which makes store refuse it.
       */
      public int length(){
        if(blockette_type == 1000) return blk1000Size;
        if(blockette_type == 1001) return blk1001Size;
        return -1;
      }
  }

  /**
   * This class is used to create the time and date to be incorporated into the data header
   *
  */

  private class BTIME {
        /**
         * Ten bytes when serialised by dataIx.
         */
        static final int structSize = 10;

        int  year;
        int   day;
        int  hours;
        int  minutes;
        int  seconds;
        int  alignment_1;
        int  frac_secs;
        /**
         * Writes the ten time bytes starting at ix; frac_secs is in units of 100 microseconds.
         */
        void dataIx(byte b[], int ix) {
          ByteUtil.stuff2ByteInt(year,b,0+ix);
          ByteUtil.stuff2ByteInt(day,b,2+ix);
          b[4+ix] = (byte)hours;
          b[5+ix] = (byte)minutes;
          b[6+ix] = (byte)seconds;
          b[7+ix] = (byte)alignment_1;
          ByteUtil.stuff2ByteInt(frac_secs,b,8+ix);
        }
  }
  
  // keeps the most recent samples so the encoder can step back
  private class sampleHistory {
    /**
     * Capacity of the ring; _first and _last are absolute sample indexes bounding what it holds,
     * with _last -1 before any read.
     */
    int  _sampleQueueSize;
    int  _first, _last;
    /**
     * Slot for sample ix is ix modulo the capacity.
     */
    int[]  _sampleQueue;

    sampleHistory() {
      _sampleQueueSize = 10;
      _sampleQueue = new int[_sampleQueueSize];
      _first = 0;
      _last = -1;
    }

    /**
     * Indexes inside the window come from the ring, later ones are read forward from p_dbuf,
     * earlier ones log an error and return 0. The encoders step back at most two samples, well
     * inside the ten-sample window.
     */
    int get(int ix) {
      if(ix >= _first && ix <= _last) 
        return _sampleQueue[ix % _sampleQueueSize];
      if(ix < _first) {
       UserMsg.error("Error trying to read sample "+ix+", first was "+_first);
       return 0;
      }
     int rtn = 0;
     // Reads each missing sample up to ix, storing it at its slot and dropping the oldest once the
     // window holds ten; the last value read is the one at ix.
     while(ix > _last) {
      rtn = p_dbuf.get(++_last);
      _sampleQueue[_last % _sampleQueueSize] = rtn;
      if(_last - _first >= _sampleQueueSize) _first++;
     }
     return rtn;
    }
  
  }

} // !MiniSeedChannelHolder
