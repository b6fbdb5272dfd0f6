/*
 * Runs a line-based file transfer protocol over one input and one output stream. One end calls
 * get, put, exists, del and quit while the peer loops in respond and answers each request. A
 * request is a command word line followed by a path line, and put also sends a length line. File
 * bodies travel as exactly the announced number of raw bytes, then a line holding their checksum.
 * Both copy helpers reset and fill the shared _ioBuf and _chkSum, and the caller reads _chkSum
 * right after them to send or compare it, so calls on one instance must not overlap. Received
 * files land in a ".fxptmp" file that replaces the target only when the checksums match.
 */
package kmi.rockmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides file transfers between like ends without a third-party host.
 */
public class SimpleFXP
{
   /* Debug messages flag. */
   public boolean Debug = false;
   
   /* Input stream. */
   private InputStream _in = null;

   /* Output stream. */
   private OutputStream _out = null;
   
   /* Commands. */
   private static final String _CMD_FXPGET = "FXPGET";
   private static final String _CMD_FXPPUT = "FXPPUT";
   private static final String _CMD_FXPEXISTS = "FXPEXISTS";
   private static final String _CMD_FXPDEL = "FXPDEL";
   private static final String _CMD_FXPQUIT = "FXPQUIT";
   
   /* Replies. */
   private static final String _REPLY_FXPOK = "FXPOK";
   /**
    * FXPNOACCESS covers refused paths, paths containing "..", and unreadable or missing files. A
    * get reply that is not one of these words is a decimal byte count instead.
    */
   private static final String _REPLY_FXPERROR = "FXPERROR";
   private static final String _REPLY_FXPNOACCESS = "FXPNOACCESS";
   private static final String _REPLY_FXPDIR = "FXPDIR";
   private static final String _REPLY_FXPFILE = "FXPFILE";
   
   /* I/O buffer. */
   private byte[] _ioBuf = new byte[32768];
   
   /* Thread Name */
   private String _name = null;
   
   /* Check Sum */
   private int _chkSum = 0;
   
   /**
    * The two streams must already be connected to a peer speaking this protocol. The name prefixes
    * every debug line and exception message, so logs from concurrent connections can be told
    * apart.
    */
   public SimpleFXP(InputStream in, OutputStream out, String name)
   {
      _in = in;
      _out = out;
      _name = name;
   }

   /**
    * Debug messages.
    *
    * @param msg - Message to display
    */
   private void debug(String msg)
   {
      // Output is produced only when the public Debug field has been set to true on this instance.
      if(Debug)
      {
         System.out.println(_name + " FXPDBG: " + msg);
      }
   }
   
   /**
    * Write a line to stream.
    *
    * @param msg - Message to write to stream.
    */
   private void writeLine(String msg) throws Exception
   {
      // The peer reads line by line, so the flush is needed; without it the line could sit in a
      // buffer while both ends wait on each other.
      _out.write(msg.getBytes());
      _out.write(RMGlobal.NL);
      _out.flush();
   }

   /**
    * Add contents of buffer to current ChkSum
    *
    * @param buf - Bytes comprising cksum addition
    * @param addLen - length of bytes in buffer to add
    */
   private void chkSumAccum(byte[] buf, int addLen)
   {
      // Java bytes are signed, so 0x01 adds 1 and 0xFF adds -1; the bytes 0x01, 0xFF therefore sum
      // to 0. The int total wraps on overflow, and both ends use this routine, so wrapped totals
      // still compare equal.
      for(int i = 0; i < addLen; i++)
      {
         _chkSum += buf[i];
      }
   }
   
   /**
    * Is ChkSum match
    * 
    * @param cmpChkSum - ChkSum calculated locally
    * @param chkSumStr - modifiedChkSum string sent via comms
    * @return ChkSums match true or not false
    */
   private boolean isChkSumMatch(int cmpChkSum, String chkSumStr)
   {
      // The default is the bitwise complement of the local sum, which can never equal it. A text
      // that fails to parse, such as "abc", therefore counts as a mismatch: for a local sum of 5
      // the default is -6.
      int chkSumInt = ~cmpChkSum;

      try
      {
         chkSumInt = Integer.parseInt(chkSumStr);
      }
      catch(Exception e)
      {
      }
      
      return(cmpChkSum == chkSumInt);
   }
   
