/*
 * Drives the incidence screens through host command scripts after a login, then checks the last
 * report of each kind that the server object stored and the dialogs shown. A bike or electric-bike
 * report takes two screens. Tapping dots on a picture lists failures in the order they were
 * picked. The next screen turns those picks into checked boxes, which are posted as failure
 * numbers along with the typed bike id. A lost card report needs a well-formed email. Both kinds
 * wait for a login when the saved state says logged out, and a token the server refuses leaves the
 * stored report unchanged.
 */
package com.jaltatia.ecobici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.jaltatia.ecobici.fragment.incidence.FlavourIncidenceMainFragment;
import com.jaltatia.ecobici.fragment.incidence.InElectricBicycleFragment;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;

/** The bike problem report and the lost card report, posted to the backend stand-in. */
public class ProblemReportTest extends AppTestCase {

    /**
     * Logs in as the known user through the drawer's login dialog, then opens the incidence menu;
     * every test here starts this way, so sends go out logged in.
     */
    private void startLoggedIn() throws Exception {
        startPastFirstRun();
        host.run("drawer", "nav_login", "type", "login_user_field", "anna", "type", "login_password_field", "bike1234",
                "dialog", "positive", "drawer", "nav_incidence");
    }

    private boolean checked(String id) {
        return ((CheckBox) host.view(id)).isChecked();
    }

