/*
 * Bundles the sub domain, service name and request message of one service call into a holder whose
 * fields are set once, which ACUserTask carries as its command.
 */
package com.bradalin.service;

/**
 * A service call that a user timer task makes.
 */
public class ACUserCommand {
    private final String subDomain;
    private final String serviceName;
    private final ACMsg req;

    public ACUserCommand(String subDomain, String serviceName, ACMsg req) {
        this.subDomain = subDomain;
        this.serviceName = serviceName;
        this.req = req;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ACMsg getReq() {
        return req;
    }
}
