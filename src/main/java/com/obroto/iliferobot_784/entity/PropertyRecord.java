/*
 * Base record holding an id and a timestamp, extended by RobotPropertyRecord.
 */
package com.obroto.iliferobot_784.entity;

public class PropertyRecord {

    public long id;
    public long timestamp;

}
