package com.calronix.merchantmanagement.network;

/** A gateway call's outcome: the parsed reply and the gateway's message, or a failure message. */
public class Result<T> {
    private final boolean success;
    private final T data;
    private final String message;

    public Result(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
