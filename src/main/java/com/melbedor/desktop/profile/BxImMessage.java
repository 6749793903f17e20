/*
 * Instant message value holding an id, body text and sending user; they are set once in the
 * constructor and only read afterwards.
 */
package com.melbedor.desktop.profile;

public class BxImMessage {

    private int _id;
    private BxUser _sender;
    private String _body;

    public BxImMessage(int id, String body, BxUser sender) {
        _id = id;
        _body = body;
        _sender = sender;
    }

    public int getId() {
        return _id;
    }

    public BxUser getSender() {
        return _sender;
    }

    public String getBody() {
        return _body;
    }
}
