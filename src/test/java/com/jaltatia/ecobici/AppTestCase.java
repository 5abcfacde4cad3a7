package com.jaltatia.ecobici;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the host runner: the window is shown, in touch mode
public abstract class AppTestCase {

    protected static BackendServer server;
    /** The backend's data files: a copy of stubs/backend/data for each test class, which tests may edit. */
    protected static Path data;
    protected HostRunner host;
    protected Context context;

    @BeforeClass
    public static void startBackend() throws IOException {
        data = Files.createTempDirectory("backend-data");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/backend/data"))) {
            for (Path f : files) Files.copy(f, data.resolve(f.getFileName()));
        }
        server = HostRunner.startBackend(data);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    /** A fresh install in a fresh process (the store and static state of an earlier test gone), started from its launcher. */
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

    /** The text of the shown TextView with this id name. */
    protected String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The title in the action bar. */
    protected String title() {
        return ((AppCompatActivity) host.top()).getSupportActionBar().getTitle().toString();
    }

    protected Fragment shown() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
