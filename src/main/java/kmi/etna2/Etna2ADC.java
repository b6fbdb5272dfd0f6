package kmi.etna2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * Software implementation of the ETNA2ADC system. <br>
 * A small hierarchy class that abstracts and hides away all of the low-level IO customized for the ETNA2 ADC environment. All packet data is encapsulated into two custom data-transfer classes: TenthSecPkt
 * (Raw 0.1 second data packet) and OneSecPkt (First-order processed one second data packet).
 */

public class Etna2ADC {
	private final static int _SECS_BUFFERED = 10;
	private final static int _N_CHANNELS = 5;
	/**
	 * 5 × 10 × 10 = 500 packets: five channels, ten tenth-second packets per second, and
	 * _SECS_BUFFERED seconds.
	 */
	private final static int _TSP_BUF_SZ = _N_CHANNELS * 10 * _SECS_BUFFERED;
	/**
	 * 5 × 10 = 50 one-second packets, one per channel for each buffered second.
	 */
	private final static int _SEC_BUF_SZ = _N_CHANNELS * _SECS_BUFFERED;

	private Vector _tspPktBuf = new Vector(_TSP_BUF_SZ);
	private Vector _oneSecPktBuf = new Vector(_SEC_BUF_SZ);
	private TSPAccumulator[] _tspAccumulator = new TSPAccumulator[_N_CHANNELS];

	private IOWorker _ioWorker = new IOWorker(this);
	private boolean _oneSecPktEnabled = false;


	/**
	 * Create a new SoftADC. Will initialize but not yet connect to IPC. Use start() to begin active IO.
	 */
	public Etna2ADC() {
		//--------------------
		// Configure accums
		//--------------------
		for (int i = 0; i < _N_CHANNELS; i++) {
			// Channel ids start at 1, and handleIncommingTSP looks up channel n in slot n - 1.
			_tspAccumulator[i] = new TSPAccumulator(i + 1);
		}
	}


	/**
	 * Enable/disable OneSecondPacket production. Changes will take effect in IOWorker immediately. By default, OneSecondPacket processing will be disabled (False).
	 */
	public void enableOneSecPkts(boolean enable) {
		_oneSecPktEnabled = enable;
	}


	/**
	 * Start ADC IOWorker.
	 */
	public void start() {
		// A Thread can be started only once, and the worker sets its own quit flag when it ends.
		// After that, start() does nothing.
		if (!_ioWorker.isQuit() && !_ioWorker.isRunning()) {
			_ioWorker.start();
		}
	}


	/**
	 * Close IO worker and stop processing.
	 */
	public void quit() {
		_ioWorker.quit();
	}


	/**
	 * Check if IO worker has stopped.
	 */
	public boolean isQuit() {
		return _ioWorker.isQuit();
	}


	/**
	 * Fetch next 0.1s data packet, or null once isQuit() and no packet is left.
	 */
	public Etna2TenthSecPkt getNextTenthSecPkt() throws InterruptedException {
		Etna2TenthSecPkt tenthSecPkt = null;
		synchronized (_tspPktBuf) {
			//----------------------------------
			// Wait for data to become available
			//----------------------------------
			while (_tspPktBuf.size() < 1) {
				// The wait is in a loop so a wakeup only returns once a packet is really queued,
				// or quit is set: the worker notifies when it ends.
				if (isQuit()) {
					return null;
				}
				_tspPktBuf.wait();
			}
			tenthSecPkt = (Etna2TenthSecPkt) _tspPktBuf.elementAt(0);
			_tspPktBuf.removeElementAt(0);
		}
		return tenthSecPkt;
	}


	/**
	 * Check if one second packet available
	 */
	public boolean isOneSecPktAvail() {
		return _oneSecPktBuf.size() > 0;
	}


	/**
	 * Fetch next 1.0s data packet. Use isOneSecPktAvail() to determine if one-second packets are available and will not block. By default, one-second packet production is disabled and will need to be enabled through enableOneSecPkts(). Returns null once isQuit() and no packet is left.
	 */
	public Etna2OneSecPkt getNextOneSecPkt() throws InterruptedException {
		Etna2OneSecPkt oneSecPkt = null;
		synchronized (_oneSecPktBuf) {
			//----------------------------------
			// Wait for data to become available
			//----------------------------------
			while (_oneSecPktBuf.size() < 1) {
				if (isQuit()) {
					return null;
				}
				_oneSecPktBuf.wait();
			}
			oneSecPkt = (Etna2OneSecPkt) _oneSecPktBuf.elementAt(0);
			_oneSecPktBuf.removeElementAt(0);
		}
		return oneSecPkt;
	}


	/**
	 * Clear all buffers and reset internal state.
	 */
	public void clear() {
		// This is the only place that holds both buffer locks. Any other code that needs both must
		// take them in this order to avoid deadlock.
		synchronized (_tspPktBuf) {
			synchronized (_oneSecPktBuf) {
				_tspPktBuf.clear();
				_oneSecPktBuf.clear();
				// This only sets a flag. The worker thread clears the accumulators before handling
				// its next packet, so they are never cleared during addPkt.
				_ioWorker.clearAccums();
			}
		}
	}


