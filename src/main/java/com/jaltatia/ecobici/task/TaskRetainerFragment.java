package com.jaltatia.ecobici.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jaltatia.ecobici.util.ShowDialogCallback;

/**
 * Headless fragment kept across activity recreation. It executes the tasks the activity hands it,
 * keeps the running one and gives it the newly attached activity as its dialog callback.
 */
public class TaskRetainerFragment extends Fragment {

    /**
     * Implemented by the activity that hosts this fragment.
     */
    public interface RunTask {
        void runTask(AsyncTask asyncTask);

        void runTaskWithString(AsyncTask asyncTask, String... params);

        ShowDialogCallback getShowDialogCallback();

        void onFinish();
    }

    private AsyncTask runningTask;
    private ShowDialogCallback showDialogCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ShowDialogCallback) {
            showDialogCallback = (ShowDialogCallback) context;
            if (runningTask instanceof CallbackSetterInterface) {
                ((CallbackSetterInterface<ShowDialogCallback>) runningTask).setCallback(showDialogCallback);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        showDialogCallback = null;
    }

    @SuppressWarnings("unchecked")
    public void runTask(AsyncTask asyncTask) {
        runningTask = asyncTask;
        // A String[] rather than no argument: the raw call would pass an Object[], which the
        // tasks' doInBackground(String...) cannot take.
        asyncTask.execute(new String[0]);
    }

    @SuppressWarnings("unchecked")
    public void runTask(AsyncTask asyncTask, String... params) {
        runningTask = asyncTask;
        asyncTask.execute(params);
    }

    public ShowDialogCallback getShowDialogCallback() {
        return showDialogCallback;
    }

    /**
     * Called by a task when it is done.
     */
    public void onFinish() {
        runningTask = null;
    }
}
