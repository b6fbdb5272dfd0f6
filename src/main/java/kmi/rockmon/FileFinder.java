package kmi.rockmon;

import java.io.File;
import java.util.Vector;

/**
 * Build a vector of file paths found, search within directory to specified
 * max tree depth.
 */
class FileFinder
{

  private boolean Debug = false;

  // Result of search.
  private Vector _list = new Vector();

  // Search parameters.
  private String _baseDir;
  private int _maxEntries;
  private int _maxDepth;
  private int _depth = 0;
  private long _minEpochTimeSecs;
  private long _maxEpochTimeSecs;
  private long _maxFileBytes;

  /**
   * Constructor stores search parameters.
   * @param baseDir Starting directory for search.
   * @param maxEntries Maximum number of entries in vector.
   * @param maxDepth Maximum directory tree search depth.
   * @param minEpochTimeSecs Minimum file time in seconds.
   * @param maxEpochTimeSecs Maximum file time in seconds.
   * @param maxFileBytes Limit for max file size.
   */
  public FileFinder(String baseDir, int maxEntries, int maxDepth,
          long minEpochTimeSecs, long maxEpochTimeSecs, long maxFileBytes)
  {
    _baseDir = baseDir;
    _maxEntries = maxEntries;
    _maxDepth = maxDepth;
    _minEpochTimeSecs = minEpochTimeSecs;
    _maxEpochTimeSecs = maxEpochTimeSecs;
    _maxFileBytes = maxFileBytes;
  }

  /**
   * If debugging turned on, print message to stdout.
   */
  private void debug(String msg)
  {
    if(Debug)
      System.out.println("FileFinderDBG: " + msg);
  }

  /**
   * Perform a search.
   * @return Vector of paths found.
   */
  public Vector find()
  {
    _list.clear();
    search(new File(_baseDir));
    return _list;
  }

  /**
   * Search in specified directory, add matches to result vector.  This is
   * done recursively to maxDepth.
   */
  private void search(File cwd)
  {
    File[] files;
    int i;
    long fTime;
    long fSize;
    File c;

    if(cwd == null)
      return;

    if(!cwd.isDirectory())
      return;

    // Check max list size.
    if(_list.size() >= _maxEntries)
      return;

    _depth++;

    // Iterate through entires in this directory.
    files = cwd.listFiles();
    // Unreadable directory.
    if(files == null)
    {
      _depth--;
      return;
    }
    for(i = 0; i < files.length && _list.size() < _maxEntries; i++)
    {
      c = files[i];
      if(c.isFile())
      {
        fTime = c.lastModified() / 1000L;
        fSize = c.length();
        debug("FileFinderDBG: " + c.getPath() + " T=" + fTime + " S=" + fSize);
        // Test for passing all criteria.
        if((c.getPath().indexOf("..") < 0) &&
           (fTime >= _minEpochTimeSecs) && (fTime <= _maxEpochTimeSecs) &&
           (fSize <= _maxFileBytes))
          _list.add(c.getPath()); // add match
      }
      // Handle directory recursively.
      else if(_depth < _maxDepth)
        search(c);
    }

    _depth--;
  }

  /**
   * Test harness.
   */
  public static void main(String[] args)
  {
    FileFinder ff = new FileFinder(args[0], 1000, 3, 0,
                    System.currentTimeMillis() / 1000L, 1000000L );
    String rptPath;

    Vector v = ff.find();
    while(!v.isEmpty())
    {
      rptPath = (String)v.remove(0);
      System.out.println(rptPath);
    }
  }

} // end of class FileFinder
