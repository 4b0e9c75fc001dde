package support;

import app.core.AppPrefs;

import org.junit.rules.ExternalResource;

import standin.ServerStandIn;

/**
 * Starts the server stand-in on a free loopback port and points the app's root_url at it.
 */
public class ServerRule extends ExternalResource {
    public ServerStandIn server;

    @Override
    protected void before() {
        server = ServerStandIn.start(0);
        AppPrefs.getAppPrefs().edit().putString("root_url", server.getRootUrl()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
