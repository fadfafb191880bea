/*
 * Keeps one auto sync job per device of a project in step with that device's timeplan, deleted
 * flag and server id. Device list notifications reach devicesAdded, which registers property
 * listeners on each device and replays its current values. Every event then goes through
 * checkDeviceInt, which compares a State snapshot with the last one stored and then cancels or
 * schedules a job through the time management's scheduling provider. The job name and the returned
 * job info are kept per device id and back hasActiveDevice and the next, last and error queries.
 * init must run, via DeviceConfigDriver, before devices are checked, because it fetches the device
 * manager and the server id.
 */
package de.telranix.scheduling.autosync;

import de.telranix.pasw.database.DeviceInformation;
import de.telranix.pasw.database.IDBDeviceManager;
import de.telranix.pasw.database.server.ServerData;
import de.telranix.pasw.device.core.api.storage.StorageException;
import de.telranix.pasw.project.api.IProject;
import de.telranix.pasw.project.api.state.ProjectState;
import de.telranix.pasw.project.base.state.DatabaseProjectState;
import de.telranix.pasw.project.spi.state.IStateDriver;
import de.telranix.pasw.project.spi.state.StateDriverResponse;
import de.telranix.pasw.project.spi.state.StateDriverStatus;
import de.telranix.pasw.scheduling.IScheduleConfig;
import de.telranix.pasw.scheduling.JobError;
import de.telranix.pasw.tm.core.api.ITimeManagement;
import de.telranix.pasw.tm.core.api.scheduling.IGridVisJobInfo;
import de.telranix.pasw.tm.core.api.scheduling.ISchedulingProvider;
import de.telranix.pasw.tools.One2OneInstanceHelper;
import de.telranix.pasw.tools.PropertiesWrapper;
import de.telranix.scheduling.autosync.jobs.AutoSyncJob;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.commons.configuration.Configuration;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectServiceProvider;
import org.openide.util.Lookup;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.ServiceProvider;

public class DeviceConfig implements IScheduleConfig
{

  /**
   * Funnels every AutoSyncTimePlan, ServerID and Deleted change of a device into checkDeviceInt.
   * The event's property name and values are ignored, since the check rereads the device itself.
   */
  private class MyPropChgLstnr implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // The assert only runs with assertions enabled; otherwise a source of another type fails at
      // the cast with a ClassCastException.
      assert evt.getSource() instanceof DeviceInformation;

