// Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt here).
// A click asks the sign-in for a login with the read permissions, as an activity for result
// (action "com.facebook.LOGIN", extra "permissions"); the answer reaches the CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button
{
  private ArrayList<String> m_permissions = new ArrayList<String>();

  public LoginButton(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
    setText("Log in with Facebook");
    // A click here starts an activity for result directly, while the SDK's LoginButton hands the
    // login to its LoginManager.
    setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent intent = new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", m_permissions);
        ((Activity) getContext()).startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
      }
    });
  }

  public void setReadPermissions(List<String> permissions)
  {
    m_permissions = new ArrayList<String>(permissions);
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
  {
    callbackManager.registerCallback(callback);
  }
}
