/*
 * Keeps the driver's login session and tracking state in a private SharedPreferences file and
 * mirrors that state into static fields. Constructing an instance calls initialize, which stores
 * the preferences handle and copies the saved values into the statics through readSettings. The
 * static isUserIN and isTracking throw IllegalAccessException until that has happened once in the
 * process. loginUser saves a server reply and refreshes the statics. startTracking, stopTracking
 * and logoutUser only write to storage, so the statics keep their old values until readSettings
 * runs again.
 */
package com.bramebex.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class BramebexUserManager {

  /* Provide a static value that represents app level settings */
  public static int id = -1;
  public static String key = "";
  public static String name = "";
  public static String email = "";
  public static boolean IS_TRACKING = false;
  private static boolean IS_USER_IN = false;
  private static SharedPreferences loginPerfs;
  /**
   * Set by initialize; while it is false, the static getters throw instead of answering.
   */
  static boolean initialized = false;

  public BramebexUserManager(Context _base){
    initialize(_base);
  }

  public static boolean isUserIN() throws IllegalAccessException {
    if (initialized) {
      return IS_USER_IN;
    } else throw new IllegalAccessException("Not initialized");

  }

  public static boolean isTracking() throws IllegalAccessException{
    if (initialized) {
      return IS_TRACKING;
    } else throw new IllegalAccessException("Not initialized");
  }

  public boolean initialize(Context _base){
    initialized = true;
    loginPerfs = _base.getSharedPreferences("loginPerfs", Context.MODE_PRIVATE);
    readSettings();
    return true;
  }


  public void readSettings(){

    IS_TRACKING = loginPerfs.getBoolean("IS_TRACKING",false);
    IS_USER_IN  = loginPerfs.getBoolean("logged_in",false);
    // Missing values fall back to "N/A" for text and -1 for the id, so a fresh install reads as
    // logged out with id -1.
    name = loginPerfs.getString("name","N/A");
    key = loginPerfs.getString("key","N/A");
    email = loginPerfs.getString("email","N/A");
    id = loginPerfs.getInt("id",-1);
  }

  /**
   * The journey id is stored under "JEOURNEY_ID", and getJourneyID and stopTracking use the same
   * spelling, so all three must stay consistent.
   */
  public void startTracking(int _id){
    SharedPreferences.Editor e = loginPerfs.edit();
    e.putBoolean("IS_TRACKING",true);
    e.putInt("JEOURNEY_ID",_id);
    e.commit();
  }

  /**
   * Reads storage directly, so it sees startTracking's value at once, unlike the static fields.
   */
  public int getJourneyID(){
    return loginPerfs.getInt("JEOURNEY_ID",-1);
  }

  public int getUserID(){
    return loginPerfs.getInt("id",-1);
  }

  public void stopTracking(){
    SharedPreferences.Editor e = loginPerfs.edit();
    e.putBoolean("IS_TRACKING",false);
    e.putInt("JEOURNEY_ID",-1);
    e.commit();
  }

  /**
   * Returns true only when "status" is 1 and ID, key, name and email are all present. A missing
   * key throws before commit, so nothing is saved and false is returned.
   */
  public boolean loginUser(JSONObject data){
    try {
      if (data.getInt("status")==1){
        SharedPreferences.Editor e = loginPerfs.edit();
        e.putBoolean("logged_in",true);
        e.putInt("id",data.getInt("ID"));
        e.putString("key",data.getString("key"));
        e.putString("name",data.getString("name"));
        e.putString("email",data.getString("email"));
        e.commit();
        readSettings();
        return true;
      }

    } catch (JSONException e1) {
      e1.printStackTrace();
    }

    return false;
  }

  /**
   * Clears both the session keys and the journey keys, but the static fields keep their values
   * until readSettings runs. The result is always false.
   */
  public boolean logoutUser(){
    SharedPreferences.Editor e = loginPerfs.edit();
    e.remove("logged_in");
    e.remove("id");
    e.remove("key");
    e.remove("name");
    e.remove("email");
    e.remove("JEOURNEY_ID");
    e.remove("IS_TRACKING");
    e.commit();
    return false;
  }
}
