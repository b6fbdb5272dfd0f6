package kmi.etna2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;
import kmi.tools.SystemCall;

/**
 * Etna 2 tool for providing a series of signal tests.
 * 
 * From the command line, the arguments required are:
 * <p>
 * <tt>
 *  tilt:    limit (v)
 *  range:   1g v, 1g limit, 2g v, 2g limit, 4g v, 4g limit (v)
 *  noise:   nsamples, limit (db)
 *  ntdump:  no parameters
 *  daccal:  no parameters 
 *  adccal:  no parameters
 * </tt>
 * <p>
 * The tests run are each on an Etna2 board:
 *  <li> tilt - basic tilt orientation face to face based on mean signals
 *  <li> range - 1g, 2g, 4g range check of the step between positive and
 *      negative DAC settings, and of the resulting zero offset
 *  <li> noise - noise levels checked on channels 1 to 3 with shorted inputs
 *  <li> ntdump - writes the filtered PRU data to prudump.txt
 *  <li> daccal - DAC digital control scale/offset compute and test
 *      put in /usr/rock/SMARTSDist/calibrationextras.cfg 
 *  <li> adccal - ADC digital control scale/offset compute and test
 *      put in /usr/rock/SMARTSDist/calibrationextras.cfg 
 */

public class Etna2SignalTests {
	/*
	 * Port expander settings, each selected through sensorctl.
	 */
	/** Normal sensor input, sensorctl <N> */
	private final int PEX_NORMAL_INPUTS = 0;
	/** Shorted inputs, sensorctl <S> */
	private final int PEX_SHORTED_INPUTS = 1;
	/** 1g range, sensorctl <1> */
	private final int PEX_1G_RANGE = 2;
	/** 2g range, sensorctl <2> */
	private final int PEX_2G_RANGE = 3;
	/** 4g range, sensorctl <4> */
	private final int PEX_4G_RANGE = 4;
	/** Sensor signal input, sensorctl <C> */
	private final int PEX_SIGNAL_SENSOR = 5;
	/** Test signal input, sensorctl <D> */
	private final int PEX_SIGNAL_TEST = 6;
	/** Data set index of channel 4 */
	private final int CHANNEL_4 = 3;
	/** Location of the kernel's GPO state device */
	private final String KMI_GPO = "/proc/kmi_gpo";
	/** Location of the kernel's PPS/ADC Sync command and state device  */
	private final String KMI_PPS_SYNC = "/proc/kmi_pps_sync";
	/** DAC setting to produce signal level at ADC pin of +2.5V */
	private final int DAC_PLUS_2_5  = 64736;
	/** DAC setting to produce signal level at ADC pin of +2.4V */
	private final int DAC_PLUS_2_4  = 63457;
	/** DAC setting to produce signal level at ADC pin of 0.0V */
	private final int DAC_MID = 32768;
	/** DAC setting to produce signal level at ADC pin of -2.4V */
	private final int DAC_MINUS_2_4 = 2078;
	/** DAC setting to produce signal level at ADC pin of -2.5V */
	private final int DAC_MINUS_2_5 = 799;
	/** Expected signed maximum excursion at ADC with DAC_PLUS_2_4 applied */
	private final int ADC_PLUS_2_4  = 8053063;

