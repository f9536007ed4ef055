/*
 * Robolectric tests of the interested-persons list and person screen: adding, editing, archiving,
 * restoring and deleting persons, sorting the list, picking a person for a publication, and
 * opening a person's calls and publications. Rows go straight into the database through person and
 * call, then are read back from each ListView through rows, which renders every adapter row as
 * first line|second line; joined together. The Global fields the list reads are set before each
 * test, and controllers from open let a test pause and resume the list so it reloads.
 */
package myservice.android;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import myservice.android.activities.*;
import myservice.android.database.Database;
import myservice.android.utilities.PopupMenu;

public class PersonTest extends AppTestCase {

    /**
     * These static fields outlive a test, so each test starts with archived persons hidden,
     * address format 0 and no selected id.
     */
    @Before
    public void settings() {
        Global.showArchived = false;
        Global.addressFormat = 0;
        Global.selectedId = 0;
    }

    @Test
    public void addEditAndArchivePersonFromHomeScreen() {
        click(home, R.id.interestedButton);
        // open returns the controller, which the test pauses and resumes to reload the list after
        // edits.
        ActivityController<PersonListActivity> persons = open(home);
        ListView list = persons.get().findViewById(R.id.interestedList);
        click(persons.get(), R.id.addPersonButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.nameField), "Bob");
        click(dialog.findViewById(R.id.saveButton));
        // A new person shows the name with an empty second line and the interested icon.
        assertEquals("Bob|;", rows(list));
        assertEquals(R.drawable.person_interested, icon(list, 0));

        tap(list, 0);
        PersonActivity person = next(persons.get());
        // Edits every field; type index 2 gives the study icon checked below.
        type(person.findViewById(R.id.nameText), "Bob Smith");
        ((Spinner) person.findViewById(R.id.typeSpinner)).setSelection(2);
        type(person.findViewById(R.id.houseApartmentText), "12");
        type(person.findViewById(R.id.streetText), "Main St");
        type(person.findViewById(R.id.townRegionText), "Town");
        type(person.findViewById(R.id.telephoneText), "555");
        type(person.findViewById(R.id.commentsText), "Likes tea");
        click(person, R.id.saveButton);
        assertTrue(person.isFinishing());
        assertEquals("555|Likes tea", query("SELECT telephone||'|'||comments FROM persons"));

        persons.pause().resume();
        // Address format 0 gives house, street, then town; format 1 puts the street first.
        assertEquals("Bob Smith|12 Main St, Town;", rows(list));
        assertEquals(R.drawable.person_study, icon(list, 0));
        Global.addressFormat = 1;
        persons.pause().resume();
        assertEquals("Bob Smith|Main St 12, Town;", rows(list));

