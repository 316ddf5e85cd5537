/*
 * Holds what to watch, fixed at construction, and turns an operation mask into readable text.
 */
package com.bradalin.service;

/**
 * A table watched for pushed changes: class name, primary key and the operations (a bit mask).
 */
public class ACPushTable {

    private final String className;
    private final ACObject primaryKey;
    private final int opType;

    public ACPushTable(String className, ACObject primaryKey, int opType) {
        this.className = className;
        this.primaryKey = primaryKey;
        this.opType = opType;
    }

    public String getClassName() {
        return className;
    }

    public ACObject getPrimaryKey() {
        return primaryKey;
    }

    public int getOpType() {
        return opType;
    }

    /**
     * Bit 0 is create, bit 1 replace, bit 2 update and bit 3 delete, joined by commas in that
     * order. Mask 5 gives "create,update", mask 0 gives an empty string, and bits above 3 are
     * ignored.
     */
    public static String getOpDescription(int opType) {
        StringBuilder sb = new StringBuilder();
        String[] names = {"create", "replace", "update", "delete"};
        for (int i = 0; i < names.length; i++) {
            if ((opType & (1 << i)) != 0) {
                // A comma goes before every name except the first.
                sb.append(sb.length() > 0 ? "," : "").append(names[i]);
            }
        }
        return sb.toString();
    }
}
