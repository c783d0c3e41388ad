package com.solsavia.pref;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class that represents a single preference.
 */
public class OB_Preference {

  // --- Preference types. ---
  public static final int TYPE_CHECKBOX = 1;
  public static final int TYPE_POPUP = 2;
  public static final int TYPE_PATH = 3;
  public static final int TYPE_TEXTFIELD = 4;
  public static final int TYPE_INT = 10;
  public static final int TYPE_LONG = 11;
  // Used for fields that are a comma delimited list of strings.
  public static final int TYPE_LIST = 20;

  // --- Strings that represent preference types. ---
  public static final String TYPE_CHECKBOX_STR = "checkbox";
  public static final String TYPE_POPUP_STR = "popup";
  public static final String TYPE_PATH_STR = "path";
  public static final String TYPE_TEXTFIELD_STR = "textfield";
  public static final String TYPE_INT_STR = "int";
  public static final String TYPE_LONG_STR = "long";
  public static final String TYPE_LIST_STR = "list";

  /**
   * The preference type recognizer.
   */
  private Hashtable _dictOfTypes;

  /**
   * The preference comment.
   */
  protected String _comment;

  /**
   * The preference type.
   */
  protected String _type;

  /**
   * A title that a preferences Window can use as a label.
   */
  protected String _keyTitle;

  /**
   * The preference key.
   */
  protected String _key;

  /**
   * A string value.
   */
  protected String _value;

  /**
   * Constructor.
   */
  public OB_Preference() {
    // Initialize the preference recognizers.
    if (_dictOfTypes == null) {
      // This maps the lower-case type names to the TYPE_ codes. getObjectType looks up _type in
      // lower case, so "INT" and "int" both match.
      _dictOfTypes = new Hashtable();
      _dictOfTypes.put(TYPE_CHECKBOX_STR, new Integer(TYPE_CHECKBOX));
      _dictOfTypes.put(TYPE_POPUP_STR, new Integer(TYPE_POPUP));
      _dictOfTypes.put(TYPE_PATH_STR, new Integer(TYPE_PATH));
      _dictOfTypes.put(TYPE_TEXTFIELD_STR, new Integer(TYPE_TEXTFIELD));
      _dictOfTypes.put(TYPE_INT_STR, new Integer(TYPE_INT));
      _dictOfTypes.put(TYPE_LONG_STR, new Integer(TYPE_LONG));
      _dictOfTypes.put(TYPE_LIST_STR, new Integer(TYPE_LIST));
    }

  }

  /**
   * Returns the preference comment.
   */
  public String getComment() {
    return _comment;
  }

  /**
   * Sets the preference comment.
   * 
   * @param comment - the comment for the preference.
   */
  public void setComment(String comment) {
    _comment = comment;
  }

  /**
   * Returns the preference key.
   */
  public String getKey() {
    return _key;
  }

  /**
   * Sets the preference key.
   * 
   * @param key - the preference key.
   */
  public void setKey(String key) {
    _key = key;
  }
  
  /**
   * Returns the preference key title.
   */
  public String getKeyTitle() {
    return _keyTitle;
  }
  
  /**
   * Sets the preference key title.
   * 
   * @param keyTitle - the preference key title.
   */
  public void setKeyTitle(String keyTitle) {
    _keyTitle = keyTitle;
  }

  /**
   * Sets the preference type.
   * 
   * @param type - the preference type.
   */
  public void setType(String type) {
    // The type must be non-null. Surrounding whitespace read from the file is trimmed.
    _type = type.trim();
  }

  /**
   * Returns the string value of this preference.
   */
  public String getRawValue() {
    return _value;
  }

  /**
   * Returns the object value of this preference. The return type depends upon
   * the object type. If the object type is not set, then the string value is
   * returned.
   */
  public Object getValue() {
    Object result = _value;
    // Without a type, the raw string is returned unchanged.
    if (_type != null) {
      int objectType = getObjectType();
      switch (objectType) {
      case TYPE_INT:
        // Transform the value.
        if (_value != null && !_value.equals("")) {
          // A non-numeric value throws NumberFormatException. Null or empty gives -1.
          result = new Integer(_value);
        } else {
          result = new Integer(-1);
        }
        break;
      case TYPE_LONG:
        // Transform the value.
        if (_value != null && !_value.equals("")) {
          result = new Long(_value);
        } else {
          result = new Long(-1);
        }
        break;
      case TYPE_CHECKBOX:
        // Transform the value.
        if (_value == null || _value.equals("") || _value.equals("0")) {
          result = new Boolean(false);
        } else {
          result = new Boolean(true);
        }
        break;
      case TYPE_LIST:
        // This always returns a Vector, empty when _value is null.
        result = getListFromString();
        break;
      default:
        result = _value;
      }
    }
    return result;
  }

