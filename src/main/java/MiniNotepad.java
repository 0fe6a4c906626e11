/*
 * A notepad MIDlet that keeps each file as one record in a single RMS record store, holding the
 * file name and then the text, both written with writeUTF. The list screen shows the record names
 * in enumeration order. A list position is turned back into a record id by walking a fresh
 * enumeration and counting, so positions match ids only while every enumeration returns records in
 * the order that filled the list. Each store access opens the store, does its work and closes it
 * again. The creatingNew flag decides whether Save asks for a name and adds a record, or
 * overwrites the record remembered when the file was opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the listener for all four screens, so every command from every screen arrives
 * in commandAction.
 */
public class MiniNotepad extends MIDlet implements CommandListener
{

    // commands
    private Command exitCommand, 
                    newCommand, 
                    openCommand, 
                    deleteCommand,
                    okCommand, 
                    aboutCommand, 
                    closeCommand,
                    noCommand, 
                    saveCommand, 
                    yesCommand, 
                    insertLineFeedCommand;

    // forms (file name input, delete confirmation)
    private Form fileNameForm,
                 deleteConfirmForm;
    
    // record list 
    private List recordList;
    // edit box
    private TextBox editorBox;
    /**
     * Sits inside fileNameForm and holds at most 32 characters; Ok reads it to name a new file.
     */
    private TextField fileNameField;


    /**
     * Shows the name of the file chosen for deletion on the confirmation form.
     */
    private StringItem yesNoItem; 
                 
    // alerts, file name is missing -before saving editor (invalidNameAlert), store failed (errorAlert)
    private Alert       aboutAlert, 
                        invalidNameAlert,
                        savedAlert,
                        errorAlert;


    /**
     * Stays null until the first startApp, so it also tells whether the screens have been built
     * yet.
     */
    private Display display;

    // record store
    private RecordStore recordStore = null;

    /**
     * Filled when a file is opened; Ok also sets currentName. An update writes currentName back as
     * the record's name, so a file keeps its first name.
     */
    private String currentName, currentText;
    /**
     * Store id of the file last opened; Save overwrites this record when creatingNew is false.
     */
    private int currentRecordId;                       
    private String storeName = "MiniNotepadDB";

    /**
     * True only between New and a successful Ok, Close or delete answer; Save reads it to choose
     * between adding and updating.
     */
    private boolean creatingNew = false;   

    /**
     * Shared buffer for building record bytes. Every write path resets it after use or on failure,
     * because leftover bytes would be written into the next record.
     */
    private ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
    private DataOutputStream recordOutput = new DataOutputStream(recordBuffer);

    /**
     * Within each command type a lower priority number ranks higher, so New (1) and Open (2) come
     * before Delete (4) and Close (5) in the list screen's menu.
     */
    public MiniNotepad()
    {
        // comands
        exitCommand = new Command("Exit", Command.EXIT, 6);
        newCommand = new Command("New",  Command.ITEM, 1);
        openCommand = new Command("Open",  Command.ITEM, 2);
        deleteCommand = new Command("Delete", Command.ITEM, 4);
        okCommand = new Command("Ok",  Command.ITEM, 7);
        closeCommand = new Command("Close",  Command.ITEM, 5);
        aboutCommand = new Command("About",  Command.ITEM, 8);
        insertLineFeedCommand = new Command("Insert line feed",  Command.ITEM, 4);
        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No",  Command.CANCEL, 2);
        saveCommand = new Command("Save",  Command.CANCEL, 1);
    }

    /**
     * The store is only held open during single operations, so this close matters only if a pause
     * arrives during one of them.
     */
    public void pauseApp()
    {
        if (recordStore != null) closeStore();
    }

    public void destroyApp(boolean unconditional)
    {
        if (recordStore != null) closeStore();
    }

