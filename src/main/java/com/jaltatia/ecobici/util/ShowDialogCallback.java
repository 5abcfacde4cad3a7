package com.jaltatia.ecobici.util;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a dialog on behalf of a task or fragment, in the activity that currently hosts it.
 */
public interface ShowDialogCallback {
    void showDialog(DialogFragment newFragment, String TAG_DIALOG);
}
