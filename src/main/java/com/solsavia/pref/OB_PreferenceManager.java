package com.solsavia.pref;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A helper class that can load and save preferences to a file. Save Preference
 * listeners can be added and they will be called when the preferences are
 * saved.
 * 
 */
public class OB_PreferenceManager extends Vector {
  // Tags for preferences.
  protected static final int TAG_PREF = 0;
  protected static final int TAG_END_PREF = 1;
  protected static final int TAG_COMMENT = 10;
  protected static final int TAG_END_COMMENT = 11;
  protected static final int TAG_TYPE = 20;
  protected static final int TAG_END_TYPE = 21;
  protected static final int TAG_KEY = 30;
  protected static final int TAG_END_KEY = 31;
  protected static final int TAG_KEYTITLE = 40;
  protected static final int TAG_END_KEYTITLE = 41;
  protected static final int TAG_VALUE = 50;
  protected static final int TAG_END_VALUE = 51;
  /**
   * The list of listerens that will get save preferences event.
   */
  protected Vector _listOfSavePreferencesListeners;

  /**
   * A dictionary of preference keys and the preferences they belong to.
   */
  protected Hashtable _dictOfPreferences;

  // *** MISC ***
  /**
   * A dictionary of (tagString, tagStringObject) that is used to parse the xml
   * version of the properties.
   */
  protected Hashtable _dictOfTagType = null;

  /**
   * A file that has the preferences.
   */
  protected File _file;

  /**
   * A StringBuffer used to get the next token or values.
   */
  protected StringBuffer _buffer;

  /**
   * Constructor.
   * 
   * @param fileName
   *            the file that contains the preferences.
   */
  public OB_PreferenceManager(String fileName) throws IOException {
    // Get the preference file.
    File newFile = new File(fileName);
    // Only an existing regular file is loaded. Otherwise the message goes to standard error, no
    // exception is thrown and the manager starts empty; a later save creates the file.
    _file = newFile;
    if (!newFile.exists() || !newFile.isFile()) {
      System.err.println("Can not find file: " + fileName);
    }
    initObject();
  }

  /**
   * Constructor.
   * 
   * @param file
   *            the file that contains the preferences.
   */
  public OB_PreferenceManager(File file) throws IOException {
    // A missing file gives an empty manager, because preferenceFileExists skips loading. A later
    // save creates the file at this path.
    _file = file;
    initObject();
  }

  /**
   * Initializes global variables.
   */
  private void initObject() throws IOException {
    _buffer = new StringBuffer(256);
    _dictOfPreferences = new Hashtable();
    // *** INITIALIZE PROPERTY DICTIONARIES ***
    if (_dictOfTagType == null) {
      _dictOfTagType = new Hashtable();
      // The keys are lower case, and getTypeFor lowercases the tag, so tags match regardless of
      // case.
      _dictOfTagType.put("pref", new Integer(TAG_PREF));
      _dictOfTagType.put("/pref", new Integer(TAG_END_PREF));
      _dictOfTagType.put("comment", new Integer(TAG_COMMENT));
      _dictOfTagType.put("/comment", new Integer(TAG_END_COMMENT));
      _dictOfTagType.put("type", new Integer(TAG_TYPE));
      _dictOfTagType.put("/type", new Integer(TAG_END_TYPE));
      _dictOfTagType.put("key", new Integer(TAG_KEY));
      _dictOfTagType.put("/key", new Integer(TAG_END_KEY));
      _dictOfTagType.put("keytitle", new Integer(TAG_KEYTITLE));
      _dictOfTagType.put("/keytitle", new Integer(TAG_END_KEYTITLE));
      _dictOfTagType.put("value", new Integer(TAG_VALUE));
      _dictOfTagType.put("/value", new Integer(TAG_END_VALUE));
    }
    // This must run last, after _buffer, _dictOfPreferences and _dictOfTagType are set, since
    // parsing uses all three.
    loadPreferencesFromFile();
  }

  /**
   * Adds a listerner that will be notified when the preferences are saved.
   * 
   * @param savePreferencesListener -
   *          the listener that will be notified.
   */
  public void addSavePreferencesListener(OB_SavePreferencesListener savePreferencesListener) {
    // contains uses equals, so an equal listener is added only once.
    if (_listOfSavePreferencesListeners == null)
      _listOfSavePreferencesListeners = new Vector();
    // Do not add any duplicate entries.
    if (!_listOfSavePreferencesListeners.contains(savePreferencesListener)) {
      _listOfSavePreferencesListeners.addElement(savePreferencesListener);
    }
  }

