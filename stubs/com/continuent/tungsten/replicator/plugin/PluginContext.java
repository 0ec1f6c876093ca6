// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.plugin;

/**
 * What the host hands a plug-in when it configures, prepares and releases it.
 */
public class PluginContext {
    private final String serviceName;

    public PluginContext(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
