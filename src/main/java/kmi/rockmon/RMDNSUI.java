/*
 * Shows a status window and keeps a file on disk that lists the reporting units. Connection
 * threads call notifyConnect, which stores each unit's config in RMDNSGlobal.StatusList under its
 * RMId and raises a flag. A worker thread ticks every second, rewrites locator_all.cfg from the
 * list every tenth tick, and when flagged resizes the grid and shows the unit count. The
 * constructor does its setup on the Swing event thread and starts the worker only afterwards. All
 * fields are static, so every instance shares them.
 */
package kmi.rockmon;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import kmi.tools.ConfigFile;
import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

/**
 * Swing status window for RockLocator.
 * Optionally, a replacement image can be placed in ".meta/RockLocatorBanner.png".
 */
public class RMDNSUI extends JFrame {
  private static JPanel contentPane = null;
  private static JLabel bannerLabel = new JLabel();
  private static JPanel bottomPane = new JPanel();
  private static JLabel statusBar = new JLabel();
  private static JButton aboutButton = new JButton();
  
  private static BorderLayout borderLayout1 = new BorderLayout();
  private static GridLayout gridLayout = new GridLayout();

  private static Border raisedBevel = BorderFactory.createRaisedBevelBorder();
  private static Border loweredBevel = BorderFactory.createLoweredBevelBorder();

  /**
   * _quit ends the worker loop; _revalidate is set by connection threads and cleared by the
   * worker.
   */
  private static boolean _quit = false;
  private static boolean _revalidate = false;
  
  private static int _cols = 0;
  
  private static RMDNSUI _staticThis = null;
  private static Worker _worker = new Worker();
  private static String _about = null;
  
  private static class ErrorMessageHandler implements StringCallback {
    public void handle(String msg){
      RMDNSUI.error(msg);
    }
  }

  private static class MessageHandler implements StringCallback {
    public void handle(String msg){
      RMDNSUI.status(msg);
    }
  }
  
  /**
   * Deletes each config file it is handed by RMUtil.forEachCfg.
   */
  private static class PreviousStatsLoader implements CfgFileOp {
    public void operate(ConfigFile cf){
      cf.delete();
    }
  }
  
	private static class Worker extends Thread {
		public void run(){
			// Starting at 999 makes the 10-second branch run on the first tick instead of ten
			// seconds in.
			int tick = 999;
			
			while (!_quit){
				try{
					Thread.sleep(1000); // 1-second tick
					tick++;
					

					if (tick >= 10){ // 10-second tick
						tick = 0;
				
						long epochSecs = System.currentTimeMillis()/1000L;
						
						if (RMDNSGlobal.StatusList.size() > 0){
              ConfigFile locatorFile = new ConfigFile(RMDNSGlobal.METADIR+File.separator+"locator_all.cfg");
              
              // An IOException from reading the existing file is ignored.
              try{locatorFile.read();}catch(IOException ioe){}
              locatorFile.setDeferredWrite(true);
              
							ConfigFile cf;
							
					    // Ids are sorted so Unit0, Unit1 and so on follow RMId order. Each sorted
					    // id is matched case-insensitively back to its config and written as
					    // "RMId,NetInfo,RxEpochSecs". For example, ids b_x_2 and a_y_1 give Unit0
					    // for a_y_1 and Unit1 for b_x_2.
					    String uids[] = new String[RMDNSGlobal.StatusList.size()];
  					  Enumeration e;
  					  int i,n;
  					  
  					  for (n=0, e = RMDNSGlobal.StatusList.elements(); e.hasMoreElements(); ){
  					    cf = (ConfigFile) e.nextElement();
  					    uids[n++] = cf.getValue("RMId","Unk");
  					  }
						
	          Arrays.sort(uids);

              for (i=0; i < RMDNSGlobal.StatusList.size(); i++){
                String uid = uids[i];
                for (e = RMDNSGlobal.StatusList.elements(); e.hasMoreElements(); ){
              
                  cf = (ConfigFile) e.nextElement();
                  if (uid.equalsIgnoreCase(cf.getValue("RMId","Unk"))){
                    locatorFile.setValue("Unit"+i,cf.getValue("RMId","Unk")+","+cf.getValue("NetInfo","UnkIP")+","+cf.getValue("RxEpochSecs","UnkTime"));
                    break;
                  }
                }
              }
              
              locatorFile.write();
						}else{
						  // With no units in the list, the locator file is removed.
						  new File(RMDNSGlobal.METADIR+File.separator+"locator_all.cfg").delete();
						}
					}
					
					if (_revalidate){
						_revalidate = false;

						int size = RMDNSGlobal.StatusList.size();
						// Columns follow the square root of the unit count so the grid stays near
						// square, e.g. 10 units give 3 columns.
						setCols((int) Math.sqrt(size));
						status("Stations reported: "+size);
					}
				}catch(Exception ex){
					System.err.println(ex.getMessage());
				}
			}
		}
	}
	
