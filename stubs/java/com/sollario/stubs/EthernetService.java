/*
 * Stand-in for the device's ethernet service, registered as "ethernet" by the host: one
 * interface, eth0, that keeps its IpConfiguration and whether Ethernet is enabled. No cable or
 * link stands behind it.
 */
package com.sollario.stubs;

import android.net.EthernetNetworkUpdateRequest;
import android.net.IEthernetManager;
import android.net.IEthernetServiceListener;
import android.net.IpConfiguration;
import android.net.connectivity.android.net.INetworkInterfaceOutcomeReceiver;
import android.net.connectivity.android.net.ITetheredInterfaceCallback;

import java.util.Collections;
import java.util.List;

public class EthernetService extends IEthernetManager.Stub {
    private static final String IFACE = "eth0";

    private IpConfiguration mConfiguration = new IpConfiguration();
    private boolean mEnabled = true;

    @Override
    public synchronized String[] getAvailableInterfaces() {
        return mEnabled ? new String[] {IFACE} : new String[0];
    }

    @Override
    public synchronized IpConfiguration getConfiguration(String iface) {
        return IFACE.equals(iface) ? new IpConfiguration(mConfiguration) : null;
    }

    @Override
    public synchronized void setConfiguration(String iface, IpConfiguration config) {
        if (IFACE.equals(iface)) {
            mConfiguration = new IpConfiguration(config);
        }
    }

    @Override
    public synchronized boolean isAvailable(String iface) {
        return mEnabled && IFACE.equals(iface);
    }

    @Override
    public synchronized void setEthernetEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public List<String> getInterfaceList() {
        return Collections.singletonList(IFACE);
    }

    /**
     * Listeners are dropped in this stub, so no availability change is ever reported, unlike the
     * platform ethernet service, which notifies registered listeners.
     */
    @Override
    public void addListener(IEthernetServiceListener listener) {
    }

    @Override
    public void removeListener(IEthernetServiceListener listener) {
    }

    @Override
    public void setIncludeTestInterfaces(boolean include) {
    }

    @Override
    public void requestTetheredInterface(ITetheredInterfaceCallback callback) {
    }

    @Override
    public void releaseTetheredInterface(ITetheredInterfaceCallback callback) {
    }

    /**
     * The request and the receiver are both ignored here, whereas the platform service applies the
     * update and reports its outcome through the receiver.
     */
    @Override
    public void updateConfiguration(String iface, EthernetNetworkUpdateRequest request,
                                    INetworkInterfaceOutcomeReceiver listener) {
    }

    @Override
    public void enableInterface(String iface, INetworkInterfaceOutcomeReceiver listener) {
    }

    @Override
    public void disableInterface(String iface, INetworkInterfaceOutcomeReceiver listener) {
    }
}