   /**
    * Read from remote stream and write to local file.
    *
    * @param numBytes - Number of bytes to read.
    * @param timeout - Timeout in seconds
    * @param localFilePath - Local filepath to write.
    */
   private void readRemoteStreamWriteLocalFile(int numBytes, int timeout,
                                               String localFilePath)
      throws Exception
   {
      // _chkSum is cleared here so that the sum covers only this file's bytes; get and respond
      // read it right after this method returns.
      int remaining = numBytes;
      FileOutputStream localFileOutput = null;
      _chkSum = 0;
      
      // Create folders if necessary
      String folderPath = new File(localFilePath).getParent();
      debug("Parent path = " + folderPath);
      // getParent is null for a bare name such as "a.cfg", which has no folder to create.
      if(folderPath != null)
      {
         new File(folderPath).mkdirs();
      }

      try
      {
         localFileOutput = new FileOutputStream(localFilePath);
         
         remaining = numBytes;
         while(remaining > 0)
         {
            // The timeout budget restarts for every chunk, so it limits the gap between chunks
            // rather than the whole transfer. For example, timeout 30 gives 30000 ms per wait.
            int timeoutMilliSecs = timeout * 1000;
            int sleepMilliSecs = 5;
            
            while(_in.available() <= 0)
            {
               Thread.sleep(sleepMilliSecs);
               timeoutMilliSecs -= sleepMilliSecs;
               sleepMilliSecs = 50;
               
               // The first wait is 5 ms and later waits are 50 ms. With a 1 second timeout the
               // budget reaches 995 after one sleep and -5 after twenty more, so the exception
               // comes after 21 sleeps.
               if(timeoutMilliSecs < 0)
               {
                  throw new Exception(_name +
                     " FXP: Timeout reading from remote host.");
               }
            }

            // The read is capped by what is available, by the buffer size and by the bytes still
            // owed. The cap on bytes owed matters because the checksum line follows right after:
            // with 100 bytes owed and 150 available, only 100 are read and the other 50 stay for
            // readLine.
            int desired = _in.available();
            if(desired > _ioBuf.length) desired = _ioBuf.length;
            if(desired > remaining) desired = remaining;
            int bytesRead = _in.read(_ioBuf, 0, desired);
            
            // A read of -1 means the stream ended before numBytes arrived.
            if(bytesRead < 0)
            {
               throw new Exception(_name +
                  " FXP: Unexpected EOF reading from remote host.");
            }
            else
            {
               remaining -= bytesRead;
               localFileOutput.write(_ioBuf, 0, bytesRead);

               chkSumAccum(_ioBuf, bytesRead);
               Thread.yield();
               
               debug("readRemoteStreamWriteLocalFile " + localFilePath +
                     ", " + remaining);
            }
         }
      }
      finally
      {
         // A failure while closing is ignored so that it cannot hide an exception from the copy
         // loop. The checksum is logged even after a failed transfer.
         try
         {
            if(localFileOutput != null)
            {
               localFileOutput.close();
            }
         }
         catch(Exception e)
         {
         }

         debug("" + localFilePath + " ChkSum = " + _chkSum);
      }
   }

   /**
    * Read from local file and write to stream.  Assumes that the file
    * already exists.
    *
    * @param localFilePath - Local filepath to read.
    * @param numBytes - Number of bytes to write.
    */
   private void readLocalFileWriteRemoteStream(String localFilePath,
                                               int numBytes)
      throws Exception
   {
      int remaining = numBytes;
      FileInputStream localFileInput = null;
      // The checksum is cleared so that the value sent after the body covers only this file.
      _chkSum = 0;
      
      try
      {
         localFileInput = new FileInputStream(localFilePath);

         remaining = numBytes;
         while(remaining > 0)
         {
            // At most numBytes are sent even if the file has grown since its length was taken. If
            // it has shrunk, the EOF check below throws instead.
            int desired = _ioBuf.length;
            if(desired > remaining) desired = remaining;
            int bytesRead = localFileInput.read(_ioBuf, 0, desired);
            
            if(bytesRead < 0)
            {
               throw new Exception(_name +
                  " FXP: Unexpected EOF reading local file, " +
                  localFilePath);
            }
            else
            {
               // Each chunk is flushed at once, so the receiver's available() polling sees data
               // within its timeout.
               _out.write(_ioBuf, 0, bytesRead);
               _out.flush();
               chkSumAccum(_ioBuf, bytesRead);
               remaining -= bytesRead;
               Thread.yield();
            
               debug("readLocalFileWriteRemoteStream " + localFilePath +
                     ", " + remaining);
            }
         }
      }
      finally
      {
         try
         {
            if(localFileInput != null)
            {
               localFileInput.close();
            }
         }
         catch(Exception e)
         {
         }

         debug("" + localFilePath + " ChkSum = " + _chkSum);
      }
   }

