// Stand-in for the host program: called by the device manager when its device list changes.
package de.telranix.pasw.database;

import java.util.Set;

public interface IDeviceListChangeHook
{
  void deviceListReady();

  void devicesAdded(Set<DeviceInformation> addedList);

  void devicesChanged(Set<DeviceInformation> changedList);

  void devicesDeleted(Set<DeviceInformation> deletedList);
}
