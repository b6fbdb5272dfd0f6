package kmi.etna2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;

import kmi.seismic.DblMultiStageIIRImpl;
import kmi.tools.PSDDataSet;

/**
 * Reads the dump files pru1dump leaves in a folder, in file name order. Each file holds Etna2
 * tenth-second packets (the layout Etna2TenthSecPkt reads), one channel each. The samples are split
 * into the five channels, which can then be filtered down to a lower rate and have their DC level
 * taken out.
 */
public class Etna2PruDumpProcessing {
	private static final int _N_CHANNELS = 5;

	private String _dir = null;
	private double[][] _wData = null;
	private int _samples = 0;
	private int _sps = 0;


	public Etna2PruDumpProcessing(String dir) {
		_dir = dir;
	}


	/**
	 * Reads every file in the folder and drops the first skip samples of each channel.
	 *
	 * @return false when the folder holds no packets or no channel has samples beyond skip
	 */
	public boolean read(int skip) {
		File[] files = new File(_dir).listFiles();
		if (files == null) {
			return false;
		}
		Arrays.sort(files);
		Vector[] chPkts = new Vector[_N_CHANNELS];
		int[] chCount = new int[_N_CHANNELS];
		for (int ch = 0; ch < _N_CHANNELS; ch++) {
			chPkts[ch] = new Vector();
		}
		for (int f = 0; f < files.length; f++) {
			if (!files[f].isFile()) {
				continue;
			}
			try {
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(files[f])));
				try {
					while (true) {
						Etna2TenthSecPkt tsp = new Etna2TenthSecPkt(dis);
						chPkts[tsp.getCh() - 1].add(tsp.getSamples());
						chCount[tsp.getCh() - 1] += tsp.getSamples().length;
						_sps = 10 * tsp.getSamples().length;
					}
				} catch (EOFException ex) {
					// end of this file
				} finally {
					dis.close();
				}
			} catch (Throwable t) {
				return false;
			}
		}
		// Channels are cut to the shortest, so every channel has the same sample count.
		_samples = Integer.MAX_VALUE;
		for (int ch = 0; ch < _N_CHANNELS; ch++) {
			_samples = Math.min(_samples, chCount[ch] - skip);
		}
		if (_samples <= 0) {
			_samples = 0;
			return false;
		}
		_wData = new double[_N_CHANNELS][_samples];
		for (int ch = 0; ch < _N_CHANNELS; ch++) {
			int n = 0;
			for (int p = 0; p < chPkts[ch].size(); p++) {
				int[] samples = (int[]) chPkts[ch].elementAt(p);
				for (int i = 0; i < samples.length; i++, n++) {
					if (n >= skip && n - skip < _samples) {
						_wData[ch][n - skip] = samples[i];
					}
				}
			}
		}
		return true;
	}


	/**
	 * Samples in each channel.
	 */
	public int samples() {
		return _samples;
	}


	/**
	 * Samples per second of the data held.
	 */
	public int sps() {
		return _sps;
	}


	public double getWData(int ch, int i) {
		return _wData[ch][i];
	}


	public PSDDataSet getDataSet(int ch) {
		return new PSDDataSet(_wData[ch].clone());
	}


	/**
	 * Low-pass filters every channel (4th order Butterworth, two IIR stages, cut off at 0.4 of the
	 * new rate) and keeps one sample in _sps / sps. Nothing changes unless sps divides the current
	 * rate into a whole factor above 1.
	 */
	public void filterTo(int sps) {
		if (sps <= 0 || sps >= _sps || _sps % sps != 0) {
			return;
		}
		int factor = _sps / sps;
		double[] q = { 0.5411961, 1.3065630 };
		double w0 = 2.0 * Math.PI * 0.4 * sps / _sps;
		int n = _samples / factor;
		for (int ch = 0; ch < _N_CHANNELS; ch++) {
			DblMultiStageIIRImpl iir = new DblMultiStageIIRImpl(0);
			iir.setStages(q.length);
			for (int s = 0; s < q.length; s++) {
				double alpha = Math.sin(w0) / (2.0 * q[s]);
				double a0 = 1.0 + alpha;
				double b0 = (1.0 - Math.cos(w0)) / 2.0 / a0;
				iir.setCoefficients(s, new double[] { b0, 2.0 * b0, b0 },
					new double[] { 0.0, 2.0 * Math.cos(w0) / a0, -(1.0 - alpha) / a0 });
			}
			iir.reset();
			// Starting from the first sample's level keeps the filter's step response out of the
			// data.
			for (int i = 0; i < _sps; i++) {
				iir.filter(_wData[ch][0]);
			}
			double[] out = new double[n];
			for (int i = 0; i < n * factor; i++) {
				iir.filter(_wData[ch][i]);
				if (i % factor == factor - 1) {
					out[i / factor] = iir.filtered();
				}
			}
			_wData[ch] = out;
		}
		_samples = n;
		_sps = sps;
	}


	/**
	 * Takes the DC level (the mean) out of every channel, leaving the noise.
	 */
	public void noiseFilter() {
		for (int ch = 0; ch < _N_CHANNELS; ch++) {
			double mean = getDataSet(ch).mean();
			for (int i = 0; i < _samples; i++) {
				_wData[ch][i] -= mean;
			}
		}
	}
}
