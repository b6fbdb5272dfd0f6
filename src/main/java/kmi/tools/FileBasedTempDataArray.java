package kmi.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * The FileBasedTempDataArray class provides a list of integers that are backed
 * into a file when the array will not fit in RAM. When backed to a file, each
 * cached block of ints is written with a single byte clock value. This class
 * is single thread.
 * 
 * @see FileBasedArray
 * 
 */
public class FileBasedTempDataArray {
  int _size;
  int _maxram;
  int _cacheSize;
  boolean _rambased = true;
  boolean _cleanupNeeded = true; // cleanup must be called
  DataInputStream _ifp = null;
  DataOutputStream _ofp = null;
  // For RAM based storage
  int _intRamArray[];
  // For File based storage
  int _cacheBase, _lastCacheBase, _maxCacheWritten;
  int _cacheIntArray[];
  int _getsetCounter = 0;
  boolean _cacheWriteNeeded;
  byte _clockValue;
  String _filename;
  String _arrayName; // used for error reporting

  /**
   * Create a temp data array either in RAM or backed to a file.
   * 
   * @param arrayName
   *          Identifier used in debugging
   * @param maxram
   *          The maximum number of int elements that can be in ram
   * @param size
   *          The intended size of the array
   * @throws IOException
   *           If there is a read/write error
   *           
   * @see FileBasedTempDataArray#FileBasedTempDataArray(String, int, int, boolean)
   */
  public FileBasedTempDataArray(String arrayName, int maxram, int size)
      throws IOException {
    setup(arrayName, maxram, size, false);
  }

  /**
   * Create a temp data array either in RAM or backed to a file.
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
   *           If there is a read/write error
   */
  public FileBasedTempDataArray(String arrayName, int maxram, int size, boolean forceFile)
      throws IOException {
    setup(arrayName, maxram, size, forceFile);
  }

  private void setup(String arrayName, int maxram, int size, boolean forceFile)
      throws IOException {

    _size = size;
    _maxram = maxram;
    _arrayName = arrayName;
    _cacheSize = maxram / 2;
    _getsetCounter = 0;
    _rambased = true;
    _cleanupNeeded = true;
    // Same rule as FileBasedArray: a negative maxram means file backing only with forceFile.
    if ((_maxram >= 0 && (_size > _maxram)) || forceFile) {
      if (forceFile) {
        _filename = arrayName;
        _cleanupNeeded = false;
        // With forceFile, arrayName names an existing file that is read, never written or deleted.
        // FileInputStream fails if the file is missing.
        _ifp = new DataInputStream(new BufferedInputStream(new FileInputStream(
            _filename)));
      } else {
        File tmp = File.createTempFile("FileArray", null,
            new File(FileUtil.getKMITempDir()));
        _filename = tmp.getAbsolutePath();
        // The temp file is opened for writing; blocks are appended to it in order.
        _ofp = new DataOutputStream(new BufferedOutputStream(
            new FileOutputStream(_filename)));
        tmp.deleteOnExit();
      }
      _rambased = false;
    }

    allocArray(_size);

    if (forceFile) {
      // Set after allocArray, which resets _maxCacheWritten to -1. The whole array is treated as
      // already stored in the file.
      _maxCacheWritten = size;
    }
  }

  /**
   * Allocate this array to specified size
   * 
   * @param size
   *          The size for which to allocate array
   * @throws IOException
   *           if there is a read/write error
   */
  public void allocArray(int size) throws IOException {
    if (_rambased) {
      _intRamArray = new int[size];
    } else {
      _cacheBase = -1;
      _lastCacheBase = -1;
      _maxCacheWritten = -1;
      _cacheIntArray = new int[_cacheSize];
      _cacheWriteNeeded = false;
    }
    _clockValue = (byte) 0;
  }

  /**
   * Put a value 'val' in the cell 'index' of the temp data array.
   * 
   * @param val
   *          Value to set
   * @param index
   *          Cell index
   */
  public void set(int val, int index) {
    if (_rambased) {
      _intRamArray[index] = val;
    } else {
      // Block number is index / _cacheSize and slot is index % _cacheSize. For example, with
      // _cacheSize 500, index 1234 is block 2, slot 234.
      if ((index / _cacheSize) != _cacheBase) {
        try {
          synchronized (this) {
            cacheFlush();
            // The previous block number is kept so cacheFlush can report writes that skip or
            // repeat blocks.
            _lastCacheBase = _cacheBase;
            _cacheBase = index / _cacheSize;
            // A block entered through set starts zeroed. Contents already in the file for that
            // block are not read back.
            Arrays.fill(_cacheIntArray, 0);
          }
        } catch (IOException ioe) {
          // The unsaved block stays in the cache, still to be written.
          throw new UncheckedIOException(ioe);
        }
      }
      _cacheIntArray[index % _cacheSize] = val;
      _cacheWriteNeeded = true;
    }
  }

  /**
   * Set the clock value. A single clock value is shared by the cells, so the
   * index is not used.
   * 
   * @param clock
   *          The clock value
   * @param index
   *          Cell index
   */
  public void setClock(byte clock, int index) {
    // One clock value serves all cells. Each block record stores whatever value is current when
    // the block is flushed.
    _clockValue = clock;
  }