        longPress(list, 0);
        assertEquals(string(R.string.menuitem_archive), PopupMenu.menuOption4.getText().toString());
        click(PopupMenu.menuOption4);
        assertEquals(string(R.string.message_archive_person), toast());
        // With showArchived off the archived person drops out, leaving the list empty.
        assertEquals("", rows(list));
    }

    @Test
    public void pickerReturnsTappedPersonAndThePublicationIsPlacedWithThem() {
        // The list is in name order, so Amy is row 0 and Zoe, personid 1, is row 1.
        person(1, "Zoe", 0);
        person(2, "Amy", 0);
        Database.execSQL("INSERT INTO publications VALUES (7,'Awake',0,1,0)");
        Global.selectedType = 1;
        click(home, R.id.publicationsButton);
        ActivityController<PublicationListActivity> publications = open(home);
        longPress(publications.get().findViewById(R.id.publicationsList), 0);
        assertEquals(string(R.string.menuitem_assign_to), PopupMenu.menuOption2.getText().toString());
        click(PopupMenu.menuOption2);

        // The list is paused while the picker runs and resumed afterwards, as when returning from
        // it.
        publications.pause();
        PersonListActivity picker = next(publications.get());
        assertEquals(string(R.string.title_select_person), ((TextView) picker.findViewById(R.id.titleText)).getText().toString());
        tap(picker.findViewById(R.id.interestedList), 1);
        // Tapping in picker mode stores the id in Global.selectedId, resets selectedType to 0 and
        // finishes.
        assertEquals(1, Global.selectedId);
        assertEquals(0, Global.selectedType);
        assertTrue(picker.isFinishing());

        // On resume the list places publication 7 with person 1, placed 1, and clears selectedId.
        publications.resume();
        assertEquals(string(R.string.message_publication_assigned), toast());
        assertEquals("7|1|1", query("SELECT publicationid||'|'||personid||'|'||placed FROM placedpublications"));
        assertEquals(0, Global.selectedId);
    }

    @Test
    public void sortsByNameAndByLastCallAcrossYearEnd() {
        String[] names = {"Ann", "Ben", "Cid", "Dan"};
        for (int i = 0; i < 4; i++) {
            person(i + 1, names[i], 0);
        }
        // Calls are callid, date, month from 0, year, personid, territoryid, comments, biblestudy,
        // timestamp: Ann's last call is 31 Dec 2023, Ben's 1 Jan 2024, Dan's 5 Mar 2022, and Cid
        // has none.
        call("10,31,11,2023,1,0,'',0,1");
        call("11,1,0,2024,2,0,'',0,1");
        call("12,5,2,2022,4,0,'',0,1");
        // Dan's 2025 call carries the timestamp the delete test checks for deleted calls, so it
        // must not count as his last call.
        call("13,5,2,2025,4,0,'',0,9999999999999");
        click(home, R.id.interestedButton);
        PersonListActivity persons = next(home);
        ListView list = persons.findViewById(R.id.interestedList);
        Spinner sort = persons.findViewById(R.id.sort_spinner);
        assertEquals("Ann|;Ben|;Cid|;Dan|;", rows(list));
        sort.setSelection(1);
        idle();
        // Oldest last call first, with no calls before all others: Cid, Dan 2022, Ann 2023, Ben
        // 2024; comparing by month without the year would put December after January.
        assertEquals("Cid|;Dan|;Ann|;Ben|;", rows(list));
        sort.setSelection(2);
        idle();
        // Newest last call first, and the person with no calls last.
        assertEquals("Ben|;Ann|;Dan|;Cid|;", rows(list));
    }

    @Test
    public void archivedShownOnlyWithShowArchivedAndRestoredByMenuOrButton() {
        person(1, "Ann", 1);
        person(2, "Ben", 1);
        click(home, R.id.interestedButton);
        ActivityController<PersonListActivity> persons = open(home);
        ListView list = persons.get().findViewById(R.id.interestedList);
        // Both persons are archived and showArchived is off.
        assertEquals("", rows(list));

        Global.showArchived = true;
        persons.pause().resume();
        assertEquals("Ann|;Ben|;", rows(list));
        // Archived rows carry a visible archived icon.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.archivedIcon).getVisibility());
        longPress(list, 0);
        assertEquals(string(R.string.menuitem_restore), PopupMenu.menuOption4.getText().toString());
        // Menu option 4 restores an archived person; the same slot archives an active one.
        click(PopupMenu.menuOption4);
        assertEquals(string(R.string.message_restore_person), toast());

        tap(list, 1);
        PersonActivity ben = next(persons.get());
        TextView button = ben.findViewById(R.id.archiveRestoreButton);
        assertEquals(string(R.string.button_restore), button.getText().toString());
        // The button on Ben's screen restores him and closes the screen; after both restores no
        // archived person remains.
        click(button);
        assertTrue(ben.isFinishing());
        assertEquals(string(R.string.message_restore_person), toast());
        assertEquals("0", query("SELECT group_concat(DISTINCT archived) FROM persons"));

        tap(list, 0);
        PersonActivity ann = next(persons.get());
        // The same button now archives Ann again.
        click(ann, R.id.archiveRestoreButton);
        assertEquals(string(R.string.message_archive_person), toast());
        assertEquals("1", query("SELECT archived FROM persons WHERE personid=1"));
    }

    @Test
    public void deleteAsksThenRemovesPersonAndCallsWithoutTerritory() {
        person(1, "Ann", 0);
        person(2, "Ben", 0);
        // Call 10 is Ann's without a territory, call 11 Ann's with territory 5, and call 12 Ben's.
        call("10,1,0,2024,1,0,'',0,1");
        call("11,2,0,2024,1,5,'',0,1");
        call("12,3,0,2024,2,0,'',0,1");
        click(home, R.id.interestedButton);
        ActivityController<PersonListActivity> persons = open(home);
        ListView list = persons.get().findViewById(R.id.interestedList);
        tap(list, 0);
        PersonActivity ann = next(persons.get());

        click(ann, R.id.deleteButton);
        // Declining keeps the person with its timestamp of 1.
        answer(false);
        assertFalse(ann.isFinishing());
        assertEquals("1", query("SELECT timestamp FROM persons WHERE personid=1"));

        click(ann, R.id.deleteButton);
        answer(true);
        assertTrue(ann.isFinishing());
        // Each entry is callid|personid|deleted: Ann's call without a territory is marked deleted,
        // the one with a territory is kept with personid 0, and Ben's call is untouched.
        assertEquals("10|1|1;11|0|0;12|2|0", query("SELECT group_concat(callid||'|'||personid||'|'||"
                + "(timestamp=9999999999999),';') FROM (SELECT * FROM calls ORDER BY callid)"));
        persons.pause().resume();
        assertEquals("Ben|;", rows(list));
    }

    @Test
    public void personsCallsAndPublicationsOpenForThatPerson() {
        person(1, "Ann", 0);
        call("10,1,0,2024,1,0,'Ann call',0,1");
        call("11,1,0,2024,0,0,'Other call',0,1");
        click(home, R.id.interestedButton);
        PersonListActivity persons = next(home);
        ListView list = persons.findViewById(R.id.interestedList);
        tap(list, 0);
        PersonActivity ann = next(persons);
        type(ann.findViewById(R.id.nameText), "Ann Lee");
        // Only Ann's call is expected; the other call belongs to personid 0.
        String annCalls = Global.getFormattedDate(2024, 0, 1) + "|Ann call;";

        click(ann, R.id.callsButton);
        assertEquals(annCalls, rows(next(ann).findViewById(R.id.callsList)));
        // The publications screen shows the name as typed on the person screen.
        click(ann, R.id.publicationsButton);
        assertEquals("Ann Lee", ((TextView) next(ann).findViewById(R.id.interestedName)).getText().toString());

        // From the list, menu option 3 opens the same calls and option 2 the same publications
        // screen.
        longPress(list, 0);
        click(PopupMenu.menuOption3);
        assertEquals(annCalls, rows(next(persons).findViewById(R.id.callsList)));
        longPress(list, 0);
        click(PopupMenu.menuOption2);
        assertEquals("Ann Lee", ((TextView) next(persons).findViewById(R.id.interestedName)).getText().toString());
    }

    private static void person(int id, String name, int archived) {
        Database.execSQL("INSERT INTO persons VALUES (" + id + ",'" + name + "',0,'','','','','',1," + archived + ")");
    }

    private static void call(String values) {
        Database.execSQL("INSERT INTO calls VALUES (" + values + ")");
    }

    /**
     * Renders each adapter row without a recycled view and joins its two lines; an empty adapter
     * gives an empty string.
     */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.firstLine)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.secondLine)).getText()).append(';');
        }
        return text.toString();
    }

}
