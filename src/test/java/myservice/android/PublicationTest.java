/*
 * Exercises the publication screens through Robolectric: the list opened from the home screen, the
 * single-publication editor, and the list opened from a person to give publications and take them
 * back. Each test seeds rows straight into the publications and placedpublications tables with
 * Database.execSQL. It then drives the screens through the inherited click, tap, type and next
 * helpers, and checks both what the list rows show and what the tables hold afterwards. Global
 * settings are static fields, so settings() sets the two the list reads before every test.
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

public class PublicationTest extends AppTestCase {

    @Before
    public void settings() {
        // Archived rows stay hidden unless a test turns this on itself.
        Global.showArchived = false;
        Global.selectedId = 0;
    }

    @Test
    public void addAndEditPublicationFromHomeScreen() {
        click(home, R.id.publicationsButton);
        // open keeps the ActivityController, unlike next, so the test can later pause and resume
        // the list and expect it to show the edited row.
        ActivityController<PublicationListActivity> publications = open(home);
        PublicationListActivity screen = publications.get();
        ListView list = screen.findViewById(R.id.publicationsList);
        // An empty table shows the no-publications message, and the owned-publications part stays
        // hidden when the list is not opened for a person.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noPublicationsMessage).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ownedPublications).getVisibility());

        click(screen, R.id.newPublicationButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.publicationTypeSpinner)).setSelection(1);
        type(dialog.findViewById(R.id.titleField), "Bible Teach");
        click(dialog.findViewById(R.id.saveButton));
        // titles joins each row's second line with a trailing semicolon, so one row reads "Bible
        // Teach;".
        assertEquals("Bible Teach;", titles(list));
        assertEquals(R.drawable.book, icon(list, 0));

        tap(list, 0);
        PublicationActivity publication = next(screen);
        TextView title = publication.findViewById(R.id.publicationTitleText);
        Spinner type = publication.findViewById(R.id.publicationTypeSpinner);
        assertEquals("Bible Teach", title.getText().toString());
        assertEquals(1, type.getSelectedItemPosition());
        type(title, "Good News");
        // Position 4 is the brochure type, whose icon the row shows after resuming.
        type.setSelection(4);
        click(publication, R.id.saveButton);
        // Saving finishes the editor; the list reflects the new title and type only after pause
        // and resume.
        assertTrue(publication.isFinishing());

        publications.pause().resume();
        assertEquals("Good News;", titles(list));
        assertEquals(R.drawable.brochure, icon(list, 0));
    }

    @Test
    public void ownedPublicationsOfAPersonArePlacedAndTakenBack() {
        // Values follow the persons column order used in ReportsTest: the second-to-last is the
        // timestamp and the last, 0, the archived flag.
        Database.execSQL("INSERT INTO persons VALUES (1,'Ann',0,'','','','','',1,0)");
        publication(7, "Awake", 0);
        click(home, R.id.interestedButton);
        PersonListActivity persons = next(home);
        tap(persons.findViewById(R.id.interestedList), 0);
        PersonActivity ann = next(persons);
        click(ann, R.id.publicationsButton);
        PublicationListActivity screen = next(ann);
        ListView owned = screen.findViewById(R.id.ownedPublicationsList);
        TextView noneOwned = screen.findViewById(R.id.noOwnedPublicationsMessage);
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.interestedName)).getText().toString());
        assertEquals(string(R.string.message_no_publications_owned), noneOwned.getText().toString());
        assertEquals(View.VISIBLE, noneOwned.getVisibility());

        // Tapping a row of the general list places it with Ann: it moves into her owned list with
        // the magazine icon for type 0, and no toast appears.
        tap(screen.findViewById(R.id.publicationsList), 0);
        assertEquals("Awake;", titles(owned));
        assertEquals(R.drawable.magazine, icon(owned, 0));
        assertEquals(View.GONE, noneOwned.getVisibility());
        assertNull(toast());

        // Tapping an owned row takes it back: the owned list empties, but the placement row stays,
        // with placed 0 for publication 7 and person 1.
        tap(owned, 0);
        assertEquals("", titles(owned));
        assertEquals(View.VISIBLE, noneOwned.getVisibility());
        assertEquals("7|1|0", query("SELECT publicationid||'|'||personid||'|'||placed FROM placedpublications"));

        // Placing it again reuses that single row instead of adding one, so group_concat still
        // yields one entry, now with placed 1.
        tap(screen.findViewById(R.id.publicationsList), 0);
        assertEquals("Awake;", titles(owned));
        assertEquals("7|1|1", query("SELECT group_concat(publicationid||'|'||personid||'|'||placed) FROM placedpublications"));
    }

    @Test
    public void listIsOrderedByTypeThenTitleWithTheTypesIcon() {
        // Types 0 to 4 are magazine, book, tract, video and brochure; the expected order puts type
        // 0 first and type 4 last, and Alpha, Mid, Zeta show that titles are sorted within a type.
        String[] titles = {"Zeta", "Alpha", "Mid", "Awake", "Tract", "Video", "Brochure"};
        int[] types = {1, 1, 1, 0, 2, 3, 4};
        for (int i = 0; i < titles.length; i++) {
            publication(i + 1, titles[i], types[i]);
        }
        click(home, R.id.publicationsButton);
        ListView list = ((PublicationListActivity) next(home)).findViewById(R.id.publicationsList);
        assertEquals("Awake;Alpha;Mid;Zeta;Tract;Video;Brochure;", titles(list));
        int[] icons = {R.drawable.magazine, R.drawable.book, R.drawable.book, R.drawable.book,
                R.drawable.tract, R.drawable.video, R.drawable.brochure};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], icon(list, i));
        }
    }

    @Test
    public void archivedShownOnlyWithShowArchivedAndRestoredByMenuOrButton() {
        publication(1, "Awake", 0);
        publication(2, "Book", 1);
        click(home, R.id.publicationsButton);
        ActivityController<PublicationListActivity> publications = open(home);
        ListView list = publications.get().findViewById(R.id.publicationsList);
        // A long press opens the PopupMenu, read through its static fields: the fourth section is
        // hidden and the third option offers Archive for a row that is not archived.
        longPress(list, 0);
        assertEquals(View.GONE, PopupMenu.menuSection4.getVisibility());
        assertEquals(string(R.string.menuitem_archive), PopupMenu.menuOption3.getText().toString());
        click(PopupMenu.menuOption3);
        assertEquals(string(R.string.message_archive_publication), toast());
        // The editor opened from the first row archives through its button with the same toast;
        // after resuming with archived rows hidden, the list is empty.
        tap(list, 0);
        click(next(publications.get()), R.id.archiveRestoreButton);
        assertEquals(string(R.string.message_archive_publication), toast());
        publications.pause().resume();
        assertEquals("", titles(list));

        // With showArchived on, both archived rows return, and the menu and the editor's button
        // now offer Restore.
        Global.showArchived = true;
        publications.pause().resume();
        assertEquals("Awake;Book;", titles(list));
        longPress(list, 0);
        assertEquals(string(R.string.menuitem_restore), PopupMenu.menuOption3.getText().toString());
        click(PopupMenu.menuOption3);
        assertEquals(string(R.string.message_restore_publication), toast());
        tap(list, 1);
        PublicationActivity book = next(publications.get());
        assertEquals(string(R.string.button_restore), ((TextView) book.findViewById(R.id.archiveRestoreButton)).getText().toString());
        click(book, R.id.archiveRestoreButton);
        assertEquals(string(R.string.message_restore_publication), toast());
        // DISTINCT over archived yields only "0", so both restore paths cleared the flag on every
        // row.
        assertEquals("0", query("SELECT group_concat(DISTINCT archived) FROM publications"));
    }

    @Test
    public void deleteAsksThenRemovesPublicationAndItsPlacements() {
        publication(7, "Awake", 0);
        publication(8, "Book", 1);
        // Each publication gets one placement with timestamp 1, so the change made by deleting one
        // of them stands out against the other.
        Database.execSQL("INSERT INTO placedpublications VALUES (7,1,1,1)");
        Database.execSQL("INSERT INTO placedpublications VALUES (8,1,1,1)");
        click(home, R.id.publicationsButton);
        ActivityController<PublicationListActivity> publications = open(home);
        ListView list = publications.get().findViewById(R.id.publicationsList);
        tap(list, 0);
        PublicationActivity awake = next(publications.get());

        click(awake, R.id.deleteButton);
        // Declining the confirmation leaves the editor open; only accepting finishes it.
        answer(false);
        assertFalse(awake.isFinishing());
        click(awake, R.id.deleteButton);
        answer(true);
        assertTrue(awake.isFinishing());
        // After Awake is deleted its placement row is still there but stamped 9999999999999, while
        // Book's keeps timestamp 1; the inner ORDER BY fixes the order group_concat sees.
        assertEquals("7|9999999999999;8|1", query("SELECT group_concat(publicationid||'|'||timestamp,';')"
                + " FROM (SELECT * FROM placedpublications ORDER BY publicationid)"));
        publications.pause().resume();
        assertEquals("Book;", titles(list));
    }

    /**
     * Inserts id, title, type, timestamp 1 and archived 0 in the publications column order; the
     * title is pasted between single quotes, so it must not contain one.
     */
    private static void publication(int id, String title, int type) {
        Database.execSQL("INSERT INTO publications VALUES (" + id + ",'" + title + "'," + type + ",1,0)");
    }

    /**
     * Builds each row through the adapter's getView instead of reading the ListView's children, so
     * rows are read even when none are laid out; an empty adapter gives "".
     */
    private static String titles(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.secondLine)).getText()).append(';');
        }
        return text.toString();
    }

}
