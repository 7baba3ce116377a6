/*
 * Hosts the app's main screen: a header, a left drawer menu, a content area that shows one
 * MainFragment view at a time, and an overlay container on top. switchFragment swaps the view in
 * content, switches the header between menu and back buttons, and refreshes the license-class
 * text. Fragments are created lazily by get_Fragment and kept, so each keeps its state across
 * switches. currentFragment and isOverlayShown are saved to the Bundle by name and restored in
 * onCreate. The lifecycle, back and drawer events are forwarded to the current fragment or the
 * overlay.
 */
package com.lorvotro.theo2.presentation.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.HTTPClient.Http_Connection;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;

/***
 * This is the main activity, where all core functionalities are found.
 * <p>
 * It extends the class Activity and implements the various viewlisteners and drawerlisteners
 */

public class MainActivity extends Activity implements View.OnClickListener, DrawerLayout.DrawerListener {

  private DrawerLayout mn_drawer;
  private LinearLayout mn_menu;
  private ViewGroup content;

  /**
   * Bundle keys used by both onSaveInstanceState and onCreate.
   */
  protected static final String CURRENTFRAGMENT = "CURRENTFRAGMENT";
  protected static final String OVERLAYSHOWN = "OVERLAYSHOWN";

  /**
   * Null only until onCreate's switchFragment call, which always sets a value.
   */
  private FRAGMENT currentFragment = null;

  /**
   * Decides whether back closes the overlay, and is saved with the instance state.
   */
  private boolean isOverlayShown = false;

  private StartFragment startFragment;

  private SettingsFragment settingsFragment;
  protected TopicFragment topicFragment;
  protected ContactFragment contactFragment;
  protected SyncFragment syncFragment;
  protected LearningProgressFragment learningProgressFragment;

  /**
   * Constants are saved with name() and read back with valueOf, so renaming one breaks restoring
   * state saved under the old name.
   */
  enum FRAGMENT {
    START,
    SETTINGS,
    LEARNING_PROGRESS,
    TOPIC,
    SYNC,
    CONTACT
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    currentFragment = null;

    setContentView(R.layout.main_activity);

    bindViews();


    if (savedInstanceState != null) {

      isOverlayShown = savedInstanceState.getBoolean(OVERLAYSHOWN);

      String fragmentName = savedInstanceState.getString(CURRENTFRAGMENT);

      // A missing or empty name leaves currentFragment null, which switchFragment turns into
      // START.
      if (fragmentName != null && fragmentName.length() > 0) {
        currentFragment = FRAGMENT.valueOf(fragmentName);
      }

      if (currentFragment != null) {
        // The restored fragment gets its saved state before switchFragment adds it to content.
        get_Fragment(currentFragment).resume(savedInstanceState, isOverlayShown);
      }
    }

    switchFragment(currentFragment);


    // The isphone resource leaves rotation free on larger screens and locks phones to portrait.
    if (!getResources().getBoolean(R.bool.isphone)) {
      TheoLog.debug(Log_Channel.CONTROL, "Please Rotate");
    }

    else {
      TheoLog.debug(Log_Channel.CONTROL, "Do Not Rotate");
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    SYSTEM.startSuccess();
  }

  /**
   * Creates each fragment on first request and then reuses it, so a fragment keeps its state
   * across switches. Null returns startFragment, which is itself null until START has been
   * requested.
   */
  private MainFragment get_Fragment(FRAGMENT fragment) {

    // startFragment is the default, so a null request returns it, and it is null until START has
    // been created.
    MainFragment result = startFragment;

    if (fragment == null) {
      return result;
    }

    switch (fragment) {

      case START:
        if (startFragment == null) {startFragment = new StartFragment(this);}
        result = startFragment;
        break;

      case SETTINGS:
        if (settingsFragment == null) {settingsFragment = new SettingsFragment(this);}
        result = settingsFragment;
        break;

      case TOPIC:
        if (topicFragment == null) {topicFragment = new TopicFragment(this);}
        result = topicFragment;
        break;

      case LEARNING_PROGRESS:
        if (learningProgressFragment == null) {learningProgressFragment = new LearningProgressFragment(this);}
        result = learningProgressFragment;
        break;

      case SYNC:
        if (syncFragment == null) {syncFragment = new SyncFragment(this);}
        result = syncFragment;
        break;

      case CONTACT:
        if (contactFragment == null) {contactFragment = new ContactFragment(this);}
        result = contactFragment;
        break;

      default:
        break;
    }

    return result;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    // currentFragment is non-null here because onCreate always ends with switchFragment, which
    // sets it.
    outState.putString(CURRENTFRAGMENT, currentFragment.name());

    outState.putBoolean(OVERLAYSHOWN, isOverlayShown);

    // The fragment adds its own entries to the same bundle before the superclass saves.
    get_Fragment(currentFragment).onSaveInstanceState(outState);

    super.onSaveInstanceState(outState);
  }

