/*
 * Main screen with two swipeable tabs (search, and buses with stops) under a toolbar, plus a
 * navigation drawer whose header shows the account or a guest label and the selected city. Most
 * drawer items store an Intent in mNavigationIntent and launch it 400 ms later, so the drawer can
 * finish closing first. Items that need an account check the stored user and connection state
 * first. Firebase auth is watched from onStart to onStop: with no Firebase user it signs in
 * anonymously, otherwise it copies the uid onto the stored User and refreshes the header. Logging
 * out clears Firebase and then the Facebook or Google provider behind an orientation-locking
 * progress dialog. Until the tutorial flag is set, a chain of tap-target prompts walks through
 * both tabs and then hands over to the search tab's own tutorial.
 */
package com.zenlanix.talibi.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.adapters.TabAdapter;
import com.zenlanix.talibi.fragments.LineFragment;
import com.zenlanix.talibi.fragments.SearchFragment;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.City;
import com.zenlanix.talibi.models.User;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.OnConnectionFailedListener, OnNetResponse {
    private static final String LOG_TAG = "MainActivity";
    /**
     * Request code passed to startActivityForResult when the Google invite screen opens; results
     * from that screen come back under this code.
     */
    private static final int REQUEST_INVITE = 0;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private TextView mAccountSwitch;
    private TextView mAccountName;
    private ImageView mAccountPhoto;
    private TabAdapter mAdapter;
    private MaterialDialog inviteDialog;
    /**
     * Pending drawer destination, shared between onNavigationItemSelected and its delayed
     * runnable. The runnable reads the field when it fires and then nulls it, so items that launch
     * nothing see null on the next selection.
     */
    private Intent mNavigationIntent;
    private TextView mCurrentCityView;
    private GoogleApiClient mGoogleApiClient;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private MaterialDialog progressDialog;
    /**
     * Every image loaded into the header photo is cached in memory and on disk. The default photo
     * shows while loading, for an empty URI and on failure, so the header is never left blank.
     */
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).resetViewBeforeLoading(true).showImageOnLoading(R.drawable.default_photo).showImageForEmptyUri(R.drawable.default_photo).showImageOnFail(R.drawable.default_photo).build();
    /**
     * Counts tap-target prompts already dismissed in the current tutorial run: 0 means the bus tab
     * prompt is up, 1 the search tab prompt, and 2 means control has passed to the search
     * fragment.
     */
    private int showCaseIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the layout is inflated, so the SDK is ready
        // before any later Facebook call, such as the invite dialog or logout.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Sets up auth here, before onStart. onStart registers mAuthListener with mAuth, so both
        // must already exist when it runs.
        setupAuth();

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);

        View headerView = navigationView.getHeaderView(0);
        // Header fields are only bound when a header view exists; updateUserView and
        // updateCurrentCityView later use them without a null check.
        if (headerView != null) {
            mAccountSwitch = (TextView) headerView.findViewById(R.id.account_switch);
            mAccountName = (TextView) headerView.findViewById(R.id.account_name);
            mAccountPhoto = (ImageView) headerView.findViewById(R.id.account_photo);

            TextView currentCity = (TextView) headerView.findViewById(R.id.current_city);
            View citySelector = headerView.findViewById(R.id.city_spinner);
            setUpCitySelector(currentCity, citySelector);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        // Tabs
        mAdapter = new TabAdapter(getSupportFragmentManager());
        // Tab order matters: index 0 must be SearchFragment and index 1 LineFragment, because
        // startShowCase and startSearchFragmentShowCase address the tabs and the adapter by these
        // positions.
        mAdapter.addFragment(new SearchFragment(), getString(R.string.search));
        mAdapter.addFragment(new LineFragment(), getString(R.string.bus_and_stops));

        viewPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(viewPager);
        navigationView.setNavigationItemSelectedListener(this);


        // Both drawer callbacks only defer to the superclass, so the toggle behaves as the stock
        // one; syncState then sets the toolbar icon to match the drawer's current state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // First-run tutorial: the drawer is opened for one second to show it exists, closed, and
        // after another 500 ms for the close animation the tab prompts start.
        if (!SettingsHelper.isShowCase("mainActivity")) {
            drawerLayout.openDrawer(GravityCompat.START);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    drawerLayout.closeDrawers();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            startShowCase();
                        }
                    }, 500);
                }
            }, 1000);
        }
    }

    private void startSearchFragmentShowCase() {
        // Switches to the search tab without animation, so the fragment's views are current before
        // its tutorial starts.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, false);
        }

        // Relies on the adapter returning the same SearchFragment instance added in onCreate. The
        // tutorial only starts if that fragment is attached, but the shown flag is set either way,
        // so it will not auto-run again.
        SearchFragment searchFragment = (SearchFragment) mAdapter.getItem(0);
        if (searchFragment != null && searchFragment.isAdded() && !searchFragment.isDetached()) {
            searchFragment.startShowCase();
        }
        SettingsHelper.setShowCase("mainActivity", true);
    }

    private void startShowCase() {
        // Reaches into TabLayout's view tree: child 0 is taken as the tab strip, each tab as a
        // LinearLayout, and its child 1 as the title TextView. Index 1 is the bus tab, the first
        // prompt of the chain.
        LinearLayout menuTabs = (LinearLayout) tabLayout.getChildAt(0);
        LinearLayout busTab = (LinearLayout) menuTabs.getChildAt(1);
        TextView tv = (TextView) busTab.getChildAt(1);
        showCase(tv, getString(R.string.tuto_8_title), getString(R.string.tuto_8_content));
    }

    /**
     * Shows one tap-target prompt over the given view, using the primary colour. When a prompt
     * finishes hiding, showCaseIndex chooses the next step, so each call advances the chain by
     * one.
     */
    private void showCase(View view, String title, String description) {
        new MaterialTapTargetPrompt.Builder(MainActivity.this)
                .setTarget(view)
                .setBackgroundColour(ContextCompat.getColor(this, R.color.colorPrimary))
                .setPrimaryText(title)
                .setSecondaryText(description)
                .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {
                    @Override
                    public void onHidePrompt(MotionEvent event, boolean tappedTarget) {

                    }

                    @Override
                    public void onHidePromptComplete() {
                        // With index 0 the bus prompt just closed, so the search tab title (tab 0)
                        // is prompted next. With index 1 the search tab prompt closed, so the
                        // search fragment's tutorial starts. Any later index ends the chain.
                        if (showCaseIndex == 0) {
                            showCaseIndex++;
                            LinearLayout menuTabs = (LinearLayout) tabLayout.getChildAt(0);
                            LinearLayout searchTab = (LinearLayout) menuTabs.getChildAt(0);
                            TextView tv = (TextView) searchTab.getChildAt(1);
                            showCase(tv, getString(R.string.tuto_9_title), getString(R.string.tuto_9_content));
                        } else if (showCaseIndex == 1) {
                            showCaseIndex++;
                            startSearchFragmentShowCase();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a language change the activity finishes and starts a fresh instance so resources
        // reload in the new locale. The flag is cleared before the restart, so the new instance
        // does not restart again.
        if (SettingsHelper.isLanguageChanged()) {
            finish();

            SettingsHelper.setLanguageChanged(false);
            Intent i = new Intent(MainActivity.this, MainActivity.class);
            startActivity(i);
        } else {
            // Refreshes the header on each return, since login or logout may have happened in
            // another activity.
            updateUserView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so auth changes are only handled while the activity
        // is visible. Adding the listener normally triggers an immediate callback with the current
        // state.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Unchecking keeps no drawer item highlighted, since each one opens another screen or
        // dialog rather than switching content here.
        menuItem.setChecked(false);
        drawerLayout.closeDrawers();

        if (menuItem.getItemId() == R.id.action_how_to) {
            // Clears the stored tutorial flags, then after the drawer closes restarts the chain
            // from the first prompt on tab 0. The index must be reset, or onHidePromptComplete
            // would skip steps.
            SettingsHelper.resetShowCase();

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showCaseIndex = 0;
                    viewPager.setCurrentItem(0, false);
                    startShowCase();
                }
            }, 500);
        }

        User user = App.instance().getStoredUser();
        // A user counts as connected as updateUserView shows it: it exists, has a positive id and
        // App.isConnected() holds.
        boolean isUserConnected = user != null && user.getId() > 0 && App.instance().isConnected();

        if (menuItem.getItemId() == R.id.action_favorite_drivers) {
            if (isUserConnected) {
                // Favorite drivers needs both a connected user and course mode switched on in
                // settings. A connected user without course mode gets an explanation dialog
                // instead, and a guest gets the sign-in prompt.
                if (SettingsHelper.isCourseModeEnabled()) {
                    mNavigationIntent = new Intent(this, FavoriteDriverActivity.class);
                } else {
                    showCourseFeatureDialog();
                }
            } else {
                showNeedAuthentification();
            }

        } else if (menuItem.getItemId() == R.id.action_account) {
            // Account opens the account screen for a connected user and the login screen
            // otherwise, so this item never shows the sign-in dialog.
            if (isUserConnected) {
                mNavigationIntent = new Intent(this, AccountActivity.class);
            } else {
                mNavigationIntent = new Intent(this, LoginActivity.class);
            }

        } else if (menuItem.getItemId() == R.id.action_address) {
            if (isUserConnected) {
                mNavigationIntent = new Intent(this, AddressActivity.class);
            } else {
                showNeedAuthentification();
            }

        } else if (menuItem.getItemId() == R.id.action_settings) {
            mNavigationIntent = new Intent(this, SettingsActivity.class);

        } else if (menuItem.getItemId() == R.id.action_call_service) {
            mNavigationIntent = new Intent(this, CallServiceActivity.class);

        } else if (menuItem.getItemId() == R.id.action_ussd_service) {
            // The USSD code is dialled at once rather than after the drawer delay. The field is
            // cleared straight away, so the delayed launch below does not dial it a second time.
            mNavigationIntent = new Intent(Intent.ACTION_CALL, Utils.ussdToCallableUri("#112#3#"));
            startActivity(mNavigationIntent);
            mNavigationIntent = null;

        } else if (menuItem.getItemId() == R.id.action_share) {
            // Plain-text share of the store link, wrapped in a chooser so the user picks the
            // target app each time.
            mNavigationIntent = new Intent(android.content.Intent.ACTION_SEND);
            mNavigationIntent.setType("text/plain");
            mNavigationIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenlanix.talibi");
            mNavigationIntent = Intent.createChooser(mNavigationIntent, getString(R.string.share_with_friends));

        } else if (menuItem.getItemId() == R.id.action_rate) {
            // Rate and invite handle their own launching and leave mNavigationIntent null, so
            // nothing is started by the delayed block.
            rateApp();

        } else if (menuItem.getItemId() == R.id.action_invite) {
            showInviteDialog();

        } else if (menuItem.getItemId() == R.id.action_contact_facebook) {
            String pageUrl = "https://www.facebook.com/n/?example.page";
            mNavigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));

        } else if (menuItem.getItemId() == R.id.action_contact_google) {
            mNavigationIntent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse("https://plus.google.com/000000000000000000000");
            mNavigationIntent.setData(data);

        } else if (menuItem.getItemId() == R.id.action_contact_mail) {
            // Email intent aimed at the support address with preset subject and body, wrapped in a
            // chooser titled for sending email.
            mNavigationIntent = new Intent(android.content.Intent.ACTION_SEND);
            mNavigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mNavigationIntent.setType("vnd.android.cursor.item/email");
            mNavigationIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@support.example"});
            mNavigationIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_mail_subject));
            mNavigationIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_mail_content));
            mNavigationIntent = Intent.createChooser(mNavigationIntent, getString(R.string.send_email_chooser));

        } else if (menuItem.getItemId() == R.id.action_about) {
            mNavigationIntent = new Intent(this, AboutActivity.class);

        } else if (menuItem.getItemId() == R.id.action_history) {
            mNavigationIntent = new Intent(this, HistoryActivity.class);
        }

        // Start navigation item intent
        if (mNavigationIntent != null) {
            // wait until the drawer is closed
            new Handler().postDelayed(new Runnable() {
                // Reads the field at run time, not at post time, then clears it.
                public void run() {
                    startActivity(mNavigationIntent);
                    mNavigationIntent = null;
                }
            }, 400);
        }

        return true;
    }

    private void updateUserView() {
        User user = App.instance().getStoredUser();
        // Guest mode applies when there is no stored user, its id is not positive, or App reports
        // no connection; onNavigationItemSelected uses the same three checks.
        if (user == null || user.getId() <= 0 || !App.instance().isConnected()) {
            mAccountName.setText(getString(R.string.guest));
            mAccountSwitch.setText(Html.fromHtml(getString(R.string.login)));
            mAccountPhoto.setImageResource(R.drawable.default_photo);
            // The header switch is rebound on every refresh, so one click performs login or logout
            // to match what the label currently shows. Both actions wait 400 ms for the drawer to
            // close.
            mAccountSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }, 400);
                }
            });

        } else {
            mAccountSwitch.setText(Html.fromHtml(getString(R.string.logout)));
            mAccountName.setText(user.getDisplayName());
            mAccountSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logOut();
                        }
                    }, 400);
                }
            });
            // The photo URL goes through the shared image loader with mImageOptions; a missing or
            // failing photo falls back to the default drawable.
            App.instance().getImageLoader().displayImage(user.getPhoto(), mAccountPhoto, mImageOptions);
        }
    }

    private void showNeedAuthentification() {
        // Prompt for actions that need an account: the positive button opens the login screen, and
        // the negative one only dismisses.
        new MaterialDialog.Builder(this).title(R.string.info).content(R.string.authentification_required).positiveText(R.string.signin).negativeText(R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();

                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
    }

    private void updateCurrentCityView() {
        // The format string from resources receives the current city's name and is rendered as
        // HTML, so markup in that resource styles the header line.
        mCurrentCityView.setText(Html.fromHtml(String.format(getString(R.string.current_selected_city), SettingsHelper.getCurrentCity().getName())));
    }

    private void setUpCitySelector(TextView textView, View spinner) {

        // The header TextView is kept in a field so showCitiesDialog can refresh it after a new
        // city is chosen.
        mCurrentCityView = textView;
        updateCurrentCityView();

        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();

                // The city dialog opens 500 ms after the click, once the drawer has closed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showCitiesDialog();
                    }
                }, 500);
            }
        });
    }

    private void showCitiesDialog() {
        int defaultPosition = 0;
        final ArrayList<City> cities = SettingsHelper.getCities();
        City currentCity = SettingsHelper.getCurrentCity();

        // Finds the list position of the current city by id so the dialog preselects it; if no id
        // matches, the first city stays selected. Example: ids [3, 7, 9] with current id 7 give
        // position 1.
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).getId() == currentCity.getId()) {
                defaultPosition = i;
                break;
            }
        }

        App.debug(LOG_TAG, "Current city position " + defaultPosition);

        // The dialog lists a second getCities() result, while the callback indexes the captured
        // cities list; the two must share order for `which` to map to the right city.
        new MaterialDialog.Builder(this).title(R.string.select_city).content(R.string.change_your_city).items(SettingsHelper.getCities()).itemsCallbackSingleChoice(defaultPosition, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                // Saves the chosen city and refreshes the header line. Returning true accepts the
                // selection.
                SettingsHelper.setCurrentCity(cities.get(which));
                updateCurrentCityView();
                return true;
            }
        }).positiveText(R.string.choose).show();
    }


    private void setupAuth() {
        // Build GoogleApiClient with access to basic profile
        buildGoogleApi();
        mAuth = FirebaseAuth.getInstance();
        createAuthListener();
    }

    /**
     * Orientation is locked while this dialog is up, because rotation would recreate the activity
     * under it. The lock is released whenever the dialog is dismissed: by a chosen invite flow,
     * its cancel button or back.
     */
    private void showInviteDialog() {
        // The dismiss listener unlocks orientation on every way the dialog can close, including
        // its positive button, labelled cancel.
        inviteDialog = new MaterialDialog
                .Builder(this)
                .title(getString(R.string.invite_friends))
                .customView(R.layout.dialog_invite, false)
                .positiveText(getString(R.string.cancel))
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Utils.unlockOrientation(MainActivity.this);
                    }
                })
                .build();

        View view = inviteDialog.getCustomView();
        if (view != null) {
            View iFacebook = view.findViewById(R.id.facebook_invite);
            View iGoogle = view.findViewById(R.id.google_invite);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the chooser before launching the chosen invite flow and unlocks
                    // orientation right away; the dismiss listener unlocks again as well.
                    inviteDialog.dismiss();

                    Utils.unlockOrientation(MainActivity.this);
                    if (v.getId() == R.id.facebook_invite)
                        showFacebookInviteDialog();
                    else
                        showGoogleInviteDialog();
                }
            };

            iFacebook.setOnClickListener(listener);
            iGoogle.setOnClickListener(listener);
        }

        inviteDialog.show();
        // Orientation is locked only after the dialog is shown, at whatever orientation the screen
        // has now.
        Utils.lockOrientation(this, Utils.getCurrentOrientation(this));
    }


    // GOOGLE INVITE //
    private void showGoogleInviteDialog() {
        // Builds the Google invite screen from string resources: title, message, deep link, custom
        // image and call-to-action text.
        Intent intent = new AppInviteInvitation
                .IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        startActivityForResult(intent, REQUEST_INVITE);
    }

    // FACEBOOK INVITE //
    private void showFacebookInviteDialog() {
        // If the Facebook invite dialog cannot be shown on this device, the choice silently does
        // nothing.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(Uri.parse(getString(R.string.invitation_deep_link)).toString())
                    .setPreviewImageUrl(Uri.parse(getString(R.string.invitation_custom_image)).toString())
                    .build();
            AppInviteDialog.show(this, content);
        }
    }

    private void rateApp() {
        try {
            // Tries the store app's market scheme first. If no activity handles it, startActivity
            // throws ActivityNotFoundException and the same details page opens by web URL instead.
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("http://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it, and
        // MULTIPLE_TASK lets it open in a task of its own.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // API 21 and later use NEW_DOCUMENT for the separate-task behaviour; older releases fall
        // back to the deprecated CLEAR_WHEN_TASK_RESET flag.
        if (Build.VERSION.SDK_INT >= 21)
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        else
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        intent.addFlags(flags);
        return intent;
    }

    private void createAuthListener() {
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                // With both a Firebase user and a stored user, the stored user keeps its data and
                // only its Firebase uid is refreshed before saving it back to App.
                if (firebaseUser != null && App.instance().getStoredUser() != null) {

                    User user = App.instance().getStoredUser();
                    user.setFirebaseId(firebaseUser.getUid());
                    App.instance().setUser(user);

                } else if (firebaseUser == null) {

                    // Without a Firebase user the app signs in anonymously. When that succeeds,
                    // this listener fires again with a non-null user and takes one of the other
                    // branches. logOut's signOut also lands here.
                    authAnonymously();

                } else {

                    // Reached only with a Firebase user but no stored user, so a new empty User is
                    // created to carry the uid. The null check guards against the stored user
                    // changing since the first test.
                    User user = App.instance().getStoredUser();
                    if (user == null) {
                        user = new User();
                    }

                    user.setFirebaseId(firebaseUser.getUid());
                    App.instance().setUser(user);
                }

                // Runs after every branch, so the header tracks each auth change, including the
                // null state just before anonymous sign-in completes.
                updateUserView();
            }
        };
    }

    private void buildGoogleApi() {
        // Google sign-in asks for an ID token for the web client id in resources and for the email
        // address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends unresolvable failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
    }

    private void authAnonymously() {
        // Because the listener is bound to this activity, it is only called while the activity is
        // started. The progress dialog is hidden whether or not sign-in succeeds; a failure is
        // only logged.
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                App.debug(LOG_TAG, "SignInAnonymously >> OnComplete:" + task.isSuccessful());

                hideProgressDialog();
                if (!task.isSuccessful()) {
                    App.error(LOG_TAG, "SignInAnonymously >> Fail");
                }
            }
        });
    }

    private void createProgressDialog() {
        // Indeterminate spinner with the disconnecting message. Taps outside, back and
        // auto-dismiss are all disabled, so only hideProgressDialog closes it.
        progressDialog = new MaterialDialog.Builder(this).autoDismiss(false).cancelable(false).canceledOnTouchOutside(false).content(getString(R.string.disconnecting)).progress(true, 0).build();
    }

    /**
     * The dialog is built lazily once and reused; the isShowing check means repeated calls never
     * show it twice.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            createProgressDialog();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Locks orientation on each call; hideProgressDialog always unlocks, even when no dialog
        // was showing.
        Utils.lockOrientation(this, Utils.getCurrentOrientation(this));
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Utils.unlockOrientation(this);
    }

    private void showCourseFeatureDialog() {
        // Blocking info dialog explaining that favorite drivers needs course mode; only its OK
        // button closes it.
        new MaterialDialog.Builder(this).autoDismiss(false).cancelable(false).canceledOnTouchOutside(false).title(R.string.info).content(R.string.course_mode_feature).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();

            }
        }).show();
    }

    private void logOut() {
        // The progress dialog goes up first, and every early return below hides it again.
        showProgressDialog();

        User user = App.instance().getStoredUser();
        if (user == null) {
            hideProgressDialog();
            return;
        }

        // Marks the app disconnected and signs out of Firebase before the provider sign-out. The
        // Firebase sign-out makes the auth listener see no user and start an anonymous sign-in.
        App.instance().setConnected(false);
        mAuth.signOut();

        String provider = user.getProvider();
        if (provider == null) {
            hideProgressDialog();
            updateUserView();
            return;
        }

        // The stored provider picks the sign-out path. Google is asynchronous and hides the dialog
        // in its callback; Facebook and local accounts finish at once. A provider matching no case
        // does nothing further here.
        switch (provider) {
            case App.FACEBOOK_PROVIDER:
                facebookLogOut();
                break;
            case App.GOOGLE_PROVIDER:
                googleLogOut();
                break;
            case App.LOCAL_PROVIDER:
                hideProgressDialog();
                updateUserView();
                break;
        }
    }

    private void googleLogOut() {
        // The header only refreshes after Google confirms the sign-out, and the connected flag is
        // cleared again before that refresh.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                App.instance().setConnected(false);
                hideProgressDialog();
                updateUserView();
            }
        });
    }

    private void facebookLogOut() {
        // Facebook logout is synchronous, so the dialog can be hidden and the header refreshed
        // right away.
        LoginManager.getInstance().logOut();
        hideProgressDialog();
        updateUserView();
    }

    /**
     * Network callback from OnNetResponse; a successful response is only written to the debug log.
     */
    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, "Server Response >> Feeds >> " + response.toString());
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        // A failed request is only logged, with the error and the raw response text joined by a
        // bar.
        App.error(LOG_TAG, error.toString() + " | " + responseText);
    }
}
