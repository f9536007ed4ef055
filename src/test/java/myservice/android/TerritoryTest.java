/*
 * Exercises the territory screens under Robolectric: the territory list, the nested element screen
 * for streets, apartment houses, staircases, apartments and houses, the call list shown on a
 * house, and the picker path that links a call to a house. Tests seed rows straight into the
 * territories and calls tables with the SQL helpers. They drive the UI from the base class's home
 * activity and helper methods. Results are read back either as a row string built by rows or as
 * SQL queries. Each activity a test reaches is taken from the intent its parent started, so steps
 * must run in the order the screens open.
 */
package myservice.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import myservice.android.activities.*;
import myservice.android.database.Database;
import myservice.android.utilities.PopupMenu;

public class TerritoryTest extends AppTestCase {
    /**
     * List view ids: TERRITORIES is the territory list screen's list, and ELEMENTS is the element
     * screen's list, which on a house holds its calls.
     */
    private static final int TERRITORIES = R.id.territoriesList, ELEMENTS = R.id.buildingList;

    /**
     * Takes the intent the parent most recently started, checks that it targets type, and runs the
     * new activity through setup. The controller is returned so a test can later pause and resume
     * that activity, as the picker test does.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String icon(View v, int id) {
        // Resource entry name of the drawable's source, such as "house_visited", so row strings
        // compare icons by name rather than by numeric id.
        return Global.res.getResourceEntryName(shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Renders every adapter row as "firstLine/icon[/done][/archived];", so a completed territory
     * East gives "East/territory/done;". Each row view is built fresh with getView and a null
     * convertView, so every position is read without scrolling.
     */
    private static String rows(Activity a, int id) {
        ListView list = a.findViewById(id);
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            s += ((TextView) v.findViewById(R.id.firstLine)).getText() + "/" + icon(v, R.id.icon)
                    + (v.findViewById(R.id.completedIcon).getVisibility() == View.VISIBLE ? "/done" : "")
                    + (v.findViewById(R.id.archivedIcon).getVisibility() == View.VISIBLE ? "/archived" : "") + ";";
        }
        return s;
    }

    /**
     * Calls the long-click listener directly, passing the position as the row id too. A null
     * option leaves the popup open so its labels can be checked, as the Restore case does.
     */
    private static void longPress(Activity a, int id, int position, TextView option) {
        ListView list = a.findViewById(id);
        list.getOnItemLongClickListener().onItemLongClick(list, list, position, position);
        if (option != null) click(option);
    }

    /**
     * Clicks a row with no view, idles, then returns the activity that the tap started. The cast
     * is unchecked, so a wrong expected type fails only where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T tap(Activity a, int id, int position) {
        ((ListView) a.findViewById(id)).performItemClick(null, position, position);
        idle();
        return (T) next(a);
    }

    /** choice: an element type; -1 a territory's name; -2 a call's comments */
    private static void add(Activity a, int button, int choice, String name) {
        click(a, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The spinner index is relative to the current screen's own list, so index 1 means an
        // apartment house on a territory but a staircase in an apartment house.
        if (choice >= 0) ((Spinner) dialog.findViewById(R.id.elementTypeSpinner)).setSelection(choice);
        // A type choice or -1 fills the name field; only -2 fills the comments field of the call
        // dialog.
        type(dialog.findViewById(choice >= -1 ? R.id.nameField : R.id.commentsField), name);
        click(dialog.findViewById(R.id.saveButton));
    }

    private static String choices(Activity a) {
        // Opens the add dialog only to read the spinner labels in order, then dismisses it so a
        // later add works on a fresh dialog.
        click(a, R.id.addElementButton);
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.elementTypeSpinner);
        String s = "";
        for (int i = 0; i < spinner.getCount(); i++) s += spinner.getItemAtPosition(i) + ";";
        ShadowDialog.getLatestDialog().dismiss();
        return s;
    }

    /** Rows "id,type,parent,'name',completed", archived 0 (read for territories only). */
    private static void elements(String... rows) {
        for (String r : rows) {
            // Each row supplies the first five columns, then comments '', timestamp 1 and archived
            // 0 are appended. The icons in these tests show the type codes: 0 territory, 1 street,
            // 2 house, 3 apartment house, 4 staircase, 5 apartment.
            Database.execSQL("INSERT INTO territories (territoryid,type,parent,name,completed,comments,timestamp,archived) VALUES (" + r + ",'',1,0)");
        }
    }

    private static void call(long id, long territory, String ymd, String comments) {
        // ymd fills year, month and date in that order, with personid and biblestudy 0 and
        // timestamp 1. The house test shows a stored month of 1 displayed as 02, so months count
        // from zero.
        Database.execSQL("INSERT INTO calls (callid,year,month,date,personid,territoryid,comments,biblestudy,timestamp) VALUES ("
                + id + "," + ymd + ",0," + territory + ",'" + comments + "',0,1)");
    }

    private TerritoryListActivity territories() {
        click(home, R.id.territoriesButton);
        return next(home);
    }

    @Test
    public void territoryListFromHomeAddsTerritoriesListedByName() {
        TerritoryListActivity list = territories();
        add(list, R.id.addTerritoryButton, -1, "West");
        add(list, R.id.addTerritoryButton, -1, "East");
        // West was entered first, yet East is listed first because rows sort by name.
        assertEquals("East/territory;West/territory;", rows(list, TERRITORIES));
    }

    @Test
    public void territoryMenuModifiesCompletesArchivesAndRestores() {
        Global.showArchived = false;
        elements("5,0,0,'East',1", "6,0,0,'West',0");
        TerritoryListActivity list = territories();
        // Completed territories sort after open ones, so East comes second despite its name.
        assertEquals("West/territory;East/territory/done;", rows(list, TERRITORIES));
        // Option 2 on East clears completed, letting it sort back ahead of West.
        longPress(list, TERRITORIES, 1, PopupMenu.menuOption2);
        assertEquals("East/territory;West/territory;", rows(list, TERRITORIES));
        // Option 3 on West archives it, and with showArchived false the row disappears.
        longPress(list, TERRITORIES, 1, PopupMenu.menuOption3);
        assertEquals(string(R.string.message_archive_territory), toast());
        assertEquals("East/territory;", rows(list, TERRITORIES));
        Global.showArchived = true;
        list = territories();
        assertEquals("East/territory;West/territory/archived;", rows(list, TERRITORIES));
        // For an archived row, the third menu option reads Restore instead.
        longPress(list, TERRITORIES, 1, null);
        assertEquals("Restore", PopupMenu.menuOption3.getText().toString());
        click(PopupMenu.menuOption3);
        assertEquals("East/territory;West/territory;", rows(list, TERRITORIES));
        // Option 1 opens the element screen for the pressed row.
        longPress(list, TERRITORIES, 1, PopupMenu.menuOption1);
        assertEquals("West", text(open(list, TerritoryElementActivity.class).get(), R.id.nameText));
    }

    @Test
    public void territoryElementsAddSortAndSave() {
        elements("5,0,0,'East',0");
        TerritoryElementActivity east = tap(territories(), TERRITORIES, 0);
        assertEquals("Territory", text(east, R.id.titleText));
        assertEquals("territory", icon(east.getWindow().getDecorView(), R.id.elementIcon));
        // On a territory the choices are 0 house, 1 apartment house and 2 street.
        add(east, R.id.addElementButton, 0, "12");
        add(east, R.id.addElementButton, 0, "9");
        add(east, R.id.addElementButton, 1, "Tower");
        add(east, R.id.addElementButton, 2, "Elm");
        add(east, R.id.addElementButton, 0, "Barn");
        // Text names sort alphabetically ahead of numeric names, and numeric ones compare by
        // value, so 9 precedes 12; the element type does not affect order.
        assertEquals("Barn/house;Elm/street;Tower/apartment_house;9/house;12/house;", rows(east, ELEMENTS));
        // Completing Barn moves it to the end, as with territories.
        longPress(east, ELEMENTS, 0, PopupMenu.menuOption2);
        assertEquals("Elm/street;Tower/apartment_house;9/house;12/house;Barn/house/done;", rows(east, ELEMENTS));
        type(east.findViewById(R.id.nameText), "East End");
        type(east.findViewById(R.id.commentsText), "By the river");
        click(east, R.id.completedCheckbox);
        click(east, R.id.saveButton);
        assertTrue(east.isFinishing());
        // The name, the comments and the ticked checkbox are all stored on save.
        assertEquals("East End|By the river|1", query("SELECT name||'|'||comments||'|'||completed FROM territories WHERE territoryid=5"));
    }

    @Test
    public void eachLevelAddsItsOwnTypesAndVisitedHomesShowIt() {
        // Builds territory T holding street Elm, apartment house Tower and house 7; Tower holds
        // staircase A and apartment 1. The calls on apartment 1 and house 7 switch their icons to
        // the visited variants.
        elements("1,0,0,'T',0", "2,1,1,'Elm',0", "3,3,1,'Tower',0", "4,4,3,'A',0", "5,2,1,'7',0", "6,5,3,'1',0");
        call(1, 6, "2020,1,1", "");
        call(2, 5, "2020,1,1", "");
        TerritoryElementActivity t = tap(territories(), TERRITORIES, 0);
        assertEquals("House;Apartment house;Street;", choices(t));
        assertEquals("Elm/street;Tower/apartment_house;7/house_visited;", rows(t, ELEMENTS));
        TerritoryElementActivity street = tap(t, ELEMENTS, 0);
        assertEquals("Street", text(street, R.id.titleText));
        assertEquals("House;Apartment house;", choices(street));
        add(street, R.id.addElementButton, 1, "3");
        assertEquals("3/apartment_house;", rows(street, ELEMENTS));
        // Each tap starts from t's list, which stays open beneath the screens already opened.
        TerritoryElementActivity tower = tap(t, ELEMENTS, 1);
        assertEquals("Apartment;Staircase;", choices(tower));
        add(tower, R.id.addElementButton, 1, "B");
        add(tower, R.id.addElementButton, 0, "2");
        assertEquals("A/staircase;B/staircase;1/apartment_visited;2/apartment;", rows(tower, ELEMENTS));
        TerritoryElementActivity stairs = tap(tower, ELEMENTS, 0);
        // A staircase offers only apartments.
        assertEquals("Staircase|Apartment;", text(stairs, R.id.titleText) + "|" + choices(stairs));
        TerritoryElementActivity house = tap(t, ELEMENTS, 2);
        assertEquals("House", text(house, R.id.titleText));
        // A house takes calls instead of child elements, and it hides the archive button.
        assertEquals(View.GONE, house.findViewById(R.id.addElementButton).getVisibility());
        assertEquals(View.VISIBLE, house.findViewById(R.id.addCallButton).getVisibility());
        assertEquals(View.GONE, house.findViewById(R.id.archiveRestoreButton).getVisibility());
    }

    @Test
    public void deleteMarksDescendantsAndUnlinksTheirCallsAndATerritoryArchives() {
        // T holds street Elm, which holds house 7, and house 9 sits directly under T; call 1 is on
        // house 7.
        elements("1,0,0,'T',0", "2,1,1,'Elm',0", "3,2,2,'7',0", "4,2,1,'9',0");
        call(1, 3, "2020,1,1", "");
        TerritoryElementActivity t = tap(territories(), TERRITORIES, 0);
        // Row 1 is house 9, since Elm sorts first.
        longPress(t, ELEMENTS, 1, PopupMenu.menuOption1);
        assertEquals("9", text(open(t, TerritoryElementActivity.class).get(), R.id.nameText));
        longPress(t, ELEMENTS, 0, PopupMenu.menuOption3);
        answer(true);
        assertEquals("9/house;", rows(t, ELEMENTS));
        // Elm and its child 7 both receive the marker timestamp, while house 9 keeps its own.
        assertEquals("2", query("SELECT COUNT(*) FROM territories WHERE timestamp=9999999999999"));
        // The call that pointed at house 7 is unlinked to territory 0.
        assertEquals("0", query("SELECT territoryid FROM calls"));

        click(t, R.id.archiveRestoreButton);
        assertEquals("1", query("SELECT archived FROM territories WHERE territoryid=1"));
        // Rebuilt from the same intent so the button label comes from the stored archived flag.
        t = Robolectric.buildActivity(TerritoryElementActivity.class, t.getIntent()).setup().get();
        assertEquals("Restore", text(t, R.id.archiveRestoreButton));
        click(t, R.id.archiveRestoreButton);
        assertEquals("0", query("SELECT archived FROM territories WHERE territoryid=1"));
        click(t, R.id.deleteButton);
        answer(true);
        assertTrue(t.isFinishing());
        // Deleting the territory marks all four rows, the territory itself, Elm, 7 and 9,
        // including those already marked.
        assertEquals("4", query("SELECT COUNT(*) FROM territories WHERE timestamp=9999999999999"));
    }

    @Test
    public void houseListsAddsOpensAndDeletesItsCalls() {
        // With this format the rows show year-month-day dates.
        Global.dateFormat = 2;
        elements("1,0,0,'T',0", "3,2,1,'7',0");
        call(1, 3, "2020,1,1", "old");
        call(2, 3, "2019,5,1", "older");
        TerritoryElementActivity house = tap(tap(territories(), TERRITORIES, 0), ELEMENTS, 0);
        add(house, R.id.addCallButton, -2, "Not at home");
        // Calls are listed oldest first, and the newly added call shows as Today.
        assertEquals("2019-06-01/call_icon;2020-02-01/call_icon;Today/call_icon;", rows(house, ELEMENTS));
        // A call added from a house is stored with person 0.
        assertEquals("0", query("SELECT personid FROM calls WHERE comments='Not at home'"));
        // Row 1 is the 2020 call, whose comments are "old".
        CallActivity call = tap(house, ELEMENTS, 1);
        assertEquals("old", text(call, R.id.commentsText));
        longPress(house, ELEMENTS, 0, PopupMenu.menuOption2);
        answer(true);
        assertEquals("2020-02-01/call_icon;Today/call_icon;", rows(house, ELEMENTS));
    }

    @Test
    public void pickerFromACallReturnsTheTappedHouseAndClosesEveryLevel() {
        elements("1,0,0,'North',0", "2,1,1,'Elm',0", "3,2,2,'7',0");
        // Call 1 has no territory yet, and call 2 marks house 7 as visited.
        call(1, 0, "2020,1,1", "");
        call(2, 3, "2019,1,1", "");
        // Reset so the value checked at the end can only come from the picker.
        Global.selectedId = 0;
        click(home, R.id.callsButton);
        CallListActivity calls = next(home);
        ((ListView) calls.findViewById(R.id.callsList)).performItemClick(null, 0, 0);
        ActivityController<CallActivity> call = open(calls, CallActivity.class);
        click(call.get(), R.id.territoryName);
        ActivityController<TerritoryListActivity> list = open(call.get(), TerritoryListActivity.class);
        assertEquals("Select territory", text(list.get(), R.id.titleText));
        ((ListView) list.get().findViewById(TERRITORIES)).performItemClick(null, 0, 0);
        ActivityController<TerritoryElementActivity> territory = open(list.get(), TerritoryElementActivity.class);
        assertEquals("Select house", text(territory.get(), R.id.titleText));
        TerritoryElementActivity street = tap(territory.get(), ELEMENTS, 0);
        assertEquals("7/house_visited;", rows(street, ELEMENTS));
        ((ListView) street.findViewById(ELEMENTS)).performItemClick(null, 0, 0);
        // In picker mode, tapping a house closes that screen and leaves the house id 3 and type 1
        // in Global for the screens below.
        assertTrue(street.isFinishing());
        assertEquals(3 + "|1", Global.selectedId + "|" + Global.selectedType);
        // After a pause and resume, each lower level of the picker is finishing in turn, from the
        // territory screen down to the list.
        territory.pause().resume();
        assertTrue(territory.get().isFinishing());
        list.pause().resume();
        assertTrue(list.get().isFinishing());
        call.pause().resume();
        // Resuming the call screen stores the picked house in call 1 and shows its territory,
        // street and house names.
        assertEquals("3", query("SELECT territoryid FROM calls WHERE callid=1"));
        assertEquals("North|Elm|7", text(call.get(), R.id.territoryName) + "|" + text(call.get(), R.id.streetName) + "|" + text(call.get(), R.id.houseName));
    }
}