	private static class AboutClickListener implements ActionListener {
		public void actionPerformed(ActionEvent ae){
			okDialog(_about,"About RockMon");
		}
	}
	
	public RMDNSUI(){
		_staticThis = this;
		_about = "<b>RockLocator v"+RMDNSGlobal.VERMAJOR+"."+RMDNSGlobal.VERMINOR+"</b> (c) 2017-2018 KMI<br><br>";
		
		// Setup is queued on the event thread; old status files and the locator file are removed
		// before the worker starts writing.
		SwingUtilities.invokeLater(
			new Runnable(){
				public void run(){
					try{
						init();
						loadPreviousStatus();
						
						(new File(RMDNSGlobal.METADIR+File.separator+"locator_all.cfg")).delete();
						
						_worker.start();
					}catch(Exception ex){
						System.err.println(ex.getMessage());
					}
				}
			}
		);
	}
	
	/**
	 * Prints the message and also shows a modal error dialog; init routes UserMsg errors here.
	 */
	public static void error(String msg){
		System.err.println(msg);
		JOptionPane.showMessageDialog(null,  msg, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
	}

	public static void info(String msg){
		System.out.println(msg);
	}

	public static void debug(String msg){
		System.out.println(msg);
	}

	public static void status(String msg){
		statusBar.setText(msg);
	}
	

	/**
	 * Clamps the column count to 2 through 32 and touches the layout only when it changes; 1 unit
	 * gives 1, raised to 2, and 2000 units give 44, cut to 32.
	 */
	private static void setCols(int cols){
		if (cols > 32) cols = 32;
		if (cols < 2) cols = 2;
		
		if (_cols != cols){
			_cols = cols;
			gridLayout.setColumns(_cols);
		}
	}
	
  /**
   * A report for an RMId already in the list replaces the previous entry. The caller's config
   * object itself is stored, so later changes to it show up in the list.
   */
  public static void notifyConnect(ConfigFile cf){
    String rmId = cf.getValue("RMId");
    cf.getValue("StationId");
    
    if (RMDNSGlobal.StatusList.get(rmId) != null){
      RMDNSGlobal.StatusList.remove(rmId);
    }
    RMDNSGlobal.StatusList.put(rmId,cf);
    _revalidate = true;
  }
	
	private static void loadPreviousStatus(){
		RMUtil.forEachCfg("status_",RMDNSGlobal.METADIR,new PreviousStatsLoader());
	}
	
	/**
	 * Newlines become <br> and the text is wrapped in <html> so JLabel shows several lines; the
	 * font is 4 points above the label's default.
	 */
	private static void okDialog(String body, String title){
		StringBuffer sb = new StringBuffer("<html><br>");
		sb.append(body.replaceAll("\n","<br>"));
		sb.append("<br></html>");

		JLabel multiLineLabel = new JLabel(sb.toString());
		multiLineLabel.setFont(new Font(multiLineLabel.getFont().getName(),Font.PLAIN,multiLineLabel.getFont().getSize()+4));
		
		JOptionPane.showMessageDialog(_staticThis,multiLineLabel,title,JOptionPane.INFORMATION_MESSAGE);
	}

	private static boolean yesNoDialog(String body, String title){
		StringBuffer sb = new StringBuffer("<html><br>");
		sb.append(body.replaceAll("\n","<br>"));
		sb.append("<br></html>");

		JLabel multiLineLabel = new JLabel(sb.toString());
		multiLineLabel.setFont(new Font(multiLineLabel.getFont().getName(),Font.PLAIN,multiLineLabel.getFont().getSize()+4));
		
		// Anything but YES_OPTION counts as no
		return JOptionPane.showConfirmDialog(_staticThis,multiLineLabel,title,JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
	
	/**
	 * Reads at most maxLen-1 bytes in one read call; a missing resource, a read error or zero
	 * bytes each return a fixed message instead of throwing.
	 */
	private static String getHTMLResource(String resourceName, int maxLen){
		int n=0;
    InputStream in = RMDNSUI.class.getResourceAsStream(resourceName);
    if (in==null) return "Resource not found.";
		byte[] buf = new byte[maxLen];
		try{
		  n = in.read(buf,0,buf.length-1);
		}catch(Exception ex){
		
		}
		if (n < 1) return "Resource empty.";
		return new String(buf,0,n);
	}
	
	private static void init() throws Exception{
		// Window events are enabled so processWindowEvent receives the closing event.
		_staticThis.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		_staticThis.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		
		contentPane = (JPanel)(_staticThis.getContentPane());
		contentPane.setLayout(borderLayout1);
		_staticThis.setSize(new Dimension(500,200));
		_staticThis.setTitle("KMI RockLocator");

		setCols(2);
		// Zero rows lets GridLayout add rows as needed for the set column count.
		gridLayout.setRows(0); // Let grid layout determine number of rows
		
		statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
		aboutButton.setText(" ? ");
		aboutButton.setToolTipText("About RockLocator");
		bottomPane.setLayout(new BorderLayout());
		bottomPane.add(statusBar,BorderLayout.CENTER);
		bottomPane.add(aboutButton,BorderLayout.EAST);

		ImageIcon icon = null;
		String customBanner = RMDNSGlobal.METADIR+File.separator+"RockLocatorBanner.png";
		
    // A banner file in the meta directory takes precedence over the bundled image; either is shown
    // only if its height is 1 to 400 pixels.
    if ((new File(customBanner)).isFile()){
		  icon = new ImageIcon(customBanner);
		}else{
		  icon = new ImageIcon(RMDNSUI.class.getResource("RockLocatorBanner.png"));
		}
    int maxBannerHeight = 400;
		int iconHeight = icon.getIconHeight();
		if (iconHeight > 0 && iconHeight <= maxBannerHeight){
  		bannerLabel.setHorizontalAlignment(JLabel.CENTER);
	  	bannerLabel.setIcon(icon);
      contentPane.add(bannerLabel, BorderLayout.NORTH);
		}
		contentPane.add(bottomPane, BorderLayout.SOUTH);
		
		aboutButton.addActionListener(new AboutClickListener());
		
		try{
			ImageIcon i = new ImageIcon(RMDNSUI.class.getResource("RockMonIcon.png"));
			_staticThis.setIconImage(i.getImage());
		}catch(Exception ex){
		  System.err.println("Unable to access icon.");
		}
		
		// The bundled .ico is copied to favicon.ico in the meta directory.
		getResourceFile(RMDNSUI.class.getResourceAsStream("RockMonIcon.ico"),RMDNSGlobal.METADIR+File.separator+"favicon.ico");

		_staticThis.setLocation(50,50);
		_staticThis.validate();
		_staticThis.setVisible(true);
		
		// From here UserMsg messages go to the status bar and errors to error dialogs.
		UserMsg.setAllHandlers(new MessageHandler());
		UserMsg.setErrorHandler(new ErrorMessageHandler());
	}

  /**
   * Copies a stream to the named file byte by byte, deleting any old file first. It returns the
   * path on success, or null when the stream is null or the file cannot be opened or written.
   */
  public static String getResourceFile(InputStream in, String diskFileName){
    String fileName = null;
    if (in==null) return null;
    
    fileName = diskFileName;
    (new File(fileName)).delete();
  
    BufferedInputStream bin = new BufferedInputStream(in);
    BufferedOutputStream bout = null;
  
    int c = 0;
    try{
      bout = new BufferedOutputStream(new FileOutputStream(fileName));
    }catch(FileNotFoundException fnfe){
      try{bin.close();}catch(IOException ioe){}
      return null;
    }
    
    try{
      while(c >= 0){
        c = bin.read();
        if (c >= 0){
          bout.write(c);
        }
      }
      // Nulling each stream after closing it keeps the catch block from closing it again.
      bout.close(); bout = null;
      bin.close(); bin = null;

    }catch(IOException ioe){
      if (bout != null) try{bout.close();}catch(IOException ioe1){}
      if (bin != null) try{bin.close();}catch(IOException ioe2){}
      return null;
    }
    
    return fileName;
  }
  
	// Overridden so we can exit on Close
	protected void processWindowEvent(WindowEvent e){
		super.processWindowEvent(e);
		// On closing, the worker's quit flag is set and the process exits.
		if (e.getID() == WindowEvent.WINDOW_CLOSING){
			_quit = true;
			System.exit(0);
		}
	}
}
