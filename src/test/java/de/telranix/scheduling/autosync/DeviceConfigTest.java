package de.telranix.scheduling.autosync;

import de.telranix.pasw.database.DeviceInformation;
import de.telranix.scheduling.autosync.example.AutoSyncHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeviceConfigTest
{
  /**
   * A Quartz cron expression for midnight on January 1, 2099. It never fires during a test, yet it
   * gives a known next-fire date.
   */
  private static final String PLAN = "0 0 0 1 1 ? 2099";

  @Rule
  public TemporaryFolder m_Folder = new TemporaryFolder();
  private File m_Settings;
  private AutoSyncHost m_Host;
  private DeviceConfig m_Config;

  @Before
  public void setUp()
  {
    m_Settings = new File(m_Folder.getRoot(), "autosync.properties");
  }

  /**
   * Every test must call open(); otherwise m_Host is null here.
   */
  @After
  public void tearDown()
  {
    m_Host.close();
  }

  private void open() throws Exception
  {
    m_Host = new AutoSyncHost(m_Settings);
    m_Config = m_Host.getLookup().lookup(DeviceConfig.class);
  }

  @Test
  public void projectLoadReadsTheStoredEnableFlag() throws Exception
  {
    // Written before open, so that loading reads false.
    Files.writeString(m_Settings.toPath(), "AutoSync.Enabled=false\n");
    open();
    m_Host.addDevice(7, "Meter-A", 1, PLAN);
    assertFalse(m_Config.hasActiveDevice(7));
  }

  @Test
  public void addedDevicesGetAJobOnlyOnThisServerWithATimeplan() throws Exception
  {
    open();
    m_Host.addDevice(7, "Meter-A", 1, PLAN);
    m_Host.addDevice(8, "Meter-B", 2, PLAN);
    m_Host.addDevice(9, "Meter-C", 1, null);
    m_Host.addDevice(10, "Meter-D", 1, "");
    assertTrue(m_Config.hasActiveDevice(7));
    assertFalse(m_Config.hasActiveDevice(8));
    assertFalse(m_Config.hasActiveDevice(9));
    assertFalse(m_Config.hasActiveDevice(10));
  }

  @Test
  public void deviceChangesRecheckTheDevice() throws Exception
  {
    open();
    DeviceInformation device = m_Host.addDevice(7, "Meter-A", 1, PLAN);
    device.setServerID(2);
    assertFalse(m_Config.hasActiveDevice(7));
    device.setServerID(1);
    assertTrue(m_Config.hasActiveDevice(7));
    device.setAutoSync("");
    assertFalse(m_Config.hasActiveDevice(7));
    device.setAutoSync(PLAN);
    assertTrue(m_Config.hasActiveDevice(7));
    device.setDeleted(true);
    assertFalse(m_Config.hasActiveDevice(7));
  }

  @Test
  public void schedulesSetOneTimeplanOnSeveralDevices() throws Exception
  {
    open();
    DeviceInformation first = m_Host.addDevice(7, "Meter-A", 1, null);
    DeviceInformation second = m_Host.addDevice(8, "Meter-B", 1, null);
    m_Config.setAndSaveSchedules(PLAN, List.of(first, second));
    assertEquals(PLAN, m_Config.getSchedule(8));
    assertTrue(m_Config.hasActiveDevice(7));
    assertTrue(m_Config.hasActiveDevice(8));
  }

  @Test
  public void enableFlagIsSavedAndLicenceStaysInForce() throws Exception
  {
    open();
    m_Host.addDevice(7, "Meter-A", 1, PLAN);
    m_Config.setEnabled(false);
    // A fresh read of the file shows that autosave has written the flag.
    assertEquals("false", new PropertiesConfiguration(m_Settings).getString("AutoSync.Enabled"));
    assertFalse(m_Config.hasActiveDevice(7));
    m_Config.setEnabled(true);
    assertTrue(m_Config.hasActiveDevice(7));
    assertEquals("true", new PropertiesConfiguration(m_Settings).getString("AutoSync.Enabled"));
    // With a licence that refuses every edition, isEnabled stays false, although the saved flag is
    // true and the device still has its job.
    assertFalse(m_Config.isEnabled());
  }

  @Test
  public void statusAnswersFromTheScheduler() throws Exception
  {
    open();
    m_Host.addDevice(7, "Meter-A", 1, PLAN);
    m_Host.addDevice(9, "Meter-C", 1, null);
    // Both Quartz and GregorianCalendar use the default time zone, so the dates match.
    assertEquals(new GregorianCalendar(2099, Calendar.JANUARY, 1).getTime(), m_Config.getNextSync(7));
    assertNull(m_Config.getLastSync(7));
    assertNull(m_Config.getLastError(7));
    // A device without a timeplan has no trigger, so there is no next date.
    assertNull(m_Config.getNextSync(9));
  }
}
