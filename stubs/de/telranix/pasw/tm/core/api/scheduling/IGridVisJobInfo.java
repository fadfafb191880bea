// Stand-in for the host program: what the scheduler knows of a job.
package de.telranix.pasw.tm.core.api.scheduling;

import java.util.Date;
import java.util.Optional;

public interface IGridVisJobInfo
{
  Optional<Date> getNextTriggerTime();

  Optional<Date> getLastTriggerTime();

  Optional<String> getLastError();
}
