/*
 * Pairs the service's foreground flag with its ServiceState at construction; both are final,
 * package-private and read back only through toString.
 */
package com.talvario.drivewell.service.tuple;

import com.talvario.drivewell.api.ServiceState;

/**
 * represents the state of the CmtService at a certain time
 */
public class ServiceStateTuple extends Tuple {

    final boolean isForeground;
    final ServiceState state;

    public ServiceStateTuple(boolean isForeground, ServiceState serviceState) {
        this.isForeground = isForeground;
        this.state = serviceState;
    }

    @Override
    public String toString() {
        return "ServiceStateTuple{" +
                "isForeground=" + isForeground +
                ", state=" + state +
                '}';
    }
}
