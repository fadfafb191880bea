/*
 * Starts an asynchronous sync of one device through the project's IDeviceSyncService and, when it
 * completes, records the outcome in the JobError taken from the job data map. A failure raises a
 * message naming the device, and a success resets the error. When the error count is 1 or 2, a
 * retry of the same container is scheduled five or fifteen minutes later. A null future raises the
 * DeviceHasNoMemory message and schedules no retry. The data map must hold the device, the project
 * and "JOB.ERROR_OBJECT".
 */
package de.telranix.scheduling.autosync.jobs;

import de.telranix.pasw.database.DeviceInformation;
import de.telranix.pasw.database.IDeviceSyncService;
import de.telranix.pasw.device.core.storage.api.storage.DownloadInProgressException;
import de.telranix.pasw.project.api.IProject;
import de.telranix.pasw.scheduling.JobError;
import de.telranix.pasw.scheduling.tools.ResourceTool;
import de.telranix.pasw.tm.core.api.ITimeManagement;
import de.telranix.pasw.tm.core.api.scheduling.IContainer;
import de.telranix.pasw.tm.core.api.scheduling.IGridVisJob;
import de.telranix.pasw.tm.core.api.scheduling.ISchedulingProvider;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * job that performs the autosyncing for a single device.
 */
public class AutoSyncJob implements IGridVisJob
{
  /**
   * Five minutes in milliseconds: 1000*60*5 = 300000; the long literal keeps the product in long
   * arithmetic.
   */
  public static final long DELAY_FIRST_RETRY = 1000L*60*5;
  public static final long DELAY_SECOND_RETRY = 1000L*60*15;
  /**
   * The first placeholder takes the message and the second the device display name, giving for
   * example "msg[Device1]".
   */
  public static final String DEVICE_ERROR_MSG = "%s[%s]";
  private static final Logger LOG = Logger.getLogger(AutoSyncJob.class.getName());
  public static final String AUTO_SYNC_JOB_PROJECT = "AutoSyncJob.Project";
  public static final String AUTO_SYNC_JOB_DEVICE = "AutoSyncJob.Device";

  @Override
  public void execute(Map<String, Object> dataMap, IContainer container)
  {
    final DeviceInformation deviceInfo = (DeviceInformation) dataMap.get(AUTO_SYNC_JOB_DEVICE);
    final IProject project = (IProject) dataMap.get(AUTO_SYNC_JOB_PROJECT);
    final IDeviceSyncService dsService = project.getLookup().lookup(IDeviceSyncService.class);

    // A null result means there is nothing to wait for and leads to the else branch below.
    CompletableFuture<Boolean> future = dsService.addDevice(deviceInfo);
    final JobError jobError = (JobError) dataMap.get("JOB.ERROR_OBJECT");

    if (future != null)
    {
      future.whenComplete((result, throwable) ->
      {
        if (throwable != null)
        {
          // Takes the cause two levels down, so it expects the failure to arrive wrapped twice; a
          // throwable without a cause has none.
          Throwable cause = throwable.getCause() == null ? null : throwable.getCause().getCause();
          if (cause instanceof DownloadInProgressException)
          {
            String resource = ResourceTool.getResource("DownloadAction.DownloadInProgress");
            String message = String.format(DEVICE_ERROR_MSG, resource, deviceInfo.getDisplayName());
            jobError.raiseError(message);
            LOG.log(Level.SEVERE, message, cause);
          }
          else
          {
            // The message shows the unwrapped cause when there is one, while the log below records
            // the outer throwable.
            Throwable ex = cause == null ? throwable : cause;
            String resource = ResourceTool.getResource("DownloadAction.ErrorDownloading") + " ";
            String message = String.format(DEVICE_ERROR_MSG, resource + ex.getLocalizedMessage(), deviceInfo.getDisplayName());
            jobError.raiseError(message);
            LOG.log(Level.SEVERE, message, throwable);
          }
        }
        else
        {
          // A successful sync clears the error state before the retry check below.
          jobError.reset();
        }
        final int errorCount = jobError.getErrorCount();
        // Only counts 1 and 2 schedule a retry: count 1 starts it 5 minutes from now, count 2
        // starts it 15 minutes from now, and higher counts schedule nothing.
        if (errorCount == 1 || errorCount == 2)
        {
          ITimeManagement tm = project.getLookup().lookup(ITimeManagement.class);
          // A missing provider throws inside the completion callback, so the device-change
          // notification below is skipped.
          ISchedulingProvider prov = tm.lookup(ISchedulingProvider.class).orElseThrow(() -> new IllegalStateException("ISchedulingProvider MISSING in Lookup"));
          Date startDate = new Date(System.currentTimeMillis() + (errorCount == 1 ? DELAY_FIRST_RETRY : DELAY_SECOND_RETRY));
          prov.scheduleRetry("Retry" + errorCount, container, startDate);
        }
        // This runs after both success and failure so that listeners see the device's updated
        // state.
        deviceInfo.fireExternalPropChg();
      });
    }
    else
    {
      String resource = ResourceTool.getResource("DownloadAction.DeviceHasNoMemory");
      String message = String.format(DEVICE_ERROR_MSG, resource, deviceInfo.getDisplayName());
      jobError.raiseError(message);
      // This path schedules no retry and logs at WARNING rather than SEVERE.
      LOG.log(Level.WARNING, message);
    }
  }
}
