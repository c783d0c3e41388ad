package com.solsavia.pref;

/**
 * An interface that is can listen to OB_PreferenceManager. This allows classes
 * that get preferences to know when they are saved.
 * 
 */
public interface OB_SavePreferencesListener {

  /**
   * This method is called every time the preferences are saved.
   */
  public void preferencesSavePerformed();

}
