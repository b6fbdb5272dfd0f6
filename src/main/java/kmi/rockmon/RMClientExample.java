package kmi.rockmon;

import java.io.File;

import kmi.tools.DiskStringQueue;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Example of a unit's program reporting to RockMon or RockLocator once through RMClient.
 * Usage: RMClientExample host port unitType tagNo stationId rptMins [newDataFile ...]
 */
public class RMClientExample
{
  public static void main(String[] args) throws Exception
  {
    if(args.length < 6)
    {
      System.err.println("Usage: RMClientExample host port unitType tagNo stationId rptMins [newDataFile ...]");
      System.exit(1);
    }

    // New data files to report wait in this queue until the server lists them.
    DiskStringQueue queue = new DiskStringQueue(FileUtil.getKMITempDir() + File.separator + "rmclient_newfiles.queue");
    for(int i = 6; i < args.length; i++)
      queue.put(args[i]);

    Parameters soh = new Parameters();
    soh.setValue("SOHInfo", "OK");
    soh.setValue("RHVersion", "1.0");
    soh.setValue("SOHDetails", "Temperature=24.5 Humidity=40 Battery=12.6 Voltage=12.1 TimeQuality=100 Storage=35%");

    RMClient client = new RMClient(args[0], Misc.atoi(args[1]), args[2], Misc.atoi(args[3]),
                                   args[4], Misc.atoi(args[5]), queue, soh);
    client.connect();

    System.out.println("Reboot requested: " + client.isRebootReq());
    System.out.println("RH restart requested: " + client.isRHRestartReq());
    System.out.println("Sensor cal requested: " + client.isSNSCalReq());
    System.out.println("Noise record requested: " + client.isKBTriReq());
  }
}
