package kmi.pebble;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Vector;

public class PebbleADC {
	private final static int _SECS_BUFFERED = 10;
	private final static int _N_CHANNELS = 3;
	/**
	 * Capacity in packets: ten tenth-second packets per second per channel, so 10 * 10 * 3 = 300.
	 * Beyond that the oldest packet is dropped.
	 */
	private final static int _TSP_BUF_SZ = _SECS_BUFFERED * 10 * _N_CHANNELS;
	/**
	 * One one-second packet per channel per second, so 10 * 3 = 30 packets.
	 */
	private final static int _SEC_BUF_SZ = _SECS_BUFFERED * _N_CHANNELS;


	private IOWorker _ioWorker;
	private Vector _tspPktBuf;
	private Vector _oneSecPktBuf;
	private PebbleTSPAccumulator[] _tspAccumulator;
	private boolean _isPowerCycled;
	private boolean _tenthSecPktEnabled;
	private boolean _oneSecPktEnabled;
	private int _sps;


	public PebbleADC(boolean isPowerCycled) {
		_isPowerCycled = false;
		_tenthSecPktEnabled = true;
		_oneSecPktEnabled = true;
		_sps = 0;
		_tspPktBuf = new Vector(_TSP_BUF_SZ);
		_oneSecPktBuf = new Vector(_SEC_BUF_SZ);
		_tspAccumulator = new PebbleTSPAccumulator[_N_CHANNELS];
		_ioWorker = new IOWorker(this);

		_isPowerCycled = isPowerCycled;
		// Samples per second on each channel. Each tenth-second packet read from the IPC carries
		// sps / 10 samples, e.g. 2000 / 10 = 200.
		if (isPowerCycled) {
			_sps = 4000;
		} else {
			_sps = 2000;
		}

		int i;
		for (i = 0; i < _N_CHANNELS; i++)
			_tspAccumulator[i] = new PebbleTSPAccumulator(i + 1);
	}


	public void enableTenthSecPkts(boolean flag) {
		_tenthSecPktEnabled = flag;
	}


	public void enableOneSecPkts(boolean flag) {
		_oneSecPktEnabled = flag;
	}


	/**
	 * Does nothing once the worker has quit or while it is running.
	 */
	public void start() {
		if (!_ioWorker.isQuit() && !_ioWorker.isRunning())
			_ioWorker.start();
	}


	public boolean isPowerCycled() {
		return _isPowerCycled;
	}


	public void quit() {
		_ioWorker.quit();
	}


	public boolean isQuit() {
		return _ioWorker.isQuit();
	}


	/**
	 * Blocks until the worker adds a packet, then returns packets in arrival order. Waiting on the
	 * buffer's monitor pairs with the notify in handleIncommingTSP, and with the one the worker
	 * gives when it ends. Returns null once isQuit() and no packet is left.
	 */
	public PebbleTenthSecPkt getNextTenthSecPkt() throws InterruptedException {
		PebbleTenthSecPkt pkt = null;
		synchronized (_tspPktBuf) {
			while (_tspPktBuf.size() < 1) {
				if (isQuit())
					return null;
				_tspPktBuf.wait();
			}
			pkt = (PebbleTenthSecPkt)_tspPktBuf.elementAt(0);
			_tspPktBuf.removeElementAt(0);
		}
		return pkt;
	}


	public boolean isTenthSecPktAvail() {
		return (_tspPktBuf.size() > 0);
	}


	public boolean isOneSecPktAvail() {
		return (_oneSecPktBuf.size() > 0);
	}


	/**
	 * As getNextTenthSecPkt: null once isQuit() and no packet is left.
	 */
	public PebbleOneSecPkt getNextOneSecPkt() throws InterruptedException {
		PebbleOneSecPkt pkt = null;
		synchronized (_oneSecPktBuf) {
			while (_oneSecPktBuf.size() < 1) {
				if (isQuit())
					return null;
				_oneSecPktBuf.wait();
			}
			pkt = (PebbleOneSecPkt)_oneSecPktBuf.elementAt(0);
			_oneSecPktBuf.removeElementAt(0);
		}
		return pkt;
	}


	/**
	 * Everything that has already been received is cleared. System-timing will
	 * eventually catch-up with any changes initiated with this call.
	 *
	 */
	public void clear() {
		// Both buffers are locked in this order. The worker never holds both at once, so it cannot
		// be blocked on one while waiting for the other.
		synchronized (_tspPktBuf) {
			synchronized (_oneSecPktBuf) {
				_tspPktBuf.clear();
				_oneSecPktBuf.clear();
				// Only sets a flag. The worker resets the accumulators on its own thread before it
				// handles its next packet.
				_ioWorker.clearAccums();
			}
		}
	}


