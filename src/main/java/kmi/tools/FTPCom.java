package kmi.tools;

import com.oroinc.net.ftp.FTP;
import com.oroinc.net.ftp.FTPClient;
import com.oroinc.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The FTPCom class provides methods for sending and receiving files via the
 * File Transfer Protocol with methods providing retries.
 * 
 */
public class FTPCom {
  /**
   * Initial and maximum retry delays in seconds, shared by every RetryMgr the retrying transfer
   * methods build.
   */
  static private final int _initialRetryDelaySec = 5;
  static private final int _maxRetryDelaySec = 300;
  /**
   * Suffix for temp-name uploads. The file is stored under remoteFileName plus this suffix and
   * then renamed, so the final name appears only after the whole file is stored.
   */
  static private final String _partialExtention = ".partial";
  private String _host = null;
  private int _port = 21;
  private FTPClient _ftpClient = new FTPClient();
  private boolean _loggedIn = false;
  /**
   * When true, the retrying methods quit at their end even if the session was opened earlier by
   * login() rather than by the method itself.
   */
  private boolean _logoutAtEndOfSessionForced = false;

  /**
   * Constructs for the host specified
   * 
   * @param host
   *          The host name or address
   * 
   */
  public FTPCom(String host)  {
    this._host = host;
    this._port = 21;
    this._loggedIn = false;
  }

  /**
   * Constructs for the host specified
   * 
   * @param host
   *          The host name or address
   * @param port
   *          The port of the ftp server
   * 
   * 
   */
  public FTPCom(String host, int port)  {
    this._host = host;
    this._port = port;
    this._loggedIn = false;
  }

  /**
   * Set the logoutAtEndOfSessionForced field. This will cause a logout to
   * occur when the session is finished, even if the login was previously
   * done by another method (like login()).
   * 
   * @param logoutAtEndOfSessionForced
   *          the boolean value to set the field to.
   */
  public void logoutAtEndOfSessionForced(boolean logoutAtEndOfSessionForced) {
    _logoutAtEndOfSessionForced = logoutAtEndOfSessionForced;
  }

  /**
   * Log in to the remote host specified in the constructor with
   * the username and password provided.
   * 
   * @param username
   *          The user name to login with
   * @param password
   *          The password to login with
   * @throws IOException
   *           if there is an IO error
   */
  public void login(String username, String password) throws IOException {
    _ftpClient.connect(_host, _port);
    // The reply code read here is the server's answer to the connect. Anything but a 2xx
    // completion is treated as a refused connection.
    if (!FTPReply.isPositiveCompletion(_ftpClient.getReplyCode())) {
      throw new FTPComException(_host + " FTP connection refused.");
    }
    verifyFTPCmd(_ftpClient.login(username, password),
        ("login " + username));
    // Marked logged in before bin() runs, so quit() can still log out and disconnect if switching
    // to binary mode fails.
    _loggedIn = true;

    // Every new session starts in binary mode. The ASCII methods switch mode themselves on each
    // attempt.
    bin();
  }

  /**
   * Enter active mode
   * 
   */
  public void activeMode() {
    _ftpClient.enterLocalActiveMode();
  }

  /**
   * Enter passive mode
   * 
   */
  public void passiveMode() {
    _ftpClient.enterLocalPassiveMode();
  }

  /**
   * Enter binary file transfer mode
   * 
   * @throws IOException
   *           if there is an IO error
   */
  public void bin() throws IOException {
    verifyFTPCmd(_ftpClient.setFileType(FTP.BINARY_FILE_TYPE), "bin");
  }

  /**
   * Enter ascii file transfer mode
   * 
   * @throws IOException
   *           if there is an IO error
   */
  public void ascii() throws IOException {
    verifyFTPCmd(_ftpClient.setFileType(FTP.ASCII_FILE_TYPE), "ascii");
  }

  /**
   * Change the working directory to the specified path
   * 
   * @param dirPath
   *          A string specifying the directory path
   * @throws IOException
   *           if there is an IO error
   */
  public void cd(String dirPath) throws IOException {
    verifyFTPCmd(_ftpClient.changeWorkingDirectory(dirPath), "cd " + dirPath);
  }

  /**
   * Return the working directory
   * 
   * @return A string containing the working directory
   * @throws IOException
   *           if there is an IO error
   */
  public String pwd() throws IOException {
    try {
      return (_ftpClient.printWorkingDirectory());
    } catch (IOException e) {
      // The original exception is replaced; the new one carries only the command name.
      throw new FTPComException("pwd");
    }
  }

