// Stand-in for the hiflying smart-link jar (README, "Stand-ins").
package com.hiflying.smartlink;

/**
 * Stand-in for the hiflying smart-link jar's listener (see smartlink.standin.LoopbackLink).
 */
public interface OnSmartLinkListener {
    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
