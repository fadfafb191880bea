// Stand-in for the host program: the device manager.
package de.telranix.pasw.database;

import java.util.Collection;

public interface IDBDeviceManager
{
  Collection<DeviceInformation> getDevices();

  DeviceInformation getDevice(int deviceId);
}
