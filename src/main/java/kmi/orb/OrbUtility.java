package kmi.orb;

import javax.swing.UIManager;

public class OrbUtility
{
  /**
   * With false, the frame keeps its preset size through validate() and is not packed.
   */
  boolean packFrame = false;

  /**Construct the application*/
  public OrbUtility(String[] args)
  {
    OrbUtilityFrame frame = new OrbUtilityFrame(args);
    //Validate frames that have preset sizes
    //Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame)
    {
      frame.pack();
    }
    else
    {
      frame.validate();
    }
    frame.setVisible(true);
  }
  /**Exit the application*/
  public static void exitApp(){
          System.exit(0);
      }


  /**Main method*/
  public static void main(String[] args)
  {
    try
    {
      // The look and feel is set before any frame is built so the components pick it up. A failure
      // is only printed.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    new OrbUtility(args);
  }
}