  /**
   * Removes a save preferences listener from the list.
   * 
   * @param savePreferencesListener -
   *          the listener that will be removed.
   */
  public void removeSavePreferencesListener(OB_SavePreferencesListener savePreferencesListener) {
    if (_listOfSavePreferencesListeners != null)
      _listOfSavePreferencesListeners.removeElement(savePreferencesListener);
  }

  /**
   * Removes all the save preferences listeners from the list.
   * 
   * @param savePreferencesListener -
   *          not used.
   */
  public void removeAllSavePreferencesListener(
    OB_SavePreferencesListener savePreferencesListener) {
    if (_listOfSavePreferencesListeners != null)
      _listOfSavePreferencesListeners.removeAllElements();
  }

  /**
   * Returns the File which preference content is saved into. This could be the
   * file that contain preferences that were loaded from in or it could be the
   * file where the preferences were saved to.
   * 
   * @return the file that the preference data is saved into.
   */
  public File getFile() {
    return _file;
  }

  /**
   * Sets the File to save the preferences into.
   * 
   * @param file - that will hold the the preference data.
   */
  public void setFile(File file) {
    _file = file;
  }


  /**
   * Renames the preference file with the new name. WARNING: The method may fail
   * such as when the target filesystem does not support the file name.
   * 
   * @return true if the renaming succeeded; false otherwise
   */
  public boolean renameTo(File newFile) {
    // _file is not changed here and keeps the old path after a rename.
    return _file.renameTo(newFile);
  }


  /**
   * Returns a string that contains information about the preferences in the
   * preference manager.
   */
  public String getInfo() {
    StringBuffer stringBuffer = new StringBuffer(512);
    // Preferences are kept in file order as elements of this Vector, alongside the key lookup in
    // _dictOfPreferences.
    for (int i = 0; i < elementCount; i++) {
      OB_Preference aPreference = (OB_Preference) elementAt(i);
      stringBuffer.append(aPreference.toString());
    }
    return stringBuffer.toString();
  }

  /**
   * Returns a preference value with the key.
   * 
   * @param key - that is associated with the preference.
   * @return an object that is the value of the preference.
   */
  public Object get(String key) {
    Object result = null;
    // Get the preference with the unique key.
    OB_Preference preference = (OB_Preference) _dictOfPreferences.get(key);
    if (preference != null) {
      // The value is converted according to the preference's type; an unknown key returns null.
      result = preference.getValue();
    }
    return result;
  }

  /**
   * Loads the preferences from the file.
   * 
   * @throws IOException -
   *           if there is an error reading or parsing the file.
   */
  protected void loadPreferencesFromFile() throws IOException {
    String tag;
    OB_Preference aPreference = null;
    if (preferenceFileExists()) {
      BufferedReader bufferedFileReader = new BufferedReader(new FileReader(_file));
      try {
        // Parse the tags.
        while ((tag = getNextTag(bufferedFileReader)) != null) {
          // Get the tag type.
          int tagType = getTypeFor(tag);
          // Closing tags other than /PREF are consumed by getNextValue and never reach here.
          // Unknown tags map to -1 and are ignored.
          switch (tagType) {
          case TAG_PREF:
            // A preference is constructed for each PREF tag.
            aPreference = new OB_Preference();
            break;
          case TAG_END_PREF:
            // Save the preference into the dictionary and list; one without a key is only listed.
            if (aPreference.getKey() != null)
              _dictOfPreferences.put(aPreference.getKey(), aPreference);
            addElement(aPreference);
            break;
          case TAG_COMMENT:
            aPreference.setComment(getNextValue(bufferedFileReader));
            break;
          case TAG_TYPE:
            aPreference.setType(getNextValue(bufferedFileReader));
            break;
          case TAG_KEY:
            aPreference.setKey(getNextValue(bufferedFileReader));
            break;
          case TAG_KEYTITLE:
            aPreference.setKeyTitle(getNextValue(bufferedFileReader));
            break;
          case TAG_VALUE:
            aPreference.setValue(getNextValue(bufferedFileReader));
            break;
          default:
            break;
          }
        }
      } finally {
        // The reader is closed even if parsing throws.
        bufferedFileReader.close();
      }
    }
  }

