// Stand-in for Firebase Cloud Messaging (push services are not rebuilt): keeps the topics this app
// is subscribed to.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    public synchronized Set<String> getTopics() {
        return new LinkedHashSet<>(topics);
    }
}
