// Stand-in for a robot vacuum cleaner (README, "Stand-ins").
package cloudstandin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a robot vacuum cleaner: keeps its state and answers the device messages of the
 * app (code, content) -> answer. Every change of state is reported to the listener, which pushes
 * it to the app; a cleaning run that ends adds a history record.
 */
class Robot {
    static final int STANDBY = 2, RANDOM = 3, ALONG_WALL = 4, KEY_POINT = 5, PLAN = 6, RECHARGE = 8,
            CHARGING = 9, REMOTE = 10, FIND = 11;

    interface Listener {
        void changed(Robot robot);
    }

    final String physicalId;
    final String subDomain;
    final long subDomainId;
    final String aesKey;

    // binding, kept by the cloud
    long deviceId;
    long owner;
    String name;
    final List<Long> users = new ArrayList<>();
    boolean joined;
    boolean online;

    // device state
    int workPattern = STANDBY;
    int battery = 80;
    int error;
    int suction;
    int force;
    int roomMode;
    int voice = 1;
    int light = 1;
    int direction;
    int beeps;
    String firmware = "1.0.0";
    String availableFirmware = firmware;
    final int[] consumables = {100, 100, 100, 100, 100};
    final byte[] timers = new byte[50];
    byte[] clock = new byte[0];
    final List<long[]> history = new ArrayList<>();
    private long runStart;

    private final Listener listener;

    Robot(String physicalId, String subDomain, long subDomainId, Listener listener) {
        this.physicalId = physicalId;
        this.subDomain = subDomain;
        this.subDomainId = subDomainId;
        this.aesKey = String.format("%016x", physicalId.hashCode() & 0xFFFFFFFFL);
        this.listener = listener;
    }

    /**
     * Handles one device message and returns the answer's content.
     */
    synchronized byte[] handle(int code, byte[] content) {
        int first = content.length > 0 ? content[0] & 0xFF : 0;
        switch (code) {
            case 0x41:
                return new byte[]{(byte) workPattern, 0, 0, (byte) suction, 0, (byte) battery, 0, 0, (byte) error};
            case 0x42:
                return timers.clone();
            case 0x44:
                byte[] answer = new byte[7];
                for (int i = 0; i < consumables.length; i++) {
                    answer[2 + i] = (byte) consumables[i];
                }
                return answer;
            case 0x45:
                direction = first;
                setWorkPattern(first == 0 ? STANDBY : REMOTE);
                return new byte[]{(byte) direction};
            case 0x46:
                if (content.length == 0) {
                    // no mode given: the robot only tells its mode
                    return new byte[]{(byte) workPattern};
                } else if (first == FIND) {
                    beeps++;
                } else {
                    setWorkPattern(first);
                }
                return new byte[]{(byte) workPattern};
            case 0x47:
                roomMode = first;
                changed();
                return new byte[]{(byte) roomMode};
            case 0x48:
                suction = first;
                force = content.length > 1 ? content[1] : 0;
                changed();
                return new byte[]{(byte) suction, (byte) force};
            case 0x4A:
                if (content.length == timers.length) {
                    System.arraycopy(content, 0, timers, 0, timers.length);
                } else if (content.length == 5 && first >= 1 && first <= 10) {
                    System.arraycopy(content, 0, timers, (first - 1) * 5, 5);
                }
                return timers.clone();
            case 0x4B:
                for (int i = 0; i < content.length && i < consumables.length; i++) {
                    if (content[i] != 0) {
                        consumables[i] = 100;
                    }
                }
                return content;
            case 0x4C:
                clock = content.clone();
                return content;
            case 0x4E:
                voice = first;
                light = content.length > 1 ? content[1] : light;
                return content;
            case 0x4F:
                factoryReset();
                return new byte[]{1};
            default:
                return null;
        }
    }

    synchronized void setWorkPattern(int pattern) {
        boolean wasCleaning = isCleaning(workPattern);
        if (wasCleaning && !isCleaning(pattern)) {
            finishRun(System.currentTimeMillis());
        } else if (!wasCleaning && isCleaning(pattern)) {
            runStart = System.currentTimeMillis();
        }
        workPattern = pattern;
        changed();
    }

    private static boolean isCleaning(int pattern) {
        return pattern == RANDOM || pattern == ALONG_WALL || pattern == KEY_POINT || pattern == PLAN;
    }

    /**
     * Minutes of cleaning that wear each consumable by 1 %: side brush, roll brush, filter, mop,
     * battery.
     */
    private static final int[] WEAR_MINUTES = {3, 5, 2, 2, 10};

    /**
     * Records a run {start_time s, work_time s, clean_area m²}, 1 m² for each 20 s of work, and
     * wears the consumables.
     */
    private void finishRun(long end) {
        long workTime = Math.max(1, (end - runStart) / 1000);
        history.add(new long[]{runStart / 1000, workTime, workTime / 20});
        for (int i = 0; i < consumables.length; i++) {
            consumables[i] = (int) Math.max(0, consumables[i] - workTime / 60 / WEAR_MINUTES[i]);
        }
    }

    /**
     * A cleaning run of the given length that ends now.
     */
    synchronized void clean(long seconds) {
        long now = System.currentTimeMillis();
        runStart = now - seconds * 1000;
        finishRun(now);
        changed();
    }

    synchronized void factoryReset() {
        Arrays.fill(timers, (byte) 0);
        suction = 0;
        force = 0;
        roomMode = 0;
        owner = 0;
        users.clear();
        workPattern = STANDBY;
        changed();
    }

    synchronized void upgrade(String version) {
        firmware = version;
        changed();
    }

    void changed() {
        listener.changed(this);
    }

    /**
     * The property JSON pushed on each change.
     */
    synchronized String property() {
        return "{\"work_pattern\":" + workPattern + ",\"error_info\":" + error + ",\"vacuum_cleaning\":" + suction
                + ",\"battery_level\":" + battery + "}";
    }

    /**
     * The whole state, for the control channel.
     */
    synchronized String describe() {
        return "{\"physicalId\":\"" + physicalId + "\",\"deviceId\":" + deviceId + ",\"owner\":" + owner
                + ",\"name\":" + (name == null ? "null" : "\"" + name + "\"") + ",\"users\":" + users
                + ",\"online\":" + online + ",\"work_pattern\":" + workPattern + ",\"battery\":" + battery
                + ",\"error\":" + error + ",\"suction\":" + suction + ",\"force\":" + force + ",\"room_mode\":" + roomMode
                + ",\"direction\":" + direction + ",\"beeps\":" + beeps + ",\"firmware\":\"" + firmware
                + "\",\"consumables\":" + Arrays.toString(consumables) + ",\"timers\":" + Arrays.toString(timers)
                + ",\"history\":" + history.size() + "}";
    }
}