  private void bindViews() {

    /* Binds */

    mn_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    mn_menu = (LinearLayout) findViewById(R.id.nav_list);

    content = (ViewGroup) findViewById(R.id.mn_content);

    /* Header*/
    findViewById(R.id.main_header_back).setOnClickListener(this);
    findViewById(R.id.main_header_menu).setOnClickListener(this);

    /* Menu */
    findViewById(R.id.mni_setting).setOnClickListener(this);
    findViewById(R.id.mni_sync).setOnClickListener(this);
    findViewById(R.id.mni_contact).setOnClickListener(this);
    findViewById(R.id.mni_privacy).setOnClickListener(this);

    /* Others*/
    findViewById(R.id.overlay_close).setOnClickListener(this);
  }

  // When the activity is not in the foreground, this event is called.
  @Override
  public void onPause() {

    TheoLog.debug(Log_Channel.CONTROL, "");

    super.onPause();

    get_Fragment(currentFragment).onPause();

    // Paired with addDrawerListener in onResume, so the listener is registered exactly once while
    // the activity is in the foreground.
    mn_drawer.removeDrawerListener(this);

  }

  @Override
  public void onResume() {

    TheoLog.debug(Log_Channel.CONTROL, "");
    TheoLog.debug(Log_Channel.VERIFICATION, "");

    super.onResume();

    mn_drawer.addDrawerListener(this);

    // we update the content
    get_Fragment(currentFragment).onResume();

    TheoLog.debug(Log_Channel.SERVER_CLIENT, "Last Sync" + Theo.LastSynchronisationDate);

    // Logs are uploaded on resume only when TheoLog asks for it and activation is not EXPIRED.
    if (TheoLog.sendLogToServer() && Theo.Activation != TheoCore.ActivationState.EXPIRED) {

      Http_Connection.log_to_server();

    }

  }

  @Override
  public void onClick(View view) {

    TheoLog.debug(Log_Channel.CONTROL, "view =" + view);

    switch (view.getId()) {

      /* HEADER */
      case R.id.main_header_back: {
        onBackPressed();
        break;
      }

      case R.id.main_header_menu: {
        toggle_Menu();
        break;
      }

      /* MENU */

      case R.id.mni_contact: {
        // Picking the screen that is already shown only closes the drawer, without removing and
        // re-adding the view.
        if (currentFragment != FRAGMENT.CONTACT) {
          switchFragment(FRAGMENT.CONTACT);
        }
        mn_drawer.closeDrawer(Gravity.LEFT);
        break;
      }

      case R.id.mni_privacy: {

        // Opens the page in an external viewer; when no app can handle it, the
        // ActivityNotFoundException is logged and the drawer still closes.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.driving-theory.example/datenschutz_fs"));

        try {
          startActivity(intent);
          TheoLog.log(Log_Channel.SERVER_CLIENT, "looking at privacy notice");
        } catch (ActivityNotFoundException e) {
          TheoLog.exception(Log_Channel.SERVER_CLIENT, e);
        }

        mn_drawer.closeDrawer(Gravity.LEFT);
        break;
      }

      case R.id.mni_setting: {
        if (currentFragment != FRAGMENT.SETTINGS) {
          switchFragment(FRAGMENT.SETTINGS);
        }
        mn_drawer.closeDrawer(Gravity.LEFT);
        break;
      }

      case R.id.mni_sync: {
        if (currentFragment != FRAGMENT.SYNC) {
          switchFragment(FRAGMENT.SYNC);
        }
        mn_drawer.closeDrawer(Gravity.LEFT);
        break;
      }


      /* Others */
      case R.id.overlay_close: {
        closeOverlay();
        break;
      }

      case R.id.tutorial_button: {
        get_Fragment(currentFragment).showTutorial();
        break;
      }

    }
  }

  private void toggle_Menu() {

    TheoLog.debug(Log_Channel.CONTROL, "");

    if (mn_drawer.isDrawerOpen(Gravity.LEFT)) {
      mn_drawer.closeDrawer(Gravity.LEFT);
    }

    else {
      mn_drawer.openDrawer(Gravity.LEFT);

      // Display information

      // 1) expiry date

      if (Theo.Activation == TheoCore.ActivationState.FULL && Theo.ExpiryDate != null) {
        findViewById(R.id.mn_expirydate).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.mn_expirydate)).setText(
            getResources().getString(R.string.mn_licence_valid_till, SYSTEM.formatDatetoShortReadable(Theo.ExpiryDate)));
      }

