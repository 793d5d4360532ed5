/*
 * Drives the app's account screens end to end under Robolectric: settings, sign-in by password,
 * Google and Facebook, sign-up, password reset, the account page, the address list and the call
 * services. Each test builds an activity, acts on its views or on the dialog shown most recently,
 * and then checks both the screen and what the app stored through App, SettingsHelper or the local
 * Address table. When a test needs accounts or addresses that no screen created, it calls the test
 * service directly with HttpRequest. idle and waitFor come from JobTestBase and let posted work
 * and background requests finish before the asserts.
 */
package com.zenlanix.talibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.facebook.login.LoginManager;
import com.zenlanix.talibi.activities.AccountActivity;
import com.zenlanix.talibi.activities.AddressActivity;
import com.zenlanix.talibi.activities.CallServiceActivity;
import com.zenlanix.talibi.activities.LoginActivity;
import com.zenlanix.talibi.activities.SelectAddressActivity;
import com.zenlanix.talibi.activities.SettingsActivity;
import com.zenlanix.talibi.fragments.SignInFragment;
import com.zenlanix.talibi.fragments.SignUpFragment;
import com.zenlanix.talibi.helpers.SettingsHelper;
import com.zenlanix.talibi.models.Address;
import com.zenlanix.talibi.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** J3 settings, J4-J7 signing in, J9 account, J10 addresses and J11 call services. */
public class AccountJobsTest extends JobTestBase {

    private static View page(LoginActivity activity, Class<? extends Fragment> type) {
        // Looks through the fragments the activity currently holds and returns the view of the
        // first one of the given class; a missing page fails the test at once.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return fragment.getView();
        throw new AssertionError("no " + type);
    }

    private static LoginActivity login() {
        // An anonymous Firebase user is signed in and allowed to settle before the login screen
        // starts, so the screen begins from that state.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String error(View page, int id) {
        // String.valueOf turns a field with no error into the text null, so the asserts compare
        // plain strings.
        return String.valueOf(((EditText) page.findViewById(id)).getError());
    }

    private static MaterialDialog dialog() {
        // Returns whichever dialog was shown last, cast to MaterialDialog; any other kind of
        // dialog would fail the cast.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void J3_settingsPersistAndTheLanguageRestartsTheScreen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch history = activity.findViewById(R.id.history_pref);
        Switch wifi = activity.findViewById(R.id.wifi_pref);
        // History starts enabled; clicking each switch flips it, and the new value is stored right
        // away.
        assertTrue(history.isChecked());
        history.performClick();
        wifi.performClick();
        assertFalse(SettingsHelper.isHistoryEnabled());
        assertTrue(SettingsHelper.isUseOnlyWifiEnabled());
        NumberPicker size = activity.findViewById(R.id.history_options_pref);
        assertEquals(5, size.getValue());
        // The listener is called directly with old value 5 and new value 2, because setting the
        // picker's value in code does not notify it.
        shadowOf(size).getOnValueChangeListener().onValueChange(size, 5, 2);
        assertEquals(2, SettingsHelper.getHistoryOptions());

        activity.findViewById(R.id.language_pref).performClick();
        MaterialDialog languages = dialog();
        // idle lets the dialog finish laying out its list before an index is selected.
        idle();
        languages.setSelectedIndex(1);
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        // The second language in the list is stored as fr; the screen then finishes and starts
        // itself again, and string lookups already return French.
        assertEquals("fr", SettingsHelper.getLanguage());
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Recherche", App.instance().getString(R.string.search));
        // A cold start comes up in the system's language, then takes the stored one.
        android.content.res.Configuration system = new android.content.res.Configuration(App.instance().getResources().getConfiguration());
        system.setLocale(java.util.Locale.ENGLISH);
        App.instance().getResources().updateConfiguration(system, App.instance().getResources().getDisplayMetrics());
        // Rerunning App.onCreate with the system set to English checks that start-up reapplies the
        // stored language, and that the restarted settings screen still shows the earlier choices.
        App.instance().onCreate();
        assertEquals("Recherche", App.instance().getString(R.string.search));
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Français", ((TextView) restarted.findViewById(R.id.language_pref)).getText().toString());
        assertFalse(((Switch) restarted.findViewById(R.id.history_pref)).isChecked());
    }

