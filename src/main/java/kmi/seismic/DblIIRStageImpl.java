package kmi.seismic;

/**************************************************************************
 * This class implements a single stage on an IIR filter.
 *
 * To filter any signal, first pass the data to the stage using the
 * filter(double value) method of the class. You may then call the filtered()
 * method to get the result.  This method handles the internal load of the
 * "history" as well as the storage of the history of the filtered results.
 * The only required method upon startup (other than the constructor) is a
 * call to setCoefficients() with appropriate double arrays.
 *
 * To reset the filter, you may call reset().  This cleans up internal history.
 *
 *************************************************************************/
public class DblIIRStageImpl
{
   /**
    * A weights the input history X1 and B weights the output history Y1. B[0] is never read
    * because feedback starts at index 1. setCoefficients keeps both arrays the same length, at
    * least 3.
    */
   private double [] A = null;
   private double [] B = null;

   /**
    * X1[0] is the current input and X1[k] the input k samples back; Y1[k] is the output k samples
    * back, and Y1[0] is unused.
    */
   private double [] X1 = null;
   private double [] Y1 = null;

   private int flength = 0;

   private boolean _settled = false;
   private int _nSamplesToSettle = 0;
   private int _sampleCount = 0;
   private double _lastFiltered = 0.0;

   private int _sps = 0;

   /**************************************************************************
   * Constructs the filter with the specified number of samples required before
   * the results will be spewed.
   */
   public DblIIRStageImpl ( int nSamplesToSettle )
   {
      _nSamplesToSettle = nSamplesToSettle;
   }

   /**************************************************************************
   * Reset the filter to its initial state.
   */
   public synchronized void reset ()
   {
      for ( int i=0; i<flength; i++ )
      {
        X1 [i] = Y1[i] = 0.0;
      }

      _sampleCount = 0;

      // Reached from setCoefficients, so a stage is settled from the start when nSamplesToSettle
      // is 0 or less.
      if ( _nSamplesToSettle <= 0 ) _settled = true;
      else _settled = false;

      _lastFiltered = 0.0;
   }


   /**************************************************************************
   * Returns the settled indicator.
   */
   public boolean isSettled ()
   {
      return _settled;
   }


   /**************************************************************************
   * Add a single sample so it can be filtered.
   */
   public final synchronized boolean filter ( double value )
   {
      double yNow = 0.0;

      X1[0] = value;

      // y[n] = sum A[i]*x[n-i] + sum over i>=1 of B[i]*y[n-i]. The feedback is added, so B must
      // hold the feedback terms with the sign that sum needs.
      for ( int i=0; i<flength; i++ ) yNow += A[i] * X1[i];
      for ( int i=1; i<flength; i++ ) yNow += B[i] * Y1[i];

      // Shifts from the oldest slot down so no value is overwritten before it moves. It stops at 2
      // because slot 1 is filled just below.
      for ( int i=flength-1; i>1; i-- )
      {
        Y1[i] = Y1[i-1];
        X1[i] = X1[i-1];
      }

      Y1[1] = yNow;
      X1[1] = X1[0];

      // History still updates while settling, but the output is 0. With N = 3, samples 1 to 3 give
      // 0 and sample 4 is the first real output.
      if ( !_settled )
      {
        _sampleCount++;
        _settled = _sampleCount >= _nSamplesToSettle;
        _lastFiltered = 0.0;
      }
      else
        _lastFiltered = yNow;

      return true;
    }

    /**************************************************************************
    * Get the filtered results of the data filtered so far.
    */
    public double filtered ()
    {
      return _lastFiltered;
    }

   /**************************************************************************
   * Set the filter coefficients.  This is required so the filter knows what
   * it has to do!
   */
   public synchronized void setCoefficients ( double [] aCoeffs, double [] bCoeffs )
     throws RuntimeException
   {
      if ( ( aCoeffs.length != bCoeffs.length ) || ( aCoeffs.length < 3 ) )
        throw new RuntimeException ( "Invalid Coefficients." );

      flength = aCoeffs.length;

      // Kept by reference, so later changes to the caller's arrays change the filtering.
      A = aCoeffs;
      B = bCoeffs;

      X1 = new double [flength];
      Y1 = new double [flength];

      reset ();
   }

   /************************************************************************
    * Store the samples/second of the filter for later access.
    * @param inval new sps value
    */
    public synchronized void setSPS ( int inval )
    {
      _sps = inval;
    }
   /************************************************************************
    * Get the samples/second of the filter.
    */
    public int getSPS ()
    {
      return _sps;
    }

   /*************************************************************************
   * Retrieves the group delay for this filter in samples.
   */
    public long groupDelay ()
      throws Exception
    {
       return 0;
    }
}
