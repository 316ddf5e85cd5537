package com.bradalin.service;

import java.io.File;

/**
 * A file in the cloud's blob store: bucket and name, with its content as bytes or as a file.
 */
public class ACFileInfo {
    private final String bucket;
    private final String filename;
    /**
     * Content is held either as bytes or as a file; both start null.
     */
    private byte[] data;
    private File file;
    /**
     * Each file gets one ACL, created empty, so a new file is public until a rule is added.
     */
    private final ACL acl = new ACL();

    public ACFileInfo(String bucket, String filename) {
        this.bucket = bucket;
        this.filename = filename;
    }

    public String getBucket() {
        return bucket;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }

    public File getFile() {
        return file;
    }

    public ACL getACL() {
        return acl;
    }

    /**
     * A file with no access rules is public.
     */
    public boolean isPublic() {
        // Public means the rule object has no keys; putting any rule into getACL().toObject()
        // makes this return false.
        return acl.toObject().getKeys().isEmpty();
    }

    /**
     * The file's access rules as the blob store takes them.
     */
    public static class ACL {
        private final ACObject rules = new ACObject();

        public ACObject toObject() {
            return rules;
        }
    }
}