    @Test
    public void J4_signInStoresTheUserAndAsksForAMissingPhone() {
        LoginActivity activity = login();
        View signIn = page(activity, SignInFragment.class);
        signIn.findViewById(R.id.btn_login).performClick();
        // An empty form is refused before any request is made, with the e-mail field marked.
        assertEquals("Enter a valid e-mail address", error(signIn, R.id.input_email));

        type(signIn, R.id.input_email, "awa@example.com");
        type(signIn, R.id.input_password, "wrong-password");
        signIn.findViewById(R.id.btn_login).performClick();
        // A wrong password is rejected by the service and shown as a dialog; the test waits
        // because the answer arrives asynchronously.
        waitFor(() -> dialog().getContentView() != null && "Wrong e-mail or password.".equals(dialog().getContentView().getText().toString()));
        dialog().dismiss();

        // The keyboard's Done signs in too.
        type(signIn, R.id.input_password, "dakar2024");
        ((EditText) signIn.findViewById(R.id.input_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A successful sign-in finishes the login screen, stores the user with the local provider,
        // marks the app connected and saves the user's addresses, the first of them titled Home.
        waitFor(activity::isFinishing);
        assertEquals("awa diop", App.instance().getStoredUser().getDisplayName());
        assertEquals("local", App.instance().getStoredUser().getProvider());
        assertTrue(App.instance().isConnected());
        Address home = new Address().find(1);
        assertEquals("Home", home.getTitle());

        // An account without a phone number is asked for one.
        HttpRequest.post("http://service.example/api/android/v2/account/signup/").form("name", "ndeye").form("login", "ndeye@example.com").form("password", "teranga").body();
        // The account was just created directly through the sign-up endpoint with no phone number,
        // so signing in with it brings up the phone dialog.
        LoginActivity second = login();
        View page = page(second, SignInFragment.class);
        type(page, R.id.input_email, "ndeye@example.com");
        type(page, R.id.input_password, "teranga");
        page.findViewById(R.id.btn_login).performClick();
        waitFor(() -> dialog().getTitleView().getText().toString().equals("Your phone number"));
        MaterialDialog phone = dialog();
        phone.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming with an empty field only marks the error, and the same dialog takes the
        // second try.
        assertEquals("Give your phone number", String.valueOf(((EditText) phone.getCustomView().findViewById(R.id.phone_number)).getError()));
        ((EditText) phone.getCustomView().findViewById(R.id.phone_number)).setText("+221779990000");
        phone.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(second::isFinishing);
        // The entered phone is stored on the user once the screen finishes.
        assertEquals("+221779990000", App.instance().getStoredUser().getPhoneNumber());
    }

    @Test
    public void J5_signUpFromTheLinkThenSignedIn() {
        LoginActivity activity = login();
        page(activity, SignInFragment.class).findViewById(R.id.signup_link).performClick();
        // The sign-up link switches the pager to its second page, index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        View signUp = page(activity, SignUpFragment.class);
        type(signUp, R.id.input_name, "Awa");
        type(signUp, R.id.input_email, "awa@example.com");
        type(signUp, R.id.input_password, "abc");
        signUp.findViewById(R.id.btn_signup).performClick();
        // A three-letter password fails the local length check.
        assertEquals("At least 4 characters", error(signUp, R.id.input_password));

        // The e-mail is taken: the server's message.
        type(signUp, R.id.input_password, "abcd1234");
        signUp.findViewById(R.id.btn_signup).performClick();
        TextView message = signUp.findViewById(R.id.error);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        // An e-mail already in use is rejected by the service, and its message is shown in the
        // form's error view.
        assertEquals("this e-mail has an account already", message.getText().toString());

        type(signUp, R.id.input_email, "fatou.diop@example.com");
        signUp.findViewById(R.id.btn_signup).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Awa", App.instance().getStoredUser().getDisplayName());
        // After sign-up, the stored user's Firebase id is the uid of the Firebase user now signed
        // in, and the new account's address with id 4 is of type main.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), App.instance().getStoredUser().getFirebaseId());
        assertTrue(App.instance().isConnected());
        assertEquals("main", new Address().find(4).getType());
    }

    @Test
    public void J6_googleAndFacebookAnswersLinkTheUserAndSignIn() {
        LoginActivity activity = login();
        page(activity, SignInFragment.class).findViewById(R.id.google_login_button).performClick();
        // The Google button starts the sign-in activity for a result; the test answers it with an
        // e-mail, a token and a photo URL in its extras.
        Intent google = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, google.getAction());
        shadowOf(activity).receiveResult(google, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "awa.google@example.com")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "google-token-1")
                .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, "http://photos.example/awa.jpg"));
        waitFor(() -> dialog() != null && "Your phone number".equals(dialog().getTitleView().getText().toString()));
        // Once linked, the Firebase user is no longer the anonymous one that login started with,
        // and the stored user takes its provider, e-mail and photo from the Google answer.
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        User user = App.instance().getStoredUser();
        assertEquals("google", user.getProvider());
        assertEquals("awa.google@example.com", user.getEmail());
        assertEquals("http://photos.example/awa.jpg", user.getPhoto());
        // Declining the phone dialog still finishes the login screen.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());

        // Facebook: a cancelled answer, then the user's token.
        LoginActivity second = login();
        page(second, SignInFragment.class).findViewById(R.id.facebook_login_button).performClick();
        Intent facebook = shadowOf(second).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, facebook.getAction());
        shadowOf(second).receiveResult(facebook, Activity.RESULT_CANCELED, new Intent());
        // A cancelled Facebook result shows a toast and leaves the screen open, so the button can
        // be tried again.
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());
        page(second, SignInFragment.class).findViewById(R.id.facebook_login_button).performClick();
        facebook = shadowOf(second).getNextStartedActivityForResult().intent;
        shadowOf(second).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-9")
                .putExtra(LoginManager.EXTRA_EMAIL, "awa.fb@example.com"));
        waitFor(() -> "facebook".equals(App.instance().getStoredUser().getProvider()));
        assertTrue(App.instance().isConnected());
        // No name is given in the Facebook answer, and the stored display name is the e-mail.
        assertEquals("awa.fb@example.com", App.instance().getStoredUser().getDisplayName());
    }

    @Test
    public void J7_resetPasswordChecksTheAddressThenSendsTheEmail() {
        LoginActivity activity = login();
        page(activity, SignInFragment.class).findViewById(R.id.reset_password_link).performClick();
        MaterialDialog reset = dialog();
        EditText email = reset.getCustomView().findViewById(R.id.email);
        email.setText("awa@");
        reset.getActionButton(DialogAction.POSITIVE).performClick();
        // An address with nothing after the at sign is refused in the dialog itself.
        assertEquals("Enter a valid e-mail address", String.valueOf(email.getError()));
        email.setText("awa@example.com");
        reset.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog sending = dialog();
        assertEquals("Sending the e-mail…", sending.getContentView().getText().toString());
        idle();
        // After idle, the sending dialog is gone and is still the latest dialog, so no other
        // dialog followed it.
        assertFalse(sending.isShowing());
        assertTrue(dialog() == sending);
    }

    private static void signedInAsAwa() {
        // Signs in through the service directly and puts the returned user into App as connected,
        // so a screen can open already signed in without going through the login flow.
        User user = User.fromJson(com.google.gson.JsonParser.parseString(HttpRequest.post("http://service.example/api/android/v2/account/signin/")
                .form("login", "awa@example.com").form("password", "dakar2024").body()).getAsJsonObject().getAsJsonObject("user"));
        App.instance().setUser(user);
        App.instance().setConnected(true);
    }

    @Test
    public void J9_accountShowsTheUserAndUpdatesPhoneAndPhoto() throws Exception {
        signedInAsAwa();
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("awa diop", ((TextView) activity.findViewById(R.id.display_name)).getText().toString());
        assertEquals("+221770000001", ((TextView) activity.findViewById(R.id.phone)).getText().toString());

        activity.findViewById(R.id.edit_phone_icon).performClick();
        MaterialDialog edit = dialog();
        EditText field = edit.getCustomView().findViewById(R.id.field);
        field.setText("");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // An empty phone is refused locally with the required-field error.
        assertEquals("This field is required", String.valueOf(field.getError()));
        field.setText("+221771112233");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        TextView phone = activity.findViewById(R.id.phone);
        // The new phone appears on screen only after the update returns, which is why the test
        // waits.
        waitFor(() -> phone.getText().toString().equals("+221771112233"));

        // A photo picked from the gallery is uploaded and becomes the user's.
        activity.findViewById(R.id.pick_picture_button).performClick();
        MaterialDialog choice = dialog();
        // Index 0 of the picture choice opens the gallery, and index 1 the camera.
        choice.setSelectedIndex(0);
        choice.getActionButton(DialogAction.POSITIVE).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        // The picked content URI is given a stream so the app can read the image bytes from it.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("JPEGDATA".getBytes("UTF-8")));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> App.instance().getStoredUser().getPhoto() != null);
        String photo = App.instance().getStoredUser().getPhoto();
        // The uploaded photo gets a URL under the server's user images path, prefixed with the
        // user's id 1, and fetching it returns the same bytes.
        assertTrue(photo, photo.startsWith(server.getBaseUrl() + "/images/users/1-"));
        assertEquals("JPEGDATA", HttpRequest.get(photo).body());

        // A photo taken with the camera.
        activity.findViewById(R.id.pick_picture_button).performClick();
        MaterialDialog again = dialog();
        again.setSelectedIndex(1);
        again.getActionButton(DialogAction.POSITIVE).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file; the test writes that file itself, and the
        // result carries no data because the picture is read from that file.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write("CAMERA".getBytes("UTF-8"));
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The wait ends once the stored photo URL differs from the gallery one.
        waitFor(() -> !photo.equals(App.instance().getStoredUser().getPhoto()));
        assertEquals("CAMERA", HttpRequest.get(App.instance().getStoredUser().getPhoto()).body());
    }

    /** A tap on an item of the popup menu that is showing. */
    private static void menuItem(int position) {
        idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content can be the ListView itself or a group holding it as its first child;
        // both shapes are handled.
        android.widget.ListView items = (android.widget.ListView) (content instanceof android.widget.ListView ? content
                : ((android.view.ViewGroup) content).getChildAt(0));
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        idle();
    }

    private static String row(RecyclerView list, int position) {
        // Reads the title of a row that is laid out; a row with no view at that position makes the
        // lookup throw.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.address_title)).getText().toString();
    }

    @Test
    public void J10_addressesListedAddedEditedAndDeleted() {
        // Awa has an address of her own; Moussa, who signed up after her, uses the app.
        String api = "http://service.example/api/android/v2/";
        // An address is created on the service for user 1 first, so the later server check can
        // show that only the new address was removed.
        HttpRequest.post(api + "address/create?user_id=1").form("title", "Marché").form("type", "other").form("position", "14.67,-17.43").body();
        com.google.gson.JsonObject moussa = com.google.gson.JsonParser.parseString(HttpRequest.post(api + "account/signup/").form("login", "moussa@example.com")
                .form("password", "thies2024").form("name", "moussa").body()).getAsJsonObject().getAsJsonObject("user");
        App.instance().setUser(User.fromJson(moussa));
        App.instance().setConnected(true);
        com.google.gson.JsonArray addresses = moussa.getAsJsonArray("addresses");
        // The signed-up user's addresses are saved to the local table here, since no sign-in
        // screen ran to store them.
        for (int i = 0; i < addresses.size(); i++) Address.fromJsonObject(addresses.get(i).getAsJsonObject()).save();

        AddressActivity activity = Robolectric.buildActivity(AddressActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        idle();
        // Four rows are listed, with Home at position 1 and Work at position 2.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Home", row(list, 1));
        assertEquals("Work", row(list, 2));

        // Add: the new address screen with a suggestion of Google's.
        activity.findViewById(R.id.add_address_button).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectAddressActivity select = Robolectric.buildActivity(SelectAddressActivity.class, add).setup().get();
        select.findViewById(R.id.save_address_button).performClick();
        // Saving without picking a suggestion is refused with a dialog.
        assertEquals("Choose an address from the suggestions first.", dialog().getContentView().getText().toString());
        dialog().dismiss();
        ((EditText) select.findViewById(R.id.address_label)).setText("chez tata");
        ((EditText) select.findViewById(R.id.autocompleteView)).setText("universit");
        waitFor(() -> ((android.widget.AutoCompleteTextView) select.findViewById(R.id.autocompleteView)).getAdapter().getCount() == 1);
        // The single suggestion is picked by calling the item-click handler with position 0.
        select.onItemClick(null, null, 0, 0);
        select.findViewById(R.id.save_address_button).performClick();
        waitFor(select::isFinishing);
        Address created = shadowOf(select).getResultIntent().getParcelableExtra("extra_address");
        assertEquals("Université Cheikh Anta Diop", created.getTitle());
        // The typed label comes back with each word capitalised.
        assertEquals("Chez Tata", created.getDescription());
        // The add screen's result is passed back here, as the system would do on return; the list
        // then grows to five rows with the new address last.
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        idle();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Université Cheikh Anta Diop", row(list, 4));

        // Delete the new one through its menu; the list follows.
        list.getLayoutManager().findViewByPosition(4).findViewById(R.id.more).performClick();
        // Item 1 of the row menu deletes; the count drops once the delete completes, and the local
        // row is gone too.
        menuItem(1);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(null, new Address().find(created.getId()));
        // The other account still has its three addresses on the service, so only the new address
        // was removed.
        assertEquals(3, com.google.gson.JsonParser.parseString(HttpRequest.post(api + "account/signin/").form("login", "awa@example.com")
                .form("password", "dakar2024").body()).getAsJsonObject().getAsJsonObject("user").getAsJsonArray("addresses").size());

        // Edit opens the address screen with it.
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.more).performClick();
        // Item 0 edits, opening the address screen with the row's address in the address_extra
        // extra.
        menuItem(0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("Home", ((Address) edit.getParcelableExtra("address_extra")).getTitle());
    }

    @Test
    public void J11_callServicesAreListedAndCalled() {
        CallServiceActivity activity = Robolectric.buildActivity(CallServiceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        idle();
        // Three call services are listed, and the row at position 1 is titled Pompiers.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Pompiers", ((TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.service_title)).getText().toString());
        // A tap starts a direct ACTION_CALL to the row's number.
        tap(list, 2, false);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1515", call.getDataString());
        tap(list, 0, false);
        assertEquals("tel:17", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
