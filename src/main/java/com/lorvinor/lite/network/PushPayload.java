/*
 * Plain mutable bean with five string fields. Each field starts null and is filled through its
 * setter. Only action, text and label have getters here.
 */
package com.lorvinor.lite.network;

/**
 * The parts of an event that EventRequestCreator puts into its request.
 */
public class PushPayload {
    private String action;
    private String data;
    private String text;
    private String label;
    private String bookingId;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }
}