  /**
   * Create a directory on the ftp server specifed in the constructor
   * 
   * @param dirPath
   *          The path on the remote host to create
   * @throws IOException
   *           if there is an IO error
   */
  public void mkdir(String dirPath) throws IOException {
    verifyFTPCmd(_ftpClient.makeDirectory(dirPath), "mkdir " + dirPath);
  }

  /**
   * Put a file on the remote host specified in the constructor.
   * 
   * @param localFileName
   *          A local file name
   * @param remoteFileName
   *          A remote file name
   * @throws IOException
   *           if there is an IO error
   */
  public void put(String localFileName, String remoteFileName)
      throws IOException {
    InputStream input = null;
    try {
      input = new FileInputStream(localFileName);
      // The stream is closed in the finally block whether storeFile returns false or throws.
      verifyFTPCmd(_ftpClient.storeFile(remoteFileName, input),
          "put " + remoteFileName);
    } finally {
      if (input != null) {
        input.close();
      }
    }
  }

  /**
   * Get a file from the remote host specified in the constructor.
   * 
   * @param remoteFileName
   *          A remote file name
   * @param localFileName
   *          A local file name
   * @throws IOException
   *           if there is an IO error
   */
  public void get(String remoteFileName, String localFileName)
      throws IOException {
    OutputStream output = null;
    try {
      // Opening the local file creates or truncates it before the transfer. A failed retrieve can
      // therefore leave an empty or partial local file.
      output = new FileOutputStream(localFileName);

      verifyFTPCmd(_ftpClient.retrieveFile(remoteFileName, output),
          "get " + remoteFileName);
    } finally {
      if (output != null) {
        output.close();
      }
    }
  }

  /**
   * Delete a file from the remote host specified in the constructor
   * 
   * @param remoteFileName
   *          A remote file name
   * @throws IOException
   *           if there is an IO error
   */
  public void delete(String remoteFileName) throws IOException {
    verifyFTPCmd(_ftpClient.deleteFile(remoteFileName),
        "delete " + remoteFileName);
  }

  /**
   * List the names of all the files in the current working directory.
   * 
   * @return An array of strings containing the file names
   * @throws IOException
   *           if there is an IO error
   */
  public String [] listNames() throws IOException {
    try {
      return _ftpClient.listNames();
    } catch (IOException e) {
      throw new FTPComException(e.getMessage());
    }
  }

  /**
   * Rename a file in the remote host specified in the constructor
   * 
   * @param fromFileNm
   *          Original file name
   * @param toFileNm
   *          New file name
   * @throws IOException
   *           if there is an IO error
   */
  public boolean rename(String fromFileNm, String toFileNm) throws IOException {
    try {
      // A false result from the server is returned, not thrown. Only I/O errors become an
      // FTPComException.
      return _ftpClient.rename(fromFileNm, toFileNm);
    } catch (IOException e) {
      throw new FTPComException(e.getMessage());
    }
  }

  /**
   * Quit the FTP session
   * 
   */
  public void quit() {
    // A connected session is closed even when its login failed. Logout and disconnect errors are
    // ignored, so quit never throws.
    if (_loggedIn || _ftpClient.isConnected()) {
      if (_ftpClient.isConnected()) {
        try {
          _ftpClient.logout();
        } catch (IOException ioe) {
        }
        try {
          _ftpClient.disconnect();
        } catch (IOException ioe) {
        }
      }
      // Cleared even when the connection had already dropped, so the next retrying call logs in
      // again.
      _loggedIn = false;
    }
  }

  /**
   * Deletes a file remotely using the FTP protocol, if it exists
   * 
   * @param filnm
   *          The file name
   * @param remoteDir
   *          The remote directory
   * @param username
   *          FTP login username
   * @param password
   *          FTP login password
   * @param retries
   *          Number of times to retry with exponential backoff
   * @return If successful
   */
  public boolean deleteFile(String filnm, String remoteDir, String username,
      String password, int retries) {
    // Establish the exponential backoff parameters of the retry manager
    RetryMgr retryMgr = new RetryMgr(retries, _initialRetryDelaySec,
        _maxRetryDelaySec, 1);
    // Returns true both when the file was deleted and when it was not listed. It returns false
    // only when every attempt ended in an I/O error.
    boolean deleted = false;
    // True only if this call opened the session, so a session opened by the caller is left open
    // unless logout is forced or an attempt fails.
    boolean loggedInHere = false;

    while (!deleted && retryMgr.hasRetries()) {
      try {
        if (!_loggedIn) {
          login(username, password);
          loggedInHere = true;
        }
        // A null remoteDir keeps the current working directory.
        if (remoteDir != null) {
          cd(remoteDir);
        }
        int ix = -1;
        String files[] = listNames();
        // The name is matched case-insensitively against the listing, but the delete is issued
        // with filnm as given. A null listing counts as not found.
        if (files != null) {
          for (int k = 0; k < files.length; k++) {
            if (filnm.equalsIgnoreCase(files[k])) {
              ix = k;
              break;
            }
          }
        }
        if (ix >= 0) {
          delete(filnm);
          deleted = true;
        } else {
          // An absent file counts as done, so a missing file ends the loop instead of being
          // retried.
          deleted = true;
        }
      } catch (IOException ioe) {
        // The session may be dead: it is closed, and the next attempt logs in again.
        quit();
      }
    }
    if (loggedInHere || _logoutAtEndOfSessionForced) {
      Misc.sleep(200L);
      quit();
    }

    return deleted;
  }