    /**
     * startApp runs again after each resume; the null check builds the screens and reads the store
     * only on the first start.
     */
    public void startApp()
    {
        if(display == null)
        {
            display = Display.getDisplay(this);
            fileNameForm = new Form("Mini Notepad");
            deleteConfirmForm = new Form("Mini Notepad");
            recordList = new List("Mini Notepad", List.IMPLICIT);
            // The editor holds at most 1024 characters of any kind.
            editorBox = new TextBox("Mini Notepad", null, 1024, TextField.ANY);
            fileNameField = new TextField("File Name:", null, 32, TextField.ANY);
            yesNoItem = new StringItem("Delete File? ", null);
            aboutAlert = new Alert("Mini Notepad", "author@mail.example  v2.01 (2008)", null, AlertType.INFO);
            // Alert timeouts are in milliseconds.
            aboutAlert.setTimeout(5000);
            invalidNameAlert = new Alert("Mini Notepad", "Invalid file name", null, AlertType.INFO);
            invalidNameAlert.setTimeout(2500);
            savedAlert = new Alert("Mini Notepad", "File Saved..", null, AlertType.INFO);               
            savedAlert.setTimeout(2500);
            errorAlert = new Alert("Mini Notepad", "File error", null, AlertType.ERROR);
            errorAlert.setTimeout(2500);

            fileNameForm.append(fileNameField);
            deleteConfirmForm.append(yesNoItem); 

            // Filled before the list is shown, so saved files appear at start-up.
            loadRecordNames();
            Display.getDisplay(this).setCurrent(recordList);

            editorBox.addCommand(saveCommand);
            editorBox.addCommand(closeCommand);
            editorBox.addCommand(insertLineFeedCommand);

            recordList.addCommand(exitCommand);
            recordList.addCommand(newCommand);
            recordList.addCommand(openCommand);
            recordList.addCommand(deleteCommand);
            recordList.addCommand(aboutCommand);

            fileNameForm.addCommand(okCommand);

            deleteConfirmForm.addCommand(yesCommand);
            deleteConfirmForm.addCommand(noCommand);

            editorBox.setCommandListener(this);
            recordList.setCommandListener(this);
            fileNameForm.setCommandListener(this);
            deleteConfirmForm.setCommandListener(this);            
        }
    }
    