  /**
   * Sets the raw preference value.
   * 
   * @param value - the preference value.
   */
  public void setValue(Object value) {
    if (value == null) {
      // A null value is stored as "", which getValue then reads as -1, -1L, false or an empty
      // list, depending on the type.
      _value = "";
    } else if (value instanceof String) {
      // Strings are stored as given, whatever the type; only non-String objects are converted.
      _value = (String) value;
    } else {
      if (_type != null) {
        int objectType = getObjectType();
        switch (objectType) {
        case TYPE_INT:
          // Transform the value.
          _value = value.toString();
          break;
        case TYPE_LONG:
          // Transform the value.
          _value = value.toString();
          break;
        case TYPE_CHECKBOX:
          // For checkbox preferences the value must be a Boolean, or the cast throws
          // ClassCastException.
          _value = (((Boolean) value).booleanValue()) ? "1" : "0";
          break;
        case TYPE_LIST:
          // For list preferences the value must be a Vector.
          _value = getStringFromList((Vector) value);
          break;
        default:
          _value = value.toString();
        }
      } else {
        // Without a type the value is stored as its text.
        _value = value.toString();
      }
    }
  }

  /**
   * Returns an enumeration type that represents the object type of this
   * preference.
   */
  public int getObjectType() {
    int result = -1;
    // _type must be non-null here; getValue and setValue check it first. An unknown type name
    // gives -1.
    String aType = _type.toLowerCase();
    Integer integer = (Integer) _dictOfTypes.get(aType);
    if (integer != null) {
      result = integer.intValue();
    }
    return result;
  }

  // *** LIST METHODS ***
  /**
   * Returns a list of strings that is returned as a Vector.
   */
  protected Vector getListFromString() {
    Vector result = new Vector(16);
    if (_value != null) {
      // Extract the individual string from the list.
      StringTokenizer stringTokenizer = new StringTokenizer(_value, ",");
      while (stringTokenizer.hasMoreTokens()) {
        result.addElement(stringTokenizer.nextToken().trim());
      }
    }
    return result;
  }

  /**
   * Returns a list of string data as a list delimted by ",".
   * 
   * @param list - a list of string data.
   */
  protected String getStringFromList(Vector list) {
    // Elements are joined without escaping, so [a, b] gives "a,b". An element holding a comma
    // comes back as two elements, and leading or trailing spaces are lost on reading.
    StringBuffer stringBuffer = new StringBuffer(128);
    if (list != null) {
      int size = list.size();
      for (int i = 0; i < size; i++) {
        if (i != 0) {
          stringBuffer.append(",");
        }
        stringBuffer.append(list.elementAt(i));
      }
    }
    return stringBuffer.toString();
  }

  /**
   * Saves the preferences to a file using the preference file format.
   * 
   * @param writer - a BufferedWriter that is used to write to file.
   */
  protected void savePreferencesToFile(BufferedWriter writer) throws IOException {
    // --- Now write the data. ---
    writer.write("<PREF>");
    writer.newLine();
    // Each field is written only when set, and the loader leaves it null when absent.
    if (getComment() != null) {
      writer.write("<COMMENT>");
      writer.write(getComment());
      writer.write("</COMMENT>");
      writer.newLine();
    }
    // Values are not escaped, so a "<" or ">" in any field ends that value early on reload.
    if (_type != null) {
      writer.write("<TYPE>");
      writer.write(_type);
      writer.write("</TYPE>");
      writer.newLine();
    }
    if (_keyTitle != null) {
      writer.write("<KEYTITLE>");
      writer.write(_keyTitle);
      writer.write("</KEYTITLE>");
      writer.newLine();
    }
    if (_key != null) {
      writer.write("<KEY>");
      writer.write(_key);
      writer.write("</KEY>");
      writer.newLine();
    }
    if (_value != null) {
      writer.write("<VALUE>");
      writer.write(_value);
      writer.write("</VALUE>");
      writer.newLine();
    }
    writer.write("</PREF>");
    writer.newLine();
    writer.newLine();
  }

  /**
   * Returns a string representation of the this preference.
   */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer(128);
    stringBuffer.append("<PREF>\n");
    stringBuffer.append(getComment()).append("\n");
    if (_type != null) {
      stringBuffer.append("<TYPE>").append(_type).append("</TYPE>\n");
    }
    stringBuffer.append("<KEYTITLE>").append(_keyTitle).append("</KEYTITLE>\n");
    stringBuffer.append("<KEY>").append(_key).append("</KEY>\n");
    stringBuffer.append("<VALUE>").append(_value).append("</VALUE>\n");
    stringBuffer.append("</PREF>\n");
    return stringBuffer.toString();
  }

}
