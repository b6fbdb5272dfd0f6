/*
 * Handles a seek request that carries one 4-byte argument. It decodes the argument to a packet
 * code and checks it against the thread's oldest and newest codes. It then positions the thread
 * and echoes the code back. While seekAlwaysGood is set, even a rejected seek gets a
 * normal-looking reply before its error message.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.UserMsg;

  public class OrbSeekCmd extends OrbCommand {
    byte[] buf;
    int _pktCode;
    boolean seekAlwaysGood = true;

    public OrbSeekCmd(OrbThread t) throws IOException {
      super(t);
      buf = getSSBytes(4);
    }

    public void process() {

      if (_thr.isOpen()) {
        int seekArg = ByteUtil.toInt4(buf, 0);
        _pktCode = _thr.decodePacketCode(seekArg);

        // A wait-for-next seek skips the range check and is always accepted.
        if (seekArg == OrbThread.ORBNEXT_WAIT) {
          _thr.setPacketCode(_pktCode);
          if (_thr._debug) UserMsg.debug(_thr.getName() +
            " SEEK1: " + seekArg + ": " +
            7 + "," +
            0 + "," +
            _pktCode);
          synchronized(_thr) {
            _thr.ssSend("orbm");
            _thr.ssSend(7);
            _thr.ssSend(0);
            _thr.ssSend(_pktCode);
          }
          cmdMessage("orbseek");
        } else {

          int newest = _thr.decodePacketCode(OrbThread.ORBNEWEST);
          int oldest = _thr.decodePacketCode(OrbThread.ORBOLDEST);

          // Careful calc to allow for packet ID rollover
          boolean wrongID;
          // When codes have wrapped (newest <= oldest), only codes strictly between them are
          // invalid. For example, with oldest 900 and newest 20, 500 is rejected but 950 and 5 are
          // accepted. When newest equals oldest, no code is rejected.
          if (newest > oldest) {
             wrongID = (_pktCode < oldest) || (_pktCode > newest);
          } else {
             wrongID = (_pktCode > newest) && (_pktCode < oldest);
          }
          if (wrongID) {
            if (_thr._debug) UserMsg.debug(_thr.getName() +
              (newest > oldest ? " SEEK3: " : " SEEK4: ") + seekArg + ": " +
              7 + "," +
              0 + "," +
              _pktCode);
            if (seekAlwaysGood) {
              synchronized(_thr) {
                _thr.ssSend("orbm");
                _thr.ssSend(7); 
                _thr.ssSend(0);  
                _thr.ssSend(_pktCode);
              }
            }
            _thr.errorMsg(7,
              "ID Not Found");
            return;
          } else if (seekArg == OrbThread.ORBNEWEST) {
            // Only an ORBNEWEST seek sets end-seek; any other valid seek clears it.
            _thr.setEndSeek(true);
          } else {
            _thr.setEndSeek(false);
          }
          _thr.setRBPointer(-1);
          _thr.setPacketCode(_pktCode);
          if (_thr._debug) UserMsg.debug(_thr.getName() +
            " SEEK2: " + seekArg + ": " + 
            7 + "," +
            0 + "," +
            _pktCode);
          synchronized(_thr) {
            _thr.ssSend("orbm");
            _thr.ssSend(7);
            _thr.ssSend(0);
            _thr.ssSend(_pktCode);
          }
          cmdMessage("orbseek");
        }
      } else {
        if (_thr._debug) UserMsg.debug(_thr.getName() + " SEEK5: " +
          7 + "," + 
          0 + "," +
          ByteUtil.toInt4(buf, 0));
        // When the thread is not open, the raw seek argument is echoed back without decoding.
        if (seekAlwaysGood) {
          synchronized(_thr) {
            _thr.ssSend("orbm");
            _thr.ssSend(7);
            _thr.ssSend(0);
            _thr.ssSend(ByteUtil.toInt4(buf, 0));  // return seek pos
          }
        }
        _thr.errorMsg(7, 
          "Not open");
      }
    }
  }

  // end of OrbSeekCmd
