/*
 * Contract for tasks that show a progress dialog and take a dialog callback.
 */
package com.jaltatia.ecobici.task;

import com.jaltatia.ecobici.util.ShowDialogCallback;

public interface ShowProgressDialogInterface extends CallbackSetterInterface<ShowDialogCallback> {
    public void showProgressDialog();
    public void setCallback(ShowDialogCallback callback);
}
