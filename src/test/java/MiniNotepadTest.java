/*
 * Drives the Mini Notepad MIDlet end to end inside MicroEmulator's windowless host, checking its
 * screens, commands and record store. Each test begins with a fresh MIDlet on a memory store, set
 * up by start. It then acts as a user would: press finds a command on the current screen by its
 * label, fires it through the display, and settle waits until the host has handled it. type,
 * select, names and editor cast the current Displayable directly, so each assumes the screen that
 * the previous step led to. waitFor polls for screens that return after an alert times out, and
 * removeNewestNoteFromTheStore opens the same store to remove a record without the MIDlet knowing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Works Mini Notepad inside MicroEmulator's windowless host as a user's keys would: commands are
 * found on the current screen by their labels and fired through the host's display.
 */
public class MiniNotepadTest
{
    static
    {
        // This must be set before any AWT class loads, so the host never tries to open a window.
        // The static block guarantees that it runs before the first test.
        System.setProperty("java.awt.headless", "true");
        // The file record store (used by the restart test) goes under user.home.
        System.setProperty("user.home", new File("target/test-home").getAbsolutePath());
    }

    @Before
    public void start() throws InterruptedException
    {
        // Every test starts on the list of a newly started MIDlet backed by the memory store, so
        // notes from one test never reach another.
        start("memory");
    }

    /** Starts MiniNotepad in the host with the given record store and waits for its list. */
    private static void start(String rms) throws InterruptedException
    {
        // The MIDlet already running is kept here so the wait below can tell a new instance from
        // one left over from an earlier test or start. Without it, a restart could pass while
        // still looking at the old list.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "MiniNotepad"});
        waitFor("the started MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before
                && "MiniNotepad".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
        // The MIDlet's current screen may not be set yet when the MIDlet itself is, so this also
        // waits for its list.
        waitFor(List.class);
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current()
    {
        return display().getCurrent();
    }

    private static java.util.List<String> commands()
    {
        java.util.List<String> labels = new ArrayList<String>();
        // Labels are collected in the order the host's current UI holds its commands, and tests
        // that compare the whole list depend on that order.
        for (Object ui : display().getCurrentUI().getCommandsUI()) labels.add(((CommandUI) ui).getCommand().getLabel());
        return labels;
    }

    private static void press(String label) throws InterruptedException
    {
        for (Object ui : display().getCurrentUI().getCommandsUI())
        {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label))
            {
                // The command goes through the display with the current screen, as a key press
                // would. settle then lets the next assertion see the screen the command led to.
                display().commandAction(c, current());
                settle();
                return;
            }
        }
        // An unknown label fails the test and names the screen, so a test cannot silently skip a
        // step.
        throw new AssertionError("no command " + label + " on " + current().getTitle());
    }

    /** Waits until the host's event queue has run, so that what the command set is shown. */
    private static void settle() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the countdown behind every event already queued, so once it runs,
        // the screen change set by the command has been applied.
        display().getDisplay().callSerially(done::countDown);
        // The five-second bound turns a stuck host into a failed test instead of a hang.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Types into the editor, or into the first field of the current form. */
    private static void type(String text)
    {
        // On a form this assumes the first item is a TextField, as on the file name form.
        if (current() instanceof TextBox) ((TextBox) current()).setString(text);
        else ((TextField) ((Form) current()).get(0)).setString(text);
    }

    private static void select(int index)
    {
        ((List) current()).setSelectedIndex(index, true);
    }

