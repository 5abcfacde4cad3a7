/*
 * Starts the app-version check when the activity is created and acts on the answer that the task
 * hands back through checkAppVersion, the CheckDevice callback. A FORCE_UPDATE answer shows a
 * dialog whose action opens web_url. A BLOCKED answer shows a dialog with the server text only.
 * Any other answer, a failed check included, moves on to MainActivity.
 */
package com.jaltatia.ecobici;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltatia.ecobici.model.VersionCheck;
import com.jaltatia.ecobici.task.TaskCheckAppVersion;
import com.jaltatia.ecobici.util.CheckDevice;
import com.jaltatia.ecobici.util.FlavourDialogUtils;

/**
 * Launcher activity: runs the version check, shows the force-update or blocked dialog when the
 * server asks for it, and otherwise opens MainActivity.
 */
public class SplashScreen extends AppCompatActivity implements CheckDevice {

    /**
     * Opens web_url with ACTION_VIEW in whatever app handles that link, and the splash itself
     * stays open behind it.
     */
    private DialogInterface.OnClickListener goToPlayStoreAction = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web_url)));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        // The activity is passed in as the CheckDevice, so checkAppVersion is where the result
        // arrives.
        new TaskCheckAppVersion(getApplicationContext(), this).execute();
    }

    @Override
    public void checkAppVersion(VersionCheck versionCheck) {
        // versionCheck is null when the task failed before reading the answer.
        String action = versionCheck == null ? "" : versionCheck.getAction();
        if ("FORCE_UPDATE".equals(action)) {
            FlavourDialogUtils.showForceUpdate(this, versionCheck.getText(), goToPlayStoreAction)
                    .show(getSupportFragmentManager(), "force update");
        } else if ("BLOCKED".equals(action)) {
            FlavourDialogUtils.showBlockedPopUp(this, versionCheck.getText())
                    .show(getSupportFragmentManager(), "blocked");
        } else {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the splash, so Back from MainActivity does not land here again.
            finish();
        }
    }
}
