/*
 * Mail message value holding an id, sender and text, fixed at construction; the no-argument form
 * gives id 0, no sender and empty text.
 */
package com.melbedor.desktop.profile;

public class BxMailMessage {

    private int _id;
    private BxUser _sender;
    private String _message;

    public BxMailMessage() {

        _id = 0;
        _sender = null;
        _message = "";
    }

    public BxMailMessage(int id, BxUser sender, String message) {
        _id = id;
        _sender = sender;
        _message = message;
    }

    public int getId() {
        return _id;
    }

    public BxUser getSender() {
        return _sender;
    }

    public String getMessage() {
        return _message;
    }
}
