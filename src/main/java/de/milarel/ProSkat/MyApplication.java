/*
 * Initializes the Parse SDK when the process starts, before any activity, taking the application
 * id and the server URL from string resources.
 */
package de.milarel.ProSkat;

import android.app.Application;

import com.parse.Parse;

public class MyApplication extends Application
{
  @Override
  public void onCreate()
  {
    super.onCreate();

    // Parse analytics: application id and server address are settings
    Parse.initialize(new Parse.Configuration.Builder(this)
      .applicationId(getString(R.string.parse_application_id))
      .server(getString(R.string.parse_server))
      .build());
  }
}
