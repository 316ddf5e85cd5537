/*
 * Adds private area, switch_ and source fields to the inherited id and timestamp.
 */
package com.obroto.iliferobot_784.entity;

public class RobotPropertyRecord extends PropertyRecord {

    private float area;
    private int switch_;
    private int source;


}