	/**
	 * Class constructor, with command line arguments as parameters
	 * for which tests to run and the criteria for passing.
	 * @param args Command line arguments
	 */
	public Etna2SignalTests(String[] args)
	{
		if(args.length>0)
		{
			if(args[0].equalsIgnoreCase("noise"))
			{
				// Channel 4 power is turned on for the whole noise test and turned off again at
				// the end.
				ch4Power("1");
				// One retry budget is shared by PRU read failures and low channel 4 readings.
				int nTries = 10;
				int nSamps;
				double noiseLimit;
				boolean pass;
				PSDDataSet dSet;

				while(true)
				{
					// Clears old dump files so the read below sees only this collection.
					purgeData();
					if(args.length==3)
					{
						System.out.println("Running noise test");
						nSamps = Misc.atoi(args[1]);
						noiseLimit = Misc.atof(args[2]);
						// this has to be changed back after!
						portExpander(PEX_SHORTED_INPUTS);
						// 5 extra samples beyond the requested count
						pru1collect(1,nSamps+5);
						Etna2PruDumpProcessing epdProc =
							new Etna2PruDumpProcessing("/data/pru1dump/");
						// read(0) is used everywhere else; only the noise test passes 5000.
						if(!epdProc.read(5000))
						{
							if(--nTries>0)
								continue;
							System.out.println("FAIL: Unable to read PRU data");
							portExpander(PEX_NORMAL_INPUTS);
							break;
						}
						epdProc.filterTo(100);
						epdProc.noiseFilter();
						dSet = epdProc.getDataSet(CHANNEL_4);
						System.out.println("Ch4: "+
							Misc.places(dSet.rmsIndB(8388608.0),2)+"dB");
						// Low channel 4 level: resync the ADCs and retry
						if(dSet.rmsIndB(8388608.0)<127.0)
						{
							if(--nTries>0)
							{
								adcReSync();
								continue;
							}
						}
						pass = true;
						if(nTries>0)
						{
							for(int ch=0;ch<3;ch++)
							{
								boolean failed = false;
								dSet = epdProc.getDataSet(ch);
								System.out.print("Ch"+(ch+1)+
								  ": "+Misc.places(dSet.rmsIndB(8388608.0),2));
								// A channel fails when its level is below noiseLimit, so the limit
								// is a minimum dB value.
								if(dSet.rmsIndB(8388608.0)<noiseLimit)
								{
									failed =true;
									pass = false;
								}
								if(failed)
									System.out.println("dB *");
								else
									System.out.println("dB");
							}
						}
						else
							pass = false;
					}
					else
					{
						System.out.println(
							"FAIL: noise argument length must be 3");
						break;
					}
					// Reached on both pass and fail paths that get this far, restoring the inputs
					// switched to shorted above.
					portExpander(PEX_NORMAL_INPUTS);
					if(pass)
						System.out.println("PASS");
					else
						System.out.println("FAIL Noise test");
					break;
				}
				ch4Power("0");
			}
			else if(args[0].equalsIgnoreCase("ntdump"))
			{
				Etna2PruDumpProcessing epdProc =
					new Etna2PruDumpProcessing("/data/pru1dump/");
				if(epdProc.read(0))
				{
					epdProc.filterTo(100);
					epdProc.noiseFilter();
					try
					{
						BufferedWriter dumpWriter = 
							new BufferedWriter(new FileWriter("prudump.txt"));
						String rData;
						PSDDataSet[] psdSet = new PSDDataSet[5];
						
						psdSet[0] = epdProc.getDataSet(0);
						psdSet[1] = epdProc.getDataSet(1);
						psdSet[2] = epdProc.getDataSet(2);
						psdSet[3] = epdProc.getDataSet(3);
						psdSet[4] = epdProc.getDataSet(4);
						// The row count comes from data set 0. Every row has a tab after each of
						// the five values, including the last.
						for(int i=0;i<psdSet[0].points();i++)
						{
							rData = "";
							for(int p=0;p<5;p++)
							{
								rData=rData+psdSet[p].valueAt(i);
								rData=rData+"\t";
							}
							dumpWriter.write(rData);
							dumpWriter.newLine();
						}
						dumpWriter.close();
						dumpWriter = null;
						System.out.println("PASS");
					}
					catch(IOException ex)
					{
						System.out.println(
							"FAIL: Could not output dump text file");
					}
				}
				else
					System.out.println("FAIL: Unable to read PRU data");
			}
			else if(args[0].equalsIgnoreCase("tilt"))
			{
				if(args.length==2)
				{
					System.out.println("Running tilt test");
					double tLimit = Misc.atof(args[1]);
					int n = 0;
					boolean pass = true;
					boolean failed;
					PSDDataSet dSet;
					// Channel checked at each position
					int[] arrayAxes = { 2,1,2,1,0,0 };
					// Expected mean (V) at each position, relative to Z+
					double[] arrayMeans = { 0.0,1.25,-2.5,-1.25,1.25,-1.25 };
					double[] baseOffset = new double[3];
					portExpander(PEX_NORMAL_INPUTS);
					portExpander(PEX_2G_RANGE);
					BufferedReader dataIn = 
						new BufferedReader(new InputStreamReader(System.in));

					while(n<6)
					{
						switch(n)
						{
						case 0:
							System.out.println("Position Z+");
							break;
						case 1:
							System.out.println("Position Y+");
							break;
						case 2:
							System.out.println("Position Z-");
							break;
						case 3:
							System.out.println("Position Y-");
							break;
						case 4:
							System.out.println("Position X+");
							break;
						case 5:
							System.out.println("Position X-");
							break;
						}
						try
						{
							System.out.print("RETURN to continue: ");
							dataIn.readLine();
						}
						catch(IOException ex)
						{
							System.out.println("FAIL: I/O Error.");
							pass = false;
							break;
						}
						System.out.println("Reading...");
						purgeData();
						pru1collect(1,10);
						Etna2PruDumpProcessing epdProc =
							new Etna2PruDumpProcessing("/data/pru1dump/");
						if(epdProc.read(0))
						{
							epdProc.filterTo(100);
							// The Z+ reading is the baseline for every later position. If it fails
							// to read, baseOffset stays 0 and later means are absolute.
							if(n==0)
							{
								for(int t=0;t<3;t++)
								{
									dSet = epdProc.getDataSet(t);
									baseOffset[t] = 
										(dSet.mean()*2.5)/8388608.0;
								}
							}
							// Compare against the baseline taken at Z+
							failed = false;
							int  tChan = arrayAxes[n];
							dSet = epdProc.getDataSet(tChan);
							// 8388608 is 2^23, so a signed 24-bit mean becomes volts on a 2.5 V
							// full scale. For example a mean of 4194304 counts is 1.25 V.
							double cMean = ((dSet.mean()*2.5)/8388608.0)-
								baseOffset[tChan];
							System.out.print("Ch"+
								(tChan+1)+" mean: "+
								Misc.places(cMean,3));
							// The check is symmetric: pass requires arrayMeans[n] - tLimit <=
							// cMean <= arrayMeans[n] + tLimit.
							if((cMean > (arrayMeans[n]+tLimit))||
								(cMean < (arrayMeans[n]-tLimit)))
							{
								pass = false;
								failed = true;
							}
							if(failed)
								System.out.println("V *");
							else
								System.out.println("V");
						}
						else
						{
							System.out.println("FAIL: Unable to read PRU data");
							pass = false;
						}
						n++;
					}
					if(pass)
						System.out.println("PASS");
					else
						System.out.println("FAIL Tilt checks");
				}
				else
					System.out.println("FAIL: tilt argument length must be 2");
			}
			else if(args[0].equalsIgnoreCase("range"))
			{
				if(args.length==7)
				{
					System.out.println("Running range check test");
					int n = 0;
					boolean pass = true;
					PSDDataSet dSet;
					double[] r1G2GOffset = new double[3];
					double[] r1G2GLimit = new double[3];
					// Allowed zero offset (V) for 1g, 2g and 4g
					double[] rZeroLimit = { 0.2,0.1,0.05 };

					r1G2GOffset[0] = Misc.atof(args[1]);
					r1G2GLimit[0] = Misc.atof(args[2]);
					r1G2GOffset[1] = Misc.atof(args[3]);
					r1G2GLimit[1] = Misc.atof(args[4]);
					r1G2GOffset[2] = Misc.atof(args[5]);
					r1G2GLimit[2] = Misc.atof(args[6]);
	
					double[] rmzOn = new double[3];
					double[] rmzOff = new double[3];

					while(n<3)
					{
						boolean failed;
						
						switch(n)
						{
						case 0:
							System.out.println("Checking 1g");
							portExpander(PEX_1G_RANGE);
							break;
						case 1:
							System.out.println("Checking 2g");
							portExpander(PEX_2G_RANGE);
							break;
						case 2:
							System.out.println("Checking 4g");
							portExpander(PEX_4G_RANGE);
							break;
						}
						// Positive step
						purgeData();
						System.out.println("Applying positive step");
						// The DAC is driven to its full-scale ends, 65535 for positive and 0 for
						// negative.
						pru1collectwdac(1,5,65535);
						Etna2PruDumpProcessing epdProc =
							new Etna2PruDumpProcessing("/data/pru1dump/");
						if(epdProc.read(0))
						{
							epdProc.filterTo(100);
							for(int t=0;t<3;t++)
							{
								dSet = epdProc.getDataSet(t);
								double cMean = dSet.mean();
								rmzOn[t] = (cMean*2.5)/8388608.0;
							}
							// Negative step
							purgeData();
							System.out.println("Applying negative step");
							pru1collectwdac(1,5,0);
							epdProc = new Etna2PruDumpProcessing("/data/pru1dump/");
							if(epdProc.read(0))
							{
								epdProc.filterTo(100);
								for(int t=0;t<3;t++)
								{
									dSet = epdProc.getDataSet(t);
									double cMean = dSet.mean();
									rmzOff[t] = (cMean*2.5)/8388608.0;
								}
							}
							else
							{
								System.out.println("FAIL: Unable to read PRU data");
								pass = false;
								// A read failure leaves the remaining ranges unchecked. The
								// expander is still returned to 2g below.
								break;
							}
						}
						else
						{
							System.out.println("FAIL: Unable to read PRU data");
							pass = false;
							break;
						}
						for(int t=0;t<3;t++)
						{
							double tStep;
							double tZero;
							
							failed = false;
							// Half the difference between the two means is the step. For example
							// +1.3 V and -1.2 V give a step of 1.25 V and a zero of 0.05 V, which
							// passes all three zero limits (a bound itself is not exceeded).
							tStep = (rmzOn[t]-rmzOff[t])/2.0;
							// The zero is the average of the two means, as in daccal and adccal.
							tZero = (rmzOn[t]+rmzOff[t])/2.0;
							System.out.print("Ch"+(t+1)+" step: "+
								Misc.places(tStep,3));
							if((tStep > (r1G2GOffset[n]+r1G2GLimit[n]))||
								(tStep < (r1G2GOffset[n]-r1G2GLimit[n])))
							{
								pass = false;
								failed = true;
							}
							if(failed)
								System.out.println("V *");
							else
								System.out.println("V");
							boolean failedz = false;
							System.out.print("Ch"+(t+1)+" zero: "+
								Misc.places(tZero,3));
							if((tZero > (rZeroLimit[n]))||
								(tZero < -(rZeroLimit[n])))
							{
								pass = false;
								failedz = true;
							}
							if(failedz)
								System.out.println("V *");
							else
								System.out.println("V");
						}
						n++;
					}
					System.out.println("Returning to 2G range");
					portExpander(PEX_2G_RANGE);
					if(pass)
						System.out.println("PASS");
					else
						System.out.println("FAIL Range checks");
				}
				else
					System.out.println("FAIL: range argument length must be 7");
			}
			else if(args[0].equalsIgnoreCase("daccal"))
			{
				// Scale maps the measured Max-Min span onto the expected
				// span; offset is the midpoint of Max and Min, in DAC counts.
				
				double cMax;
				double cMin;
				double cMid;

				ConfigFile cfgFile = new ConfigFile("/tmp/cal_caldac.txt");
				try
				{
					cfgFile.read();
				}
				catch(Exception ex)
				{
				}
				// The 999.0 defaults exceed the 5.0 bound below, so a missing file or key is
				// reported as a read failure rather than used.
				cMin = cfgFile.getDouble("Min",999.0);
				cMid = cfgFile.getDouble("Mid",999.0);
				cMax = cfgFile.getDouble("Max",999.0);
				if((cMin>5.0)||(cMid>5.0)||(cMax>5.0))
				{
					System.out.println("FAIL: Cannot read from cal_caldac");
					return;
				}
				double nScale;
				double nOffset;
				double nZero = (cMax+cMin)/2.0;
				
				// Offset is the midpoint in volts rescaled so 2.4 V maps to 30689 counts, with the
				// sign flipped. For example Max 2.45 and Min -2.35 give a midpoint of 0.05 V and
				// an offset of about -639.4, stored as -639.
				nOffset = -(nZero/2.4)*30689.0;
				// A measured span of exactly 4.8 V gives 4.682928/4.8 = 0.97561, the value the
				// next check centres on.
				nScale = 0.97561*4.8/(cMax-cMin);
				boolean pass = true;
				if(Math.abs(nScale-0.97561)>0.02)
				{
					System.out.println("FAIL: DAC scale factor computed as "+
						nScale);
					pass = false;
				}
				if(nScale>1.0)
				{
					System.out.println("FAIL: DAC scale factor > 1.0 "+
						nScale);
					pass = false;
				}
				// The offset must stay within 2% of 30689 counts, which is about 614 counts either
				// way.
				if(Math.abs(nOffset/30689.0)>0.02)
				{
					System.out.println("FAIL: DAC offset computed as "+
							nOffset);
					pass = false;
				}
				if(pass)
				{
					ConfigFile dacTable = 
						new ConfigFile("/usr/rock/SMARTSDist/calibrationextras.cfg");
					try
					{
						dacTable.read();
					}
					catch(IOException ex)
					{
					}
					dacTable.setValue("DACScaleFactor",""+nScale);
					dacTable.setValue("DACOffset",""+(int)Math.round(nOffset));
					System.out.println("DAC scale factor: "+nScale);
					System.out.println("DAC offset: "+(int)Math.round(nOffset));
					System.out.println("PASS");
				}
			}
			else if(args[0].equalsIgnoreCase("adccal"))
			{
				// For each axis, apply a positive and a negative level
				// through the calibrated DAC and derive the ADC scale and
				// offset from the mean readings.
				boolean pass = true;
				double[] dMaxValues = new double[3];
				double[] dMinValues = new double[3];
				double[] nOffset = new double[4];
				double[] nScale = new double[4];
				// Index 3 is never measured; these fixed values are set alongside axes 0 to 2 when
				// the loop below sets four entries.
				nOffset[3] = 0.0;
				nScale[3] = 2.13333332;
				double tarRange = 0.97561;

				ConfigFile dacTable = 
					new ConfigFile("/usr/rock/SMARTSDist/calibrationextras.cfg");
				try
				{
					dacTable.read();
				}
				catch(IOException ex)
				{
				}
				// DAC calibration written by daccal
				String sTemp = dacTable.getValue("DACScaleFactor");
				String oTemp = dacTable.getValue("DACOffset");
				if((sTemp==null)||(oTemp==null))
				{
					System.out.println("FAIL: DAC has not been calibrated");
					return;
				}
				double mcScale = Misc.atod(sTemp);
				int mcOffset = Misc.atoi(oTemp);
				PSDDataSet dSet;

				// Calibrated DAC values for the positive and negative levels
				int posVal = 
					(int)Math.round((30689+mcOffset)*mcScale)+DAC_MID;
				int negVal = 
					(int)Math.round((-30690+mcOffset)*mcScale)+DAC_MID;
				// 2.4
				System.out.println("Calibrating X+");
				purgeData();
				pexRaw("x",4,1);
				pru1collectwdac(1,5,posVal);
				Etna2PruDumpProcessing epdProc =
					new Etna2PruDumpProcessing("/data/pru1dump/");
				if(epdProc.read(0))
				{
					epdProc.filterTo(100);
					dSet = epdProc.getDataSet(0);
					dMaxValues[0]= dSet.mean();
				}
				else
				{
					System.out.println("FAIL: Unable to read PRU data");
					pexRaw("x",4,0);
					return;
				}
				// - 2.4
				System.out.println("Calibrating X-");
				purgeData();
				pru1collectwdac(1,5,negVal);
				epdProc = new Etna2PruDumpProcessing("/data/pru1dump/");
				if(epdProc.read(0))
				{
					epdProc.filterTo(100);
					dSet = epdProc.getDataSet(0);
					dMinValues[0] = dSet.mean();
					// Negating the midpoint of the two means means adding this offset centres the
					// readings on zero.
					nOffset[0] = -((dMaxValues[0]+dMinValues[0])/2);
					// Scales the measured span so that it spans twice ADC_PLUS_2_4, times
					// tarRange. The result must lie within 0.02 of 1.06666666 to pass.
					nScale[0] = 
						((2.0*ADC_PLUS_2_4)/(dMaxValues[0]-dMinValues[0]))*
							tarRange;
				}
				else
				{
					System.out.println("FAIL: Unable to read PRU data");
					pexRaw("x",4,0);
					return;
				}
				// Y
				pexRaw("x",4,0);
				pexRaw("y",4,1);
				System.out.println("Calibrating Y+");
				purgeData();
				pru1collectwdac(1,5,posVal);
				epdProc = new Etna2PruDumpProcessing("/data/pru1dump/");
				if(epdProc.read(0))
				{
					epdProc.filterTo(100);
					dSet = epdProc.getDataSet(1);
					dMaxValues[1]= dSet.mean();
				}
				else
				{
					System.out.println("FAIL: Unable to read PRU data");
					pexRaw("y",4,0);
					return;
				}
				// - 2.4
				System.out.println("Calibrating Y-");
				purgeData();
				pru1collectwdac(1,5,negVal);
				epdProc = new Etna2PruDumpProcessing("/data/pru1dump/");
				if(epdProc.read(0))
				{
					epdProc.filterTo(100);
					dSet = epdProc.getDataSet(1);
					dMinValues[1] = dSet.mean();
					// Same offset and scale rule as axis 0, using data set 1.
					nOffset[1] = -((dMaxValues[1]+dMinValues[1])/2);
					nScale[1] = 
						((2.0*ADC_PLUS_2_4)/(dMaxValues[1]-dMinValues[1]))*
							tarRange;
				}
				else
				{
					System.out.println("FAIL: Unable to read PRU data");
					pexRaw("y",4,0);
					return;
				}
				// Z
				pexRaw("y",4,0);
				pexRaw("z",4,1);
				System.out.println("Calibrating Z+");
				purgeData();
				pru1collectwdac(1,5,posVal);
				epdProc = new Etna2PruDumpProcessing("/data/pru1dump/");
				if(epdProc.read(0))
				{
					epdProc.filterTo(100);
					dSet = epdProc.getDataSet(2);
					dMaxValues[2]= dSet.mean();
				}
				else
				{
					System.out.println("FAIL: Unable to read PRU data");
					pexRaw("z",4,0);
					return;
				}
				// - 2.4
				System.out.println("Calibrating Z-");
				purgeData();
				pru1collectwdac(1,5,negVal);
				epdProc = new Etna2PruDumpProcessing("/data/pru1dump/");
				if(epdProc.read(0))
				{
					epdProc.filterTo(100);
					dSet = epdProc.getDataSet(2);
					dMinValues[2] = dSet.mean();
					// Same offset and scale rule as axis 0, using data set 2.
					nOffset[2] = -((dMaxValues[2]+dMinValues[2])/2);
					nScale[2] = 
						((2.0*ADC_PLUS_2_4)/(dMaxValues[2]-dMinValues[2]))*
							tarRange;
				}
				else
				{
					System.out.println("FAIL: Unable to read PRU data");
					pexRaw("z",4,0);
					return;
				}
				for(int t=0;t<3;t++)
				{
					if(Math.abs(nScale[t]-1.06666666)>0.02)
					{
						System.out.println(
							"FAIL: Axis "+t+" scale factor computed as "+
							nScale[t]);
						pass = false;
					}
					// The offset must stay within 2% of ADC_PLUS_2_4, which is about 161061
					// counts.
					if(Math.abs(nOffset[t]/ADC_PLUS_2_4)>0.02)
					{
						System.out.println(
							"FAIL: Axis "+t+" offset computed as "+
							nOffset[t]);
						pass = false;
					}
				}

				if(pass)
				{
					ConfigFile calTable = 
						new ConfigFile("/usr/rock/SMARTSDist/calibrationextras.cfg");
					try
					{
						calTable.read();
					}
					catch(IOException ex)
					{
					}
					// Sets ADCScaleFactor0 to ADCScaleFactor3 and ADCOffset0 to ADCOffset3, with
					// offsets rounded to whole counts.
					for(int t=0;t<4;t++)
					{
						calTable.setValue("ADCScaleFactor"+(t),
							""+nScale[t]);
						calTable.setValue("ADCOffset"+(t),
							""+(int)Math.round(nOffset[t]));
					}
					System.out.println("PASS");
				}
				pexRaw("z",4,0);
				portExpander(PEX_NORMAL_INPUTS);
				// Leaves the board on normal inputs and 2g range, as the tilt and range tests
				// expect.
				portExpander(PEX_2G_RANGE);
			}
			else
				System.out.println("FAIL: Invalid test: "+args[0]);
		}
		else
			System.out.println("FAIL: No test selected");
	}
	/**
	 * Runs the sensorctl command to switch the port expander 
	 * to the given input setting.
	 * @param set One of the PEX_ settings
	 */
	void portExpander(int set)
	{
		String[] sysGain = new String[2];
		boolean success = false;
		
		switch(set)
		{
		// sensorctl <N>
		case PEX_NORMAL_INPUTS:
			sysGain[0] = "sensorctl";
			sysGain[1] = "N";
			success = true;
			break;
		case PEX_SHORTED_INPUTS:
			sysGain[0] = "sensorctl";
			sysGain[1] = "S";
			success = true;
			break;
		case PEX_1G_RANGE:
			sysGain[0] = "sensorctl";
			sysGain[1] = "1";
			success = true;
			break;
		case PEX_2G_RANGE:
			sysGain[0] = "sensorctl";
			sysGain[1] = "2";
			success = true;
			break;
		case PEX_4G_RANGE:
			sysGain[0] = "sensorctl";
			sysGain[1] = "4";
			success = true;
			break;
		case PEX_SIGNAL_SENSOR:
			sysGain[0] = "sensorctl";
			sysGain[1] = "C";
			success = true;
			break;
		case PEX_SIGNAL_TEST:
			sysGain[0] = "sensorctl";
			sysGain[1] = "D";
			success = true;
			break;
		}
		
		try
		{
			if(success)
				SystemCall.run(sysGain,true);
		}
		catch(Exception ex)
		{
			return;
		}
	}
	/**
	 * Executes the pexout command to switch one of the port
	 * expander outputs directly.
	 * @param word Port expander word name
	 * @param bit Pin to manipulate
	 * @param on 1 = high, 0 = low
	 */
	void pexRaw(String word, int bit, int on)
	{
		String[] sysGain = new String[4];

		sysGain[0] = "pexout";
		sysGain[1] = word;
		sysGain[2] = ""+bit;
		sysGain[3] = ""+on;
		try
		{
			SystemCall.run(sysGain,true);
		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Execute a PRU data acquisition command with specified mode
	 * and sample count.
	 * @param mode Mode argument passed to pru1dump
	 * @param count Number of samples to take
	 */
	void pru1collect(int mode, int count)
	{
		String[] sysGain = new String[3];

		sysGain[0] = "pru1dump";
		sysGain[1] = ""+mode;
		sysGain[2] = ""+count;

		try
		{
			SystemCall.run(sysGain,true);
		}
		catch(Exception ex)
		{
			return;
		}
	}
	/**
	 * Execute a PRU data acquisition command with specified mode,
	 * sample count and DAC value.
	 * @param mode Mode argument passed to pru1dump
	 * @param count Number of samples to take
	 * @param value DAC value to apply to the accelerometer.
	 */
	void pru1collectwdac(int mode, int count, int value)
	{
		String[] sysGain = new String[4];

		sysGain[0] = "pru1dump";
		sysGain[1] = ""+mode;
		sysGain[2] = ""+count;
		sysGain[3] = ""+value;

		try
		{
			SystemCall.run(sysGain,true);
		}
		catch(Exception ex)
		{
			return;
		}
	}
	/**
	 * Turns the channel 4 power on or off
	 * @param state "1" = on, "0" = off
	 */
	void ch4Power(String state)
	{
		try
		{
			// Writing "ch4_en=1" or "ch4_en=0" to the GPO device sets channel 4 power.
			RandomAccessFile rapp = new RandomAccessFile(KMI_GPO,"rw");
			rapp.write(("ch4_en="+state).getBytes());
			rapp.close();
		}
		catch(Exception ex)
		{
		}
	}
	/**
	 * Resynchronize the ADCs
	 */
	void adcReSync()
	{
		try
		{
			SystemCall.run("ppssync",true);
		}
		catch(Exception ex)
		{
			
		}
		
	}
	/**
	 * Command to purge PRU dump data
	 */
	void purgeData()
	{
		File dumpDir = new File("/data/pru1dump/");
		if(dumpDir!=null)
		{
			// listFiles returns null when the directory does not exist; in that case nothing is
			// deleted.
			File[] dumpFiles = dumpDir.listFiles();
			if(dumpFiles!=null)
			{
				for(int i=0;i<dumpFiles.length;i++)
				{
					String fName = dumpFiles[i].getAbsolutePath();
					File zombie = new File(fName);
					zombie.delete();
				}
			}
		}
	}
	/**
	 * Main method for the Etna2SignalTests class
	 * @param args Command-line arguments
	 */
	public static void main(String[] args)
	{
		// All the work happens in the constructor, and the exit status is always 1 whatever the
		// result.
		new Etna2SignalTests(args);
		System.exit(1);
	}
}
