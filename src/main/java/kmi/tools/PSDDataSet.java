package kmi.tools;

/**
 * A channel's data points with the statistics the Etna2 signal tests print: mean, RMS and RMS in
 * dB below a full-scale value.
 */
public class PSDDataSet {
	private double[] _data = null;


	/**
	 * The array is kept, not copied.
	 */
	public PSDDataSet(double[] data) {
		_data = data;
	}


	public int points() {
		return _data.length;
	}


	public double valueAt(int i) {
		return _data[i];
	}


	public double mean() {
		double sum = 0.0;
		for (int i = 0; i < _data.length; i++) {
			sum += _data[i];
		}
		return sum / _data.length;
	}


	/**
	 * Root mean square of the points, DC level included.
	 */
	public double rms() {
		double sum = 0.0;
		for (int i = 0; i < _data.length; i++) {
			sum += _data[i] * _data[i];
		}
		return Math.sqrt(sum / _data.length);
	}


	/**
	 * RMS in dB below fullScale, a positive number for a signal smaller than full scale.
	 */
	public double rmsIndB(double fullScale) {
		return 20.0 * Math.log10(fullScale / rms());
	}
}
