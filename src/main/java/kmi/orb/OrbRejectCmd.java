package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;

  public class OrbRejectCmd extends OrbCommand {
    byte[] buf = getSSBytes(4);

    public OrbRejectCmd(OrbThread t) throws IOException {
      super(t);
      int len = ByteUtil.toInt4(buf, 0);
      // A length beyond the two-byte sizes a put carries is refused before the buffer is made.
      if (len < 1 || len > 0xffff)
        throw new IOException("Invalid reject string length: " + len);
      buf = getSSBytes(len);
    }

    public void process() {
      if (_thr.isOpen()) {
    	  _thr.setRejectString(new String(buf, 0, buf.length-1));  // Drop the trailing byte
    	  synchronized(_thr) {
    		  _thr.ssSend("orbm");
    		  _thr.ssSend(10);      // RBC_MSGTYPE_REJECT
    		  _thr.ssSend(0);
    		  _server.updateOldestSources();
    		  int s = _server.getSourcesCount();
    		  int nr = 0;
    		  for (int i=0; i<s; i++) {
    			  if (_thr.sourceRejectMatch(_server.getSourceNameStr(i)))
    				  nr++;
    		  }
    		  _thr.ssSend(nr);
    	  }
    	  cmdMessage("orbreject: " + _thr.getRejectString());
      } else {
    	  _thr.errorMsg(10, 
    			  "Not open");
      }
    }
  }

  // end of OrbRejectCmd