      checkDeviceInt((DeviceInformation)evt.getSource());
    }
  }

  /**
   * Immutable snapshot of the values that decide a device's job. checkDeviceInt treats an equal
   * snapshot as no change and skips all work.
   */
  private static class State
  {

    private final String m_Timeplan;
    private final boolean m_TimeplanActive;
    private final boolean m_Deleted;
    private final int m_ServerID;

    public State(String timeplan, boolean timeplanActive, boolean deleted, int serverid)
    {
      m_Timeplan = timeplan;
      m_TimeplanActive = timeplanActive;
      m_Deleted = deleted;
      m_ServerID = serverid;
    }

    /**
     * timePlanActive is passed in because it depends on DeviceConfig's enabled flag, not only on
     * the device.
     */
    private static State fromDevInfo(DeviceInformation devInfo, boolean timePlanActive)
    {
      return new State(devInfo.getAutoSync(), timePlanActive, devInfo.isDeleted(), devInfo.getServerID());
    }

    public boolean isDeleted()
    {
      return m_Deleted;
    }

    public int getServerid()
    {
      return m_ServerID;
    }

    public String getTimeplan()
    {
      return m_Timeplan;
    }

    public boolean isTimeplanActive()
    {
      return m_TimeplanActive;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      final State other = (State)obj;
      if ((m_Timeplan == null) ? other.m_Timeplan != null : !m_Timeplan.equals(other.m_Timeplan))
      {
        return false;
      }
      if (this.m_TimeplanActive != other.m_TimeplanActive)
      {
        return false;
      }
      if (this.m_Deleted != other.m_Deleted)
      {
        return false;
      }
      if (this.m_ServerID != other.m_ServerID)
      {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode()
    {
      // Sums the server id and the timeplan hash. Equal states share both, so this agrees with
      // equals, while the two boolean flags are left out.
      return m_ServerID + Objects.hashCode(m_Timeplan);
    }
  }

  /**
   * Runs init once the project reaches the loading-subsystems state; the DeviceConfig must already
   * be in the project lookup, or the call throws.
   */
  @ServiceProvider(service = IStateDriver.class)
  public static class DeviceConfigDriver implements IStateDriver
  {

    @Override
    public ProjectState getSourceState()
    {
      return DatabaseProjectState.LoadingSubsystemsOnce;
    }

    @Override
    public StateDriverResponse driveState(IProject project)
    {
      project.getLookup().lookup(DeviceConfig.class).init();
      return new StateDriverResponse.Builder(StateDriverStatus.OK).build();
    }
  }

  /**
   * Hands out one DeviceConfig per project, so the maps below hold per-project state.
   */
  private final static One2OneInstanceHelper<Project, DeviceConfig> HELPER = new One2OneInstanceHelper<>();
  /**
   * Last State seen per device id. Entries stay after a job is cancelled, so a device seen before
   * is compared rather than set up from scratch.
   */
  private final Map<Integer, State> m_Device2KnownState = new HashMap<>();
  /**
   * Has an entry only while a job is scheduled for the device; cancelJob removes it together with
   * the job info.
   */
  private final Map<Integer, String> m_Device2Job = new HashMap<>();
  /**
   * Job info from the scheduling provider, read by getNextSync, getLastSync and getLastError.
   */
  private final Map<Integer, IGridVisJobInfo> m_Device2JobInfo = new HashMap<>();
  /**
   * True until init reads the stored setting.
   */
  private boolean m_Enabled = true;
  private final MyPropChgLstnr m_PropChgLstnr = new MyPropChgLstnr();
  private final Project m_Project;
  private final PropertyChangeSupport m_PropertyChangeSupport = new PropertyChangeSupport(this);
  private IDBDeviceManager m_DeviceManager;
  /**
   * Id of this server from ServerData; only devices carrying the same id get a job.
   */
  private int m_ServerID;

  private DeviceConfig(Project project)
  {
    m_Project = project;
  }

  private void init()
  {
    Lookup pLookup = m_Project.getLookup();
    m_DeviceManager = pLookup.lookup(IDBDeviceManager.class);

    ServerData serverdata = pLookup.lookup(ServerData.class);
    m_ServerID = serverdata.getServerId();

    PropertiesWrapper props = pLookup.lookup(PropertiesWrapper.class);
    Configuration config = props.getProperties();

    // Any stored value other than exactly "true" disables auto sync, e.g. "TRUE" or "yes" gives
    // false. A missing key counts as enabled.
    m_Enabled = "true".equals(config.getString("AutoSync.Enabled", "true"));
  }

  @ProjectServiceProvider(service = DeviceConfig.class, projectType = "de-telranix-pasw-project")
  public static DeviceConfig oneInstancePerProject(final Project project)
  {
    // init is not run here. DeviceConfigDriver calls it once the project reaches the
    // loading-subsystems state; until then the device manager is null and the server id is 0.
    return HELPER.get(project, () -> new DeviceConfig(project));
  }

  /**
   * Do REALLY work only, if we are licensed!
   *
   * @return true if auto sync is enabled and licensed
   * @see LicenseTool#isAutosyncLicensed()
   */
  public boolean isEnabled()
  {
    // checkDeviceInt reads m_Enabled directly, so job scheduling does not consult the license;
    // only callers of this method do.
    return m_Enabled && LicenseTool.isAutosyncLicensed();
  }

  public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
  {
    m_PropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void addPropertyChangeListener(final PropertyChangeListener listener)
  {
    m_PropertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Rebuilds the device's schedule under the same job name with a null timeplan and an enable
   * function returning false. It then drops both map entries, so hasActiveDevice reports false.
   */
  private void cancelJob(int devId)
  {
    scheduleJobInt(getDeviceInformation(devId), null, () -> false);
    // Must follow scheduleJobInt, which has just put entries for this device.
    m_Device2Job.remove(devId);
    m_Device2JobInfo.remove(devId);
  }

  @Override
  public String getSchedule(int devId)
  {
    // Reads the timeplan straight from the device, so it may be set even when no job runs.
    return getDeviceInformation(devId).getAutoSync();
  }

  @Override
  @SuppressWarnings("deprecation")
  public String getScheduleName(int deviceId)
  {
    return getSchedule(deviceId);
  }

  public Date getNextSync(int devId)
  {
    // Null when no job is scheduled for the device or the provider has no trigger time yet.
    return Optional.ofNullable(m_Device2JobInfo.get(devId))
        .flatMap(IGridVisJobInfo::getNextTriggerTime)
        .orElse(null);
  }

  public Date getLastSync(int devId)
  {
    return Optional.ofNullable(m_Device2JobInfo.get(devId))
        .flatMap(IGridVisJobInfo::getLastTriggerTime)
        .orElse(null);
  }

  public String getLastError(int devId)
  {
    // Null when there is no job or the job has recorded no error.
    return Optional.ofNullable(m_Device2JobInfo.get(devId))
        .flatMap(IGridVisJobInfo::getLastError)
        .orElse(null);
  }

  private void scheduleJobInt(DeviceInformation devInf, String timeplan, BooleanSupplier enableCriteria)
  {
    int deviceId = devInf.getDeviceId();
    // The name is unique per device, e.g. device 42 gives "AutoSync-42", so a later schedule for
    // the same device reuses it.
    String jobName = "AutoSync-" + deviceId;

    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put(AutoSyncJob.AUTO_SYNC_JOB_PROJECT, m_Project);
    dataMap.put(AutoSyncJob.AUTO_SYNC_JOB_DEVICE, devInf);
    // Each build gets a fresh JobError in the job's parameters.
    dataMap.put("JOB.ERROR_OBJECT", new JobError());


    ITimeManagement tm = m_Project.getLookup().lookup(ITimeManagement.class);

    // Throws IllegalStateException when the time management offers no scheduling provider.
    ISchedulingProvider prov = tm.lookup(ISchedulingProvider.class)
        .orElseThrow(() -> new IllegalStateException("ISchedulingProvider MISSING in Lookup"));

    IGridVisJobInfo info = prov.createSchedule()
        .withEnableFuntion(enableCriteria)
        .withUniqueJobName(jobName)
        .withTimeplan(timeplan)
        .withJobClass(AutoSyncJob.class)
        .withParameterMap(dataMap)
        .build();

    // Also recorded for the disabled schedule built by cancelJob, which removes these entries
    // right after.
    m_Device2Job.put(deviceId, jobName);
    m_Device2JobInfo.put(deviceId, info);
  }

  /**
   * Persists the flag as "true" or "false" and re-checks every device; the flag is part of each
   * device's state, so jobs with a timeplan are cancelled or started.
   */
  public void setEnabled(boolean status)
  {
    m_Enabled = status;

    PropertiesWrapper props = m_Project.getLookup().lookup(PropertiesWrapper.class);
    Configuration config = props.getProperties();
    // Stored as a string, matching the "true" comparison in init.
    config.setProperty("AutoSync.Enabled", status ? "true" : "false");

    // Update all devices!
    m_DeviceManager.getDevices().stream().forEach(this::checkDeviceInt);
  }

  public boolean hasActiveDevice(int devId)
  {
    // True only between a scheduleJobInt for the device and the next cancelJob.
    return m_Device2Job.containsKey(devId);
  }

  private DeviceInformation getDeviceInformation(int devId)
  {
    return m_DeviceManager.getDevice(devId);
  }

  public void deviceListReady()
  {
  }

  public void devicesAdded(Set<DeviceInformation> addedList)
  {
    for (DeviceInformation devInfo : addedList)
    {
      // Weak listeners let the device drop the registration once this DeviceConfig's listener is
      // garbage collected.
      devInfo.addPropertyChangeListener("AutoSyncTimePlan", WeakListeners.propertyChange(m_PropChgLstnr, devInfo));
      devInfo.addPropertyChangeListener("ServerID", WeakListeners.propertyChange(m_PropChgLstnr, devInfo));
      devInfo.addPropertyChangeListener("Deleted", WeakListeners.propertyChange(m_PropChgLstnr, devInfo));

      // Emulate a property event so the device gets properly setup!
      m_PropChgLstnr.propertyChange(new PropertyChangeEvent(devInfo, "AutoSyncTimePlan", null, devInfo.getAutoSync()));
      // The first replayed event already records the device's State. This call and the next one
      // therefore find an equal State and do nothing.
      m_PropChgLstnr.propertyChange(new PropertyChangeEvent(devInfo, "ServerID", null, devInfo.getServerID()));
      m_PropChgLstnr.propertyChange(new PropertyChangeEvent(devInfo, "Deleted", null, devInfo.isDeleted()));
    }
  }

  public void devicesChanged(Set<DeviceInformation> changedList)
  {
    // We do nothing here - handled by propertychangelisteners
  }

  public void devicesDeleted(Set<DeviceInformation> deletedList)
  {
    // We do nothing here - handled by propertychangelisteners
  }

  @Override
  public void setAndSaveNewTimeplan(String timeplan, List<DeviceInformation> deviceSet) throws StorageException
  {
    // Only sets the timeplan on each device; this method schedules nothing itself, and an empty
    // list changes nothing.
    deviceSet.stream().forEach(devInfo -> devInfo.setAutoSync(timeplan));
  }

  @Override
  public void setAndSaveSchedules(String schedule, List<DeviceInformation> devInfos) throws StorageException
  {
    setAndSaveNewTimeplan(schedule, devInfos);
  }

  private void checkDeviceInt(DeviceInformation devInfo)
  {
    // Null on a device's first check, which always leads to a start attempt.
    State oldState = m_Device2KnownState.get(devInfo.getDeviceId());
    String schedule = devInfo.getAutoSync();
    boolean hasAvailableTimeplan = schedule != null;
    // Active only when a timeplan exists and auto sync is enabled. Toggling setEnabled therefore
    // changes the State of devices that have a timeplan, which triggers a cancel or a start.
    State newState = State.fromDevInfo(devInfo, hasAvailableTimeplan && m_Enabled);
    boolean tryToStart = true;
    if (oldState != null)
    {
      // An equal state keeps the current job, if any, untouched.
      if (newState.equals(oldState))
      {
        tryToStart = false;
      }
      else
      if (m_Device2Job.containsKey(devInfo.getDeviceId()))
      {
        // Any change drops the old job before a new one may start, e.g. a timeplan changed from A
        // to B cancels the A job and schedules B.
        cancelJob(devInfo.getDeviceId());
      }
    }

    // Stored even when no job starts, so a later event with the same values is ignored.
    m_Device2KnownState.put(devInfo.getDeviceId(), newState);

    if (!tryToStart)
    {
      return;
    }

    boolean startNew = true;

    {
      // A job starts only when auto sync is enabled, the device is not deleted, belongs to this
      // server and has a non-empty timeplan; an empty string counts as no timeplan.
      startNew &= m_Enabled;
      startNew &= !devInfo.isDeleted();
      startNew &= devInfo.getServerID() == m_ServerID;
      startNew &= devInfo.getAutoSync() != null && !devInfo.getAutoSync().isEmpty();
      startNew &= hasAvailableTimeplan;


      // Example: enabled, server id 3 equal to m_ServerID, not deleted and timeplan "X" gives a
      // job. The same device with timeplan "" gets none.
      if (startNew)
      {
        scheduleJobInt(devInfo, schedule, () -> true);
      }
    }
  }
}
