/*
 * Collects the devices and service records reported by Bluetooth discovery callbacks and lets a
 * caller block until the matching search finishes. Each completion callback sets its flag and
 * wakes waiters. getRemoteDevices and getServiceRecords wait on that flag, then return a copy of
 * everything collected and empty the store, or return null when nothing arrived. The flags are
 * never reset, so later calls return at once with whatever has been reported since the last call.
 */
package com.soltaren.impronto.discovery;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class BlockingDiscoveryListener implements DiscoveryListener {

    public void servicesDiscovered(int tid, ServiceRecord[] records) {
        for (int i=0; i<records.length; i++) {
            services.addElement(records[i]);
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass clazz) {
        devices.addElement(device);
    }

    public synchronized void inquiryCompleted(int reason) {
        deviceInquiryDone = true;
        notifyAll();
    }

    public synchronized void serviceSearchCompleted(int tid, int reason) {
        serviceSearchDone = true;
        notifyAll();
    }


    /**
     * The loop guards against waking before the flag is set. An interrupt while waiting propagates
     * as InterruptedException.
     */
    public synchronized ServiceRecord[] getServiceRecords() throws InterruptedException {
        while (!serviceSearchDone) {
            wait();
        }
        ServiceRecord ret[] = null;
        if (services.size() > 0) {
            ret = new ServiceRecord[services.size()];
            services.copyInto(ret);
            services.removeAllElements();
        }
        return ret;
    }

    public synchronized RemoteDevice[] getRemoteDevices() throws InterruptedException {
        while (!deviceInquiryDone) {
            wait();
        }
        
        RemoteDevice ret[] = null;
        if (devices.size() > 0) {
            ret = new RemoteDevice[devices.size()];
            devices.copyInto(ret);

            devices.removeAllElements();
        }
        return ret;
    }


    private Vector services = new Vector();
    private Vector devices = new Vector();
    private boolean serviceSearchDone = false;
    private boolean deviceInquiryDone = false;
}
