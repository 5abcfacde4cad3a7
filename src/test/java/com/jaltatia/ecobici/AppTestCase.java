package com.jaltatia.ecobici;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jaltatia.ecobici.fragment.MapFragment;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import host.HostRunner;
import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Runs the app as README's start command does: the backend stand-in, the launcher activity, and
 * the steps of start.sh through the host runner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    private static BackendServer server;
    protected HostRunner host;
    protected Context context;

    @BeforeClass
    public static void startBackend() {
        server = HostRunner.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    /** A fresh install (the store and the last position of an earlier test gone), started from its launcher. */
    protected void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        ReflectionHelpers.setStaticField(MapFragment.class, "myPosition", null);
        host = new HostRunner();
        host.launch();
    }

    /** As start(), with the first-run dialogs of the map already answered. */
    protected void startPastFirstRun() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.setPrivacyPolicyShown(context);
        SharedPreferencesUtils.saveBackLocationPopUpShowed(context, true);
        SharedPreferencesUtils.saveShowDialog(context, false);
        start();
    }

    protected Fragment shown() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
