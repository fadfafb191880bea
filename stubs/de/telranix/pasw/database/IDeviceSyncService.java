// Stand-in for the host program: downloads a device's data.
package de.telranix.pasw.database;

import java.util.concurrent.CompletableFuture;

public interface IDeviceSyncService
{
  /**
   * @return the running download, or null when the device has no memory to sync
   */
  CompletableFuture<Boolean> addDevice(DeviceInformation deviceInfo);
}
