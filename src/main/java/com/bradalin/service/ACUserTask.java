package com.bradalin.service;

/**
 * A cloud timer task that makes a service call for the user.
 */
public class ACUserTask extends ACTask {
    /**
     * Null until setUserCommand is called.
     */
    private ACUserCommand userCommand;

    public ACUserCommand getUserCommand() {
        return userCommand;
    }

    public void setUserCommand(ACUserCommand userCommand) {
        this.userCommand = userCommand;
    }
}
