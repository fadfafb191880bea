package de.telranix.scheduling.autosync.example;

import de.telranix.pasw.database.DeviceInformation;
import de.telranix.pasw.database.IDBDeviceManager;
import de.telranix.pasw.database.IDeviceListChangeHook;
import de.telranix.pasw.database.IDeviceSyncService;
import de.telranix.pasw.database.server.ServerData;
import de.telranix.pasw.device.core.api.storage.StorageException;
import de.telranix.pasw.project.api.IProject;
import de.telranix.pasw.project.base.state.DatabaseProjectState;
import de.telranix.pasw.project.spi.state.IStateDriver;
import de.telranix.pasw.tm.core.impl.QuartzSchedulingProvider;
import de.telranix.pasw.tm.core.impl.TimeManagement;
import de.telranix.pasw.tools.PropertiesWrapper;
import de.telranix.scheduling.autosync.DeviceConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.netbeans.spi.project.support.LookupProviderSupport;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * The host's part for the AutoSync module: a project of type "de-telranix-pasw-project" with its
 * device manager, this server's data (ID 1), its settings file, the time management and a
 * device-sync stand-in, driven by typed commands.
 */
public class AutoSyncHost implements IProject, IDBDeviceManager
{
  /**
   * Sorted by ID, so the status lists devices in ascending ID order.
   */
  private final Map<Integer, DeviceInformation> m_Devices = new TreeMap<>();
  /**
   * A concurrent set, because the scheduled job may call sync on a scheduler thread while commands
   * change this set.
   */
  private final Set<Integer> m_Offline = ConcurrentHashMap.newKeySet();
  private final QuartzSchedulingProvider m_SchedulingProvider = new QuartzSchedulingProvider();
  /**
   * The project directory lives in memory only; nothing is written there on disk.
   */
  private final FileObject m_Directory = FileUtil.createMemoryFileSystem().getRoot();
  private final Lookup m_Lookup;

  /**
   * Opens the project on the given settings file and drives it through the loading state.
   */
  public AutoSyncHost(File settingsFile) throws ConfigurationException
  {
    PropertiesConfiguration settings = new PropertiesConfiguration(settingsFile);
    // Each change made through the settings, such as the enable flag, is written to the file at
    // once.
    settings.setAutoSave(true);
    // The fixed objects are merged with whatever is registered under this path for the project
    // type. DeviceConfig must come from the registered part, because the fixed part holds none.
    // This server's ID is 1, so only devices with server ID 1 count as local.
    m_Lookup = LookupProviderSupport.createCompositeLookup(Lookups.fixed(this, (ServerData)() -> 1,
        (PropertiesWrapper)() -> settings, new TimeManagement(m_SchedulingProvider), (IDeviceSyncService)this::sync),
        "Projects/de-telranix-pasw-project/Lookup");
    // This must run after m_Lookup is assigned, because the drivers receive this project and read
    // its lookup. Loading is where the stored enable flag is read.
    for (IStateDriver driver : Lookup.getDefault().lookupAll(IStateDriver.class))
    {
      if (driver.getSourceState() == DatabaseProjectState.LoadingSubsystemsOnce)
      {
        driver.driveState(this);
      }
    }
  }

  @Override
  public FileObject getProjectDirectory()
  {
    return m_Directory;
  }

  @Override
  public Lookup getLookup()
  {
    return m_Lookup;
  }

  @Override
  public Collection<DeviceInformation> getDevices()
  {
    // A live view that still holds devices flagged as deleted.
    return m_Devices.values();
  }

  @Override
  public DeviceInformation getDevice(int deviceId)
  {
    // Null for an unknown ID.
    return m_Devices.get(deviceId);
  }

  /**
   * The measuring device's answer: the download succeeds unless the device is set offline.
   */
  private CompletableFuture<Boolean> sync(DeviceInformation device)
  {
    // Never answers null, so the "no memory" case cannot arise from this host.
    if (m_Offline.contains(device.getDeviceId()))
    {
      return CompletableFuture.failedFuture(new IOException(device.getDisplayName() + " is offline"));
    }
    return CompletableFuture.completedFuture(true);
  }

