package de.telranix.scheduling.autosync.jobs;

import de.telranix.pasw.database.DeviceInformation;
import de.telranix.pasw.database.IDeviceSyncService;
import de.telranix.pasw.device.core.storage.api.storage.DownloadInProgressException;
import de.telranix.pasw.project.api.IProject;
import de.telranix.pasw.scheduling.JobError;
import de.telranix.pasw.tm.core.api.scheduling.IContainer;
import de.telranix.pasw.tm.core.api.scheduling.ISchedulingProvider;
import de.telranix.pasw.tm.core.impl.TimeManagement;
import de.telranix.scheduling.autosync.DeviceConfig;
import de.telranix.scheduling.autosync.example.AutoSyncHost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The test serves as its own scheduling provider and project, so the job runs directly and retries
 * are only recorded.
 */
public class AutoSyncJobTest implements ISchedulingProvider, IProject
{
  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();
  private final DeviceInformation m_Device = new DeviceInformation(7, "Meter-A", 1, null);
  private final JobError m_JobError = new JobError();
  private final List<String> m_Retries = new ArrayList<>();
  private CompletableFuture<Boolean> m_Result;
  private int m_ExternalChanges;

  @Override
  public IScheduleBuilder createSchedule()
  {
    // Any call fails the test; only scheduleRetry is expected.
    throw new UnsupportedOperationException();
  }

  @Override
  public void scheduleRetry(String name, IContainer container, Date startDate)
  {
    // Records the name with the whole minutes from now. A start about 5 minutes ahead gives
    // "Retry1@5", even after a few milliseconds have passed.
    m_Retries.add(name + "@" + Math.round((startDate.getTime() - System.currentTimeMillis()) / 60000.0));
  }

  @Override
  public FileObject getProjectDirectory()
  {
    return null;
  }

  @Override
  public Lookup getLookup()
  {
    // A new lookup on each call. The sync service answers with whatever sync last stored, and the
    // time management hands out this test as its provider.
    return Lookups.fixed((IDeviceSyncService)device -> m_Result, new TimeManagement(this));
  }

  private String sync(CompletableFuture<Boolean> result)
  {
    m_Result = result;
    // The container is null because scheduleRetry here ignores it. The same JobError collects the
    // errors of every run.
    new AutoSyncJob().execute(Map.of(AutoSyncJob.AUTO_SYNC_JOB_PROJECT, this, AutoSyncJob.AUTO_SYNC_JOB_DEVICE, m_Device,
        "JOB.ERROR_OBJECT", m_JobError), null);
    return m_JobError.getLastError();
  }

  private static <T> T waitFor(Supplier<T> value) throws InterruptedException
  {
    // Polls up to 100 times at 100 ms, about ten seconds, and gives null if nothing has appeared.
    for (int i = 0; i < 100 && value.get() == null; i++)
    {
      Thread.sleep(100);
    }
    return value.get();
  }

  @Test
  public void schedulerRunsTheJobFromTheDevicesTimeplan() throws Exception
  {
    AutoSyncHost host = new AutoSyncHost(new File(m_Folder.getRoot(), "autosync.properties"));
    try
    {
      DeviceConfig config = host.getLookup().lookup(DeviceConfig.class);
      // Fires every second.
      host.addDevice(7, "Meter-A", 1, "* * * * * ?");
      assertNotNull(waitFor(() -> config.getLastSync(7)));
      assertNull(config.getLastError(7));
      host.setOffline(7, true);
      assertEquals("Error downloading: Meter-A is offline[Meter-A]", waitFor(() -> config.getLastError(7)));
    }
    finally
    {
      host.close();
    }
  }

  @Test
  public void failuresAreReportedAndRetriedTwice()
  {
    m_Device.addPropertyChangeListener("External", event -> m_ExternalChanges++);
    CompletableFuture<Boolean> offline = CompletableFuture.failedFuture(new IOException("offline"));
    assertEquals("Error downloading: offline[Meter-A]", sync(offline));
    // The DownloadInProgressException is found two causes deep.
    assertEquals("Download in progress[Meter-A]", sync(CompletableFuture.failedFuture(
        new RuntimeException(new RuntimeException(new DownloadInProgressException())))));
    sync(offline);
    // Three failures in a row record only two retries, at 5 and 15 minutes.
    assertEquals(List.of("Retry1@5", "Retry2@15"), m_Retries);
    assertNull(sync(CompletableFuture.completedFuture(true)));
    sync(offline);
    // The success in between starts the count again, so the next failure gets Retry1.
    assertEquals(List.of("Retry1@5", "Retry2@15", "Retry1@5"), m_Retries);
    // One "External" change for each of the five runs, whether it failed or not.
    assertEquals(5, m_ExternalChanges);
  }

  @Test
  public void deviceWithoutMemoryIsReportedWithoutRetry()
  {
    // A null future means the device has no memory, and this is reported without any retry.
    assertEquals("Device has no memory[Meter-A]", sync(null));
    assertEquals(List.of(), m_Retries);
  }
}