   /**
    * Perform get command.
    *
    * @param remoteFilePath - Path of remote file
    * @param localFilePath - Path of local file
    * @return - 0 = Got file, 1 = Remote directory does not exist or denied,
    *           2 = Checksum mismatch, local file not updated
    */
   public int get(String remoteFilePath, String localFilePath)
                  throws Exception
   {
      debug("get " + remoteFilePath + " " + localFilePath);
      
      // Determine if we can copy to local destination
      File localFile = new File(localFilePath);
      
      // Only an existing file that is read-only blocks the transfer; a missing target is allowed.
      // quit is sent before throwing so that the peer's respond loop ends rather than waiting for
      // a command.
      if(localFile.isFile() && !localFile.canWrite())
      {
         quit();
         throw new Exception(_name + " FXP: Local file can not be overwritten, " +
                             localFilePath);
      }

      // Request order: command line, then path line. The reply is read within RMGlobal.RXTMOSECS.
      writeLine(_CMD_FXPGET);
      writeLine(remoteFilePath);

      String respReply = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
      
      debug("get reply = " + respReply);
      
      // NOACCESS becomes return code 1 and ERROR throws. Any other reply is parsed as a length,
      // and a reply that is not a number makes parseInt throw NumberFormatException.
      if(respReply.equals(_REPLY_FXPNOACCESS))
      {
         return(1);
      }
      else if(respReply.equals(_REPLY_FXPERROR))
      {
         throw new Exception(_name + " FXP: Unable to get remote file, " +
                             remoteFilePath);
      }
      else
      {
         int numBytes = Integer.parseInt(respReply);
         
         // A negative length skips the transfer, and the method falls through to return 0 without
         // writing anything.
         if(numBytes >= 0)
         {
            // The temp file sits beside the target, so the target is left untouched until the
            // checksum has been verified. A stale temp file from an earlier run is removed first.
            String localFileCopy = localFilePath + ".fxptmp";
            File localFileTmp = new File(localFileCopy);
            if(localFileTmp.exists()) localFileTmp.delete();
            
            try
            {
               // Read from remote and store into local temp copy
               readRemoteStreamWriteLocalFile(numBytes, RMGlobal.RXTMOSECS, localFileCopy);

               // Read Check Sum
               String remoteChkSum = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);

               // At this point _chkSum holds the sum of the received bytes, left there by
               // readRemoteStreamWriteLocalFile.
               if(isChkSumMatch(_chkSum, remoteChkSum))
               {
                  // Replace local copy with temp
                  if(localFile.exists()) localFile.delete();
                  // The old file is deleted first so that the temp file can take its name.
                  localFileTmp.renameTo(localFile);
               }
               else
               {
                  System.err.println("ChkSum failed for " + localFilePath);
                  // On a mismatch the original local file is kept, and the finally block still
                  // removes the temp copy.
                  return(2);
               }
            }
            finally
            {
               // Clean up temp
               if(localFileTmp.exists()) localFileTmp.delete();
            }
         }
      }

