/*
 * Exposes a fixed build time string and build number through static getters.
 */
package kmi.terminal;

public class KMITermBuild {
  private static String _buildTime = "Tue Sep 11 11:22:06 2012";
  private static int _buildNumber = 111330;
  public KMITermBuild() {

  }

  public static String getBuildTime() {
    return _buildTime;
  }

  public static int getBuildNumber() {
    return _buildNumber;
  }

}
