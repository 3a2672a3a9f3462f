// Plain stand-in for the Supersonic ad network SDK's configuration: the stand-in always calls back on the client.
package com.supersonic.adapters.supersonicads;

public class SupersonicConfig {

    private static final SupersonicConfig configObj = new SupersonicConfig();

    public static SupersonicConfig getConfigObj() {
        return configObj;
    }

    /**
     * Argument ignored here, unlike the SDK.
     */
    public void setClientSideCallbacks(boolean clientSideCallbacks) {
    }
}
