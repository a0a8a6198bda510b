package de.milarel.ProSkat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewActivity extends Activity
{
  private WebView m_webview;
  /**
   * Set once the first prefetch command arrives and never cleared in this class, so later prefetch
   * commands are ignored.
   */
  private boolean m_prefetching = false;
  /**
   * Gates the interstitial branch; while false, a show_add command loads the lobby directly.
   */
  private boolean m_ready = false;
  /**
   * While true, onBackPressed ignores Back; gotoLobby clears it.
   */
  private boolean m_wantLobby = false;
  
  /**
   * Load Lobby part in web page.
   */
  private final void gotoLobby()
  { 
    m_wantLobby = false;
    // Runs the page's InitLobby function, so the loaded page must define it.
    m_webview.loadUrl("javascript:InitLobby()");
  }

  private void tryLoginFB()
  {
    AccessToken token = AccessToken.getCurrentAccessToken();
    // Without a current token nothing is sent, and pages stay without Facebook login.
    if (token != null)
    {
      // The token is placed between single quotes in a javascript: URL that calls the page's
      // FacebookAPI.
      String js = String.format("javascript:FacebookAPI('%s')", token.getToken());
      m_webview.loadUrl(js);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    m_webview = new WebView(this);

    m_webview.setWebViewClient(new WebViewClient()
    {
      @SuppressWarnings("deprecation")
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        // The string resource is formatted with the description first and the error code second,
        // so its placeholders must follow that order.
        String msg = String.format(getString(R.string.CONNECT_ERROR),description,errorCode);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
          
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
           @Override
           public void onClick(DialogInterface dialog, int which)
           {
             switch (which)
             {
               case DialogInterface.BUTTON_POSITIVE://Retry
                 // Retry reloads the current page; because the dialog is not cancelable, the user
                 // must pick Retry or Cancel.
                 m_webview.reload();                 
                break;
               
               case DialogInterface.BUTTON_NEGATIVE://Exit
                 finish();
                break;
               
               default:
             }
           }
         };
          
        builder
        .setMessage(msg)
        .setCancelable(false)
        .setNegativeButton(R.string.BTN_CANCEL,dialogClickListener)
        .setPositiveButton(R.string.BTN_RETRY,dialogClickListener);
          
        AlertDialog alert = builder.create();
        alert.show();
      }
      
      @Override
      public void onPageFinished(WebView view, String url)
      {
        MyUtils.Log("onPageFinished "+url);
        // Runs after every page load, reloads included, so each page receives the token again.
        tryLoginFB();
      }
      
      @SuppressWarnings("deprecation")
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Returning true stops the WebView from loading the URL itself; only the filtered-host
        // branch can change this.
        boolean bRet = true;

        if ( url.startsWith("progames://"))
        {
          Uri uri = Uri.parse(url);   
          String eMail = uri.getQueryParameter("user"); 
          String enc_pass = uri.getQueryParameter("pass");
          // A flag counts as set when its parameter is present at all, whatever its value;
          // prefetch wins if both are present.
          boolean wantInterstitial = uri.getQueryParameter("show_add") != null;
          boolean wantPrefetch = uri.getQueryParameter("prefetch") != null;
         
          // Save settings
          if ( eMail != null && enc_pass != null )
          {
            // Credentials are saved only as a pair so MainActivity can append both on the next
            // start.
            MyUtils.SaveSettings(WebViewActivity.this,enc_pass,eMail);
          }

          // Prefetch Interstitial
          if (wantPrefetch)
          {
            MyUtils.Log("MYGAN wantPrefetch");
            if ( !m_prefetching && !m_ready )
            {
              m_prefetching = true;
              MyUtils.Log("GAN prefetch()");

            }
          }
          // Show Interstitial if ready, if not load Lobby
          else if (wantInterstitial )
          {
            MyUtils.Log("MYGAN wantInterstitial");
            
            if (m_ready)
            {
              m_ready = false;
              
              MyUtils.Log("GAN showInterstitial()");
              // Marks the lobby as pending, which blocks Back until gotoLobby runs.
              m_wantLobby = true;
            }
            // Not ready, load lobby
            else
              gotoLobby();
          }
        }
        // Close when the start page is requested
        else if (url.contains("?app=start") || url.contains("index.html") )
          finish();
        // Links of the filtered site load in the WebView, others open in the default browser
        else
        {
          final String filterStr = getIntent().getStringExtra(MyUtils.s_filterId);
          final String host = Uri.parse(url).getHost();
          // mailto links match by substring anywhere in the URL, web links by host. With filter
          // a.b, the hosts a.b and x.a.b match but xa.b does not. A URL without a host never
          // matches and goes to an external viewer.
          if (url.startsWith("mailto") ? url.contains(filterStr)
              : host != null && (host.equals(filterStr) || host.endsWith("." + filterStr)))
          {
            // Within the filtered site, mailto links become an email intent; other links go to the
            // default client, which returns false so the WebView loads them.
            if (url.startsWith("mailto"))
            {
              MyUtils.Log("mailto ");
              handleMailToLink(url);
            }
            else
              bRet = super.shouldOverrideUrlLoading(view, url); 
          }
          else
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
        }
        return bRet;
      }

      protected void handleMailToLink(String mailToLink) {
          Intent intent = new Intent(Intent.ACTION_SENDTO);
          // The bare mailto: data limits SENDTO to email apps; recipients and fields travel as
          // extras.
          intent.setData(Uri.parse("mailto:"));

          // Example: mailto:a@x;b@y?subject=Hi%20there splits on ':' and '?' into mailto, a@x;b@y
          // and subject=Hi%20there, so index 1 holds the ';'-separated recipients.
          String[] split = mailToLink.split("[:?]");
          String to = split[1];
          if (!TextUtils.isEmpty(to)) {
              String[] toArray = to.split(";");
              intent.putExtra(Intent.EXTRA_EMAIL, toArray);
              MyUtils.Log("TO : "+to);
          }
          // The regex needs ? or & directly before cc=, so a bcc= parameter is not taken as cc.
          if (mailToLink.matches(".*[?&]cc=.*")) {
              String cc = mailToLink.split("[?&]cc=")[1];
              if (!TextUtils.isEmpty(cc)) {
                  // Only the text up to the next & is kept as the cc list.
                  cc = cc.split("&")[0];
                  String[] ccArray = cc.split(";");
                  intent.putExtra(Intent.EXTRA_CC, ccArray);
                  MyUtils.Log("CC : "+cc);
              }
          } else {
            MyUtils.Log("No CC");
          }
          // Plain substring test; the value after the first bcc= is used.
          if (mailToLink.contains("bcc=")) {
              String bcc = mailToLink.split("bcc=")[1];
              if (!TextUtils.isEmpty(bcc)) {
                  bcc = bcc.split("&")[0];
                  String[] bccArray = bcc.split(";");
                  intent.putExtra(Intent.EXTRA_BCC, bccArray);
                  MyUtils.Log("BCC : "+bcc);
              }
          } else {
            MyUtils.Log("No BCC");
          } 
          if (mailToLink.contains("subject=")) {
              String subject = mailToLink.split("subject=")[1];
              if (!TextUtils.isEmpty(subject)) {
                  subject = subject.split("&")[0];
                  try {
                      // Only the first subject= occurrence counts; in the example, Hi%20there
                      // decodes to "Hi there", and URLDecoder also turns + into a space.
                      subject = URLDecoder.decode(subject, "UTF-8");

                  } catch (UnsupportedEncodingException e) {
                      // If decoding fails, the still-encoded text is used as the subject.
                      e.printStackTrace();
                  }
                  intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                  MyUtils.Log("SUBJECT : "+subject);
              }
          } else {
            MyUtils.Log("No SUBJECT");
          }      
          
          if (mailToLink.contains("body=")) {
              String body = mailToLink.split("body=")[1];
              if (!TextUtils.isEmpty(body)) {
                  body = body.split("&")[0];
                  try {
                      body = URLDecoder.decode(body, "UTF-8");

                  } catch (UnsupportedEncodingException e) {
                      e.printStackTrace();
                  }
                  intent.putExtra(Intent.EXTRA_TEXT, body);
                  MyUtils.Log("BODY : "+body);
              }
          } else {
            MyUtils.Log("No BODY");
          }          
          
          // resolveActivity returns null when no installed app handles SENDTO, and a dismissable
          // message is shown instead of starting the intent.
          if (intent.resolveActivity(getPackageManager()) != null) {
              startActivity(intent);
          } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
              builder
                      .setMessage("No email client found")
                      .setCancelable(true);
              AlertDialog alert = builder.create();
              alert.show();
          }

      }      
    });
    
    // With overview mode and wide viewport, the minimal initial scale lets the page open zoomed
    // out to fit its width.
    m_webview.setInitialScale(1);

    WebSettings webSettings = m_webview.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);
 
    // Set our WebView as the main content
    setContentView(m_webview);


    // On recreation the page comes back through onRestoreInstanceState instead, so the cache is
    // cleared and the link loaded only on a fresh start.
    if (savedInstanceState == null)
    {
      String link = getIntent().getStringExtra(MyUtils.s_linkId);

      // Get rid of cached version when restarting activity.
      m_webview.clearCache(true);
      
      // Load link
      m_webview.loadUrl(link);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();    
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Pairs with restoreState in onRestoreInstanceState; since onCreate loads nothing when state
    // exists, this saved state is the only source of the page after recreation.
    super.onSaveInstanceState(outState);
    // Save the state of the WebView
    m_webview.saveState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    // Restore the state of the WebView
    m_webview.restoreState(savedInstanceState);
  }
  
  // Überschreiben des Back-Buttons --> andere Html-Seiten anzeigen;
  @Override
  public void onBackPressed()
  {
    // While the lobby is pending, Back does nothing. Otherwise skat-options.html gets the page's
    // StopLobby call, other pages go back in history, and with no history the activity closes.
    if (!m_wantLobby)
    {
      // If skat-options is loaded we stop the lobby
      if (!m_webview.getUrl().contains("skat-options.html"))
      {
        // Or if other pages are loaded we move back webView history
        if (m_webview.canGoBack())
          m_webview.goBack();
        else
          super.onBackPressed();
      }
      else
        m_webview.loadUrl("javascript:StopLobby()");
    }
  }  
}