	//-------------------------------
	// TEST RUN OF SOFTADC
	//-------------------------------
	public static void main(String[] args) {
		Etna2ADC adc = new Etna2ADC();
		Etna2OneSecPkt oneSecPkt = null;
		int printCounter = 0;

		adc.enableOneSecPkts(true);
		adc.start();

		try {
			while (!adc.isQuit()) {
				//----------------------------------
				// 0.1 Second packet (All-channel)
				//----------------------------------
				adc.getNextTenthSecPkt();
				//----------------------------------------
				// Check if one second packet available
				//----------------------------------------
				while (adc.isOneSecPktAvail()) {
					oneSecPkt = adc.getNextOneSecPkt();

					// The counter starts at 0, so the first packet prints at once.
					if (--printCounter <= 0) {
						System.out.println(oneSecPkt);
						printCounter = 5 * 3600;	// Print once every 18000 one-second packets
					}
				}
			}
			// Status 0 means the worker quit; status 1 means an exception reached this loop.
			System.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(1);
	}


	//==============================
	//
	// IO MANAGER CLASS
	//
	//==============================
	private static class IOWorker extends Thread {
		private volatile boolean _quit;
		private volatile boolean _running;
		private volatile boolean _clearAccums;
		private DataInputStream _dataIn;
		private final Etna2ADC adc;


		private IOWorker(Etna2ADC adc) {
			this.adc = adc;
			_quit = false;
			_running = false;
			_clearAccums = false;
			_dataIn = null;
		}


		@Override
		public void run() {
			_running = true;
			Etna2TenthSecPkt tenthSecPkt = null;
			System.out.println("Etna2ADC: IOWorker awaiting IPC connection...");
			setPriority(Thread.MAX_PRIORITY);
			//-----------------------------
			// Wait for IPC connection
			//-----------------------------
			while (!_quit) {
				try {
					Thread.sleep(2000);
					// Retries every 2 seconds until the stream opens or quit is requested.
					_dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream("/run/kmipru1")));
					System.out.println("Etna2ADC: IOWorker IPC connected.");
					break;

				} catch (Throwable e) {
					// FILE NOT FOUND, TRY AGAIN...
				}
			}

			try {
				//----------------------
				// Flush any garbage
				//----------------------
				while (_dataIn.available() > 0) {
					_dataIn.readInt();
				}
				//---------------------------------
				// Attempt IPC data synchronization
				//---------------------------------
				for (int i = 0; i < 300 && !_quit; i++) {
					tenthSecPkt = new Etna2TenthSecPkt(_dataIn);
					if (i > 200 && (tenthSecPkt.getCh() == 5) && (tenthSecPkt.getTenthIndex() == 9)) {
						System.out.println("Etna2ADC: IOWorker IPC synchronized, acquiring data...");
						break;
					}
				}
				while (!_quit) {
					//--------------------
					// Get the next item
					//--------------------
					tenthSecPkt = new Etna2TenthSecPkt(_dataIn);

					if (_clearAccums) {
						for (int i = 0; i < _N_CHANNELS; i++) {
							adc._tspAccumulator[i].clear();
						}
						_clearAccums = false;
					}
					handleIncommingTSP(tenthSecPkt);
				} // end(while:quit)
			} catch (Throwable e) {
				if (!_quit) {
					e.printStackTrace();
				}
			} finally {
				// Marking quit here, and waking consumers waiting for a packet, lets consumer loops
				// that test isQuit() end, and keeps start() from trying to restart the thread.
				_running = false;
				_quit = true;
				synchronized (adc._tspPktBuf) {
					adc._tspPktBuf.notifyAll();
				}
				synchronized (adc._oneSecPktBuf) {
					adc._oneSecPktBuf.notifyAll();
				}
				System.out.println("Etna2ADC: IOWorker quit.");
			}
		}


		/**
		 * Receives the next 0.1s packet and handles all pending processing.
		 */
		private void handleIncommingTSP(Etna2TenthSecPkt tspkt) {
			//---------------------------------------------
			// Add and advance buffer if necessary.
			//---------------------------------------------
			synchronized (adc._tspPktBuf) {
				// The buffer is bounded: when full, the oldest packet is dropped, so a slow
				// consumer never stalls the reader.
				if (adc._tspPktBuf.size() >= _TSP_BUF_SZ) {
					adc._tspPktBuf.removeElementAt(0);
				}
				adc._tspPktBuf.add(tspkt);
				// notify wakes only one waiting consumer per packet.
				adc._tspPktBuf.notify();
			}
			//----------------------------------
			// One sec packet production enabled
			//----------------------------------
			if (adc._oneSecPktEnabled) {
				// A channel outside 1..5 throws here and ends the worker. The accumulator returns
				// null until it has a full second.
				Etna2OneSecPkt oneSecPkt = adc._tspAccumulator[tspkt.getCh() - 1].addPkt(tspkt);
				if (oneSecPkt != null) {
					synchronized (adc._oneSecPktBuf) {
						if (adc._oneSecPktBuf.size() >= _SEC_BUF_SZ) {
							adc._oneSecPktBuf.removeElementAt(0);
						}
						adc._oneSecPktBuf.add(oneSecPkt);
						adc._oneSecPktBuf.notify();
					}
				}
			}
		}

		public void quit() {
			_quit = true;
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
