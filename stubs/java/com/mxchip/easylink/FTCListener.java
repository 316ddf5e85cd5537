// Stand-in for the mxchip EasyLink jar (README, "Stand-ins").
package com.mxchip.easylink;

/**
 * Stand-in for the mxchip EasyLink jar's listener (see smartlink.standin.LoopbackLink).
 */
public interface FTCListener {
    void isSmallMTU(int mtu);

    void onFTCfinished(String ip, String jsonString);
}