  /**
   * An existing device with the same ID is replaced without any delete notice. The hooks run after
   * the put, so getDevice already finds the new device.
   */
  public DeviceInformation addDevice(int deviceId, String displayName, int serverID, String timeplan)
  {
    DeviceInformation device = new DeviceInformation(deviceId, displayName, serverID, timeplan);
    m_Devices.put(deviceId, device);
    m_Lookup.lookupAll(IDeviceListChangeHook.class).forEach(hook -> hook.devicesAdded(Set.of(device)));
    return device;
  }

  /**
   * The device stays in the map and is only flagged. setDeleted fires "Deleted" before the hooks
   * hear of it. An unknown ID gives a NullPointerException.
   */
  public void deleteDevice(int deviceId)
  {
    DeviceInformation device = m_Devices.get(deviceId);
    device.setDeleted(true);
    m_Lookup.lookupAll(IDeviceListChangeHook.class).forEach(hook -> hook.devicesDeleted(Set.of(device)));
  }

  public void setOffline(int deviceId, boolean offline)
  {
    if (offline)
    {
      m_Offline.add(deviceId);
    }
    else
    {
      m_Offline.remove(deviceId);
    }
  }

  public void close()
  {
    // This stops the scheduler's threads; without it, scheduled jobs keep firing.
    m_SchedulingProvider.shutdown();
  }

  /**
   * Runs one typed command and answers with the status of all devices.
   */
  public String command(String line) throws StorageException, InterruptedException
  {
    // Missing words throw ArrayIndexOutOfBoundsException and bad numbers throw
    // NumberFormatException; main reports both.
    String[] words = line.trim().split("\\s+");
    DeviceConfig config = m_Lookup.lookup(DeviceConfig.class);
    switch (words[0])
    {
      case "add":
        // The form is "add <id> <name> <server> [timeplan]". The timeplan is the rest of the line,
        // so it may hold spaces: "add 7 Meter-A 1 0 0 12 * * ?" gives "0 0 12 * * ?". The name
        // cannot hold spaces.
        addDevice(Integer.parseInt(words[1]), words[2], Integer.parseInt(words[3]), rest(words, 4));
        break;
      case "plan":
        // The form is "plan <id,id,...> [timeplan]". Without a timeplan, null is passed. An
        // unknown ID puts null into the list.
        config.setAndSaveSchedules(rest(words, 2), Arrays.stream(words[1].split(","))
            .map(id -> getDevice(Integer.parseInt(id))).collect(Collectors.toList()));
        break;
      case "server":
        getDevice(Integer.parseInt(words[1])).setServerID(Integer.parseInt(words[2]));
        break;
      case "delete":
        deleteDevice(Integer.parseInt(words[1]));
        break;
      case "offline":
        // Anything but "true" in any case means false.
        setOffline(Integer.parseInt(words[1]), Boolean.parseBoolean(words[2]));
        break;
      case "enable":
        config.setEnabled(Boolean.parseBoolean(words[1]));
        break;
      case "wait":
        // The time is given in seconds; meanwhile the scheduler keeps firing on its own threads.
        Thread.sleep(Long.parseLong(words[1]) * 1000);
        break;
      case "status":
        break;
      default:
        return "unknown command: " + words[0];
    }
    StringBuilder status = new StringBuilder("enabled and licensed: " + config.isEnabled());
    for (DeviceInformation device : getDevices())
    {
      int id = device.getDeviceId();
      status.append(String.format("%n%d %s server=%d deleted=%s schedule=%s active=%s next=%s last=%s error=%s", id,
          device.getDisplayName(), device.getServerID(), device.isDeleted(), config.getSchedule(id),
          config.hasActiveDevice(id), config.getNextSync(id), config.getLastSync(id), config.getLastError(id)));
    }
    return status.toString();
  }

  private static String rest(String[] words, int from)
  {
    // Null when no words follow the index. Tokens are joined with single spaces: words "plan",
    // "7", "0", "0" from index 2 give "0 0".
    return words.length > from ? String.join(" ", Arrays.copyOfRange(words, from, words.length)) : null;
  }

  public static void main(String[] args) throws Exception
  {
    AutoSyncHost host = new AutoSyncHost(new File(args.length > 0 ? args[0] : "autosync.properties"));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Stops at end of input or at "quit", ignoring surrounding whitespace.
    for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine())
    {
      try
      {
        // A blank line is answered with an empty line and runs no command.
        System.out.println(line.isBlank() ? "" : host.command(line));
      }
      catch (RuntimeException | StorageException ex)
      {
        System.out.println("error: " + ex);
      }
    }
    host.close();
  }
}
