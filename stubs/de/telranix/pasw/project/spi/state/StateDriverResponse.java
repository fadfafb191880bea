// Stand-in for the host program: what a state driver answers.
package de.telranix.pasw.project.spi.state;

public class StateDriverResponse
{
  private final StateDriverStatus m_Status;

  private StateDriverResponse(StateDriverStatus status)
  {
    m_Status = status;
  }

  public static class Builder
  {
    private final StateDriverStatus m_Status;

    public Builder(StateDriverStatus status)
    {
      m_Status = status;
    }

    public StateDriverResponse build()
    {
      return new StateDriverResponse(m_Status);
    }
  }
}
