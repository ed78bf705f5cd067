/*
 * Generic holder for the JSON envelope of one API answer. meta carries the status and its message,
 * and data carries the payload typed by T, so one class fits every call.
 */
package com.ralnorex.bazar.client.api;

/**
 * Envelope of every API answer: {"meta":{"status":..,"message":..},"data":..}.
 */
public class ResponseDto<T> {

    /**
     * The only two status values a meta can hold here.
     */
    public enum Status {
        OK,
        ERROR
    }

    public static class Meta {

        private Status status;

        private String message;

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    private Meta meta;

    private T data;

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