    /**
     * The checks are separate ifs, not else-ifs; each command object is distinct, so at most one
     * branch acts on a given call.
     */
    public void commandAction(Command c, Displayable d)
    { 
        int idx;

        // exit
        if (c == exitCommand) 
        {
            // Closes the store first, then tells the platform the MIDlet has ended.
            destroyApp(false);
            notifyDestroyed();            
        }

        // new file
        if (c ==  this.newCommand) 
        {
            // open editor with empty text
            Display.getDisplay(this).setCurrent(editorBox);
            editorBox.setTitle("Untitled");
            editorBox.setString("");
            // Makes the next Save ask for a file name and add a new record.
            creatingNew = true;
        }


        // open exist record (open/select)
        if ((c == openCommand)|(c == List.SELECT_COMMAND))
        {
            // select record
            idx = recordList.getSelectedIndex();
            // -1 means the list is empty, and nothing is opened.
            if (idx != -1)
            {
                try
                {     
                    openStore();
                    int numRecord;
                    int counter;
                    counter = 0;
                    if(recordStore.getNumRecords() > 0) 
                    {  
                        // read (load) information from the record store
                        numRecord = 0;
                        // Counts enumerated ids up to the selected position; for example, with idx
                        // 2 the third id returned is the record read.
                        RecordEnumeration recEnumeration = recordStore.enumerateRecords(null, null, false);
                        while(recEnumeration.hasNextElement()) 
                        {
                            numRecord = recEnumeration.nextRecordId();
                            if(counter == idx)
                            {
                                byte[] recordData = new byte[recordStore.getRecordSize(numRecord)];                
                                recordStore.getRecord(numRecord, recordData, 0);

                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
                                currentName = dis.readUTF();
                                currentText = dis.readUTF();
                                dis.reset();
                                editorBox.setString(currentText);
                                // Kept so a later Save knows which record to overwrite.
                                currentRecordId = numRecord;
                                break;
                            }
                            else
                            {
                                counter++;
                            }
                        }
                    }
                    closeStore();
                }
                catch(Exception e)
                {
                    // The editor is not shown, so its previous text and record id cannot be saved
                    // under this title.
                    closeStore();
                    Display.getDisplay(this).setCurrent(errorAlert);
                    return;
                }
                // The title comes from the list entry, which is the stored name of the same
                // record.
                editorBox.setTitle(recordList.getString(idx));
                Display.getDisplay(this).setCurrent(editorBox);    
                // Clears the New state, so Save now updates the opened record.
                creatingNew = false;
            }
        }

        // save record in editor
        if(c == saveCommand)
        {
            
            // create new 
            if(creatingNew)
            {
                // The record is added later, when Ok is pressed on the name form.
                Display.getDisplay(this).setCurrent(fileNameForm);    
                return;
            }
            else // update
            {
                // Uses the id and name from the last open, with the text as it now stands in the
                // editor.
                int recId = currentRecordId;
                String name = currentName;
                String text = editorBox.getString();
                try
                {
                    openStore();
                    // build data for writing
                    recordOutput.writeUTF(name);                
                    recordOutput.writeUTF(text);                
                    recordOutput.flush();
                    byte[] recordData = recordBuffer.toByteArray();
                    // setRecord replaces the whole record, name and text together.
                    recordStore.setRecord(recId, recordData, 0, recordData.length); 
                    recordBuffer.reset();    
                    // The list is rebuilt while the store is still open. RMS counts each open, so
                    // the close inside loadRecordNames leaves the store open until the close that
                    // follows.
                    clearRecordList();
                    loadRecordNames();
                    closeStore();
                }
                catch(Exception e)
                {
                    recordBuffer.reset();
                    closeStore();
                    Display.getDisplay(this).setCurrent(errorAlert);
                    return;
                }
            }    
            // An alert shown with setCurrent returns to the screen that was current, here the
            // editor, once its timeout ends.
            Display.getDisplay(this).setCurrent(savedAlert);
            
        }

        // delete record
        if(c == deleteCommand)
        {
            idx = recordList.getSelectedIndex();
            if (idx != -1)
            {
                // Only asks for confirmation; the record is deleted when Yes is chosen.
                Display.getDisplay(this).setCurrent(deleteConfirmForm);
                yesNoItem.setText(recordList.getString(idx));    
            }    
        }

        // go back from editor to main (record select) form
        if(c == closeCommand)
        {
            // Returns to the list without saving, so unsaved edits remain only in the editor box.
            Display.getDisplay(this).setCurrent(recordList);
            creatingNew = false;
        }

        // enter file name and save record
        if (c == okCommand)
        {
            // check file name
            if(fileNameField.size() == 0)
            {
                Display.getDisplay(this).setCurrent(invalidNameAlert);
                return;
            }
            else // save record to the record store
            {
                String text = editorBox.getString();
               
                currentName = fileNameField.getString();

                String name = currentName;
                try
                {
                    openStore();
                    // build data for writing
                    recordOutput.writeUTF(name);                
                    recordOutput.writeUTF(text);                
                    recordOutput.flush();
                    byte[] recordData = recordBuffer.toByteArray();
                    // The store gives the new record its own id, and the list position follows
                    // enumeration order.
                    recordStore.addRecord(recordData, 0, recordData.length);
                    recordBuffer.reset();
                    closeStore();
                }
                catch(Exception e)
                {
                    // Back to the editor, which keeps the text of the unsaved new file.
                    recordBuffer.reset();
                    closeStore();
                    Display.getDisplay(this).setCurrent(errorAlert, editorBox);
                    return;
                }
                // The list is rebuilt so the new name appears in it.
                clearRecordList();
                loadRecordNames();
                Display.getDisplay(this).setCurrent(recordList);
                // Cleared so the next new file starts with an empty name.
                fileNameField.setString("");
                creatingNew = false;
            }
        }

        // show about alert
        if (c == aboutCommand)
        {
            Display.getDisplay(this).setCurrent(aboutAlert);
        }
 
        // insert line feed (\r\n to edit box)
        if(c == insertLineFeedCommand)
        {
            String s;
            int r;
            s = "\r\n"; // cr lf
            // The text is rebuilt around the caret; for example, caret 3 in "abcdef" gives
            // "abc\r\ndef".
            r =  editorBox.getCaretPosition();
            // The host's TextBox.insert drops the character at the position, so the text is rebuilt.
            String t = editorBox.getString();
            editorBox.setString(t.substring(0, r) + s + t.substring(r));
        }

        // confirm record deletion (delete yes)
        if(c == yesCommand)
        {
            int recId;
            // get selecter record
            idx = recordList.getSelectedIndex();
            // If no record is found at that position, recordIdAt returns 0, which RMS never gives
            // as an id. deleteRecord then fails and the error branch runs.
            recId = recordIdAt(idx);     
            try
            {
                openStore();
                recordStore.deleteRecord(recId);
                closeStore();
            }
            catch(Exception e)
            {
                // The list is read again, so it shows what the store still holds.
                closeStore();
                clearRecordList();
                loadRecordNames();
                Display.getDisplay(this).setCurrent(errorAlert, recordList);
                return;
            }
            // Only the deleted entry is removed from the list: the entries after it move down one
            // position, just as they do in the enumeration.
            recordList.delete(idx);           
            Display.getDisplay(this).setCurrent(recordList);
            creatingNew = false;
        }

        // confirm record deletion (delete no)
        if(c == noCommand)
        {
            Display.getDisplay(this).setCurrent(recordList);
            creatingNew = false;
        }
    }
    //**************************************************************************
    // record store processing (open,close store)
    //**************************************************************************