  /**
   * Put a local ASCII file with specified name up to a remote host specified
   * in the constructor.
   * 
   * @param localFileName
   *          The local name of file to transfer up
   * @param remoteFileName
   *          The remote name of file to
   * @param remoteDir
   *          The remote host directory
   * @param username
   *          FTP login username
   * @param password
   *          FTP login password
   * @param retries
   *          Number of times to retry with exponential backoff
   * @param useTempName
   *          If true, file transferred with temporary name and then renamed
   * @return If successful
   */
  public boolean putAsciiFile(String localFileName, String remoteFileName,
      String remoteDir, String username, String password, int retries,
      boolean useTempName) {
    // Establish the exponential backoff parameters of the retry manager
    RetryMgr retryMgr = new RetryMgr(retries, _initialRetryDelaySec,
        _maxRetryDelaySec, 1);
    boolean put = false;
    boolean loggedInHere = false;

    while (!put && retryMgr.hasRetries()) {
      try {
        // Log in only if no session exists. An existing session, such as one opened by login(), is
        // reused.
        if (!_loggedIn) {
          login(username, password);
          loggedInHere = true;
        }
        // ASCII mode is set on every attempt, because login() leaves the session in binary mode
        // and a reused session may be in either mode.
        ascii();
        if (remoteDir != null) {
          cd(remoteDir);
        }
        if (useTempName) {
          put(localFileName, remoteFileName + _partialExtention);
          Misc.sleep(200L);
          // A refused rename fails the attempt, as an I/O error does.
          verifyFTPCmd(rename(remoteFileName + _partialExtention, remoteFileName),
              "rename " + remoteFileName);
        } else {
          put(localFileName, remoteFileName);
        }
        put = true;
      } catch (IOException ioe) {
        // The session may be dead: it is closed, and the next attempt logs in again.
        quit();
      }
    }
    if (loggedInHere || _logoutAtEndOfSessionForced) {
      Misc.sleep(200L);
      quit();
    }

    return put;
  }

  /**
   * Get an ASCII file remotely using the FTP protocol, if it exists
   * 
   * @param remoteFileName
   *          The remote file name
   * @param localFileName
   *          The local file name
   * @param remoteDir
   *          The remote directory
   * @param username
   *          FTP login username
   * @param password
   *          FTP login password
   * @param retries
   *          Number of times to retry with exponential backoff
   * @return -1 = error, 0 = not exists, 1 = success
   */
  public int getAsciiFile(String remoteFileName, String localFileName,
      String remoteDir, String username, String password, int retries) {
    // Establish the exponential backoff parameters of the retry manager
    RetryMgr retryMgr = new RetryMgr(retries, _initialRetryDelaySec,
        _maxRetryDelaySec, 1);
    boolean gotIt = false;
    boolean loggedInHere = false;
    // Stays -1 only if every attempt failed with an I/O error. 0 means the file was not listed,
    // and 1 means it was retrieved.
    int rval = -1;

    while (!gotIt && retryMgr.hasRetries()) {
      try {
        if (!_loggedIn) {
          login(username, password);
          loggedInHere = true;
        }
        ascii();
        if (remoteDir != null) {
          cd(remoteDir);
        }
        // Does remote file exist?
        int ix = -1;
        String files[] = listNames();
        if (files != null) {
          for (int k = 0; k < files.length; k++) {
            if (remoteFileName.equalsIgnoreCase(files[k])) {
              ix = k;
              break;
            }
          }
        }
        // Existence is checked case-insensitively, but the retrieve uses remoteFileName as given.
        if (ix >= 0) {
          get(remoteFileName, localFileName);
          rval = 1;
        } else {
          rval = 0;
        }
        // A file that is not listed also ends the loop, so a not-found result is never retried.
        gotIt = true;
      } catch (IOException ioe) {
        // The session may be dead: it is closed, and the next attempt logs in again.
        quit();
      }
    }
    if (loggedInHere || _logoutAtEndOfSessionForced) {
      Misc.sleep(200L);
      quit();
    }

    return rval;
  }

