// Stand-in for the host program: a measuring device as the host keeps it; its setters fire the events the module listens to.
package de.telranix.pasw.database;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class DeviceInformation
{
  private final PropertyChangeSupport m_Support = new PropertyChangeSupport(this);
  private final int m_DeviceId;
  private final String m_DisplayName;
  private String m_AutoSync;
  private int m_ServerID;
  private boolean m_Deleted;

  public DeviceInformation(int deviceId, String displayName, int serverID, String autoSync)
  {
    m_DeviceId = deviceId;
    m_DisplayName = displayName;
    m_ServerID = serverID;
    m_AutoSync = autoSync;
  }

  public int getDeviceId()
  {
    return m_DeviceId;
  }

  public String getDisplayName()
  {
    return m_DisplayName;
  }

  public String getAutoSync()
  {
    return m_AutoSync;
  }

  public void setAutoSync(String autoSync)
  {
    String old = m_AutoSync;
    m_AutoSync = autoSync;
    m_Support.firePropertyChange("AutoSyncTimePlan", old, autoSync);
  }

  public int getServerID()
  {
    return m_ServerID;
  }

  public void setServerID(int serverID)
  {
    int old = m_ServerID;
    m_ServerID = serverID;
    m_Support.firePropertyChange("ServerID", old, serverID);
  }

  public boolean isDeleted()
  {
    return m_Deleted;
  }

  public void setDeleted(boolean deleted)
  {
    boolean old = m_Deleted;
    m_Deleted = deleted;
    m_Support.firePropertyChange("Deleted", old, deleted);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
  {
    m_Support.addPropertyChangeListener(propertyName, listener);
  }

  /**
   * Tells listeners that the device changed outside this program, e.g. after a sync.
   */
  public void fireExternalPropChg()
  {
    m_Support.firePropertyChange("External", null, this);
  }
}
