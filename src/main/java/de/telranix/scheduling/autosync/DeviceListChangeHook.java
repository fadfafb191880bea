/*
 * Forwards each device list notification from the device manager to the project's DeviceConfig.
 * One hook instance is kept per project through a per-project helper.
 */
package de.telranix.scheduling.autosync;

import de.telranix.pasw.database.DeviceInformation;
import de.telranix.pasw.database.IDeviceListChangeHook;
import de.telranix.pasw.tools.One2OneInstanceHelper;

import java.util.Set;
import java.util.concurrent.Callable;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectServiceProvider;

/**
 * This Hook gets called by the DeviceManager whenever a Change to the
 * Devicelist is detected.
 *
 */
public class DeviceListChangeHook implements IDeviceListChangeHook {

    private final static One2OneInstanceHelper<Project, IDeviceListChangeHook> HELPER = new One2OneInstanceHelper<>();
    private final Project m_Project;

    private DeviceListChangeHook(Project project) {
        this.m_Project = project;
    }

    @ProjectServiceProvider(service = IDeviceListChangeHook.class, projectType = "de-telranix-pasw-project")
    public static IDeviceListChangeHook oneInstancePerProject(final Project project) {
        return HELPER.get(project, new Callable<IDeviceListChangeHook>() {
            @Override
            public IDeviceListChangeHook call() throws Exception {
                return new DeviceListChangeHook(project);
            }
        });
    }

    @Override
    public void deviceListReady() {
        // Finds the Project in this project's own lookup, then DeviceConfig in that project's
        // lookup. If either lookup returns null, the call throws a NullPointerException. The other
        // three methods repeat this lookup on every call rather than caching it.
        DeviceConfig config = m_Project.getLookup().lookup(Project.class).getLookup().lookup(DeviceConfig.class);
        config.deviceListReady();
    }

    @Override
    public void devicesAdded(Set<DeviceInformation> addedList) {
        DeviceConfig config = m_Project.getLookup().lookup(Project.class).getLookup().lookup(DeviceConfig.class);
        config.devicesAdded(addedList);
    }

    @Override
    public void devicesChanged(Set<DeviceInformation> changedList) {
        DeviceConfig config = m_Project.getLookup().lookup(Project.class).getLookup().lookup(DeviceConfig.class);
        // DeviceConfig ignores the changed and deleted lists; device changes reach it through its
        // property listeners instead.
        config.devicesChanged(changedList);
    }

    @Override
    public void devicesDeleted(Set<DeviceInformation> deletedList) {
        DeviceConfig config = m_Project.getLookup().lookup(Project.class).getLookup().lookup(DeviceConfig.class);
        config.devicesDeleted(deletedList);
    }
}
