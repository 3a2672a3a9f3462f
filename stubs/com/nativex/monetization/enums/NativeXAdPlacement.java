// Plain stand-in for the NativeX monetization SDK's placements.
package com.nativex.monetization.enums;

public enum NativeXAdPlacement {
    /**
     * Only one placement here; the SDK's enum has more.
     */
    Main_Menu_Screen;

    @Override
    public String toString() {
        return name().replace('_', ' ');
    }
}
