package kmi.rockmon;

import kmi.tools.ConfigFile;

/**
 * Config file operations used with forEachCfg.
 */
public interface CfgFileOp
{
  /**
   * Perform operation on one config file.
   * @param cf Config file.
   * @throws Exception On major failure
   */
   public void operate(ConfigFile cf) throws Exception;
}
