package com.bradalin.service;

/**
 * A gateway subscription: a topic type (e.g. zc-property) of a key in a sub domain. It is the
 * payload of subscribe and unSubscribe frames.
 */
public class Topic {
    public final String subDomain;
    public final String type;
    public final String key;

    public Topic(String subDomain, String type, String key) {
        this.subDomain = subDomain;
        this.type = type;
        this.key = key;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Topic)) {
            return false;
        }
        Topic t = (Topic) o;
        // String.valueOf lets two null subDomains match. type and key must not be null, or this
        // throws.
        return String.valueOf(subDomain).equals(String.valueOf(t.subDomain)) && type.equals(t.type) && key.equals(t.key);
    }

    @Override
    public int hashCode() {
        // Builds from the same three parts that equals compares, so equal topics hash alike.
        return (String.valueOf(subDomain) + "/" + type + "/" + key).hashCode();
    }
}
