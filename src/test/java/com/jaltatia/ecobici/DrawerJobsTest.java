/*
 * Drives drawer entries through the host runner's steps and checks what follows: the fragment in
 * the container, the action bar title, toasts, the top dialog and the event lines the runner
 * records in host.events for started intents and permission requests. Each test begins with
 * startPastFirstRun, so no first-run dialog sits over the drawer. The helpers resolve string
 * resources by name, compare shown images pixel by pixel, and scan the recorded events.
 */
package com.jaltatia.ecobici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatia.ecobici.fragment.AboutFragment;
import com.jaltatia.ecobici.fragment.FlavorMapFragment;
import com.jaltatia.ecobici.fragment.StationsFragment;
import com.jaltatia.ecobici.fragment.TutorialSlideFlavourFragment;
import com.jaltatia.ecobici.util.ConstantsMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** How to, about, share, emergency call and the back key, from the drawer. */
public class DrawerJobsTest extends AppTestCase {

    /**
     * Resolves the resource by its name at run time, so the test can use the names held in
     * ConstantsMain.tutorialTitlesIds and tutorialDescIds; an unknown name gives id 0, and
     * getString then throws.
     */
    private String string(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * Compares pixels, not drawable objects: the image view's bitmap against a freshly loaded
     * bitmap of the resource, through Bitmap.sameAs. Both sides must be BitmapDrawables or the
     * casts throw.
     */
    private boolean shows(View v, int id, int drawable) {
        return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) context.getDrawable(drawable)).getBitmap());
    }

    /** Whether the app started an intent whose event line holds all these texts. */
    private boolean started(String... texts) {
        // A line matches only if it starts with "started " and contains every given text; with no
        // texts at all, any started line matches.
        for (String e : host.events) {
            boolean all = e.startsWith("started ");
            for (String t : texts) all &= e.contains(t);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void howToShowsFivePagesEachWithImageTitleTextAndItsDotLit() throws Exception {
        startPastFirstRun();
        host.run("drawer", "nav_how_to");
        assertTrue(shown() instanceof TutorialSlideFlavourFragment);
        assertEquals(context.getString(R.string.how_to_title), title());
        // ViewPager2 holds its pages in an inner RecyclerView as its first child, which gives the
        // test the view holder of each page.
        RecyclerView pages = (RecyclerView) ((ViewGroup) shown().getView().findViewById(R.id.pager)).getChildAt(0);
        assertEquals(5, pages.getAdapter().getItemCount());
        int[] images = {R.drawable.tutorial_image1, R.drawable.tutorial_image2, R.drawable.tutorial_image3, R.drawable.tutorial_image4, R.drawable.tutorial_image5};
        int[] dots = {R.id.bullet1, R.id.bullet2, R.id.bullet3, R.id.bullet4, R.id.bullet5};
        for (int i = 0; i < 5; i++) {
            // The first page shows at start, so a left swipe comes only before pages 1 to 4, one
            // page per swipe.
            if (i > 0) host.run("swipe", "pager", "left");
            // The holder is looked up after the swipe, while page i is the one laid out.
            View page = pages.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(page.isShown());
            assertTrue(shows(page, R.id.tutorial_image, images[i]));
            assertEquals(string(ConstantsMain.tutorialTitlesIds[i]), ((TextView) page.findViewById(R.id.title_text)).getText().toString());
            assertEquals(string(ConstantsMain.tutorialDescIds[i]), ((TextView) page.findViewById(R.id.tutorial_text)).getText().toString());
            // Only the dot of the current page is lit: on the third page (i = 2) bullet3 uses
            // slider_dot_on and the other four use slider_dot_off.
            for (int d = 0; d < 5; d++) assertTrue(shows(page, dots[d], d == i ? R.drawable.slider_dot_on : R.drawable.slider_dot_off));
        }
    }

    @Test
    public void aboutOpensWithItsTitle() throws Exception {
        startPastFirstRun();
        host.run("drawer", "nav_about");
        assertTrue(shown() instanceof AboutFragment);
        assertEquals(context.getString(R.string.about_screen_title), title());
    }

    @Test
    public void shareSendsTheShareTextAndTheWebAddress() throws Exception {
        startPastFirstRun();
        host.run("drawer", "nav_share");
        // The second text ends in "}", so the extra must be exactly the share text, one space and
        // the web address, with nothing after them.
        assertTrue(started("act=android.intent.action.SEND typ=text/plain",
                "android.intent.extra.TEXT=" + context.getString(R.string.share_general) + " " + context.getString(R.string.web_url) + "}"));
    }

    @Test
    public void emergencyAsksForThePermissionThenCallsAfterConfirming() throws Exception {
        startPastFirstRun();
        // Location is granted first, so only CALL_PHONE is missing; the steps of one run call
        // happen in order.
        host.run("grant", "ACCESS_FINE_LOCATION", "drawer", "nav_emergency");
        assertTrue(host.events.contains("the app asks for [android.permission.CALL_PHONE] (step: grant <permission>)"));
        assertEquals(context.getString(R.string.callPermissionsText), ShadowToast.getTextOfLatestToast());
        assertNull(host.topDialog());
        assertFalse(started("CALL"));

        // With the call permission now granted, the same drawer entry opens a confirmation whose
        // message is want_call_phone, a space, the number and "?".
        host.run("grant", "CALL_PHONE", "drawer", "nav_emergency");
        String number = context.getString(R.string.emergency_call_number);
        assertEquals(context.getString(R.string.want_call_phone) + " " + number + "?",
                ((TextView) host.topDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(started("CALL"));
        host.run("dialog", "positive");
        // The spaces around the texts keep "CALL" from matching a longer action name and the
        // number from matching the start of a longer one.
        assertTrue(started("act=android.intent.action.CALL ", " data tel:" + number + " "));
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheListThenTheMapThenLeaves() throws Exception {
        startPastFirstRun();
        // Looked up once, which holds only while the same activity stays on top for the whole
        // test.
        DrawerLayout drawer = host.top().findViewById(R.id.drawer_layout);
        host.run("menu", "android:home");
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        host.run("back");
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(shown() instanceof FlavorMapFragment);

        // About is not kept on the back stack: back from it returns to the map.
        host.run("drawer", "nav_about", "back");
        assertTrue(shown() instanceof FlavorMapFragment);

        // Opening a station from the list shows the map with the list behind it, so back steps
        // map, list, map and then leaves.
        host.run("drawer", "nav_stations", "listclick", "0");
        assertTrue(shown() instanceof FlavorMapFragment);
        host.run("back");
        assertTrue(shown() instanceof StationsFragment);
        host.run("back");
        assertTrue(shown() instanceof FlavorMapFragment);
        host.run("back");
        assertTrue(host.events.contains("the app closed its last activity"));
    }
}
