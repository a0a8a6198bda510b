/*
 * Robolectric tests of the game screen WebViewActivity, driven mostly through the WebViewClient it
 * installs. The helpers find the WebView as the first child of the content view, read its client
 * from the shadow, build a started activity from an intent carrying LINK and the game host as
 * filter, and feed URLs to shouldOverrideUrlLoading. The tests cover the WebView's setup and first
 * load, progames app links that save a login which MainActivity's go button later appends, which
 * links stay, finish or leave, mailto links, the error dialog, the back key and recreation.
 * MainActivityTest reuses LINK, LOBBY, webView and client.
 */
package de.milarel.ProSkat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
  /**
   * LINK is the exact link MainActivity's go button sends when no login is saved; LOBBY is a page
   * the activity lets the WebView load itself.
   */
  static final String LINK = "https://cardplay.example/de/login.html?app_os=android&app_id=skat";
  static final String LOBBY = "https://cardplay.example/de/lobby.html";

  static WebView webView(WebViewActivity activity)
  {
    // Assumes the WebView is the activity's content view, so the first child of
    // android.R.id.content is the WebView.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebViewClient client(WebViewActivity activity)
  {
    return shadowOf(webView(activity)).getWebViewClient();
  }

  /**
   * setup runs create, start and resume, so the first page load has already happened when the
   * controller is returned.
   */
  static ActivityController<WebViewActivity> game()
  {
    Intent intent = new Intent().putExtra(MyUtils.s_linkId, LINK).putExtra(MyUtils.s_filterId, "cardplay.example");
    return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
  }

  /**
   * True means the activity handled the URL itself; false leaves the load to the WebView.
   */
  static boolean route(WebViewActivity activity, String url)
  {
    return client(activity).shouldOverrideUrlLoading(webView(activity), url);
  }

  @Test
  public void gameScreenLoadsTheLinkInAFreshWebView()
  {
    WebView view = webView(game().get());
    WebSettings settings = view.getSettings();
    // All four settings must be on; the && chain fails the test if any one is off.
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getDatabaseEnabled() && settings.getUseWideViewPort());
    // A fresh create clears the cache, unlike a recreation with saved state, where it is not
    // cleared.
    assertTrue(shadowOf(view).wasClearCacheCalled());
    assertEquals(LINK, shadowOf(view).getLastLoadedUrl());
  }

  @Test
  public void appLinksSaveTheLoginAndLoadTheLobby()
  {
    WebViewActivity activity = game().get();
    // A settings link with a user but no pass is taken, yet leaves the go link unchanged.
    assertTrue(route(activity, "progames://settings?user=max@x.example"));
    assertEquals(LINK, MainActivityTest.clickGo(Robolectric.setupActivity(MainActivity.class)).getStringExtra(MyUtils.s_linkId));

    // With both user and pass, the login is saved; pass arrives URL-encoded as "a%26b%20c", that
    // is "a&b c".
    assertTrue(route(activity, "progames://settings?user=max@x.example&pass=a%26b%20c"));
    // show_add=1 makes the activity start the lobby through InitLobby.
    assertTrue(route(activity, "progames://ad?show_add=1"));
    assertEquals("javascript:InitLobby()", shadowOf(webView(activity)).getLastLoadedUrl());
    // prefetch=1 loads nothing new, so the last URL is still the InitLobby call.
    assertTrue(route(activity, "progames://ad?prefetch=1"));
    assertEquals("javascript:InitLobby()", shadowOf(webView(activity)).getLastLoadedUrl());
    // The saved login is appended form-encoded: '@' becomes %40, '&' becomes %26 and a space
    // becomes '+', so "a&b c" becomes "a%26b+c".
    assertEquals(LINK + "&user=max%40x.example&pass=a%26b+c", MainActivityTest.clickGo(Robolectric.setupActivity(MainActivity.class)).getStringExtra(MyUtils.s_linkId));
  }

  @Test
  public void linksCloseLoadOrOpenInTheBrowser()
  {
    WebViewActivity activity = game().get();
    // A lobby URL on the game host is left to the WebView, and no activity starts.
    assertFalse(route(activity, LOBBY));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // The filter host only in the query is not enough: a foreign host opens in the browser with an
    // ACTION_VIEW intent for the whole URL.
    assertTrue(route(activity, "https://x.example/?ref=cardplay.example"));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://x.example/?ref=cardplay.example", browser.getDataString());
    assertFalse(activity.isFinishing());

    // game.html on the game host is handled by closing the game screen.
    assertTrue(route(activity, "https://cardplay.example/de/game.html?app=start"));
    assertTrue(activity.isFinishing());
    activity = game().get();
    // The site's index page also closes the screen; a fresh activity is needed because the
    // previous one is already finishing.
    route(activity, "https://cardplay.example/index.html");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void mailLinkFillsTheComposerOrSaysThereIsNoMailApp()
  {
    WebViewActivity activity = game().get();
    // Two recipients split by ';', plus cc, bcc, a subject encoded with %20 and a body with '+'
    // for a space.
    String link = "mailto:a@cardplay.example;b@x.example?cc=c@x.example&bcc=d@x.example&subject=Hallo%20Skat&body=Gut+Blatt";
    // With no app for ACTION_SENDTO mailto:, nothing is started and an alert says so.
    route(activity, link);
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("No email client found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    ResolveInfo mailApp = new ResolveInfo();
    mailApp.activityInfo = new ActivityInfo();
    mailApp.activityInfo.packageName = "mail";
    mailApp.activityInfo.name = "mail.Compose";
    // Registers a mail app for the ACTION_SENDTO "mailto:" intent, so the activity finds a
    // composer this time.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
    route(activity, link);
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // The data is only "mailto:"; recipients, subject and body go in extras, and both %20 and '+'
    // decode to a space.
    assertEquals("mailto:", mail.getDataString());
    assertArrayEquals(new String[] {"a@cardplay.example", "b@x.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertArrayEquals(new String[] {"c@x.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
    assertArrayEquals(new String[] {"d@x.example"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
    assertEquals("Hallo Skat", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Gut Blatt", mail.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void connectionErrorOffersRetryAndCancel()
  {
    WebViewActivity activity = game().get();
    WebView view = webView(activity);
    // -2 with its description is shown in a German message as "Verbindungsfehler: <description>
    // (Code <code>)".
    client(activity).onReceivedError(view, -2, "host lookup", LINK);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Verbindungsfehler: host lookup (Code -2)", shadowOf(dialog).getMessage().toString());
    assertEquals("Wiederholen", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The button's work runs through the main looper; idle runs it before reload and finishing are
    // checked.
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(1, shadowOf(view).getReloadInvocations());
    assertFalse(activity.isFinishing());

    // Every error gives a new dialog; the negative button closes the game screen.
    client(activity).onReceivedError(view, -2, "host lookup", LINK);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Abbrechen", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backKeyStopsTheLobbyGoesBackOrLeaves()
  {
    WebViewActivity activity = game().get();
    WebView view = webView(activity);
    view.loadUrl("https://cardplay.example/de/skat-options.html");
    // On skat-options, back stops the lobby through JavaScript and neither goes back nor finishes.
    activity.onBackPressed();
    assertEquals("javascript:StopLobby()", shadowOf(view).getLastLoadedUrl());

    view.loadUrl(LOBBY);
    // The shadow's history is not real, so canGoBack is set by hand for each case.
    shadowOf(view).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(view).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(view).setCanGoBack(false);
    activity.onBackPressed();
    // On the lobby with no history left, back closes the screen.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void recreationRestoresTheWebViewWithoutLoadingAgain()
  {
    ActivityController<WebViewActivity> controller = game();
    // Makes LOBBY the WebView's current page before the activity is recreated.
    shadowOf(webView(controller.get())).pushEntryToHistory(LOBBY);
    // recreate saves and restores instance state; the new WebView shows LOBBY without loading LINK
    // again and without clearing the cache.
    WebView view = webView(controller.recreate().get());
    assertEquals(LOBBY, view.getUrl());
    assertEquals(LOBBY, shadowOf(view).getLastLoadedUrl());
    assertFalse(shadowOf(view).wasClearCacheCalled());
  }
}
