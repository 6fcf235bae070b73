// Stand-in for Firebase's RemoteMessage: Google's push service can't be had here.
// A message is created by its constructor with its id, data and notification.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
        this.messageId = messageId;
        this.data = data;
        this.notification = notification;
    }

    public String getMessageId() { return messageId; }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title, body, tag, color;

        /**
         * Firebase's Notification has no public constructor.
         */
        public Notification(String title, String body, String tag, String color) {
            this.title = title;
            this.body = body;
            this.tag = tag;
            this.color = color;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }

        public String getTag() { return tag; }

        public String getColor() { return color; }
    }
}
