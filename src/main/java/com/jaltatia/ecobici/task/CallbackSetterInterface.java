package com.jaltatia.ecobici.task;

/**
 * Tasks that accept a new callback, e.g. the activity after it was recreated.
 */
public interface CallbackSetterInterface<T> {
    void setCallback(T callback);
}