      return(0);
   }

   /**
    * Perform put command.
    *
    * @param localFilePath - Path of local file
    * @param remoteFilePath - Path of remote file
    */
   public void put(String localFilePath, String remoteFilePath)
                   throws Exception
   {
      debug("put " + localFilePath + " " + remoteFilePath);

      File srcFile = new File(localFilePath);
      
      // Both checks send quit before throwing, so the responder leaves its loop instead of waiting
      // for a command.
      if(!srcFile.isFile())
      {
         quit();
         throw new Exception(_name +
                             " FXP: Local file does not exist, " +
                             localFilePath);
      }
      else if(!srcFile.canRead())
      {
         quit();
         throw new Exception(_name +
                             " FXP: Unable to read local file, " +
                             localFilePath);
      }
      
      writeLine(_CMD_FXPPUT);
      writeLine(remoteFilePath);
      // The length is cast to int, so it equals the file size only for files below 2^31 bytes. The
      // responder reads this length before it replies.
      int srcFileLen = (int)srcFile.length();
      writeLine("" + srcFileLen);
      
      // See if there is a reply
      String respReply = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
      
      debug("put reply = " + respReply);

      // The responder answers OK, NOACCESS or ERROR, and only OK leads to sending the body.
      if(respReply.equals(_REPLY_FXPOK))
      {
         // Write file to stream
         readLocalFileWriteRemoteStream(localFilePath, srcFileLen);
         // The checksum line follows exactly srcFileLen bytes. The responder compares it against
         // its own sum and sends no reply afterwards.
         writeLine("" + _chkSum);
      }
      else
      {
         throw new Exception(_name +
                             " FXP: Unable to send local file, " +
                             localFilePath);
      }
   }

   /**
    * Perform exists command.
    *
    * @param remoteFilePath - Path of remote file
    * @return - Is remote file or remote directory
    * 0=Does not exists, 1=file, 2=directory
    */
   public int exists(String remoteFilePath) throws Exception
   {
      // Replies map as FXPFILE to 1 and FXPDIR to 2, while ERROR throws. Anything else returns 0,
      // including NOACCESS, which respond sends both for missing paths and for refused ones.
      writeLine(_CMD_FXPEXISTS);
      writeLine(remoteFilePath);
      
      String respReply = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
      
      if(respReply.equals(_REPLY_FXPFILE))
      {
         return(1);
      }
      else if(respReply.equals(_REPLY_FXPDIR))
      {
         return(2);
      }
      else if(respReply.equals(_REPLY_FXPERROR))
      {
         throw new Exception(_name + " FXP: Unable to check remote path, " +
                             remoteFilePath);
      }

      return(0);
   }

   /**
    * Perform delete file command.
    *
    * @param remoteFilePath - Path of remote file
    */
   public void del(String remoteFilePath) throws Exception
   {
      writeLine(_CMD_FXPDEL);
      writeLine(remoteFilePath);
      
      String respReply = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
      
      // The responder also replies OK when the path does not exist, so deleting a missing file
      // succeeds.
      if(!respReply.equals(_REPLY_FXPOK))
      {
         throw new Exception(_name + " FXP: Unable to delete remote path, " +
                             remoteFilePath);
      }
   }

   /**
    * Close connection command.
    */
   public void quit()
   {
      // Write errors are ignored, so quit can be called on error paths where the stream may
      // already be broken.
      try
      {
         writeLine(_CMD_FXPQUIT);
      }
      catch(Exception e)
      {
      }
   }

   /**
    * Receive SimpleFXP commands and act and accordingly.
    *
    * @param dirWhitelist - Only act on paths that are in this string array.
    */
   public void respond(String[] dirWhitelist) throws Exception
   {
      // The loop returns only on FXPQUIT; an unknown command line throws.
      while(true)
      {
         String cmdReq = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
   
         debug("respond cmd = " + cmdReq);
   
         if(cmdReq.equals(_CMD_FXPGET))
         {
            String remoteFile = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
            boolean allowed = false;
            
            // Any path containing "..", such as "data/../x", is refused before the whitelist is
            // consulted.
            if(remoteFile.indexOf("..") >= 0)
            {
               writeLine(_REPLY_FXPNOACCESS);
            }
            else
            {
               // Filter request by white list
               if(dirWhitelist != null)
               {
                  // The whitelist check is a plain text prefix match. A null whitelist allows
                  // every path, while an empty array refuses all of them.
                  for(int i = 0; i < dirWhitelist.length; i++)
                  {
                     if(remoteFile.startsWith(dirWhitelist[i], 0))
                     {
                        allowed = true;
                        break;
                     }
                  }

                  if(!allowed)
                  {
                     writeLine(_REPLY_FXPNOACCESS);
                     continue;
                  }
               }

               File remoteFileObj = new File(remoteFile);

               int remoteFileLen;

               // The reply order here — the length line, then the raw bytes, then the checksum
               // line — matches what get reads.
               if(remoteFileObj.isFile() && remoteFileObj.canRead())
               {
                  remoteFileLen = (int)remoteFileObj.length();
                  writeLine("" + remoteFileLen);
   
                  // Write file to remote stream
                  readLocalFileWriteRemoteStream(remoteFile, remoteFileLen);
                  writeLine("" + _chkSum);
               }
               else
               {
                  writeLine(_REPLY_FXPNOACCESS);
               }
            }
         }
         else if(cmdReq.equals(_CMD_FXPPUT))
         {
            // The length line is read before any checks, so that it is consumed even when the
            // request is refused and the next readLine starts at a command.
            String localFile = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
            int localFileLen = Integer.parseInt(RMGlobal.readLine(_in,
                                                512, RMGlobal.RXTMOSECS));
            boolean allowed = false;

            // Filter request by white list
            if(localFile.indexOf("..") >= 0)
            {
               writeLine(_REPLY_FXPNOACCESS);
               continue;
            }
            else
            {
               if(dirWhitelist != null)
               {
                  for(int i = 0; i < dirWhitelist.length; i++)
                  {
                     if(localFile.startsWith(dirWhitelist[i], 0))
                     {
                        allowed = true;
                        break;
                     }
                  }

                  if(!allowed)
                  {
                     writeLine(_REPLY_FXPNOACCESS);
                     continue;
                  }
               }
            }
            
            // Determine if we can copy to local destination
            File localFileObj = new File(localFile);
            
            // An existing directory or an unwritable file is refused. A missing file is created
            // empty so that a creation failure can be reported as ERROR before any body is sent.
            if(localFileObj.exists())
            {
               if(!localFileObj.isFile())
               {
                  writeLine(_REPLY_FXPNOACCESS);
                  continue;
               }
               else if(!localFileObj.canWrite())
               {
                  writeLine(_REPLY_FXPNOACCESS);
                  continue;
               }
            }
            else
            {
               try
               {
                  localFileObj.createNewFile();
               }
               catch(Exception e)
               {
                  writeLine(_REPLY_FXPERROR);
                  continue;
               }
            }

            // OK tells put to start streaming the body. The body goes to a temp file that is
            // renamed over the target only when the checksums match.
            writeLine(_REPLY_FXPOK);
            String localFileCopy = localFile + ".fxptmp";
            File localFileTmp = new File(localFileCopy);
            if(localFileTmp.exists()) localFileTmp.delete();

            try
            {
               // Read from remote and store into local temp copy
               readRemoteStreamWriteLocalFile(localFileLen, RMGlobal.RXTMOSECS, localFileCopy);

               // Read Check Sum
               String remoteChkSum = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);

               // On a mismatch the target keeps its previous contents and the failure is only
               // logged; no reply is sent, matching put, which reads nothing after the checksum.
               if(isChkSumMatch(_chkSum, remoteChkSum))
               {
                  // Replace local copy with temp
                  localFileObj.delete();
                  localFileTmp.renameTo(localFileObj);
               }
               else
               {
                  System.err.println("ChkSum failed for " + localFile);
               }
            }
            finally
            {
               // Clean up temp
               if(localFileTmp.exists()) localFileTmp.delete();
            }
         }
         else if(cmdReq.equals(_CMD_FXPEXISTS))
         {
            String remotePath = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
            boolean allowed = false;

            // Filter request by white list
            if(remotePath.indexOf("..") >= 0)
            {
               writeLine(_REPLY_FXPNOACCESS);
               continue;
            }
            else
            {
               if(dirWhitelist != null)
               {
                  for(int i = 0; i < dirWhitelist.length; i++)
                  {
                     if(remotePath.startsWith(dirWhitelist[i], 0))
                     {
                        allowed = true;
                        break;
                     }
                  }

                  if(!allowed)
                  {
                     writeLine(_REPLY_FXPNOACCESS);
                     continue;
                  }
               }
            }

            File remotePathObj = new File(remotePath);

            // A missing path gets NOACCESS, which exists() returns as 0. Paths that are neither a
            // file nor a directory get ERROR.
            if(!remotePathObj.exists())
            {
               writeLine(_REPLY_FXPNOACCESS);
            }
            else if(remotePathObj.isFile())
            {
               writeLine(_REPLY_FXPFILE);
            }
            else if(remotePathObj.isDirectory())
            {
               writeLine(_REPLY_FXPDIR);
            }
            else
            {
               writeLine(_REPLY_FXPERROR);
            }
         }
         else if(cmdReq.equals(_CMD_FXPDEL))
         {
            String remotePath = RMGlobal.readLine(_in, 512, RMGlobal.RXTMOSECS);
            boolean allowed = false;

            // Filter request by white list
            if(remotePath.indexOf("..") >= 0)
            {
               writeLine(_REPLY_FXPNOACCESS);
               continue;
            }
            else
            {
               if(dirWhitelist != null)
               {
                  for(int i = 0; i < dirWhitelist.length; i++)
                  {
                     if(remotePath.startsWith(dirWhitelist[i], 0))
                     {
                        allowed = true;
                        break;
                     }
                  }

                  if(!allowed)
                  {
                     writeLine(_REPLY_FXPNOACCESS);
                     continue;
                  }
               }
            }

            File remotePathObj = new File(remotePath);
            
            // A missing path is reported as deleted. Directories, and files whose delete fails,
            // get ERROR.
            if(!remotePathObj.exists())
            {
               writeLine(_REPLY_FXPOK);
            }
            else if(remotePathObj.isFile() && remotePathObj.delete())
            {
               writeLine(_REPLY_FXPOK);
            }
            else
            {
               writeLine(_REPLY_FXPERROR);
            }
         }
         else if(cmdReq.equals(_CMD_FXPQUIT))
         {
            // This is the only normal exit from the loop, triggered by the peer's quit.
            return;
         }
         else
         {
            // An unrecognised line means the two ends have lost step with each other, so the loop
            // ends with an exception.
            throw new Exception(_name + " FXP: Invalid command, " + cmdReq);
         }
      }
   }
}
