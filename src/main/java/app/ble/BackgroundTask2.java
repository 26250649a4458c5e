/*
 * Runnable that runs one deferred action picked by kind, using the fields its constructor filled.
 * One action finds the GATT connection whose device address equals the stored string, marks it
 * connected, optionally refreshes its GATT cache, and starts service discovery. The other passes
 * the service, topic and flag to AndroidCompatHelper.updateTopicSubscription.
 */
package app.ble;

import app.broadcast.AndroidCompatHelper;
import app.core.MultiRoleHelper;

import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The constructor sets kind, which selects the action in run: 0 rediscovers services for one
 * device and 2 updates a topic subscription.
 */
public final class BackgroundTask2 implements Runnable {
    /**
     * run treats 0 as the connection case and any other value, including 2, as the subscription
     * case.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    /**
     * The name string is compared with device addresses in run, and createIfMissing becomes the
     * flag that decides whether refreshGatt is called before discovery.
     */
    public BackgroundTask2(MultiRoleHelper multiRole, LoggerService autoConnect, String name, boolean createIfMissing) {
        this.kind = 0;
        this.second = multiRole;
        this.first = name;
        this.flag = createIfMissing;
    }

    public BackgroundTask2(LoggerService service, String topic, boolean subscribe, boolean shared) {
        this.kind = 2;
        this.second = service;
        this.first = topic;
        this.flag = subscribe;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final MultiRoleHelper multiRole = (MultiRoleHelper) this.second;
                final String address = (String) this.first;
                final boolean flag = this.flag;
                if (address != null) {
                    // The search holds the lock of multiRole.secondary, so other code
                    // synchronizing on the same list cannot change it mid-iteration.
                    synchronized (multiRole.secondary) {
                        Iterator iterator = ((ArrayList) multiRole.secondary).iterator();

                        GattConnection pr;
                        while (true) {
                            if (!iterator.hasNext()) {
                                return;
                            }

                            pr = (GattConnection) iterator.next();
                            // Only the first connection whose address matches is handled. If none
                            // matches, or the address is null, run returns without doing anything.
                            if (address.equals(pr.gatt.getDevice().getAddress())) {
                                pr.connected = true;
                                if (flag) {
                                    // The refresh is issued before discoverServices, so discovery
                                    // is requested after the cache refresh call.
                                    MultiRoleHelper.refreshGatt(pr.gatt);
                                }

                                pr.gatt.discoverServices();
                                return;
                            }
                        }
                    }
                }
                return;
            }
            default:
                // Every kind other than 0 reaches this branch.
                AndroidCompatHelper.updateTopicSubscription(
                        (LoggerService) this.second,
                        (String) this.first,
                        this.flag);
                return;
        }
    }
}