    // open/create data store
    private void openStore() 
    {
        try 
        {
            // The true flag creates the store if it does not exist. A failure is ignored and
            // recordStore keeps its previous value, so callers see any fault as their own
            // exception.
            recordStore = RecordStore.openRecordStore(storeName, true);
        } 
        catch (Exception e) 
        {
        }
    }

    private void closeStore() 
    {
        try 
        {
            // Exceptions are ignored, including one thrown when the store was never opened or
            // recordStore is null.
            recordStore.closeRecordStore();
        } 
        catch (Exception e) 
        {
        }
    }

    /**
     * Appends to the list without clearing it, so callers clear the list first. Any exception ends
     * the loop quietly and leaves a partly filled list.
     */
    private void loadRecordNames() 
    {
        try
        {     
            openStore();
            if(recordStore.getNumRecords() > 0) 
            {  
                // read (load) information from the record store
                int numRecord = 0;          
                RecordEnumeration recEnumeration = recordStore.enumerateRecords(null, null, false);
                while(recEnumeration.hasNextElement()) 
                {
                    numRecord = recEnumeration.nextRecordId();
                    byte[] recordData = new byte[recordStore.getRecordSize(numRecord)];                
                    recordStore.getRecord(numRecord, recordData, 0);

                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
                    // local name, so the opened record's name stays intact
                    String recordName = dis.readUTF();                    
                    dis.reset();
                    // set (create, append) new item (create new item in form)
                    recordList.append(recordName, null);
                }
            }
            else
            {
                // no records info exist yet
            }
            closeStore();
        }
        catch(Exception e)
        {
        }
    }


    //**************************************************************************
    // user interface processing (list items, event handlers) 
    //**************************************************************************

    private int recordIdAt(int idx)
    { 
        // Maps a list position to a record id by counting through a fresh enumeration, as the open
        // branch does. It returns 0 when the position is past the end or the store cannot be read.
        int counter;
        int rr;
        rr = 0;        
        try
        {     
            openStore();
            counter = 0;
            if(recordStore.getNumRecords() > 0) 
            {  
                // read (load) information from the record store
                int numRecord = 0;          
                RecordEnumeration recEnumeration = recordStore.enumerateRecords(null, null, false);
                while(recEnumeration.hasNextElement()) 
                {
                    numRecord = recEnumeration.nextRecordId();
                    if(counter == idx)
                    {
                        rr = numRecord;
                        break;
                    }
                    else
                    {
                        counter++;    
                    }
                }
            }
            else
            {
                // no records info exist yet
            }
            closeStore();
        }
        catch(Exception e)
        {
        }
        return rr;
    }

    /**
     * Deleting index 0 once for each item empties the list, since the others move up each time;
     * three items take three deletes of index 0.
     */
    private void clearRecordList()
    {
        int cnt;
        try
        {
            cnt = recordList.size();
            if (cnt > 0)
            {
                // remove list items beginning from 0
                for (int i = 0; i < cnt; i++)
                {
                    recordList.delete(0);
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
