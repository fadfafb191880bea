// Stand-in for the host program: schedules jobs by timeplan.
package de.telranix.pasw.tm.core.api.scheduling;

import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

public interface ISchedulingProvider
{
  interface IScheduleBuilder
  {
    IScheduleBuilder withEnableFuntion(BooleanSupplier enableFunction);

    IScheduleBuilder withUniqueJobName(String jobName);

    IScheduleBuilder withTimeplan(String timeplan);

    IScheduleBuilder withJobClass(Class<? extends IGridVisJob> jobClass);

    IScheduleBuilder withParameterMap(Map<String, Object> parameters);

    IGridVisJobInfo build();
  }

  IScheduleBuilder createSchedule();

  /**
   * Runs the job of the container once more at the given date.
   */
  void scheduleRetry(String name, IContainer container, Date startDate);
}
