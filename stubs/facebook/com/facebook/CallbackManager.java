// Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not rebuilt here).
// The sign-in answers through the activity's onActivityResult: RESULT_OK with the extra
// "access_token" is a login, RESULT_OK without it an error, RESULT_CANCELED a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * A class in this stub; in the Facebook SDK CallbackManager is an interface, and Factory.create
 * returns the SDK's own implementation.
 */
public class CallbackManager
{
  public static final int LOGIN_REQUEST_CODE = 0xface;
  public static final String EXTRA_ACCESS_TOKEN = "access_token";

  private FacebookCallback<LoginResult> m_callback;

  public static class Factory
  {
    public static CallbackManager create()
    {
      return new CallbackManager();
    }
  }

  public void registerCallback(FacebookCallback<LoginResult> callback)
  {
    m_callback = callback;
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode != LOGIN_REQUEST_CODE)
      return false;
    String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
    if (resultCode == Activity.RESULT_CANCELED)
      m_callback.onCancel();
    else if (resultCode == Activity.RESULT_OK && token != null)
    {
      AccessToken.setCurrentAccessToken(new AccessToken(token));
      m_callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
    }
    else
      m_callback.onError(new FacebookException("Login failed: no access token"));
    return true;
  }
}