      else {
        findViewById(R.id.mn_expirydate).setVisibility(View.GONE);
      }

      // 2) last synchronization

      if (Theo.LastSynchronisationDate.getTime() > 0) {
        findViewById(R.id.mn_synchronization_date).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.mn_synchronization_date)).setText(
            getResources().getString(R.string.mn_last_synchronisation, SYSTEM.formatDatetoLongReadable(Theo.LastSynchronisationDate)));
      }

      else {
        findViewById(R.id.mn_synchronization_date).setVisibility(View.GONE);
      }

      // 3) Software version

      ((TextView) findViewById(R.id.mn_swversion)).setText(
          getResources().getString(R.string.mn_version, SYSTEM.getSWVersion()));

      // Brings the drawer above content so it is visible; onDrawerClosed brings content back to
      // the front.
      mn_drawer.bringToFront();
    }
  }

  @Override
  public void onBackPressed() {

    // Back first closes an open overlay, then returns any other screen to START, and only on START
    // finishes the activity.
    if (isOverlayShown) {
      closeOverlay();
    }

    else {

      if (currentFragment == FRAGMENT.START) {
        finish();
      }

      else {
        switchFragment(FRAGMENT.START);
      }

    }
  }


  public FRAGMENT switchFragment(FRAGMENT fragment) {

    FRAGMENT previous = currentFragment;

    // On the first call currentFragment is null, so get_Fragment returns startFragment, which is
    // still null, and no view is removed.
    if (get_Fragment(previous) != null) {
      content.removeView(get_Fragment(currentFragment));
    }

    if (fragment == null) {
      fragment = FRAGMENT.START;
    }

    if (fragment == FRAGMENT.START) {
      findViewById(R.id.main_header_menu).setVisibility(View.VISIBLE);
      findViewById(R.id.main_header_back).setVisibility(View.GONE);
    }

    else {
      findViewById(R.id.main_header_menu).setVisibility(View.GONE);
      findViewById(R.id.main_header_back).setVisibility(View.VISIBLE);
    }

    // get_Fragment creates the fragment if needed, and onResume refreshes it on every switch, not
    // only on lifecycle resume.
    content.addView(get_Fragment(fragment));
    get_Fragment(fragment).onResume();

    currentFragment = fragment;

    // Refreshing the header on each switch shows license changes made in settings once the user
    // leaves that screen.
    update_lc();

    return previous;

  }

  public void update_lc() {

    String fsk = "";

    // The header suffix is chosen by Theo.FSExtension.
    int resource = Theo.FSExtension ? R.string.fsk_erweiterung : R.string.fsk_ersterwerb;

    // getFSK() must hold at least one class. Example: classes B and A give "B,A".
    fsk += Theo.getFSK().get(0).getName();

    for (int i = 1; i < Theo.getFSK().size(); i++) {
      fsk += "," + Theo.getFSK().get(i).getName();
    }

    fsk = getResources().getString(R.string.main_fsk, fsk, getResources().getString(resource));

    ((TextView) findViewById(R.id.main_header_fsk)).setText(fsk);
  }

  @Override
  public void onDrawerOpened(View drawerView) {

    // Sizes every menu entry to the widest one. Example: widths 120, 200 and 150 all become 200.
    int maxwidth = 0;

    for (int i = 0; i < mn_menu.getChildCount(); i++) {

      View v = mn_menu.getChildAt(i);

      if (v.getWidth() > maxwidth) {
        maxwidth = v.getWidth();
      }
    }

    for (int i = 0; i < mn_menu.getChildCount(); i++) {

      ViewGroup.LayoutParams params = mn_menu.getChildAt(i).getLayoutParams();
      params.width = maxwidth;
      mn_menu.getChildAt(i).setLayoutParams(params);
    }

    mn_menu.invalidate();
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
  }

  @Override
  public void onDrawerClosed(View view) {
    content.bringToFront();
  }

  @Override
  public void onDrawerStateChanged(int i) {
  }

  public void showOverlay(View content) {
    TheoLog.debug(Log_Channel.CONTROL, "content = " + content);

    isOverlayShown = true;

    ((FrameLayout) findViewById(R.id.overlay_content)).removeAllViews();
    findViewById(R.id.overlay_container).setVisibility(View.VISIBLE);
    findViewById(R.id.overlay_container).bringToFront();

    ((FrameLayout) findViewById(R.id.overlay_content)).addView(content);
  }

  public void closeOverlay() {
    // Only hides the container; the content view stays in it until the next showOverlay clears it.
    isOverlayShown = false;
    findViewById(R.id.overlay_container).setVisibility(View.GONE);
  }

}