    private static java.util.List<String> names()
    {
        List list = (List) current();
        java.util.List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) names.add(list.getString(i));
        return names;
    }

    private static TextBox editor()
    {
        return (TextBox) current();
    }

    private static void saveNew(String name, String text) throws InterruptedException
    {
        // The steps are New, text, Save, name form, Ok, and the method ends back on the list. The
        // new note shows at index 0, as later assertions such as c, b, a expect.
        press("New");
        type(text);
        press("Save");
        type(name);
        press("Ok");
    }

    /** Opens the note at index and returns its text, back on the list. */
    private static String textAt(int index) throws InterruptedException
    {
        // Indexes count from the top of the list, where the most recently saved note appears.
        select(index);
        press("Open");
        String text = editor().getString();
        press("Close");
        return text;
    }

    /** Deletes the newest record as another MIDlet of the suite, sharing the store, could. */
    private static void removeNewestNoteFromTheStore() throws Exception
    {
        // Passing false opens the store without creating it. The name must match the store the
        // MIDlet writes.
        RecordStore store = RecordStore.openRecordStore("MiniNotepadDB", false);
        // The first id of an unfiltered, unsorted enumeration is the record deleted here, and the
        // tests treat it as the newest note.
        store.deleteRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
    }

    private static void waitFor(Class<?> screen) throws InterruptedException
    {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(current()));
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 100 times at 100 ms, about ten seconds in all. The assertion checks once
        // more, so a state reached on the last sleep still passes.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(what + " expected", done.getAsBoolean());
    }

    @Test
    public void startShowsEmptyListWithItsCommands() throws Exception
    {
        assertEquals("Mini Notepad", current().getTitle());
        assertEquals(0, names().size());
        assertTrue(commands().containsAll(Arrays.asList("Exit", "New", "Open", "Delete", "About")));
    }

    @Test
    public void restartListsStoredNotesInStoreOrder() throws Exception
    {
        // Deleting the file store first keeps notes from an earlier run out of the restart's list.
        File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/MiniNotepadDB.rs");
        store.delete();
        start("file");
        saveNew("first", "one");
        saveNew("second", "two");
        // A second start on the file store reloads the notes, so the list shows what was persisted
        // rather than what was kept in memory.
        start("file");
        assertEquals(Arrays.asList("second", "first"), names());
        assertEquals("one", textAt(1));
    }

    @Test
    public void newOpensEmptyUntitledEditor() throws Exception
    {
        // Opening and closing a saved note first checks that New does not carry over that note's
        // title or text.
        saveNew("note", "text");
        select(0);
        press("Open");
        press("Close");
        press("New");
        assertEquals("Untitled", current().getTitle());
        assertEquals("", editor().getString());
        assertEquals(Arrays.asList("Save", "Insert line feed", "Close"), commands());
    }

    @Test
    public void saveNewNoteAsksForANameAndRejectsAnEmptyOne() throws Exception
    {
        press("New");
        type("hello");
        press("Save");
        assertEquals("File Name:", ((Form) current()).get(0).getLabel());
        // An empty name brings up an alert. Once the alert times out, the name form returns for a
        // second try.
        press("Ok");
        assertEquals("Invalid file name", ((Alert) current()).getString());
        waitFor(Form.class);
        type("greeting");
        press("Ok");
        assertEquals(Arrays.asList("greeting"), names());
        press("New");
        press("Save");
        // The name field is empty again for the next new note.
        assertEquals("", ((TextField) ((Form) current()).get(0)).getString());
    }

    @Test
    public void notesSharingANameEachOpenTheirOwnText() throws Exception
    {
        saveNew("same", "one");
        saveNew("same", "two");
        // Equal names are kept as separate entries, each opening its own record.
        assertEquals(Arrays.asList("same", "same"), names());
        assertEquals("two", textAt(0));
        select(1);
        // The list's implicit select command opens a note just as Open does.
        display().commandAction(List.SELECT_COMMAND, current());
        settle();
        assertEquals("same", current().getTitle());
        assertEquals("one", editor().getString());
    }

    @Test
    public void openAndDeleteOnAnEmptyListDoNothing() throws Exception
    {
        press("Open");
        assertTrue(current() instanceof List);
        press("Delete");
        assertTrue(current() instanceof List);
    }

    @Test
    public void saveOpenedNoteRewritesItsRecord() throws Exception
    {
        saveNew("a", "old a");
        saveNew("b", "old b");
        select(1);
        press("Open");
        type("new a");
        press("Save");
        assertEquals("File Saved..", ((Alert) current()).getString());
        waitFor(TextBox.class);
        assertEquals("a", current().getTitle());
        press("Close");
        saveNew("c", "text c");
        // Note a stays below the later notes, so saving an opened note rewrote its record instead
        // of adding a new one at the top.
        assertEquals(Arrays.asList("c", "b", "a"), names());
        assertEquals("new a", textAt(2));
        assertEquals("old b", textAt(1));
    }

    @Test
    public void saveOfANoteGoneFromTheStoreIsReportedAndSpoilsNoLaterSave() throws Exception
    {
        saveNew("a", "text a");
        select(0);
        press("Open");
        // The record behind the open editor is removed here, so the following Save has nothing to
        // write to.
        removeNewestNoteFromTheStore();
        type("changed");
        press("Save");
        assertEquals("File error", ((Alert) current()).getString());
        waitFor(TextBox.class);
        press("Close");
        // The next new note must still save at the top and reopen with its own text.
        saveNew("b", "text b");
        assertEquals("b", names().get(0));
        assertEquals("text b", textAt(0));
    }

    @Test
    public void insertLineFeedGoesInAtTheCaret() throws Exception
    {
        press("New");
        type("abcd");
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object button : DeviceFactory.getDevice().getButtons())
        {
            if (((J2SEButton) button).getName().equals("LEFT"))
            {
                keys.buttonPressed((J2SEButton) button, '\0');
                keys.buttonReleased((J2SEButton) button, '\0');
            }
        }
        assertEquals(3, editor().getCaretPosition());
        press("Insert line feed");
        // The line feed is inserted as carriage return plus line feed at the caret, splitting
        // "abcd" into "abc" and "d".
        assertEquals("abc\r\nd", editor().getString());
    }

    @Test
    public void closeKeepsOnlyWhatWasSaved() throws Exception
    {
        saveNew("kept", "saved text");
        press("New");
        type("never saved");
        // Closing an editor that was never saved adds no note. Closing after unsaved edits leaves
        // the stored text unchanged.
        press("Close");
        assertEquals(Arrays.asList("kept"), names());
        select(0);
        press("Open");
        type("changed");
        press("Close");
        assertEquals("saved text", textAt(0));
    }

    @Test
    public void deleteRemovesOnlyTheConfirmedNote() throws Exception
    {
        saveNew("a", "text a");
        saveNew("b", "text b");
        saveNew("c", "text c");
        select(1);
        press("Delete");
        // The confirmation form's first item holds the name of the note chosen for deletion.
        assertEquals("b", ((StringItem) ((Form) current()).get(0)).getText());
        press("No");
        assertEquals(Arrays.asList("c", "b", "a"), names());
        select(1);
        press("Delete");
        press("Yes");
        assertEquals(Arrays.asList("c", "a"), names());
        assertEquals("text c", textAt(0));
        assertEquals("text a", textAt(1));
        // A record is removed behind the list before the confirmed delete. The delete reports File
        // error, and the list shown afterwards holds only a.
        removeNewestNoteFromTheStore();
        select(1);
        press("Delete");
        press("Yes");
        assertEquals("File error", ((Alert) current()).getString());
        waitFor(List.class);
        assertEquals(Arrays.asList("a"), names());
    }

    @Test
    public void aboutShowsTheAuthorThenTheList() throws Exception
    {
        press("About");
        // The About alert text is compared exactly, then the alert times out back to the list.
        assertEquals("author@mail.example  v2.01 (2008)", ((Alert) current()).getString());
        waitFor(List.class);
    }

    @Test
    public void exitTellsTheHostTheMIDletIsFinished() throws Exception
    {
        press("Exit");
        // Passes once the host's current MIDlet is no longer Mini Notepad.
        waitFor("another MIDlet", () -> !"MiniNotepad".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
    }

    @Test
    public void pauseAndResumeKeepTheSameScreens() throws Exception
    {
        saveNew("kept", "text");
        Displayable list = current();
        // Pause then start go straight through the MIDlet access, as the host's lifecycle calls
        // would.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        settle();
        // assertSame requires the very same list object after resume, not a rebuilt one with equal
        // contents.
        assertSame(list, current());
        assertEquals(Arrays.asList("kept"), names());
        assertEquals(Arrays.asList("New", "Open", "Delete", "Exit", "About"), commands());
        // Saving after resume still puts the new note above the kept one.
        saveNew("added", "after resume");
        assertEquals(Arrays.asList("added", "kept"), names());
    }
}
