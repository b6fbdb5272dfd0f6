package kmi.rockmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.ConfigFile;

/**
 * rmMon Utility functions
 */
public class RMUtil
{
   /* Application specific config located by RMGlobal.APPCFGFILE */

   private static ConfigFile _appConfig = null;
   
   /**
    * Make critical directory - Exit rockMon if unable.
    *
    * @param dirPath - Path to critical directory
    */
   public static void mkCriticalDir(String dirPath)
   {
      File dirFile = new File(dirPath);
      
      if(!dirFile.isDirectory())
      {
         if(!dirFile.mkdirs())
         {
            System.err.println("Unable to make critical dir: " + dirPath);
            System.exit(1);
         }
      }
   }
   
   /**
    * Get application configuration exit if can't.
    *
    * @return Application configuration
    */
   public static ConfigFile getAppCfg()
   {
      if(_appConfig == null)
      {
         try
         {
            _appConfig = new ConfigFile(RMGlobal.APPCFGFILE);

            if(_appConfig.exists())
            {
               _appConfig.read();
            }
            else
            {
               _appConfig.setValue("TCPPort", "8050");

               // Pick the directory open command for the current OS
               String dirOpenCmd = "";
               String osName = System.getProperty("os.name").toLowerCase();

               if(osName.indexOf("win") >= 0)
               {
                  dirOpenCmd = "explorer";
               }
               else if(osName.indexOf("mac") >= 0)
               {
                  dirOpenCmd = "open";
               }
               else
               {
                  dirOpenCmd = "xdg-open";
               }

               _appConfig.setValue("DirOpenCmd", dirOpenCmd);
            }
         }
         catch(Exception e)
         {
            System.err.println("Unable to access app config: " +
                               RMGlobal.APPCFGFILE);
            System.exit(1);
         }
      }
      
      return(_appConfig);
   }
   
   /**
    * Get application configuration for DNS exit if can't.
    *
    * @return Application configuration
    */
   public static ConfigFile getDNSAppCfg()
   {
      if(_appConfig == null)
      {
         try
         {
            _appConfig = new ConfigFile(RMDNSGlobal.APPCFGFILE);

            if(_appConfig.exists())
            {
               _appConfig.read();
            }
            else
            {
               _appConfig.setValue("TCPPort", "8050");
               _appConfig.setValue("WebPort", "8080");
            }
         }
         catch(Exception e)
         {
            System.err.println("Unable to access app config: " +
                               RMDNSGlobal.APPCFGFILE);
            System.exit(1);
         }
      }
      
      return(_appConfig);
   }
   
   /**
    * Copy one file to another 
    *
    * @param srcFile - Source file to copy
    * @param dstFile - Destination file
    */
   public static void fileCopy(File srcFile, File dstFile) throws IOException
   {
      InputStream in = null;
      OutputStream out = null;
      
      try
      {
         in = new FileInputStream(srcFile);
         out = new FileOutputStream(dstFile);

         byte[] buf = new byte[16384];
         int len;
         
         while((len = in.read(buf)) > 0)
         {
            out.write(buf, 0, len);
         }
         
      }
      finally
      {
         if(in != null)
         {
            in.close();
         }
         
         if(out != null)
         {
            out.close();
         }
      }
   }
   
   /**
    * Copy all files in one directory to another 
    *
    * @param srcDir - Source directory to copy
    * @param dstDir - Destination directory
    */
   public static void dirCopy(File srcDir, File dstDir) throws IOException
   {
      if(srcDir.isDirectory() && dstDir.isDirectory())
      {
         File[] children = srcDir.listFiles();
         
         if(children != null)
         {
            for(int i = 0; i < children.length; i++)
            {
               if(children[i].isFile())
               {
                  fileCopy(children[i],
                           new File(dstDir.getPath() + File.separator +
                                    children[i].getName()));
               }
            }
         }
      }
   }
   
   /**
    * Call the configured file manager to open a directory
    *
    * @param dirPath - Path to open.
    */
   public static void callFileMgr(String dirPath)
   {
      try
      {
         String[] cmdParts = getAppCfg().getValue("DirOpenCmd",
                                                  "explorer").trim().split("\\s+");
         String[] cmdArray = new String[cmdParts.length + 1];
         System.arraycopy(cmdParts, 0, cmdArray, 0, cmdParts.length);
         cmdArray[cmdParts.length] = dirPath;
         Runtime.getRuntime().exec(cmdArray).waitFor();
      }
      catch(Exception e)
      {
         System.err.println(e.getMessage());
      }
   }
   
