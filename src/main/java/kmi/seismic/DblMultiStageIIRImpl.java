package kmi.seismic;

/**************************************************************************
 * This class implements a multi-stage on an IIR filter.
 *
 * To filter any signal, first pass the data to the filter using the
 * filter(double value) method of the class. You may then call the filtered()
 * method to get the result.  This method handles the internal load of the
 * "history" as well as the storage of the history of the filtered results.
 *
 * Before you add data, you must set the number of filters in the multi-stage
 * chain using the setStages () method.  Then you must set the coefficients
 * using setCoefficients () for each of the filters in the stage.  This class
 * will store these in as many DblIIRStageImpl objects as you have set up.
 *
 * In general, we expect that the coefficients are set up, a filter class
 * is allocated/created and is then used to filter a long list of samples.
 * This filter can be reset and reused over and over again.  You should
 * construct a new filter only when the filter characteristics change.
 *
 * reset() is defined for this class which in turn resets all of the individual
 * "stage" filters.  Look at the single stage filter for details.
 *
 *************************************************************************/
public class DblMultiStageIIRImpl
{
   private DblIIRStageImpl [] filters = null;
   private int nStages = 0;

   private boolean _settled = false;
   private int _nSamplesToSettle = 0;
   private int _sampleCount = 0;
   private double _lastFiltered = 0.0;

   private int _sps = 0;

   /**************************************************************************
   * Constructs the filter with a specified number of samples for a given
   * default settling indicator.  If the settling samples specified are
   * zero, the filter's settle indicator is "on" after reset().
   */
   public DblMultiStageIIRImpl (int nSamplesToSettle )
   {
      _nSamplesToSettle = nSamplesToSettle;
      _settled = _nSamplesToSettle <= 0;
   }


   /**************************************************************************
   * Interface to prepare the filter to accept the number of stages (filter
   * DblIIRStageImpl objects) that are needed for this filter.
   *
   * The filter is then partially initialized so setCoefficients can be called.
   *
   * With zero stages the input is passed through unchanged.
   */
   public void setStages ( int num )
   {
      // Discards any earlier stages. Each new stage needs setCoefficients before filter() is
      // called, because its history arrays are null until then.
      nStages = num;

      filters = new DblIIRStageImpl [nStages];
      // Stages are built with 0 settling samples so each passes its output on at once; settling is
      // counted once, at this level.
      for ( int i=0; i<nStages; i++ ) filters[i] = new DblIIRStageImpl(0);
   }



   /**************************************************************************
   * Reset the filters to their initial states.  This, in turn, causes EACH
   * of the filters to be reset.
   */
   public synchronized void reset ()
   {
      for ( int i=0; i<nStages; i++ ) filters [i].reset ();

      _sampleCount = 0;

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
      // Each stage's output is the next stage's input; with zero stages the input goes through
      // unchanged.
      double val = value;

      //
      // filter EVERYTHING through the filters
      //
      for ( int i=0; i<nStages; i++ )
      {
        filters[i].filter ( val );
        val = filters[i].filtered ( );
      }

      //
      // check the settling indicator and either store zero
      // if the filter has not settled yet, or the filtered
      // value if the filter is ready.
      //
      if ( !_settled )
      {
        _sampleCount++;
        _settled = _sampleCount >= _nSamplesToSettle;
        _lastFiltered = 0.0;
      }
      else
        _lastFiltered = val;

      return true;
    }

    /**************************************************************************
    * Get the filtered results of the data filtered so far.
    */
    public double filtered ( )
    {
      return _lastFiltered;
    }


   /**************************************************************************
   * Set the filter coefficients for the specified stage of the multi-stage
   * filter.  Users of this class should set the number of stages using the
   * setStages () method and then set ALL of the individual stages using
   * calls to this method.
   *
   * Throws a RuntimeException if the coefficients are invalid.
   */
   public synchronized void setCoefficients ( int stage,
                                              double [] aCoeffs, double [] bCoeffs )
     throws RuntimeException
   {
      // stage must be from 0 to nStages-1, as set by setStages.
      filters [stage].setCoefficients ( aCoeffs, bCoeffs );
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
