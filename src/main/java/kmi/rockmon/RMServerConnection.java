package kmi.rockmon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.MD5Calc;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

/**
 * One active RockHub connection, handled in its own thread.
 *
**/
public class RMServerConnection extends Thread
{

   // Provide limited administrator ability to limit or disable all connections.
   public static int     ActiveCount      = 0;
   public static boolean DisableAll       = false;  // If true, disconnect new connections.
   public static boolean StopEverything   = false;
   public static boolean FreeVersion      = false; // If true, don't call checkPendingOperations, so remote RockHubs are not updated.

   // Object configuration.
   public boolean Debug = false;

   // Connection Objects.
   private SimpleSocket _ss       = null; // SocketService includes the TCP connection.
   private String       _socketInfo = ""; // Socket description, used in messages.

   // Status of remote that we care about.
   private String _unitType = "";
   private String _tagNo    = "";
   private String _stationId = "";
   private String _rmId      = "";    // Stationid + unitType + tagNo

   // IO objects
   private InputStream  _in  = null;
   private OutputStream _out = null;

   // STATUS config file.
   private ConfigFile _statusCfg;
   private String     _unitSubDir = null; // Station directory of this unit.


   private int    _actionFlags = 0;


/**
 * Very simple constructor.
**/
   public RMServerConnection( SimpleSocket ss )
   {
      _ss        = ss;
      _statusCfg = new ConfigFile();
      _statusCfg.setDeferredWrite( true );
   }

/**
 * Disable or enable everything.
 * @param disableIt set to true to disable everything, false to enable.
**/
   public static void disabled( boolean disableIt )
   {
      DisableAll     = disableIt;
      StopEverything = disableIt;
   }

/**
 * Enable/Disable the free version.
 * @param beFree true to enable the free version.
**/
   public static void freeVersion( boolean beFree )
   {
      FreeVersion = beFree;
   }

/**
 * Return StopEverything.
**/
   public static boolean EverythingStopped()
   {
      return( StopEverything );
   }

/**
 * Write debug msg prefixed by rmId..
**/
   private void debug( String msg )
   {
      if ( Debug )
         System.out.println( _rmId + " RMServerConnectionDBG: " + msg );
   }

/**
 * Write String followed by newline using straight as byte IO
 * @param s is the String.
**/
   private void writeStr( String s ) throws Exception
   {
      _out.write( s.getBytes() );
      _out.write( RMGlobal.NL );
      _out.flush();
   }

/**
 * Change a string to file system friendly version think filename chars = letters, digits and dash.
 * @param badStr is a filename string from RockHub.
**/
   private String fileNameCleanStr( String badStr ) throws Exception
   {
      StringBuffer sb = new StringBuffer();
      int       i = 0;
      int       p = badStr.length();
      byte      b;

      // Sanity check on str, longer than 32 chars is not valid.
      if ( p > 32 )
      {
         throw new Exception( _socketInfo + ": Unexpected long string." );
      }

      // Fix bad chars.
      for ( i = 0;  i < p;  i++ )
      {
         b = (byte) badStr.charAt( i );
         if ( Character.isLetterOrDigit( b ) || b == '-' )
         {
            sb.append( (char) b );
         }
         else
         {
            sb.append( '_' );
         }
      }

      // Return as new string.
      return sb.toString();
   }

/**
 * Make an applicable directory if needed.
 *
**/
   private void mkDirAsNeeded( String dirPath ) throws Exception
   {
      File f = new File( dirPath );

      if ( (! f.exists()) )
      {
         if ( ! f.mkdirs() )
            throw new Exception( _rmId + ": Unable to make dir, " + f.getPath() );
      }
   }

/**
 * Get the client's status, derive its ids and write the status config file.
 *
**/
   private void getStatus() throws Exception
   {
      writeStr( RMGlobal.CMD_GETSTATUS );
      String statusStr = RMGlobal.readLine( _in, 1024, RMGlobal.RXTMOSECS );

      _statusCfg.load( statusStr.replace( '~', '\n' ) );

      // Stamp the current status with the date.
      _statusCfg.setValue( "RxEpochSecs", "" + ( System.currentTimeMillis() / 1000L ) );
      _statusCfg.setValue( "NetInfo", _ss.getRemoteName() );

      _stationId = fileNameCleanStr( _statusCfg.getValue( "StationId", "Unk" ) );
      _statusCfg.setValue( "StationId", _stationId );

      _unitType = fileNameCleanStr( _statusCfg.getValue( "UnitType", "Unk" ) );
      _statusCfg.setValue( "UnitType", _unitType );

      _tagNo = fileNameCleanStr( _statusCfg.getValue( "TagNo", "Unk" ) );
      _statusCfg.setValue( "TagNo", _tagNo );

      // Build the unit id and its station subdir.
      _rmId       = _stationId + "_" + _unitType + "_" + _tagNo;
      _unitSubDir = RMGlobal.STATIONSDIR + File.separator + _rmId;

      // Add the _rmId to the status stats.
      _statusCfg.setValue( "RMId", _rmId );

      // Flatten the SOHDetails entry into separate name=value entries.
      String sohDetails = _statusCfg.getValue( "SOHDetails" );
      _statusCfg.setValue( "SOHDetails", null );

      _statusCfg.setValue( "Temperature", null );
      _statusCfg.setValue( "Humidity", null );
      _statusCfg.setValue( "Battery", null );
      _statusCfg.setValue( "Voltage", null );
      _statusCfg.setValue( "TimeQuality", null );
      _statusCfg.setValue( "Storage", null );

      StringTokenizer st = new StringTokenizer( sohDetails );

      while ( st.hasMoreTokens() )
      {
         String        newNameVal = st.nextToken();
         StringTokenizer newSt = new StringTokenizer( newNameVal, "=" );

         if ( newSt.countTokens() == 2 )
         {
            _statusCfg.setValue( newSt.nextToken(), newSt.nextToken() );
         }
      }

      // Make directories as needed.
      mkDirAsNeeded( _unitSubDir + File.separator + "Rx" );
      mkDirAsNeeded( _unitSubDir + File.separator + "Tx" );
      mkDirAsNeeded( RMGlobal.UPDATESDIR + File.separator + _unitType );

      // Log the current status.
      _statusCfg.setFileName( RMGlobal.METADIR + File.separator + "status_" + _rmId + ".cfg" );
      _statusCfg.write();
   }

/**
 * Get just the filename portion of path.
 *
**/
   private String extractFileName( String path )
   {
      String fn;
      int    i = path.lastIndexOf( File.separatorChar );

      if ( i == -1 || path.endsWith( File.separator ) )
         fn = "__UNK";
      else
         fn = path.substring( i + 1 );

      return( fn );
   }

/**
 * Wait until file length fails to change.
 * @returns false if filePath not a file or file continues to change for over 20 seconds.
**/
   private boolean isStableFile( String filePath )
   {
      File f;
      long fl;
      int  i;

      f = new File( filePath );
      if ( ! f.isFile() )
         return false;

      for ( i = 0;  i < 10;  i++ )
      {
         fl = f.length();
         Misc.sleep( 2000L );
         if ( f.length() == fl ) // ie determine if file is currently changing.
            return true;
      }

      System.err.println( "isStableFile timeout, " + filePath );
      return false;
   }

/**
 * Delete any staged files, ie those with prefix "__" in given directory path.
 *
**/
   private void deleteStagedFiles( String dirPath )
   {
      String[] fl;
      int      i;

      fl = new File( dirPath ).list();
      if ( fl == null )
         return;

      for ( i = 0;  i < fl.length;  i++ )
      {
         if ( fl[i].startsWith( "__" ) )
         {
            new File( dirPath + fl[i] ).delete();
         }
      }
   }

/**
 * Stage the update files of the Tx directory, ie rename each accepted file to a "__" name.
 * NOTE: Unrecognised files in the sub dir are deleted.
 *
**/

