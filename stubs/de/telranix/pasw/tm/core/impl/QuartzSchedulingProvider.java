// Stand-in for the host program: the scheduling provider, handing the scheduling to Quartz. A
// timeplan is a Quartz cron expression; each unique job name has one job, rebuilt on each build.
package de.telranix.pasw.tm.core.impl;

import de.telranix.pasw.scheduling.JobError;
import de.telranix.pasw.tm.core.api.scheduling.IContainer;
import de.telranix.pasw.tm.core.api.scheduling.IGridVisJob;
import de.telranix.pasw.tm.core.api.scheduling.IGridVisJobInfo;
import de.telranix.pasw.tm.core.api.scheduling.ISchedulingProvider;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzSchedulingProvider implements ISchedulingProvider
{
  private static final String JOB_CLASS = "JobClass";
  private static final String PARAMETERS = "Parameters";

  private interface SchedulerCall<T>
  {
    T call() throws SchedulerException;
  }

  /**
   * Runs the job class with the very parameter map it was scheduled with; it is its own container,
   * so a retry fires the same job.
   */
  public static class QuartzJob implements Job, IContainer
  {
    private JobKey m_JobKey;

    @Override
    @SuppressWarnings("unchecked")
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
      m_JobKey = context.getJobDetail().getKey();
      JobDataMap data = context.getJobDetail().getJobDataMap();
      try
      {
        IGridVisJob job = ((Class<? extends IGridVisJob>)data.get(JOB_CLASS)).getDeclaredConstructor().newInstance();
        job.execute((Map<String, Object>)data.get(PARAMETERS), this);
      }
      catch (ReflectiveOperationException ex)
      {
        throw new JobExecutionException(ex);
      }
    }
  }

  private class ScheduleBuilder implements IScheduleBuilder
  {
    private BooleanSupplier m_EnableFunction = () -> true;
    private String m_JobName;
    private String m_Timeplan;
    private Class<? extends IGridVisJob> m_JobClass;
    private Map<String, Object> m_Parameters;

    @Override
    public IScheduleBuilder withEnableFuntion(BooleanSupplier enableFunction)
    {
      m_EnableFunction = enableFunction;
      return this;
    }

    @Override
    public IScheduleBuilder withUniqueJobName(String jobName)
    {
      m_JobName = jobName;
      return this;
    }

    @Override
    public IScheduleBuilder withTimeplan(String timeplan)
    {
      m_Timeplan = timeplan;
      return this;
    }

    @Override
    public IScheduleBuilder withJobClass(Class<? extends IGridVisJob> jobClass)
    {
      m_JobClass = jobClass;
      return this;
    }

    @Override
    public IScheduleBuilder withParameterMap(Map<String, Object> parameters)
    {
      m_Parameters = parameters;
      return this;
    }

    /**
     * Replaces the job of this name; a null timeplan or a false enable function leaves none.
     */
    @Override
    public IGridVisJobInfo build()
    {
      JobKey jobKey = JobKey.jobKey(m_JobName);
      call(() -> m_Scheduler.deleteJob(jobKey));
      if (m_Timeplan != null && m_EnableFunction.getAsBoolean())
      {
        JobDataMap data = new JobDataMap();
        data.put(JOB_CLASS, m_JobClass);
        data.put(PARAMETERS, m_Parameters);
        call(() -> m_Scheduler.scheduleJob(
            JobBuilder.newJob(QuartzJob.class).withIdentity(jobKey).usingJobData(data).storeDurably().build(),
            TriggerBuilder.newTrigger().withIdentity(m_JobName).withSchedule(CronScheduleBuilder.cronSchedule(m_Timeplan)).build()));
      }
      return new JobInfo(m_JobName, (JobError)m_Parameters.get("JOB.ERROR_OBJECT"));
    }
  }

  private class JobInfo implements IGridVisJobInfo
  {
    private final String m_JobName;
    private final JobError m_JobError;

    JobInfo(String jobName, JobError jobError)
    {
      m_JobName = jobName;
      m_JobError = jobError;
    }

    private Optional<Trigger> getTrigger()
    {
      return Optional.ofNullable(call(() -> m_Scheduler.getTrigger(TriggerKey.triggerKey(m_JobName))));
    }

    @Override
    public Optional<Date> getNextTriggerTime()
    {
      return getTrigger().map(Trigger::getNextFireTime);
    }

    @Override
    public Optional<Date> getLastTriggerTime()
    {
      return getTrigger().map(Trigger::getPreviousFireTime);
    }

    @Override
    public Optional<String> getLastError()
    {
      return Optional.ofNullable(m_JobError.getLastError());
    }
  }

  private final Scheduler m_Scheduler;

  public QuartzSchedulingProvider()
  {
    Properties config = new Properties();
    config.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "AutoSync-" + System.identityHashCode(this));
    config.setProperty("org.quartz.threadPool.threadCount", "2");
    m_Scheduler = call(() -> new StdSchedulerFactory(config).getScheduler());
    call(() ->
    {
      m_Scheduler.start();
      return null;
    });
  }

  private static <T> T call(SchedulerCall<T> schedulerCall)
  {
    try
    {
      return schedulerCall.call();
    }
    catch (SchedulerException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public IScheduleBuilder createSchedule()
  {
    return new ScheduleBuilder();
  }

  @Override
  public void scheduleRetry(String name, IContainer container, Date startDate)
  {
    JobKey jobKey = ((QuartzJob)container).m_JobKey;
    TriggerKey triggerKey = TriggerKey.triggerKey(name, jobKey.getName());
    call(() -> m_Scheduler.unscheduleJob(triggerKey));
    call(() -> m_Scheduler.scheduleJob(TriggerBuilder.newTrigger().withIdentity(triggerKey).forJob(jobKey).startAt(startDate).build()));
  }

  public void shutdown()
  {
    call(() ->
    {
      m_Scheduler.shutdown();
      return null;
    });
  }
}