    private String dialogMessage() {
        return ((TextView) host.topDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Body of the most recent report of that kind the server received, as JSON text; comparing it
     * before and after an action shows whether anything new was posted.
     */
    private String sent(String kind) {
        return server.lastIncidence(kind);
    }

    @Test
    public void bikeReportListsPicksInOrderAndPostsTheCheckedFailuresWithTheTicketShown() throws Exception {
        startLoggedIn();
        // Three dots tapped in turn fill the numbered list slots in that same order.
        host.run("click", "incidence_menu_bicycle", "click", "img_brakes", "click", "img_seat", "click", "img_dirty");
        assertEquals("Brakes", text("inc_item1"));
        assertEquals("Seat", text("inc_item2"));
        assertEquals("Dirty", text("inc_item3"));

        // tapping a listed failure removes it, the rest move up, its dot is off again
        host.run("click", "inc_item1");
        assertEquals("Seat", text("inc_item1"));
        assertEquals("Dirty", text("inc_item2"));
        assertFalse(host.top().findViewById(R.id.inc_item3).isShown());
        // tapping a picked dot removes it too; picking again puts it last
        host.run("click", "img_seat", "click", "img_lights", "click", "img_seat");
        assertEquals("Dirty", text("inc_item1"));
        assertEquals("Lights", text("inc_item2"));
        assertEquals("Seat", text("inc_item3"));

        // The failure form pre-checks one box per listed failure; these three picks give boxes 1,
        // 2 and 8 and leave box 3 unchecked.
        host.run("click", "incidence_next");
        assertTrue(checked("checkBox1") && checked("checkBox2") && checked("checkBox8"));
        assertFalse(checked("checkBox3"));
        host.run("type", "idbicycle", "B-1234", "click", "incidence_send");

        JSONObject body = new JSONObject(sent("bicycle"));
        assertEquals("B-1234", body.getString("bikeId"));
        // The plain bicycle menu posts bike type 0, and failures holds the checked box numbers as
        // the array [1,2,8].
        assertEquals(0, body.getInt("bikeType"));
        assertEquals("[1,2,8]", body.getJSONArray("failures").toString());
        // The server produces the ticket number, so only its digits-only shape is matched.
        assertTrue(dialogMessage(), dialogMessage().matches("Your report was sent\\. Ticket number: \\d+"));
        host.run("dialog", "positive");
        assertTrue(shown() instanceof FlavourIncidenceMainFragment);
    }

    @Test
    public void backFromTheFormHandsTheCheckedBoxesToTheElectricDamageScreenEvenFromTheIdField() throws Exception {
        startLoggedIn();
        // The two picks pre-check two boxes, and clicking 2, 3 and 9 toggles them; back is pressed
        // right after typing in the id field.
        host.run("click", "incidence_menu_electric_bicycle", "click", "img_lights", "click", "img_speeds",
                "click", "incidence_next", "click", "checkBox2", "click", "checkBox3", "click", "checkBox9",
                "type", "idbicycle", "E7", "back");

        // The pick list is rebuilt from the boxes checked on the form, not from the earlier taps:
        // Brakes now appears and only two slots are filled.
        assertTrue(shown() instanceof InElectricBicycleFragment);
        assertEquals("Brakes", text("inc_item1"));
        assertEquals("Gears", text("inc_item2"));
        assertFalse(host.top().findViewById(R.id.inc_item3).isShown());
        // 9 (Other) has no dot; it comes back to the form after the others
        host.run("click", "incidence_next");
        assertTrue(checked("checkBox3") && checked("checkBox5") && checked("checkBox9"));
        assertFalse(checked("checkBox2"));
    }

    @Test
    public void bikeReportRefusalsAndLoginFirstWhenLoggedOut() throws Exception {
        startLoggedIn();
        host.run("click", "incidence_menu_bicycle", "click", "incidence_next");
        // Snapshot of the last bike report, used to prove that none of the refused sends below
        // posts anything.
        String before = sent("bicycle");

        // A send with an empty id stops at a field error.
        host.run("click", "incidence_send");
        assertEquals(context.getString(R.string.empty_bic_id_alert), ((TextView) host.view("idbicycle")).getError().toString());
        // An id made only of spaces is refused too, without opening any dialog.
        host.run("type", "idbicycle", "   ", "click", "incidence_send");
        assertNull(host.topDialog());
        // With a real id but no failure checked, a dialog asks to fill in the fields; checking box
        // 4 then completes the form.
        host.run("type", "idbicycle", "77", "click", "incidence_send");
        assertEquals(context.getString(R.string.fields_to_fill), dialogMessage());
        host.run("dialog", "positive", "click", "checkBox4");

        // the backend refuses a token it does not know
        SharedPreferencesUtils.saveUserAccessToken(context, "stale-token");
        host.run("click", "incidence_send");
        assertEquals(context.getString(R.string.incidence_sent_error), dialogMessage());
        host.run("dialog", "positive");
        assertEquals(before, sent("bicycle"));

        // logged out: the login dialog, nothing sent until the user has logged in
        SharedPreferencesUtils.saveIsUserLogged(context, false);
        host.run("click", "incidence_send");
        assertTrue(host.topDialog().findViewById(R.id.login_user_field).isShown());
        assertEquals(before, sent("bicycle"));
        host.run("type", "login_user_field", "anna", "type", "login_password_field", "bike1234", "dialog", "positive");
        assertEquals("77", new JSONObject(sent("bicycle")).getString("bikeId"));
        assertTrue(dialogMessage(), dialogMessage().startsWith("Your report was sent. Ticket number: "));
    }

    @Test
    public void lostCardReportIsPostedWithAValidEmailOnly() throws Exception {
        startLoggedIn();
        // An email with nothing after the @ fails the check.
        host.run("click", "incidence_menu_lost_card", "type", "id_email", "anna@", "type", "id_name", "Anna",
                "type", "id_first_name", "Berg");
        String before = sent("lostcard");
        host.run("click", "incidence_send");
        assertEquals(context.getString(R.string.wrong_email_alert), ((TextView) host.view("id_email")).getError().toString());
        assertNull(host.topDialog());
        assertEquals(before, sent("lostcard"));

        host.run("type", "id_email", "anna@example.org", "click", "incidence_send");
        // Each form field goes to its own key in the posted body: email, name and firstName.
        JSONObject body = new JSONObject(sent("lostcard"));
        assertEquals("anna@example.org", body.getString("email"));
        assertEquals("Anna", body.getString("name"));
        assertEquals("Berg", body.getString("firstName"));
        assertTrue(dialogMessage(), dialogMessage().startsWith("Your report was sent. Ticket number: "));
        host.run("dialog", "positive");
        assertTrue(shown() instanceof FlavourIncidenceMainFragment);

        // logged out: sent once the user has logged in
        SharedPreferencesUtils.saveIsUserLogged(context, false);
        host.run("click", "incidence_menu_lost_card", "type", "id_email", "berg@example.org", "click", "incidence_send");
        assertEquals("anna@example.org", new JSONObject(sent("lostcard")).getString("email"));
        host.run("type", "login_user_field", "anna", "type", "login_password_field", "bike1234", "dialog", "positive");
        assertEquals("berg@example.org", new JSONObject(sent("lostcard")).getString("email"));
    }
}
