package kmi.q330;

/**
 * Shared constants for the Q330 port messages, error codes and packet channel numbers, plus one
 * sample-rate helper.
 */
public class Q330Defs
{
    public static final int      ACK_WINDOW_SIZE    = 128;
    public static final int MAX_PHYSICAL_CHANNELS   =    6;
    public static final int      MAX_AUX_CHANNELS   =    8;

    //------------- Q330 Port Messages

    // Control 00
    public static final int C1_DSRV                = 18; // 0x12
    public static final int C1_RQSRV               = 16; // 0x10
    public static final int C1_SRVRSP              = 17; // 0x11
    public static final int C1_SLOG                = 23; // 0x17
    public static final int C1_CTRL                = 25; // 0x19
    public static final int C1_RQLOG               = 24; // 0x18
    public static final int C1_RQSTAT              = 31; // 0x1F
    public static final int C1_RQGLOB              = 27; // 0x1B
    public static final int C1_QCAL                = 35; // 0x23
    public static final int C1_RQGID               = 40; // 0x28

    public static final int C1_RQFIX               = 28; // 0x1C
    public static final int C1_RQDCP               = 53; // 0x35
    public static final int C1_RQCOM               = 58; // 0x3A
    public static final int C1_RQFLGS              = 52; // 0x34
    public static final int C1_RQMEM               = 65; // 0x41

    public static final int C1_SGLOB               = 26; // 0x1A
    public static final int C1_SSC                 = 46; // 0x2E
    public static final int C1_SCOM                = 57; // 0x39
    public static final int C1_SRTC                = 42; // 0x2A

    /**
     * In this list, requests and set commands use codes below 0xA0, and the Q330's replies use
     * 0xA0 and above.
     */
    public static final int C1_GLOB                = 166;// 0xA6
    public static final int C1_CACK                = 160;// 0xA0
    public static final int C1_CERR                = 162;// 0xA2
    public static final int C1_LOG                 = 165;// 0xA5
    public static final int C1_GID                 = 172;// 0xAC
    public static final int C1_FIX                 = 167;// 0xA7
    public static final int C1_SRVCH               = 161;// 0xA1
    public static final int C1_FLGS                = 177;// 0xB1
    public static final int C1_DCP                 = 178;// 0xB2
    public static final int C1_COM                 = 180;// 0xB4
    public static final int C1_MEM                 = 184;// 0xB8
    public static final int C1_STAT                = 169;// 0xA9


    // Control 02
    public static final int C2_GPS                 = 193;// 0xC1
    public static final int C2_SGPS                = 82; // 0x52
    public static final int C2_RQGPS               = 83; // 0x53
    public static final int C2_SBPWR               = 89; // 0x59
    public static final int C2_BOFF                = 91; // 0x5B

    // Data
    public static final int DT_DACK                = 10;
    public static final int DT_DATA                = 0;
    public static final int DT_OPEN                = 11;

    // CErr codes - used to return command errors from Q330
    public static final int CERR_PERM = 0; // permission denied
    public static final int CERR_TMSERV = 1; // time-serve or global param message in the realm of the time serve strategy
    public static final int CERR_NOTR = 2; // communication time out means support resources not installed
    public static final int CERR_INVREG = 3; // register or slot not installed
    public static final int CERR_PAR = 4; // message or parameter error
    public static final int CERR_SNV = 5; // state not valid
    public static final int CERR_CTRL = 6; // request invalid in CTRL scope
    public static final int CERR_SPEC = 7; // special error code
    public static final int CERR_MEM = 8; // could not complete memory request (ERASE)
    public static final int CERR_CIP = 9; // could not complete due to request in progress

    //=========== Data packet channels

    public static final int DATA_CH_LIMIT = 1000;

    // Status channels

    public static final int STAT_SYSVOLTS        = DATA_CH_LIMIT + 1;
    public static final int STAT_SYSTEMP         = DATA_CH_LIMIT + 2;
    public static final int STAT_IMAIN           = DATA_CH_LIMIT + 4;
    public static final int STAT_IANT            = DATA_CH_LIMIT + 5;

    public static final int STAT_VCO             = DATA_CH_LIMIT + 10;
    public static final int STAT_FEVCO           = DATA_CH_LIMIT + 11;

    public static final int STAT_CLKTLOCK        = DATA_CH_LIMIT + 20;
    public static final int STAT_CLKQ            = DATA_CH_LIMIT + 21;

    public static final int STAT_BATVOLTS        = DATA_CH_LIMIT + 30;
    public static final int STAT_IBAT            = DATA_CH_LIMIT + 31;

    public static final int STAT_MPOS1           = DATA_CH_LIMIT + 50;
    public static final int STAT_MPOS2           = DATA_CH_LIMIT + 51;
    public static final int STAT_MPOS3           = DATA_CH_LIMIT + 52;
    public static final int STAT_MPOS4           = DATA_CH_LIMIT + 53;

    public static final int STAT_MPOS5           = DATA_CH_LIMIT + 54;
    public static final int STAT_MPOS6           = DATA_CH_LIMIT + 55;
    public static final int STAT_SEISMOTEMP1     = DATA_CH_LIMIT + 56;
    public static final int STAT_SEISMOTEMP2     = DATA_CH_LIMIT + 57;

    public static final int STAT_CH_LIMIT        = DATA_CH_LIMIT + 1000;

    // Aux channels
    public static final int AUX_CH1_DATA         = STAT_CH_LIMIT + 1;
    public static final int AUX_CH2_DATA         = STAT_CH_LIMIT + 2;
    public static final int AUX_CH3_DATA         = STAT_CH_LIMIT + 3;
    public static final int AUX_CH4_DATA         = STAT_CH_LIMIT + 4;
    public static final int AUX_CH5_DATA         = STAT_CH_LIMIT + 5;
    public static final int AUX_CH6_DATA         = STAT_CH_LIMIT + 6;
    public static final int AUX_CH7_DATA         = STAT_CH_LIMIT + 7;
    public static final int AUX_CH8_DATA         = STAT_CH_LIMIT + 8;


    public static final int AUX_CH_LIMIT         = STAT_CH_LIMIT + 1000;

    /**
     * Maps a sample rate to a bit number, for example 100 sps gives bit 5 (mask 1 << 5 = 32). Any
     * rate not listed returns -1, so check for it before shifting; in Java, 1 << -1 would give bit
     * 31.
     */
    public static int spsToBitNo(int sps)
    {
      int bitNo = -1;
          switch (sps)
          {
        case 1 : bitNo = 0; break;
        case 10 : bitNo = 1; break;
        case 20 : bitNo = 2; break;
        case 40 : bitNo = 3; break;
        case 50 : bitNo = 4; break;
        case 100 : bitNo = 5; break;
        case 200 : bitNo = 6; break;
        // These three rates share bit 7, so that bit alone cannot tell them apart.
        case 250 : case 500 : case 1000 : bitNo = 7; break;
          }
      return (bitNo);
    }

    /**
     * This equals 10957 days × 86 400 000 ms, the offset added to turn the Q330's seconds-based
     * time, times 1000, into Java epoch milliseconds.
     */
    public static final long    MS_1970_TO_2000    = 946684800000L; //milliseconds from 1970-01-01 to 2000-01-01
}
