/*
 * Runs its own setup before MyApplication's start, so every test's fresh application can
 * initialize Parse again.
 */
package de.milarel.ProSkat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.Parse;

import java.lang.reflect.Method;

/**
 * Robolectric's application for the tests: grants the network state permission that a device grants
 * at install, and ends the Parse of the previous test, since Robolectric makes a new application each test.
 */
public class TestMyApplication extends MyApplication
{
  @Override
  public void onCreate()
  {
    shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    try
    {
      // destroy is reached by reflection with access checks off; if it can't be found or called,
      // the application fails to start with IllegalStateException.
      Method destroy = Parse.class.getDeclaredMethod("destroy");
      destroy.setAccessible(true);
      destroy.invoke(null);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
    // Must come after destroy, since MyApplication initializes Parse anew here.
    super.onCreate();
  }
}
