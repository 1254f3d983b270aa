package com.bt.voiceapps.dolby.fragment;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.SelectCountryActivity;
import com.bt.voiceapps.dolby.activity.SelectNumberActivity;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.database.CountryUpdate;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.service.NumberUpdateService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The favourites list, and the country and dial-in number pickers started from the dial-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesAndPickersTest {

    @Test
    public void favouritesListShowsStoredFavouritesAndDeletesTickedOnes() throws Exception {
        // The favourites are stored before MainActivity is set up, so the list finds them when it
        // first queries.
        DataManager dataManager = ((DolbyApplication) RuntimeEnvironment.getApplication()).getDataManager();
        dataManager.saveFavorite(new Favorite("Board", "11112222"));
        dataManager.saveFavorite(new Favorite("daily stand-up", "33334444"));
        dataManager.saveFavorite(new Favorite("Sales", "55556666"));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.drawerItemFavorites).performClick();
        idle();
        ListView list = main.findViewById(R.id.favoritesList);
        // The loader queries on a background thread.
        until(() -> list.getChildCount() == 3);
        assertEquals("Board", rowName(list, 0));
        assertEquals("daily stand-up", rowName(list, 1));
        assertEquals("Sales", rowName(list, 2));
        assertEquals("33334444",
                ((TextView) list.getChildAt(1).findViewById(R.id.favorite_passcode)).getText().toString());

        ((CheckBox) list.getChildAt(0).findViewById(R.id.favorite_checkbox)).performClick();
        ((CheckBox) list.getChildAt(2).findViewById(R.id.favorite_checkbox)).performClick();
        // Ticking rows 0 and 2 leaves only the middle favourite; the delete item is picked through
        // the shadow, as the action bar would pick it.
        shadowOf(main).clickMenuItem(R.id.delete);
        idle();
        // Button two ("OK") confirms; the dialog's buttons are OK as negative, Cancel as positive.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The list shrinks only after it reloads, so this waits for one row rather than asserting
        // at once.
        until(() -> list.getChildCount() == 1);

        assertEquals("daily stand-up", rowName(list, 0));
        // The database is checked as well, so the two favourites must be gone from storage and not
        // only from the screen.
        List<Favorite> left = dataManager.getAllFavorites();
        assertEquals(1, left.size());
        assertEquals("33334444", left.get(0).getPasscode());
    }

    @Test
    public void chosenCountryAndDialInNumberReturnToTheDialInScreen() throws Exception {
        DolbyApplication app = (DolbyApplication) RuntimeEnvironment.getApplication();
        // A bare activity serves as the context for storing flags, and the numbers come from
        // default-numbers.json, so both pickers have data without any update service running.
        CountryUpdate.storeFlagsInDB(Robolectric.setupActivity(Activity.class));
        NumberUpdateService.updateNumbersFromFile(app, "default-numbers.json");

        // As PostMeetingActivity rejoins a meeting by dial-in.
        Intent start = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_START_FRAGMENT, FragmentId.FRAGMENT_DIAL_IN.name())
                .putExtra(MeetingHelper.EXTRA_CONFERENCE_PIN, "12345678");
        // Building with the intent, not setupActivity, makes MainActivity open on the dial-in
        // fragment that the start-fragment extra names.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        TextView country = main.findViewById(R.id.selectCountry);
        TextView number = main.findViewById(R.id.dialInNumber);

        // Country picker: only countries with access numbers, United Kingdom preselected.
        main.findViewById(R.id.selectCountry).performClick();
        // The click only records the request; the same request object is later given to
        // receiveResult, so its request code matches the one the screen is waiting for.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SelectCountryActivity.class.getName(), request.getComponent().getClassName());
        SelectCountryActivity countryPicker = Robolectric.buildActivity(SelectCountryActivity.class, request).setup().get();
        idle();
        ListView countries = countryPicker.findViewById(R.id.countryList);
        assertEquals(2, countries.getCount());
        assertEquals(0, countries.getCheckedItemPosition());
        // Typing searches the same countries.
        TextView search = countryPicker.findViewById(R.id.search);
        search.setText("I");
        // The filtered list arrives after setText returns, so the count is polled until it leaves
        // 2 before it is asserted to be 0.
        until(() -> countries.getCount() != 2);
        assertEquals(0, countries.getCount());
        search.setText("");
        until(() -> countries.getCount() == 2);
        // Clearing the search must first bring both rows back, or the United States row could not
        // be found by its text.
        clickRowWithText(countries, "United States (+1)");
        assertTrue(countryPicker.isFinishing());
        // The picker's result code and intent are passed to the main screen, which sets both the
        // country label and the number shown from them.
        shadowOf(main).receiveResult(request, shadowOf(countryPicker).getResultCode(), shadowOf(countryPicker).getResultIntent());
        assertEquals("United States (+1)", country.getText().toString());
        // Its only number is toll-free.
        assertEquals("+1 202 555 0100", number.getText().toString());

        // Switch back to the United Kingdom, then pick its free phone number.
        main.findViewById(R.id.selectCountry).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        countryPicker = Robolectric.buildActivity(SelectCountryActivity.class, request).setup().get();
        idle();
        clickRowWithText(countryPicker.findViewById(R.id.countryList), "United Kingdom (+44)");
        shadowOf(main).receiveResult(request, shadowOf(countryPicker).getResultCode(), shadowOf(countryPicker).getResultIntent());
        // The country result alone resets the number shown; no number has been picked yet.
        assertEquals("+44 20 7946 0000", number.getText().toString());

        main.findViewById(R.id.selectNumber).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SelectNumberActivity.class.getName(), request.getComponent().getClassName());
        SelectNumberActivity numberPicker = Robolectric.buildActivity(SelectNumberActivity.class, request).setup().get();
        idle();
        ListView numbers = numberPicker.findViewById(R.id.localNumberList);
        // Local number, the toll-free header, then the toll-free number.
        assertEquals(3, numbers.getCount());
        assertEquals(main.getString(R.string.toll_free), numbers.getItemAtPosition(1));
        // Position 1 is the header row, so the adapter reports it disabled.
        assertFalse(numbers.getAdapter().isEnabled(1));
        clickRowWithText(numbers, "0808 157 0000");
        assertTrue(numberPicker.isFinishing());
        Intent result = shadowOf(numberPicker).getResultIntent();
        // The result marks the chosen number as toll-free before it is handed back to the main
        // screen.
        assertTrue(result.getBooleanExtra(DialInFragment.EXTRA_USE_TOLL_FREE_NUMBER, false));
        shadowOf(main).receiveResult(request, shadowOf(numberPicker).getResultCode(), result);
        assertEquals("0808 157 0000", number.getText().toString());
    }

    /**
     * Reads the name in the row view at a child index; this equals the adapter position only while
     * the list shows its first row at the top, as it does in these short lists.
     */
    private static String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.favorite_name)).getText().toString();
    }

    /**
     * Finds the position of the item containing the text and fails if there is none. It then
     * clicks the row view at that child index with its item id, as a tap does, and idles the main
     * looper.
     */
    private static void clickRowWithText(ListView list, String text) {
        int position = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue(text + " not listed", position >= 0);
        View row = list.getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }
}
