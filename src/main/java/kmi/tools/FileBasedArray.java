package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The FileBasedArray provides the base class for use of arrays backed into a
 * file when the array will not fit in RAM. Use ONLY when these arrays are
 * allocated rarely since they are poor in performance if they need to read or
 * write from and to the backing file. These classes are also single thread
 * except where noted.
 * 
 */
public abstract class FileBasedArray {
  int _size;
  int _maxram;
  int _cacheSize;
  boolean _rambased = true;
  boolean _cleanupNeeded = true; // cleanup must be called
  String _filename;
  String _arrayName; // used for error reporting
  RandomAccessFile _fp = null;
  byte _idata[];
  int _getsetCounter = 0;

  /**
   * Create an array either in ram or backed by a file.
   * 
   * @param arrayName
   *          Identifier used in debugging
   * @param maxram
   *          The maximum number of int elements that can be in ram
   * @param size
   *          The intended size of the array
   * @param forceFile
   *          Always use a file regardless of size.
   * @throws IOException
   *           If there is an I/O error
   */
  public FileBasedArray(String arrayName, int maxram, int size,
      boolean forceFile) throws IOException {

    _size = size;
    _maxram = maxram;
    _arrayName = arrayName;
    // Half of maxram is used as the cache block size. For example, maxram 1000000 gives blocks of
    // 500000 elements.
    _cacheSize = maxram / 2;
    _getsetCounter = 0;
    _rambased = true;
    _cleanupNeeded = true;
    // Eight bytes hold either one int or one double.
    _idata = new byte[8]; // size for either ints or doubles

    // A negative maxram never switches to a file because of size; only forceFile does.
    if ((_maxram >= 0 && (_size > _maxram)) || forceFile) {
      if (forceFile) {
        // With forceFile, arrayName is the file path. The file is kept: cleanup flushes and closes it.
        _filename = arrayName;
        _cleanupNeeded = false;
        _fp = new RandomAccessFile(_filename, "rw");
      } else {
        File tmp = File.createTempFile("FileArray", null,
            new File(FileUtil.getKMITempDir()));
        _filename = tmp.getAbsolutePath();
        _fp = new RandomAccessFile(_filename, "rw");
        // Backstop deletion at JVM exit in case cleanup() is never called.
        tmp.deleteOnExit();
      }

      _rambased = false;
    }

    // Runs after _rambased is settled, so the subclass can choose RAM or file storage.
    allocArray(_size);
  }

  /**
   * Call this to remove file when done. This should always be called to avoid
   * leaving behind temp files.
   * 
   */
  public void cleanup() {
    // The temp file is flushed, closed and deleted only once. A later call takes the else branch,
    // where _fp is already null. A forced file takes the else branch and is flushed before closing.
    if (_cleanupNeeded) {
      if (!_rambased) {
        try {
          cacheFlush();
          _fp.close();
          _fp = null;
          new File((_filename)).delete();
        } catch (IOException ioe) {
        }
      }
      _cleanupNeeded = false;
    } else {
      try {
        if (_fp != null) {
          cacheFlush();
          _fp.close();
          _fp = null;
        }
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Test if this array is memory based as opposed to file based.
   * 
   * @return True if memory based
   */
  public boolean isRamBased() {
    return (_rambased);
  }

  /**
   * Return the size of this array.
   * 
   * @return Array size.
   */
  public int size() {
    return (_size);
  }

  /**
   * Allocate this array to specified size
   * 
   * @param size
   *          The size for which to allocate array
   * @throws IOException
   *           if there is a IO error
   */
  public abstract void allocArray(int size) throws IOException;

  /**
   * Flush any internal caches that have been modified
   * 
   * @throws IOException
   *           if there is a IO error
   */
  public abstract void cacheFlush() throws IOException;

  /**
   * Reports when cleanup() was not called.
   */
  protected void finalize() throws Throwable {
    // Warns only when a temp-file-backed or RAM-backed array was dropped without cleanup().
    // Forced-file arrays never warn.
    if (_cleanupNeeded) {
      System.err.println("*** cleanup() method must be called when done with "
          + _arrayName);
      (new Throwable()).printStackTrace();
    }
  }
}
