// Stand-in for the host program: counts a job's errors in a row and keeps the last message.
package de.telranix.pasw.scheduling;

public class JobError
{
  private int m_ErrorCount;
  private String m_LastError;

  public synchronized void raiseError(String message)
  {
    m_ErrorCount++;
    m_LastError = message;
  }

  public synchronized void reset()
  {
    m_ErrorCount = 0;
    m_LastError = null;
  }

  public synchronized int getErrorCount()
  {
    return m_ErrorCount;
  }

  public synchronized String getLastError()
  {
    return m_LastError;
  }
}
