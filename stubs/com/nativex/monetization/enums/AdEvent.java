// Plain stand-in for the NativeX monetization SDK's ad events.
package com.nativex.monetization.enums;

public enum AdEvent {
    /**
     * Only two of the SDK's events exist here.
     */
    VIDEO_COMPLETED, DISMISSED
}
