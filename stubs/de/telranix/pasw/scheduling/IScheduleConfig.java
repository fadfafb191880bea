// Stand-in for the host program: the schedules of the devices.
package de.telranix.pasw.scheduling;

import de.telranix.pasw.database.DeviceInformation;
import de.telranix.pasw.device.core.api.storage.StorageException;

import java.util.List;

public interface IScheduleConfig
{
  String getSchedule(int deviceId);

  /**
   * @deprecated use {@link #getSchedule(int)}
   */
  @Deprecated
  String getScheduleName(int deviceId);

  void setAndSaveNewTimeplan(String timeplan, List<DeviceInformation> deviceSet) throws StorageException;

  void setAndSaveSchedules(String schedule, List<DeviceInformation> devInfos) throws StorageException;
}