  /**
   * Get a value from the cell 'index' of the temp data array.
   * 
   * @param index
   *          Cell index
   * @return The int stored in the cell requested
   */
  public int get(int index) {
    if (_rambased) {
      return (_intRamArray[index]);
    } else {
      if ((index / _cacheSize) != _cacheBase) {
        try {
          synchronized (this) {
            // cacheFlush() will handle writes
            cacheFlush();
            _lastCacheBase = _cacheBase;
            _cacheBase = index / _cacheSize;
            // Moving to block 0 closes any writer and rewinds by reopening for reading. Records
            // are read strictly in sequence, so reads must start at block 0 and move forward one
            // block at a time.
            if (_cacheBase == 0) {
              if (_ifp != null) {
                _ifp.close();
              }
              if (_ofp != null) {
                _ofp.close();
              }
              // Reopen file at beginning for reading
              _ifp = new DataInputStream(new BufferedInputStream(
                  new FileInputStream(_filename)));
            }
            // Blocks beyond the last written index read as zeros without touching the file.
            if (index <= _maxCacheWritten) {
              int len = _ifp.readInt();
              _clockValue = _ifp.readByte();
              byte recb[] = new byte[len];
              _ifp.readFully(recb);
              GencPacket pkt = new GencPacket(recb);
              _cacheIntArray = pkt.getSamples();
              // The block size is taken from the stored record, and the block number is recomputed
              // with it.
              _cacheSize = _cacheIntArray.length;
              _cacheBase = index / _cacheSize;
            } else {
              Arrays.fill(_cacheIntArray, 0);
            }
          }
        } catch (IOException ioe) {
          // After a failed read no block is loaded, so the cache is not served as that block. A
          // block that failed to flush stays loaded, still to be written.
          if (!_cacheWriteNeeded)
            _cacheBase = -1;
          throw new UncheckedIOException(ioe);
        }
      }
      return (_cacheIntArray[index % _cacheSize]);
    }
  }

  /**
   * Get a clock value from the cell 'index' of the temp data array.
   * 
   * @param index
   *          Cell index
   * @return The clock value stored in the cell
   */
  public byte getClock(int index) {
    // for RAM based arrays, clock is separate from any ints
    // for file based arrays, clock is in the beginning of cache record
    return (_clockValue);
  }

  /**
   * Flush any internal caches that may need to be refreshed to process any
   * pending changes.
   * 
   * @throws IOException
   *           If there is a read/write error
   */
  public void cacheFlush() throws IOException {
    // Writes only when a block is loaded and has been modified since it was loaded.
    if (_cacheBase >= 0 && _cacheWriteNeeded) {
      // The file is append-only. A block other than the next in sequence is only reported; it is
      // still appended at the current end.
      if (_cacheBase > 0
          && _lastCacheBase != (_cacheBase - 1)) {
        System.out.println("Can't random write from " + _filename + ": "
            + _lastCacheBase + ", " + _cacheBase);
      }
      // Flushing block 0 truncates the file and starts writing from the beginning.
      if (_cacheBase == 0) {
        if (_ifp != null) {
          _ifp.close();
        }
        if (_ofp != null) {
          _ofp.close();
        }
        // Reopen file at beginning for writing
        _ofp = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
            _filename)));
      }
      // The header values are fixed. Each record holds the whole cache array, so the last block is
      // stored at full _cacheSize length.
      GencPacket pkt = new GencPacket(100.0F, 0.0F, 0.0F, "V");
      byte recb[] = pkt.makePacket(_cacheIntArray);
      _ofp.writeInt(recb.length);
      _ofp.writeByte(_clockValue);
      _ofp.write(recb);
      // Record the last index saved in the file
      int lastindex = ((_cacheBase + 1) * _cacheSize) - 1;
      // For example, block 2 with _cacheSize 500 records 1499 as the highest stored index.
      if (lastindex > _maxCacheWritten) {
        _maxCacheWritten = lastindex;
      }
    }
    // Cleared even when nothing was written, such as when no block is loaded yet.
    _cacheWriteNeeded = false;
  }

  /**
   * Call this to remove temp file when done. This should always be called to
   * avoid leaving behind temp files.
   * 
   */
  public void cleanup() {
    if (_cleanupNeeded) {
      if (!_rambased) {
        try {
          cacheFlush();
          if (_ifp != null) {
            _ifp.close();
          }
          if (_ofp != null) {
            _ofp.close();
          }
          _ifp = null;
          _ofp = null;
          new File((_filename)).delete();
        } catch (IOException ioe) {
        }
      }
      _cleanupNeeded = false;
    } else {
      try {
        if (_ifp != null) {
          _ifp.close();
          _ifp = null;
        }
        if (_ofp != null) {
          _ofp.close();
          _ofp = null;
        }
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Test if this array is memory based as opposed to file based.
   * 
   * @return True if the array is memory based.
   */
  public boolean isRamBased() {
    return (_rambased);
  }

  /**
   * Reports when cleanup() was not called.
   */
  protected void finalize() throws Throwable {
    if (_cleanupNeeded) {
      System.err.println("*** cleanup() method must be called when done with "
          + _arrayName);
      (new Throwable()).printStackTrace();
    }
  }
}
