/*
 * Static helpers shared by both activities: the credential pair kept in default shared
 * preferences, the intent extra keys, and logging. WebViewActivity saves credentials received from
 * the page, and MainActivity reads them back to build its login URL.
 */
package de.milarel.ProSkat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import junit.framework.Assert;

final public class MyUtils
{
  static final private String s_tag = "TWP";
  
  /**
   * Both SaveSettings and GetSettings use these keys; changing one loses the values saved earlier.
   */
  static final public String s_prefKeyPassword = "password";
  static final public String s_prefKeyEmail = "email";

  /**
   * Intent extra keys written by MainActivity and read by WebViewActivity, so both sides must use
   * the same constants.
   */
  static final public String s_linkId = "link";
  static final public String s_filterId = "filter";
  
  /**
   * Save settings in shared preferences
   * 
   * @param enc_pass
   * @param eMail
   */
  static public void SaveSettings(Context context,String enc_pass,String eMail)
  {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor ed = pref.edit();
    ed.putString(s_prefKeyPassword,enc_pass);
    ed.putString(s_prefKeyEmail,eMail);
    // commit writes synchronously; its success result is ignored.
    ed.commit();
  }

  
  /**
   * Get settings from shared preferences
   * 
   * @param settings String[] array [0]=password [1]=email can be null if not set
   */
  static public void GetSettings(Context context, String[] settings)
  {
    // A shorter array fails the JUnit assertion with an AssertionFailedError instead of writing
    // out of bounds.
    Assert.assertTrue(settings.length >= 2);
    
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    // The null default means an unsaved value comes back as null, which callers check before use.
    settings[0] = pref.getString(s_prefKeyPassword, null); 
    settings[1] = pref.getString(s_prefKeyEmail, null); 

  }

  static final public void Log(String s)
  {
    // Every message is logged at error level under the fixed s_tag, whatever its severity.
    Log.e(s_tag,s);    
  }
}