	/**
	 * Testing method.
	 * Produces parallel output display of one-second packets.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		PebbleADC adc = new PebbleADC(false);
		PebbleOneSecPkt pkt, onesec1, onesec2, onesec3;
		pkt = null;
		onesec1 = onesec2 = onesec3 = null;

		adc.enableOneSecPkts(true);
		adc.start();

		try {
			while (!adc.isQuit()) {
				pkt = adc.getNextOneSecPkt();
				if (pkt == null)
					break;
				// Channels arrive as 1, 2, 3 for each second. A channel 1 packet prints the
				// previous triple and starts a new one. Clearing the later slots means only an
				// unbroken 1-2-3 sequence is printed.
				if (pkt.getCh() == 1) {
					if (onesec1 != null && onesec2 != null && onesec3 != null) {
						if (onesec1.getEpochSecs() != onesec2.getEpochSecs()
								|| onesec2.getEpochSecs() != onesec3.getEpochSecs()) {
							System.err.println("Mismatching times");
						} else {
							int j, data1[], data2[], data3[];
							data1 = onesec1.getSamples();
							data2 = onesec2.getSamples();
							data3 = onesec3.getSamples();
							StringBuffer buf = new StringBuffer(data1.length * 24);
							for (j = 0; j < data1.length; j++) {
								buf.append(data1[j]);
								buf.append(" ");
								buf.append(data2[j]);
								buf.append(" ");
								buf.append(data3[j]);
								buf.append("\n");
							}
							System.out.print(buf.toString());
						}
					}
					onesec1 = pkt;
					onesec2 = onesec3 = null;
				} else if (pkt.getCh() == 2) {
					onesec2 = pkt;
					onesec3 = null;
				} else if (pkt.getCh() == 3) {
					onesec3 = pkt;
				} else {
					System.err.println("Bad Ch number, " + pkt.getCh());
				}
			}
			// Exits with 0 when the worker quits and with 1 after an exception.
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.exit(1);
	}


	/**
	 *
	 * The IOWorker class represents the data source and packet promotion
	 * mechanism (TSP's to one-second packets). This class runs as a separate
	 * thread
	 *
	 */
	private static class IOWorker extends Thread {
		private volatile boolean _quit;
		private volatile boolean _running;
		private volatile boolean _clearAccums;
		private DataInputStream _dataIn;

		// This allows inner classes access to outer class's fields.
		private final PebbleADC adc;


		private IOWorker(PebbleADC adc) {
			this.adc = adc;
			_quit = false;
			_running = false;
			_clearAccums = false;
			_dataIn = null;
		}


		public void run() {
			_running = true;

			/*
			 * Connect to the "/run/kmipru1" IPC, read as a DataInputStream.
			 */
			System.out.println("PebbleADC: IOWorker awaiting IPC connection...");
			PebbleTenthSecPkt pkt;
			this.setPriority(Thread.MAX_PRIORITY);
			while (_dataIn == null && !_quit) {
				/*
				 * Retry every two seconds until the IPC is present:
				 */
				try {
					// The sleep comes before each attempt, so the first connection happens no
					// sooner than two seconds after start.
					Thread.sleep(2000);
					_dataIn = new DataInputStream(
						new BufferedInputStream(new FileInputStream("/run/kmipru1")));
					System.out.println("PebbleADC: IOWorker IPC connected.");
				} catch (Throwable t) {
					_dataIn = null;
				}
			}

			/* Throw out any data in the IPC: */
			int i;
			try {
				// Discards only what is already buffered, so acquisition starts near current data.
				for (; _dataIn.available() > 0;)
					_dataIn.readInt();

			/*
			 * Wait till packets are arriving which denote a channel 3 sample of
			 * the final 1/10th of the one-second packet. This will guarantee
			 * that we're starting on proper alignment:
			 */
				for (i = 0; i < 60 && !_quit; i++) {
					pkt = new PebbleTenthSecPkt(_dataIn, adc._sps / 10);
					if (pkt.getCh() == 3 && pkt.getTenthIndex() == 9) {
						System.out.println("PebbleADC: IOWorker IPC synchronized,"
							+ " acquiring data...");
						break;
					}
				}


				while (!_quit) {
					pkt = new PebbleTenthSecPkt(_dataIn, adc._sps / 10);
					// The reset is done here so the accumulators are only ever touched by this
					// thread.
					if (_clearAccums) {
						for (i = 0; i < _N_CHANNELS; i++)
							adc._tspAccumulator[i].clear();
						_clearAccums = false;
					}
					handleIncommingTSP(pkt);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// Setting _quit stops start() from restarting the thread and ends the read loop in
			// main, once the readers waiting for a packet are woken.
			_running = false;
			_quit = true;
			synchronized (adc._tspPktBuf) {
				adc._tspPktBuf.notifyAll();
			}
			synchronized (adc._oneSecPktBuf) {
				adc._oneSecPktBuf.notifyAll();
			}
			System.out.println("PebbleADC: IOWorker quit.");
		}


		private void handleIncommingTSP(PebbleTenthSecPkt pkt) {
			/*
			 * Buffer the tenth-second packet if enabled, dropping the oldest
			 * one when the buffer is full, and wake a waiting reader:
			 */
			synchronized (adc._tspPktBuf) {
				if (adc._tenthSecPktEnabled) {
					if (adc._tspPktBuf.size() >= _TSP_BUF_SZ)
						adc._tspPktBuf.removeElementAt(0);
					adc._tspPktBuf.add(pkt);
					adc._tspPktBuf.notify();
				}
			}


			/*
			 * If we are gathering one-second packets, rather than the
			 * tenth-second packets, then accumulate for promotion on all three
			 * channels:
			 */
			if (adc._oneSecPktEnabled) {
				PebbleOneSecPkt sp;
				// Channels 1-3 map to accumulator indexes 0-2.
				sp = adc._tspAccumulator[pkt.getCh() - 1].addPkt(pkt, adc._sps);
				if (sp != null) {
					synchronized (adc._oneSecPktBuf) {
						if (adc._oneSecPktBuf.size() >= _SEC_BUF_SZ)
							adc._oneSecPktBuf.removeElementAt(0);
						adc._oneSecPktBuf.add(sp);
						adc._oneSecPktBuf.notify();
					}
				}
			}
		}


		public void quit() {
			this._quit = true;
		}


		public boolean isQuit() {
			return _quit;
		}


		public boolean isRunning() {
			return _running;
		}


		public void clearAccums() {
			_clearAccums = true;
		}
	}
}