  /**
   * Returns the type associated with the tag. If a type can not be found, then
   * -1 is returned.
   * 
   * @param tagType - the string representation of a tag.
   * @return the integer type associated with the tag.
   */
  protected int getTypeFor(String tagType) {
    int result = -1;
    Integer type = (Integer) _dictOfTagType.get(tagType.toLowerCase());
    if (type != null) {
      result = type.intValue();
    }
    return result;
  }

  /**
   * Returns a string of the next XML type tag. The tags are delimited by < and
   * > characters.
   * 
   * @param bufferedFileReader - that is used to read the file.
   * @return a string that contains the next tag or null if the end of the file
   *         is reached.
   */
  protected String getNextTag(BufferedReader bufferedFileReader) throws IOException {
    String result = null;
    // read() returns -1 at end of file, which cast to char is 65535; the loops below test for that
    // value.
    char c;
    boolean foundTag = false;
    // Keep reading until the end of the file is reached
    // or another tag is found.
    while ((c = (char) bufferedFileReader.read()) != 65535) {
      if (c == '<') {
        // A '<' restarts the tag, so text between tags or before the first tag is dropped. For
        // example, "<KEY>" yields "KEY".
        _buffer.setLength(0);
        foundTag = true;
      } else if (c == '>') {
        result = _buffer.toString();
        break;
      } else {
        if (foundTag)
          _buffer.append(c);
      }
    }
    return result;
  }

  /**
   * Returns a string value within a tags. This method is called after a tag has
   * been found.
   * 
   * @param bufferedFileReader - that is used to read the file.
   * @return a string that contains the value or null if no closing tag is
   *         found.
   */
  protected String getNextValue(BufferedReader bufferedFileReader) throws IOException {
    String result = null;
    char c;
    boolean foundTag = false;
    // This starts right after an opening tag. "abc</KEY>" yields "abc" and consumes the closing
    // tag up to '>'. Characters are kept as read, including newlines.
    _buffer.setLength(0);
    // Keep reading until the end of the file is reached
    // or another tag is found.
    while ((c = (char) bufferedFileReader.read()) != 65535) {
      if (c == '<') {
        foundTag = true;
        // Get the current value.
        result = _buffer.toString();
      } else if (c == '>') {
        break;
      } else {
        // Continue to read the value until < or > are found.
        if (!foundTag) {
          _buffer.append(c);
        }
      }
    }
    return result;
  }

  /**
   * Writes the preferences to the file it was read from.
   * 
   * @throws IOException -
   *           if there is an error writing the file.
   */
  public void savePreferencesToFile() throws IOException {
    savePreferencesToFile(_file);
  }

  /**
   * Writes the preferences to a file and notify all the listeners that they
   * were saved.
   * 
   * @param newFile
   *            the file to save the preferences too.
   * @throws IOException -
   *           if there is an error writing the file.
   */
  public void savePreferencesToFile(File newFile) throws IOException {
    // The file is rewritten from scratch, with preferences in Vector order.
    BufferedWriter bufferedFileWriter = new BufferedWriter(new FileWriter(newFile));
    try {
      // --- Now write the data. ---
      // Loop through all the preferences.
      for (int i = 0; i < elementCount; i++) {
        OB_Preference aPreference = (OB_Preference) elementAt(i);
        aPreference.savePreferencesToFile(bufferedFileWriter);
      }
      bufferedFileWriter.flush();
    } finally {
      // Close the file, also when a write failed.
      bufferedFileWriter.close();
    }
    // Send the save preferences event to all listeners.
    if (_listOfSavePreferencesListeners != null) {
      int size = _listOfSavePreferencesListeners.size();
      for (int i = 0; i < size; i++) {
        OB_SavePreferencesListener aListener = (OB_SavePreferencesListener) _listOfSavePreferencesListeners
            .elementAt(i);
        aListener.preferencesSavePerformed();
      }
    }
  }

  /**
   * Returns true if the preference file exists.
   */
  protected boolean preferenceFileExists() {
    boolean result = false;
    if (_file != null && _file.exists() && _file.isFile()) {
      result = true;
    }
    return result;
  }

}
