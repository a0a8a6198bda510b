/*
 * Starting screen that logs the app open with Parse, offers a Facebook login button and a go
 * button, and hands off to WebViewActivity. A successful Facebook login and the go button both run
 * gotoGame. gotoGame picks the server from the debug switch, appends the credentials saved through
 * MyUtils when both exist, and passes the start URL and a host filter as intent extras. Every
 * activity result must be forwarded to the callback manager created in onCreate so the login
 * outcome reaches the registered callback.
 */
package de.milarel.ProSkat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.parse.ParseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

public class MainActivity extends Activity
{
  /**
   * Created in onCreate before the callback is registered; onActivityResult forwards to it, so it
   * must exist before any result arrives.
   */
  CallbackManager m_callbackManager;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    ParseAnalytics.trackAppOpenedInBackground(getIntent());
    
    m_callbackManager = CallbackManager.Factory.create();
    
    LoginButton loginButton = findViewById(R.id.login_button);
    loginButton.setReadPermissions(Arrays.asList("public_profile","email"));
    loginButton.registerCallback(m_callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        MyUtils.Log("FB success login");
        // Only a success that carries an access token opens the game; WebViewActivity later reads
        // the current token to log the page in.
        if (loginResult.getAccessToken() != null)
          gotoGame();
      }

      @Override
      public void onCancel() {
      }

      @Override
      public void onError(FacebookException exception) {
        MyUtils.Log("FB error login: "+exception.toString());
      }
    });
    
//DEBUG  
    findViewById(R.id.debug_switch).setVisibility(View.INVISIBLE);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this forwarding the login button's callback would never receive the login outcome.
    m_callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  
  @SuppressWarnings("deprecation")
  private void gotoGame()
  {
    final String lang = getString(R.string.language_short);
    String linkId = null;
    String filterId = null;
    
    // Debug/Release switch
    CompoundButton switchObj = findViewById(R.id.debug_switch);
    // The switch is hidden in onCreate, but its checked state still decides; unchecked selects the
    // release server.
    boolean release = !switchObj.isChecked();

    if(release)
    {
      linkId = "https://cardplay.example/"+lang+"/login.html?app_os=android&app_id=skat";
      // The filter is the host that WebViewActivity keeps inside the WebView; links to other hosts
      // open in an external app.
      filterId = "cardplay.example";
    }
    else
    {
      linkId = "http://cardplay-test.example:8080/cardplay/"+lang+"/login.html?app_os=android&app_id=skat";
      filterId = "cardplay-test.example";
    }
      
    String[] settings = new String[2];
    MyUtils.GetSettings(this,settings);
    String enc_pass = settings[0];
    String eMail = settings[1];
    // Stored values are URL-encoded so characters such as '@' or '+' survive as query parameters,
    // e.g. the email a+b@x becomes a%2Bb%40x.
    if (enc_pass != null) 
    {
      try {
        enc_pass = URLEncoder.encode(enc_pass,"UTF-8");
        if (eMail != null)
          eMail = URLEncoder.encode(eMail,"UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        // Clearing the password on failure keeps the credentials from being appended below.
        enc_pass = null;
      }
    }
    // Credentials are appended only when both values are present, so a half-saved pair leaves the
    // login URL unchanged.
    if (enc_pass != null && eMail != null)
    {
      linkId += String.format("&user=%s&pass=%s", eMail, enc_pass);
    }

    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
    intent.putExtra(MyUtils.s_linkId, linkId);
    intent.putExtra(MyUtils.s_filterId, filterId);
    startActivity(intent);
  }


  public void onButton(View view)
  {
    // Only the go view starts the game; any other id falls through and does nothing.
    switch ( view.getId() )
    {
      case R.id.go:
        {
          gotoGame();
        }
        break;
      default:
    }
  }
}