  /**
   * Put a local binary file with specified name up to a remote host
   * specified in the constructor.
   * 
   * @param localFileName
   *          The local name of file to transfer up
   * @param remoteFileName
   *          The remote name of file to
   * @param remoteDir
   *          The remote host directory
   * @param username
   *          FTP login username
   * @param password
   *          FTP login password
   * @param retries
   *          Number of times to retry with exponential backoff
   * @param useTempName
   *          If true, file transferred with temporary name and then renamed
   * @return If successful
   */
  public boolean putBinaryFile(String localFileName, String remoteFileName,
      String remoteDir, String username, String password, int retries,
      boolean useTempName) {
    // Establish the exponential backoff parameters of the retry manager
    RetryMgr retryMgr = new RetryMgr(retries, _initialRetryDelaySec,
        _maxRetryDelaySec, 1);
    boolean put = false;
    boolean loggedInHere = false;

    while (!put && retryMgr.hasRetries()) {
      try {
        if (!_loggedIn) {
          login(username, password);
          loggedInHere = true;
        }
        // Binary counterpart of putAsciiFile. The mode is set on every attempt for the same
        // reason.
        bin();
        if (remoteDir != null) {
          cd(remoteDir);
        }
        if (useTempName) {
          put(localFileName, remoteFileName + _partialExtention);
          Misc.sleep(200L);
          verifyFTPCmd(rename(remoteFileName + _partialExtention, remoteFileName),
              "rename " + remoteFileName);
        } else {
          put(localFileName, remoteFileName);
        }
        put = true;
      } catch (IOException ioe) {
        // The session may be dead: it is closed, and the next attempt logs in again.
        quit();
      }
    }
    if (loggedInHere || _logoutAtEndOfSessionForced) {
      Misc.sleep(200L);
      quit();
    }

    return put;
  }

  /**
   * Get a binary file remotely using the FTP protocol, if it exists
   * 
   * @param remoteFileName
   *          The remote file name
   * @param localFileName
   *          The local file name
   * @param remoteDir
   *          The remote directory
   * @param username
   *          FTP login username
   * @param password
   *          FTP login password
   * @param retries
   *          Number of times to retry with exponential backoff
   * @return -1 = error, 0 = not exists, 1 = success
   */
  public int getBinaryFile(String remoteFileName, String localFileName,
      String remoteDir, String username, String password, int retries) {
    // Establish the exponential backoff parameters of the retry manager
    RetryMgr retryMgr = new RetryMgr(retries, _initialRetryDelaySec,
        _maxRetryDelaySec, 1);
    boolean gotIt = false;
    boolean loggedInHere = false;
    int rval = -1;

    while (!gotIt && retryMgr.hasRetries()) {
      try {
        if (!_loggedIn) {
          login(username, password);
          loggedInHere = true;
        }
        // Binary counterpart of getAsciiFile, with the same -1, 0 and 1 results.
        bin();
        if (remoteDir != null) {
          cd(remoteDir);
        }
        // Does remote file exist?
        int ix = -1;
        String files[] = listNames();
        if (files != null) {
          for (int k = 0; k < files.length; k++) {
            if (remoteFileName.equalsIgnoreCase(files[k])) {
              ix = k;
              break;
            }
          }
        }
        if (ix >= 0) {
          get(remoteFileName, localFileName);
          rval = 1;
        } else {
          rval = 0;
        }
        gotIt = true;
      } catch (IOException ioe) {
        // The session may be dead: it is closed, and the next attempt logs in again.
        quit();
      }
    }
    if (loggedInHere || _logoutAtEndOfSessionForced) {
      Misc.sleep(200L);
      quit();
    }

    return rval;
  }

  /**
   * Verify result of FTP command or throw exception
   */
  private void verifyFTPCmd(boolean succeeded, String cmd)
      throws FTPComException {
    // Turns a false result from an FTP command into an exception carrying the command text. The
    // retry loops catch it as an I/O failure.
    if (!succeeded) {
      throw new FTPComException(cmd);
    }
  }
}
