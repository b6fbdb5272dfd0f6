package kmi.tools;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class XModem
{
  /**
  * The data connection used for the transfer.
  */
  DataConnection _con = null;

  /**
  * The input stream
  */
  InputStream _in = null;

  /**
  * The output stream
  */
  OutputStream _out = null;

  /**
  * The progress callback.
  * If defined, will be called with single string containing status.
  */
  StringCallback _progressCallback = null;

  /**
  * Mode to use on a sender.  When a receive is started, the sender
  * should determine whether it received <NAK> (checksum mode) or
  * <C> (CRC mode).  The mode will be set accordingly.
  * Usually mode is set to be CRC_MODE.
  */
  int _mode = CRC_MODE;

  /**
  * Block size.  Must be one of 128 or 1024.
  */
  int _blockSize = 128;

  /**
  * The ultimate error message.
  */
  String _error = null;

  /**
  * Constants and static variables
  */

  // Response timeout (ms)
  static final int TMO_MS = 40000;

  // Synchronization timeout (ms)
  static final int SYNC_TMO_MS = 1000;

  // Packet timeout (ms)
  static final int PKT_TMO_MS = 2000;

  // Max number of packet failures
  // before aborting the transmission.
  static final int PKT_FAILURES = 30;

  // Response codes from response getter.
  static final int RESP_CRC = 1;
  static final int RESP_NAK = 2;
  static final int RESP_ERR = 3;
  static final int RESP_CAN = 4;
  static final int RESP_ACK = 5;

  // Character constants
  static final int SOH = 0x01;
  static final int STX = 0x02;
  static final int EOT = 0x04;
  static final int ACK = 0x06;
  static final int NAK = 0x15;
  static final int CAN = 0x18;

  // Modes
  static final int CRC_MODE = 1;
  static final int CKS_MODE = 2;

  /**
  * The standard constructor.
  */
  public XModem(
    DataConnection con,
    StringCallback progressCallback
    )
  {
    _con = con;                       // Store just the connection.
    _progressCallback = progressCallback;
    _mode = CRC_MODE;
    _blockSize = 128;
    _error = null;
  }

  /**
  * Constructor when there's no display callback.
  */
  public XModem(DataConnection con)
  {
    this(con, null);
  }

  /**
  * Set to use 1K blocks
  */
  public void set1024()
  {
    _blockSize = 1024;
  }

  /**
  * Sends a file.
  * @return true if successful, false if not.
  */
  public boolean send(String file)
  {
    int bytesRead = 0;
    int blockNumber = 1;
    boolean readNext = true;
    int bytesTransferred = 0;
    int packetSize = 0;
    byte data[] = null;
    int sum = 0;
    CRC16 crc = null;

    _error = null;

    // Didn't receive data connection...
    if (_con == null) {
      _error = "No data connection defined";
      reportProgress(_error);
      return false;
    }

    // No longer connected!
    if (! _con.isConnected()) {
      _error = "No longer connected";
      reportProgress(_error);
      _con = null;
      return false;
    }

    // Large enough for the biggest frame: 1 header + 2 block-number bytes + 1024 data + 2 CRC =
    // 1029 bytes.
    byte packet[] = new byte[2048];

    // Get streams
    _in = _con.getInputStream();
    _out = _con.getOutputStream();

    // **********************************************************
    // Write a single CR so that a dead connection shows up as
    // an error before the transfer starts.
    // **********************************************************
    reportProgress("Checking connection");
    try {
      checkTxReady();
      _out.write('\r');
      _out.flush();
    } catch (IOException e) {
      _error = "Data connection no longer available";
      reportProgress(_error);
      // The connection is dropped on any link failure, so a later send or receive stops at the
      // null check.
      _con = null;
      return false;
    }

    // Open the file
    FileInputStream inf = null;
    try {
      inf = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      _error = "Sender unable to open file: " + file + " - " + e;
      reportProgress(_error);
      return false;
    }

    reportProgress("Waiting for XModem sync");

    // **********************************************************
    // Synchronize
    // **********************************************************
    int i;
    // Three sync characters must arrive before the first block goes out. The last one sets the
    // mode, so a mix of 'C' and NAK ends in whichever came last.
    int made = 0;
    while (made < 3) {
      switch (getResponse()) {
      case RESP_CRC: _mode = CRC_MODE; made++; break;
      case RESP_NAK: _mode = CKS_MODE; made++; break;
      case RESP_ERR: {
        return false;
      }
      case RESP_CAN: {
        return false;
      }
      }
    }

    // Read buffer.
    data = new byte[_blockSize];
    // Frame length: 3 header bytes plus the data, then 1 checksum byte or 2 CRC bytes. For
    // 128-byte blocks that is 132 bytes in checksum mode and 133 in CRC mode. For 1024-byte blocks
    // with CRC it is 1029.
    packetSize = _blockSize + 3;
    if (_mode == CKS_MODE) packetSize++;
    else packetSize+= 2;

    // Read loop.
    while (true) {

      // Read another packet
      try {
        if (readNext) {
          // When a NAK clears readNext, no new data is read and the same data and block number are
          // sent again.
          if ((bytesRead = inf.read(data)) <= 0) {
            // EOF - send <EOT> and finish.
            try {
              // Three EOTs are written and the method returns without reading a reply.
              checkTxReady();
              _out.write(EOT);
              _out.write(EOT);
              _out.write(EOT);
              break;
            } catch (IOException e) {
              _error = "Data connection lost at EOT";
              reportProgress(_error);
              _con = null;
              return false;
            }
          }
        }
        else {
          readNext = true;
        }
      } catch (IOException e) {
        _error = "Sender unable to read file: " + file + " - " + e;
        reportProgress(_error);
        return false;
      }

      // Stuff out any extra bytes (no partial packets).
      for (i = bytesRead; i < _blockSize; i++) data[i] = 0;

      // Add header header
      if (_blockSize == 128) packet[0] = SOH;
      else packet[0] = STX;

      // Add block number
      packet[1] = (byte)(blockNumber & 0xFF);

      // Add block number complement.
      packet[2] = (byte)(~blockNumber & 0xFF);

      // Calculation checksum or CRC as you go along...
      sum = 0;
      crc = new CRC16();
      for (i = 0; i < _blockSize; i++) {
        int b = data[i];
        packet[i + 3] = (byte)b;
        // The additions are sign-extended, but only the low byte of the sum is sent, so the
        // result is still the sum modulo 256.
        sum += (byte)(b & 0xFF);
        crc.update((byte)b);
      }

      // Add checksm or CRC
      if (_mode == CKS_MODE) {
        packet[packetSize - 1] = (byte)sum;
      }
      else {
        ByteUtil.stuff2ByteInt(crc.value, packet, packetSize - 2);
      }

      // Send packet.
      try {
        checkTxReady();                   // Be certain the connection is ready to transmit.
        _out.write(packet, 0, packetSize);
        bytesTransferred += packetSize;
        reportProgress("Bytes sent: " + bytesTransferred);
      } catch (IOException e) {
        _error = "Data connection no longer available";
        reportProgress(_error);
        _con = null;
        return false;
      }

      // Check response.
      made = 0;
      // Only ACK or NAK ends the wait. Other characters keep it waiting, and getResponse ends it
      // after its own timeout.
      while (made < 1) {
        switch (getResponse()) {
        case RESP_ACK: {
          made++; blockNumber++; readNext = true; break;
        }
        case RESP_NAK: {
          made++; readNext = false; break;
        }
        case RESP_ERR: {
          return false;
        }
        case RESP_CAN: {
          return false;
        }
        }
      }
    }    // While more data

    // Close file (suppress error since we're done with the file)
    try {
      inf.close();
    } catch (IOException e) {}

    return true;
  }

  public boolean receive(String fileName)
  {
    // Clear any previous error
    _error = null;

    // Didn't receive data connection...
    if (_con == null) {
      _error = "No data connection defined";
      return false;
    }

    // No longer connected!
    if (! _con.isConnected()) {
      _error = "No longer connected";
      _con = null;
      return false;
    }

    // Working buffers: block number, complement, data and CRC.
    int blockNum = 1;
    // Buffer layout: block number, complement, 128 data bytes, 2 CRC bytes. The header byte is not
    // stored here because the sync and wait loops consume it.
    int blockLen = 2 + 128 + 2;
    byte packet[] = new byte[blockLen];

    // Get input and output streams
    _in = _con.getInputStream();
    _out = _con.getOutputStream();

    // ********************************************************
    // Synchronize w/ sender.
    // ********************************************************
    boolean done = false;
    boolean gotSoh = false;
    boolean gotStx = false;
    // Up to 40 rounds of 'C' with a one-second wait each, so about 40 s before giving up. Only CRC
    // mode is requested, so received blocks are always checked by CRC.
    for (int retries = 40; retries > 0; retries--) {

      try {
        checkTxReady();
        packet[0] = 'C';
        _out.write(packet, 0, 1);

        // Give the sender time to respond, then look for
        // a block header.
        Misc.sleep(SYNC_TMO_MS);

        gotSoh = false;
        gotStx = false;
        while ((! gotSoh)
            && (! gotStx)
            && (_in.available() > 0)) {
          char ch = (char)(0xFF & _in.read());
          switch(ch) {
          case (char)SOH: gotSoh = true; break;
          case (char)STX: {
            gotStx = true;
            // An STX header switches to 1024-byte blocks. set1024 has no effect on receiving.
            blockLen = 2 + 1024 + 2;
            packet = new byte[blockLen];
            break;
          }
          }
        }
      } catch (IOException e) {
        _error = "Data connection no longer available";
        _con = null;
        return false;
      }

      if (gotSoh || gotStx) break;
    }

    // Failed synchronizing w/ sender.
    if ((! gotSoh) && (! gotStx)) {
      _error = "\r\n*** Timed out."
             + "\r\nMake sure you are transmitting using XMODEM CRC mode."
             + "\r\n*** FAILED ***";
      return false;
    }

    // Open file here
    int retry = PKT_FAILURES;
    try {
      _outFile = new FileOutputStream(fileName);
    } catch (FileNotFoundException e) {
      // Unable to open file - transmit <CAN> to the sender.
      // Put it out there in the error buffer.
      _error = "Receiver unable to open file: " + fileName + " - " + e;
      try {
        checkTxReady();
        packet[0] = CAN;
        _out.write(packet, 0, 1);
        return false;
      } catch (IOException ex) {
        _error = "Data connection no longer available";
        _con = null;
        return false;
      }
    }

    // ********************************************************
    // Receive loop.
    // ********************************************************
    while (! done) {

      try {
        // ***********************************************
        // The only way to get to this point is from the
        // SYNC verification loop above with gotSoh or
        // gotStx set to true.
        //
        // DONE won't be true until an EOT is detected
        // in the loop below.
        //
        // Continue trying until EOT or timeout.
        // ***********************************************
        int timeout = PKT_TMO_MS;
        // The first pass skips this wait because sync already set gotSoh or gotStx.
        while ((! gotSoh) && (! gotStx) && (! done)) {

          // In case host goes down.
          if (! _con.isConnected()) {
            _error = "No longer connected";
            return false;
          }

          if (_in.available() > 0) {

            char ch = (char)(0xFF & _in.read());
            switch(ch) {
            default: {
              // Any other character, including NULL is ignored
              done = false;
              break;
            }
            case (char)SOH: {
              gotSoh = true;
              done = false;
              break;
            }
            case (char)STX: {
              gotStx = true;
              done = false;
              break;
            }
            case (char)EOT: {
              // Done
              checkTxReady();
              packet[0] = ACK;
              _out.write(packet, 0, 1);
              done = true;
              break;
            }
            }

            // Reset timeout because we got something.
            timeout = PKT_TMO_MS;
          }
          else {
            // No data, wait a bit, and decrement timeout.
            Misc.sleep(20);
            // Ignored bytes reset the 2 s wait, and silence lowers it in 20 ms steps. When it runs
            // out, a NAK asks for a resend.
            timeout -= 20;
            if (timeout >= 0) {
              continue;
            }

            // Got timeout retries?
            if (retry-- <= 0) {
              _error = "Timeout on response from sender";
              return false;
            }

            // Then, do retry
            checkTxReady();
            packet[0] = NAK;
            _out.write(packet, 0, 1);
            break;    // Out of inner while
          }

        }

        // ********************************************************
        // Here, we've received the block type (or timed out) -
        // the block number and complement will be most efficiently
        // retrieved from the input stream if they are assumed
        // to arrive sequentially.
        //
        // Error checking is here in order of occurrence within
        // the data block.
        // ********************************************************
        if (gotSoh || gotStx) {

          // Clear block type flags.
          gotSoh = false;
          gotStx = false;
          int i = 0;
          // This limit covers the whole block and is not reset per byte. If it runs out, the block
          // is NAKed below.
          timeout = PKT_TMO_MS;

          for (i = 0; i < blockLen;) {

            // Check for timeout on each byte.
            if (_in.available() > 0) {

              // Fill packet
              int b = _in.read();
              if (b < 0) {
                throw new IOException("End of input stream.");
              }

              packet[i++] = (byte)b;
              continue;
            }

            // Timeout for the whole block.
            Misc.sleep(20);
            timeout -= 20;
            if (timeout < 0) break;
          }

          // Flush the incoming buffer.
          while (_in.available() > 0) {
            _in.read();
          }

          // Payload failure = no response from sender!
          if (retry <= 0) {
            _error = "Timeout on valid packet from sender";
            return false;
          }

          // ********************************************************
          // Timeout waiting for packet
          // ********************************************************
          if (timeout < 0) {
            checkTxReady();
            // The packet buffer doubles as the one-byte reply buffer. This overwrites byte 0,
            // which is harmless because the next block is read from index 0.
            packet[0] = NAK;
            _out.write(packet, 0, 1);
            retry--;
            continue;
          }

          // ********************************************************
          // Block number mismatch
          // ********************************************************
          if ((packet[0] & 0xff) != (blockNum & 0xff)) {
            checkTxReady();
            packet[0] = NAK;
            _out.write(packet, 0, 1);
            retry--;
            continue;
          }

          // ********************************************************
          // Block number complement error
          // ********************************************************
          if ((byte)~packet[0] != packet[1]) {
            checkTxReady();
            packet[0] = NAK;
            _out.write(packet, 0, 1);
            retry--;
            continue;
          }

          // ********************************************************
          // Checksum error
          // ********************************************************
          CRC16 crc = new CRC16();
          // For 128-byte blocks the data occupies indexes 2 to 129, and the CRC is read from 130
          // and 131.
          for (i = 0; i < blockLen - 4; i++) crc.update(packet[i + 2]);
          int rxedCRC = ByteUtil.toInt2(packet, blockLen - 2);
          if (rxedCRC != crc.value) {
            checkTxReady();
            packet[0] = NAK;
            _out.write(packet, 0, 1);
            retry--;
            continue;
          }

          // ********************************************************
          // Good
          // ********************************************************
          _outFile.write(packet, 2, blockLen - 4);
          checkTxReady();
          packet[0] = ACK;
          _out.write(packet, 0, 1);
          retry = PKT_FAILURES;
          blockNum++;
        }

      }
      // ********************************************************
      // We don't know when the bad connection will occur.
      // We have to be prepared to exit this method on any
      // IOException.
      // ********************************************************
      catch (IOException e) {
        _error = "Data connection no longer available";
        _con = null;
        return false;
      }
    }  // On to next block...

    // Close file.
    if (_outFile != null) {
      try {
        _outFile.close();
        _outFile = null;
      } catch (IOException e) {}
    }

    return true;
  }

  /**
  * Gets the next response.
  * This can be a CRC, NAK, ACK, CAN or ERR.
  */
  private int getResponse()
  {
    // Any unexpected character restarts the 40 s limit, so only 40 s of silence gives RESP_ERR.
    int timeout = TMO_MS;
    try {
      while (true) {
        if (_in.available() > 0) {
          char ch = (char)(0xFF & _in.read());
          switch(ch) {
          case 'C': return RESP_CRC;
          case NAK: return RESP_NAK;
          case CAN: {
            _error = "Transfer cancelled by receiver";
            reportProgress(_error);
            return RESP_CAN;
          }
          case ACK: return RESP_ACK;
          default: timeout = TMO_MS;
          }
        }
        else {
          Misc.sleep(20);
          timeout -= 20;
          if (timeout < 0) {
            _error = "Timeout on response from receiver";
            reportProgress(_error);
            return RESP_ERR;
          }
        }
      }
    } catch (IOException e) {
      _error = "Data connection no longer available";
      reportProgress(_error);
      _con = null;
      return RESP_ERR;
    }
  }

  /**
  * Waits until the connection is ready to transmit.
  */
  private void checkTxReady()
    throws InterruptedIOException
  {
    // Polls every 200 ms for up to 40 s. InterruptedIOException is an IOException, so callers
    // treat a transmitter that never becomes ready as a lost connection.
    try {
      int timeout = TMO_MS;
      while (! _con.isTxReady()) {
        Thread.sleep(200);
        timeout -= 200;
        if (timeout < 0) {
          throw new InterruptedIOException();
        }
      }
    } catch (InterruptedException e) {
      throw new InterruptedIOException();
    }
  }

  /**
  * File used for receive.
  */
  FileOutputStream _outFile = null;

  /**
  * Gets error.
  */
  public String error()
  {
    return _error;
  }

  /**
  * Reports progress
  */
  private void reportProgress(String msg)
  {
    if (_progressCallback != null) {
      _progressCallback.handle(msg);
    }
  }

  /**
  * Closes file.
  */
  protected void finalize()
    throws Throwable
  {
    if (_outFile != null) {
      try {
        _outFile.close();
        _outFile = null;
      } catch (IOException e) {}
    }
  }

}
