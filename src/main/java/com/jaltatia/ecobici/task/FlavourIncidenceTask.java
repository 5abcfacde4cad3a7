/*
 * Subclass of IncidenceTask that adds no behaviour of its own: each constructor passes its
 * arguments unchanged to the matching superclass constructor, so token retrieval, posting the
 * incidence and the dialogs all run exactly as in IncidenceTask.
 */
package com.jaltatia.ecobici.task;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.jaltatia.ecobici.util.ShowDialogCallback;

import org.json.JSONObject;

public class FlavourIncidenceTask extends IncidenceTask {

    public FlavourIncidenceTask(FragmentManager fragmentManager, Context context, ShowDialogCallback showDialogCallback, TaskRetainerFragment.RunTask runTask) {
        super(fragmentManager, context, showDialogCallback, runTask);
    }

    public FlavourIncidenceTask(FragmentManager fragmentManager, Context context, JSONObject incTicket, ShowDialogCallback showDialogCallback, TaskRetainerFragment.RunTask runTask) {
        super(fragmentManager, context, incTicket, showDialogCallback, runTask);
    }
}
