package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.Topic;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the managers of pushed data: subscribes topics at the gateway, connecting to it when
 * needed, and subscribes them again after each new gateway login.
 */
abstract class ACAbsDataManager {
    /**
     * The topics whose subscription the gateway confirmed.
     */
    final Set<Topic> topics = new CopyOnWriteArraySet<>();

    /**
     * On each new gateway login every confirmed topic is subscribed again; a null callback means
     * failures there are not reported.
     */
    ACAbsDataManager() {
        AC.sSocketManager.addConnectionListener(new ACSocketManager.ConnectionListener() {
            @Override
            public void onLogin() {
                for (Topic topic : topics) {
                    AC.sSocketManager.subscribe(topic, null);
                }
            }
        });
    }

    /**
     * The topic is kept only after the gateway confirms it, so a refused subscription is not
     * repeated at the next login.
     */
    void subscribe(final Topic topic, final VoidCallback callback) {
        AC.sSocketManager.tryConnect();
        AC.sSocketManager.subscribe(topic, new VoidCallback() {
            @Override
            public void success() {
                topics.add(topic);
                if (callback != null) {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                if (callback != null) {
                    callback.error(e);
                }
            }
        });
    }

    /**
     * Dropped locally first, so a later login won't subscribe the topic again even if the gateway
     * call fails.
     */
    void unSubscribe(Topic topic, VoidCallback callback) {
        topics.remove(topic);
        if (AC.sSocketManager.isLogined()) {
            AC.sSocketManager.unSubscribe(topic, callback);
        } else if (callback != null) {
            // not at the gateway: nothing is subscribed there
            callback.success();
        }
    }

    void unSubscribeAllType(String type) {
        // The set's iterator is a snapshot, so removing topics inside this loop is allowed.
        for (Topic topic : topics) {
            if (type == null || type.equals(topic.getType())) {
                unSubscribe(topic, null);
            }
        }
    }
}
