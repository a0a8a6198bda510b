/*
 * Robolectric tests of the start screen MainActivity: its layout on launch, the game link its go
 * button hands to WebViewActivity, and the Facebook login flow. The first test starts the
 * ParseServer program as a child JVM and copies its output lines into a queue from a reader
 * thread. It then waits on that queue, first for the startup banner and then for the analytics
 * event the app sends on opening. Facebook results are fed back with receiveResult, and the game
 * screen they open is checked with WebViewActivityTest's helpers, which in turn use clickGo from
 * here.
 */
package de.milarel.ProSkat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  /**
   * Clicks go and takes the intent MainActivity started, or null if it started none;
   * getNextStartedActivity removes that intent from the shadow's queue, so each click can be read
   * only once.
   */
  static Intent clickGo(Activity activity)
  {
    activity.findViewById(R.id.go).performClick();
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void startShowsTheViewsAndReportsTheAppOpening() throws Exception
  {
    // The Parse server stand-in, on the port of the app's server setting
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ParseServer.java").redirectErrorStream(true).start();
    // The queue lets the test wait for server output with a timeout instead of blocking on the
    // process stream.
    BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // Echoes every server line to the test output and queues it; the thread ends when the child
    // process closes its output.
    new Thread(() -> out.lines().forEach(line -> { System.out.println(line); lines.add(line); })).start();
    try
    {
      // The first line is the server's banner with its URL; waiting for it means the server
      // already listens when the activity starts and Parse sends. The endsWith check ties the
      // server's port and path to the app's parse_server setting.
      String line = lines.poll(60, TimeUnit.SECONDS);
      assertTrue(line, line.endsWith(RuntimeEnvironment.getApplication().getString(R.string.parse_server)));
      MainActivity activity = Robolectric.setupActivity(MainActivity.class);

      View go = activity.findViewById(R.id.go);
      // The background is a state list; getCurrent gives the bitmap for the button's present
      // state, whose intrinsic size gives the art's aspect ratio.
      BitmapDrawable art = (BitmapDrawable) ((StateListDrawable) go.getBackground()).getCurrent();
      // UNSPECIFIED in both directions lets the view pick its own size, so the width below comes
      // from the view's own sizing rules.
      go.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      // Width must follow the art's ratio from the measured height, e.g. art 200 by 100 and height
      // 48 give round(48 * 2.0) = 96.
      assertEquals(Math.round(go.getMeasuredHeight() * (float) art.getIntrinsicWidth() / art.getIntrinsicHeight()), go.getMeasuredWidth());
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.debug_switch).getVisibility());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());

      // ParseServer prints "event <name> app <X-Parse-Application-Id> <body>", so this prefix
      // checks the event name, the id header and a JSON object body.
      line = lines.poll(30, TimeUnit.SECONDS);
      assertTrue(line, line.startsWith("event AppOpened app " + activity.getString(R.string.parse_application_id) + " {"));
    }
    finally
    {
      // Ends the child JVM even when an assert fails, so the port is free for the next run.
      server.destroy();
    }
  }

  @Test
  public void goOpensTheGameOfTheSwitchedSite()
  {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    // With the debug switch off, go sends the live login link and the live host as the filter.
    Intent intent = clickGo(activity);
    assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(WebViewActivityTest.LINK, intent.getStringExtra(MyUtils.s_linkId));
    assertEquals("cardplay.example", intent.getStringExtra(MyUtils.s_filterId));

    ((CompoundButton) activity.findViewById(R.id.debug_switch)).setChecked(true);
    intent = clickGo(activity);
    assertEquals("http://cardplay-test.example:8080/cardplay/de/login.html?app_os=android&app_id=skat", intent.getStringExtra(MyUtils.s_linkId));
    assertEquals("cardplay-test.example", intent.getStringExtra(MyUtils.s_filterId));
  }

  @Test
  public void facebookLoginOpensTheGameOnlyWithAToken()
  {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    // The login button starts a sign-in activity for result; its permissions extra must hold the
    // read permissions MainActivity asked for.
    activity.findViewById(R.id.login_button).performClick();
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(Arrays.asList("public_profile", "email"), request.getStringArrayListExtra("permissions"));

    // receiveResult hands back the request code of that start, so onActivityResult receives the
    // code the login callback expects.
    shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
    // Neither a cancel nor an OK without a token may open the game.
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The OK without a token takes the error path, which logs under the tag TWP.
    assertTrue(ShadowLog.getLogsForTag("TWP").stream().anyMatch(log -> log.msg.startsWith("FB error login: ")));

    // Only an OK carrying an access token opens the game, with the plain login link.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok123"));
    Intent game = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebViewActivityTest.LINK, game.getStringExtra(MyUtils.s_linkId));

    // Building the game activity from that intent shows the token reaching the page as a
    // JavaScript call once the lobby has finished loading.
    WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, game).setup().get();
    WebViewActivityTest.client(web).onPageFinished(WebViewActivityTest.webView(web), WebViewActivityTest.LOBBY);
    assertEquals("javascript:FacebookAPI('tok123')", shadowOf(WebViewActivityTest.webView(web)).getLastLoadedUrl());
  }
}