   private static int OFFS_RHCFG   = 0;         // config.jar
   private static int OFFS_MULTUPD = OFFS_RHCFG + 1; // multi_update.tgz
   private static int OFFS_RHUPD   = OFFS_RHCFG + 2; // RockHub update jar.
   private static int OFFS_TCUPD   = OFFS_RHCFG + 3; // Tomcat module update file.
   private static int OFFS_OSUPD   = OFFS_RHCFG + 4; // OS module update file.

   private String[] stageUpdateFiles()
   {
      String  modTxtDir;     // Directory of files to send.

      String[] result = new String[5];

      // Prepare for the update.
      modTxtDir = _unitSubDir + File.separator + "Tx" + File.separator;

      // Delete old files.
      deleteStagedFiles( modTxtDir );

      // Get list of files.
      String[] fl;
      int      i;

      fl = new File( modTxtDir ).list();
      if ( fl == null )
      {
         return( null );
      }
      // Sort, then walk the list in reverse order.
      Arrays.sort( fl );

      // Accept update files and mark as ready.
      for ( i = fl.length - 1;  i >= 0;  i-- )
      {
         if ( fl[i].charAt(0) == '.' )
            continue;

         // The operation order here is critical. Only the first file found of each kind is applied.
         String lcaseFn = fl[i].toLowerCase();

         if ( lcaseFn.equalsIgnoreCase( "config_" + _rmId + ".jar" ) )
         {
            if ( isStableFile( modTxtDir + fl[i] ) )
            {
               result[OFFS_RHCFG] = "__config.jar";
               new File( modTxtDir + fl[i] ).renameTo( new File( modTxtDir + result[OFFS_RHCFG]  ) );
            }
         }
         else if ( lcaseFn.endsWith( ".tgz" ) && ( lcaseFn.indexOf( "multi_update") != -1 ) )
         {
            if ( ( result[OFFS_MULTUPD] == null ) && isStableFile( modTxtDir + fl[i] ) )
            {
               result[OFFS_MULTUPD] = "__multi_update.tgz";
               new File( modTxtDir + fl[i] ).renameTo( new File( modTxtDir + result[OFFS_MULTUPD]  ) );
            }
         }
         else if ( lcaseFn.endsWith( ".jar" ) && ( lcaseFn.indexOf( "update" ) != -1 ) )
         {
            if ( result[OFFS_RHUPD] == null && isStableFile( modTxtDir + fl[i] ) )
            {
               result[OFFS_RHUPD] = "__update.jar";
               new File( modTxtDir + fl[i] ).renameTo( new File( modTxtDir + result[OFFS_RHUPD]  ) );
            }
         }
         else if ( lcaseFn.endsWith( ".war" ) && ( lcaseFn.indexOf( "tomcat_rh_update-" ) != -1 ) )
         {
            if ( result[OFFS_TCUPD] == null && isStableFile( modTxtDir + fl[i] ) )
            {
               result[OFFS_TCUPD] = "__" + lcaseFn;
               new File( modTxtDir + fl[i] ).renameTo( new File( modTxtDir + result[OFFS_TCUPD]  ) );
            }
         }
         else
         {
            if ( Character.isDigit( lcaseFn.charAt(0) ) && lcaseFn.indexOf( "-update-" ) != -1 &&
                 lcaseFn.lastIndexOf( '.' ) < 4 )
            {
               if ( result[OFFS_OSUPD] == null && isStableFile( modTxtDir + fl[i] ) )
               {
                  result[OFFS_OSUPD] = "__" + lcaseFn;
                  new File( modTxtDir + fl[i] ).renameTo( new File( modTxtDir + result[OFFS_OSUPD]  ) );
               }
            }
            else
            {
               // Unrecognised file, remove it.
               new File( modTxtDir + fl[i] ).delete();
            }
         }
      }

      if ( result[OFFS_MULTUPD] != null )
      {
         result[OFFS_RHUPD] = null;
         result[OFFS_TCUPD] = null;
      }

      debug( "result[" + OFFS_RHCFG   + "] " + result[OFFS_RHCFG  ] );
      debug( "result[" + OFFS_MULTUPD + "] " + result[OFFS_MULTUPD] );
      debug( "result[" + OFFS_RHUPD   + "] " + result[OFFS_RHUPD  ] );
      debug( "result[" + OFFS_TCUPD   + "] " + result[OFFS_TCUPD  ] );
      debug( "result[" + OFFS_OSUPD   + "] " + result[OFFS_OSUPD  ] );

      return( result );
   }

/**
 * Phase 3 of data exchange.
 * Implement client's operation requests. A RockHub reboot eliminates need for other operations.
 * If multi_update.tgz, no need to do rhupd or tomcat upd.
 *
**/
   private void checkPendingOperations() throws Exception
   {
      int           p;

      String        fn;
      String        modRxFn;
      String        modTxDir;
      String[]      pendingOps;
      SimpleFXP     fxp = null;
      boolean       doReboot = false;
      boolean       doRHRestart = false;

      Vector        pathList = new Vector();

      ConfigFile rmonCfg;

      // Define paths used herein.
      modRxFn = _unitSubDir  + File.separator + "Rx"  + File.separator + "config_" + _rmId + ".jar";
      modTxDir =  _unitSubDir + File.separator + "Tx" + File.separator;

      // Retrieve client's config.jar file as needed.
      writeStr( RMGlobal.CMD_FILEXFER );
      fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
      if ( fn.equals( RMGlobal.REPLY_OK ) )
      {
         fxp = new SimpleFXP( _in, _out, _rmId );
         debug( _rmId + " retrieving file: " + modRxFn );
         fxp.get( "/usr/rock/SMARTSDist/outjar/config.jar", modRxFn );
         fxp.quit();
      }

      // Retrieve all pending client files that we store in Rx directory.
      rmonCfg = new ConfigFile( RMGlobal.METADIR + File.separator + "rmon_" + _rmId + ".cfg" );
      if ( rmonCfg.exists() )
         rmonCfg.read();
      else
         rmonCfg.setValue( RMGlobal.DATADLTAG, "true" );

      // By default get files.
      if ( rmonCfg.getBoolean( RMGlobal.DATADLTAG, true ) )
      {
         writeStr( RMGlobal.CMD_GETNEWFILES );

         fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         if ( fn.equals( RMGlobal.REPLY_OK ) ) // Might be "not supported" err.
         {
            while( true )
            {
               fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
               if ( fn.equals( "." ) )
               {
                  // Transfer the listed files not yet present locally.
                  if ( pathList.size() > 0 )
                  {
                     writeStr( RMGlobal.CMD_FILEXFER );

                     fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
                     if ( fn.equals( RMGlobal.REPLY_OK ) )
                     {
                        String  destPath;
                        String  srcPath;

                        fxp = new SimpleFXP( _in, _out, _rmId );

                        while ( ! pathList.isEmpty() )
                        {
                           srcPath = (String) pathList.remove( 0 );
                           debug( "srcPath " + srcPath );

                           // Check for abuse.
                           if ( srcPath.indexOf( ".." ) >= 0 )
                              continue;

                           // Strip off initial SOMETHING:
                           destPath = "";
                           p        = srcPath.indexOf( ':' );

                           // Is the path Windows or Unix?
                           if ( p == 1 )
                           {
                              // This code assumes Windows remote with path like c:/Advantech
                              destPath = _unitSubDir + File.separator + "Rx" + File.separator +
                                         srcPath.substring( p + 2 ).replace( '/', File.separatorChar );
                           }
                           else
                           {
                              // default = Unix path
                              destPath = _unitSubDir + File.separator + "Rx" +
                                         srcPath.replace('/', File.separatorChar );
                           }
                           debug( "destPath " + destPath );

                           if ( ! new File( destPath ).exists() )
                           {
                              _statusCfg.setValue( "RxEpochSecs", "" + ( System.currentTimeMillis() / 1000L ) );
                              debug( _rmId + " retrieving file: " + destPath );
                              fxp.get( srcPath, destPath );
                           }
                        }

                        // End the transfer session.
                        fxp.quit();
                     }
                  }
                  break;
               }
               else
               {
                  // Save path and we get all after xfer starts.
                  debug( "Found path = " + fn );
                  pathList.add( fn );
               }
            }
         }
      }

      // Stage all pending update operations.
      pendingOps = stageUpdateFiles();  // Even if operation not requested.

      // Check for a requested reboot.
      if ( rmonCfg.getBoolean( RMGlobal.REBOOTTAG, false ) )
      {
         rmonCfg.setValue( RMGlobal.REBOOTTAG, "false" );
         doReboot = true;
      }

      // Perform requested update file transfers.
      String txFn;

      if ( pendingOps[OFFS_RHCFG] != null )
      {
         writeStr( RMGlobal.CMD_FILEXFER );
         fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         if ( fn.equals( RMGlobal.REPLY_OK ) )
         {
            fxp = new SimpleFXP( _in, _out, _rmId );

            txFn = modTxDir + pendingOps[OFFS_RHCFG];
            fxp.put( txFn, "/usr/rock/SMARTSDist/injar/config.jar" );
            fxp.quit();
            doRHRestart = true;

            // Keep the sent config as the local copy of the client's config.
            new File(  modRxFn  ).delete();
            new File( txFn ).renameTo( new File( modRxFn ) );
         }
      }

      // Send the multi module update to the pending updates directory; a reboot applies it.
      if ( pendingOps[OFFS_MULTUPD] != null )
      {
         writeStr( RMGlobal.CMD_FILEXFER );
         fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         if ( fn.equals( RMGlobal.REPLY_OK ) )
         {
            fxp = new SimpleFXP( _in, _out, _rmId );
            txFn = modTxDir + pendingOps[OFFS_MULTUPD];
            fxp.put( txFn, "/opt/kmi/updates/pending/multi_update.tgz" );
            fxp.quit();

            // Shell update scripts must run on reboot.
            doReboot = true;
         }
      }

      // Send the RockHub update jar; a RockHub restart applies it.
      if ( pendingOps[OFFS_RHUPD] != null )
      {
         writeStr( RMGlobal.CMD_FILEXFER );
         fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         if ( fn.equals( RMGlobal.REPLY_OK ) )
         {
            fxp = new SimpleFXP( _in, _out, _rmId );
            txFn = modTxDir + pendingOps[OFFS_RHUPD];
            fxp.put( txFn, "/usr/rock/SMARTSDist/injar/update.jar" );
            fxp.quit();
            doRHRestart = true;
         }
      }

      // Place tomcat update in the pending updates directory and reboot.
      if ( pendingOps[OFFS_TCUPD] != null )
      {
         writeStr( RMGlobal.CMD_FILEXFER );
         fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         if ( fn.equals( RMGlobal.REPLY_OK ) )
         {
            fxp = new SimpleFXP( _in, _out, _rmId );
            txFn = modTxDir + pendingOps[OFFS_TCUPD];
            fxp.put( txFn, "/opt/kmi/updates/pending/" + pendingOps[OFFS_TCUPD].substring( 2 ) );
            fxp.quit();
            doReboot = true;
         }
      }

      // Place OS update in the pending updates directory for shell scripts, so must reboot.
      if ( pendingOps[OFFS_OSUPD] != null )
      {
         writeStr( RMGlobal.CMD_FILEXFER );
         fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         if ( fn.equals( RMGlobal.REPLY_OK ) )
         {
            fxp = new SimpleFXP( _in, _out, _rmId );
            txFn = modTxDir + pendingOps[OFFS_OSUPD];
            fxp.put( txFn, "/opt/kmi/updates/pending/" + pendingOps[OFFS_OSUPD].substring( 2 ) );
            fxp.quit();
            doReboot = true;
         }
      }

      // If no update operations, test for requested action.

      if ( ! doReboot && ! doRHRestart )
      {
         if ( rmonCfg.getBoolean( RMGlobal.SNSCALTAG, false ) )
         {
            rmonCfg.setValue( RMGlobal.SNSCALTAG, "false" );
            writeStr( RMGlobal.CMD_SNSCAL );
            fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         }
         else if ( rmonCfg.getBoolean( RMGlobal.KBTRITAG, false ) )
         {
            rmonCfg.setValue( RMGlobal.KBTRITAG, "false" );
            writeStr( RMGlobal.CMD_KBTRI );
            fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         }
      }

      // Finish up operations.

      if ( doReboot )
      {
         writeStr( RMGlobal.CMD_REBOOT );
         fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
      }
      else if ( doRHRestart )
      {
         writeStr( RMGlobal.CMD_RHRESTART );
         fn = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
      }

      // Last file receive time update for status section.

      _statusCfg.setValue( "RxEpochSecs", "" + ( System.currentTimeMillis() / 1000L ) );
   }

/**
 * Handle one client connection: handshake, status and pending operations.
 *
**/
   public void run()
   {
      if ( DisableAll )
      {
         _ss.disconnect();
         return;
      }
      synchronized ( RMServerConnection.class ) { ActiveCount++; }

      String str;

      try
      {
         _socketInfo = _ss.toString();
         RMUI.info( "Connect " + _socketInfo );

         // Get the streams from the socket object.
         _in  = new BufferedInputStream( _ss.getInputStream() );
         _out = new BufferedOutputStream( _ss.getOutputStream() );

         // Pseudo random challenge word.
         long      epochSecs = System.currentTimeMillis() / 1000L;
         StringBuffer sb  = new StringBuffer();
         long      n      = (long) ( 5.0 + ( Math.random() * 100.0 ) );
         sb.append( 'K' ).append( epochSecs * n );
         String  iword = sb.toString();

         byte[] inTest = ( RMGlobal.GREETING_CLIENT + iword ).getBytes();
         String outTest = ByteUtil.toHexString( MD5Calc.calc( inTest, 0, inTest.length ) );

         // Send out the challenge.
         writeStr( iword );

         // Get the client's test response.
         str = RMGlobal.readLine( _in, 512, RMGlobal.RXTMOSECS );
         if ( ! str.equals( outTest ) )
         {
            throw new Exception( _socketInfo + ": Invalid client handshake." );
         }

         // Handshake passed, send the server greeting.
         writeStr( RMGlobal.GREETING_SERVER );

         // Retrieve the client's status.
         getStatus();

         // Report the connected unit.
         RMUI.notifyConnect( _statusCfg );

         if ( ! FreeVersion )
         {
            checkPendingOperations();
         }
         // Tell the client to disconnect.
         writeStr( RMGlobal.CMD_DISCONNECT );
      }
      catch ( Exception e )
      {
         RMUI.info( _rmId + " " + e.getMessage() );
      }
      finally
      {
         synchronized ( RMServerConnection.class ) { ActiveCount--; }
         RMUI.info( "Disconnect " + _socketInfo + " " + _rmId );
         if ( _rmId.length() > 0 )
            RMUI.notifyDisconnect( _statusCfg ); // Only for units that reported their status.

         // Close the I/O streams, then the connection.
         try
         {
            _in.close();
            _out.close();
         }
         catch ( Exception e1 )
         {
         }
         _ss.disconnect();
      }
   }
}