   /**
    * Filename filter
    */
   private static class CfgFilter implements FilenameFilter
   {
      private String _prefix = null;
      
      /**
       * Constructor
       *
       * @param prefix - Prefix that all file names must start with
       */
      public CfgFilter(String prefix)
      {
         _prefix = prefix;
      }

      /**
       * Accept file name or not
       *
       * @param dir - Directory of file
       * @param name - Filename
       * @return true if file should be selected and false if not
       */
      public boolean accept(File dir, String name)
      {
         if(_prefix != null)
         {
            return(name.startsWith(_prefix) && 
                   name.endsWith(".cfg"));
         }
         else
         {
            return(name.endsWith(".cfg"));
         }
      }
   }
   
   /**
    * Walk all rockmon configurations in RMId directory and perform operation
    * on the configuration file
    *
    * @param prefix - Prefix that all file names must start with
    * @param dirPath - Directory to walk
    * @param cfgFileOp - Operator
    */
   public static void forEachCfg(String prefix, String dirPath,
                                 CfgFileOp cfgFileOp)
   {
      File statusDir = new File(dirPath);
      
      String[] statusFileList = statusDir.list(new CfgFilter(prefix));
      
      if(statusFileList != null)
      {
         for(int i = 0; i < statusFileList.length; i++)
         {
            try
            {
               ConfigFile statusCfg = new ConfigFile(dirPath + File.separator +
                                                     statusFileList[i]);
               statusCfg.read();
               cfgFileOp.operate(statusCfg);
            }
            catch(Exception e)
            {
               System.err.println(e.getMessage());
            }
         }
      }
   }

   /**
    * Cancel any pending updates
    */
   public static void cancelAllUpdates()
   {
      File updateBaseDir = new File(RMGlobal.STATIONSDIR);
      String[] rmIdList = updateBaseDir.list();
      
      if(rmIdList != null)
      {
         for(int i = 0; i < rmIdList.length; i++)
         {
            // Skip hidden entries
            if(rmIdList[i].startsWith("."))
            {
               continue;
            }

            String updateDirPath = RMGlobal.STATIONSDIR + File.separator +
                                   rmIdList[i] + File.separator +
                                   "Tx";
            File updateDir = new File(updateDirPath);
            String[] updateFileList = updateDir.list();
            
            if(updateFileList != null)
            {
               for(int j = 0; j < updateFileList.length; j++)
               {
                  String updateFile = updateFileList[j];
                  
                  if(!updateFile.startsWith(".") &&
                     !updateFile.startsWith("__"))
                  {
                     new File(updateDirPath + File.separator +
                              updateFile).delete();
                  }
               }
            }
         }
      }
   }
   
   /**
    * Handle configuration operation perform operation.
    */
   private static class UpdatePropagater implements CfgFileOp
   {

      public void operate(ConfigFile cfgFile) throws Exception
      {
         String rmId = cfgFile.getValue("RMId", "Unk");
         String unitType = cfgFile.getValue("UnitType", "Unk");
         String updateDirPath = RMGlobal.STATIONSDIR + File.separator + rmId +
                                File.separator + "Tx";
         String updateBaseDirPath = RMGlobal.UPDATESDIR + File.separator +
                                    unitType;
         
         File updateBaseDir = new File(updateBaseDirPath);
         File updateDir = new File(updateDirPath);
         
         dirCopy(updateBaseDir, updateDir);
      }
   }
   
   /**
    * Copy pending updates to all RockMon directories to be collected during
    * next contact.
    */
   public static void propagateUpdates()
   {
      forEachCfg("status_", RMGlobal.METADIR, new UpdatePropagater());
   }
   
   /**
    * Handle configuration operation enabling data download.
    */
   private static class DataDLEnabler implements CfgFileOp
   {
      private boolean _enable = false;
      
      /**
       * Constructor
       *
       * @param enable - Enabled true or disabled false
       */
      public DataDLEnabler(boolean enable)
      {
         _enable = enable;
      }
      
      public void operate(ConfigFile cfgFile) throws Exception
      {
         cfgFile.read();
         cfgFile.setValue(RMGlobal.DATADLTAG, "" + _enable);
      }
   }
   
   /**
    * Set the Data Download Enabled flag in all RockMon configuration files
    *
    * @param enable - Enabled true or disabled false
    */
   public static void enableAllDataDownload(boolean enable)
   {
      forEachCfg("rmon_", RMGlobal.METADIR, new DataDLEnabler(enable));
   }
}
