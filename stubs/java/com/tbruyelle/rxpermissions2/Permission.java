// Stand-in for the RxPermissions library (README, "Stand-ins").
package com.tbruyelle.rxpermissions2;

/**
 * Stand-in for RxPermissions' Permission (the library's jar can't be had): the answer for one
 * permission.
 */
public class Permission {
    /**
     * No shouldShowRequestPermissionRationale field, unlike RxPermissions.
     */
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
