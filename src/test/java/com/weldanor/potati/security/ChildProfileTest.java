/*
 * Tests the child's profile and the screens it opens. Each test signs in to an account with one
 * child of a chosen age and avatar, opens the child's home and taps its first item to reach the
 * profile, whose grid offers the avatar and the background colour. Finished screens' results are
 * handed by hand to the screen below, as the system would, so a saved avatar or colour can be
 * checked further down: on the child's home, the main home, and the gateway of an app started from
 * the child's home. Other tests cover caching of the avatar list by its date in the database, the
 * remote image cache, and cancelling the colour screen.
 */
package com.weldanor.potati.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.weldanor.potati.security.data.model.AvatarVO;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.ImageInfoVO;
import com.weldanor.potati.security.data.model.PackageVO;
import com.weldanor.potati.security.data.provider.AvatarsProvider;
import com.weldanor.potati.security.listener.ICacheListener;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.RemoteImageCacheManager;
import com.weldanor.potati.security.util.preference.PrefBackgroundUtil;
import com.weldanor.potati.server.JsonServer;
import com.weldanor.potati.server.State;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.Collections;

public class ChildProfileTest extends AppTest {

    /**
     * The child as the server holds it: tests read its avatarId after a save, and remove it from
     * the account to make the server refuse.
     */
    private State.Child leo;

    @Test
    public void profileOpensAvatarAndColour() throws Exception {
        ChildProfileActivity profile = profile(childHome(4, 0));
        GridView options = (GridView) profile.findViewById(R.id.grid_view);
        // Two options: the avatar at position 0, the colour at position 1.
        assertEquals(2, options.getCount());

        // With no active network the avatar option only shows a toast and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(options, 0);
        assertEquals(app.getString(R.string.toast_error_internet_required), toast());
        assertNull(shadowOf(app).getNextStartedActivity());

        click(options, 1);
        ChildBackgroundColorActivity colour = next(ChildBackgroundColorActivity.class);
        // The colour screen gets the child as a parcelable extra under the profile's EXTRA_CHILD
        // key.
        assertEquals(leo.id, ((ChildUserVO) colour.getIntent().getParcelableExtra(ChildProfileActivity.EXTRA_CHILD)).id);
    }

    @Test
    public void childPicksAvatar() throws Exception {
        ChildHomeActivity childHome = childHome(4, 0);
        ChildProfileActivity profile = profile(childHome);
        click((GridView) profile.findViewById(R.id.grid_view), 0);
        ChildAvatarActivity avatars = next(ChildAvatarActivity.class);
        // A four-year-old gets the kid page first, with ten avatars on it.
        GridView kids = avatarGrid(avatars);
        assertEquals(app.getString(R.string.section_child_avatar_kid).toUpperCase(),
                ((ViewPager) avatars.findViewById(R.id.content_view)).getAdapter().getPageTitle(0));
        assertEquals(10, kids.getCount());
        // Picking an avatar saves it on the server and finishes the screen; the server then holds
        // the picked avatar's id.
        click(kids, position(kids, "potadog"));
        waitFor("saved", () -> avatars.isFinishing());

        assertEquals(4, leo.avatarId);
        assertEquals(app.getString(R.string.toast_child_avatar_update), toast());
        // Results are passed down the chain by hand, avatars to profile and profile to child home,
        // since the test drives each screen itself.
        result(avatars, profile);
        result(profile, childHome);
        // Closing the child's home returns to HomeActivity, whose child image now shows the new
        // avatar's drawable.
        menu(childHome, R.id.action_child_home_close);
        HomeActivity home = next(HomeActivity.class);
        waitFor("child page", () -> home.findViewById(R.id.section_home_image) != null);
        assertEquals(R.drawable.avatar_potadog, shadowOf(((ImageButton) home.findViewById(R.id.section_home_image))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void childPicksBackgroundColour() throws Exception {
        ComponentName game = new ComponentName("com.weldanor.potati.game", "com.weldanor.potati.game.Play");
        // The game is registered with a launcher filter so the package manager reports it as
        // startable; the click at position 2 below then goes through GatewayActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        ChildHomeActivity childHome = childHome(4, 0);
        ChildProfileActivity profile = profile(childHome);
        click((GridView) profile.findViewById(R.id.grid_view), 1);
        ChildBackgroundColorActivity screen = next(ChildBackgroundColorActivity.class);

        ColorPicker picker = (ColorPicker) screen.findViewById(R.id.picker);
        picker.setColor(0xFF2E7D32);
        // The colour compared below is the one the picker reports, not the literal that was set.
        int colour = picker.getColor();
        // It must differ from the default, or a screen that never applied the pick would still
        // pass.
        assertNotEquals(app.getResources().getColor(R.color.bluePotati), colour);
        // The screen shows the picked colour on its window background before saving.
        assertEquals(colour, background(screen));
        menu(screen, R.id.action_child_background_color_submit);
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.toast_child_background_color_succes), toast());
        // Stored per child in preferences; 0 is the default returned when nothing is stored.
        assertEquals(colour, PrefBackgroundUtil.getBackgroundColor(app, leo.id, 0));

        result(screen, profile);
        // Each screen below takes the new colour when it receives the result.
        assertEquals(colour, background(profile));
        result(profile, childHome);
        assertEquals(colour, background(childHome));
        GridView apps = (GridView) childHome.findViewById(R.id.grid_view);
        waitFor("apps", () -> apps.getAdapter() != null);
        click(apps, 2);
        // An app started from the child's home opens through GatewayActivity, which shows the same
        // colour.
        assertEquals(colour, background(next(GatewayActivity.class)));
    }

    @Test
    public void teenSeesTeenAvatarsFirstAndOnlyAnotherOneIsSaved() throws Exception {
        ChildProfileActivity profile = profile(childHome(10, 6));
        click((GridView) profile.findViewById(R.id.grid_view), 0);
        ChildAvatarActivity avatars = next(ChildAvatarActivity.class);
        GridView teens = avatarGrid(avatars);
        assertEquals(app.getString(R.string.section_child_avatar_teen).toUpperCase(),
                ((ViewPager) avatars.findViewById(R.id.content_view)).getAdapter().getPageTitle(0));
        for (int i = 0; i < teens.getCount(); i++) {
            // Every avatar on the teen page needs a minimum age above 6.
            assertTrue(((AvatarVO) teens.getItemAtPosition(i)).ageMin > 6);
        }
        int own = position(teens, "potafootix");
        // The child's current avatar is the checked item when the screen opens.
        assertEquals(own, teens.getCheckedItemPosition());

        // Clicking the current avatar saves nothing. After the child is removed, picking another
        // is refused, so the screen stays open and saveChild is recorded exactly once.
        click(teens, own);
        server.accounts.get(0).children.remove(leo);
        click(teens, position(teens, "potamiss"));
        waitFor("refusal", () -> toast().contains("No child"));
        assertFalse(avatars.isFinishing());
        assertEquals(1, Collections.frequency(JsonServer.ensureStarted().calls, "saveChild"));
    }

    @Test
    public void avatarListIsCachedThenRefreshedWhenOld() throws Exception {
        GridView options = (GridView) profile(childHome(4, 0)).findViewById(R.id.grid_view);
        for (int visit = 1; visit <= 3; visit++) {
            if (visit == 3) {
                // On the third visit the list's date is set a week back, so the list is fetched
                // again; visits 1 and 2 reuse the first fetch, giving counts of 1, 1 and 2.
                ApplicationManager.getDbInfo().setDateAvatars(DateTime.now().minusDays(7).getMillis());
            }
            click(options, 0);
            // The user leaves the screen a moment while the list loads.
            ChildAvatarActivity avatars = leftWhileLoading(ChildAvatarActivity.class);
            avatarGrid(avatars);
            // The content must still fade in after the pause and resume during loading.
            assertTrue(showsContent(avatars));
            assertEquals(visit == 3 ? 2 : 1, Collections.frequency(JsonServer.ensureStarted().calls, "getAvatarList"));
            menu(avatars, R.id.action_child_avatar_close);
        }
        // The avatars fetched from the server are kept in the provider's table, which holds 20
        // rows after the three visits.
        Cursor rows = app.getContentResolver().query(AvatarsProvider.CONTENT_URI, null, null, null, null);
        assertEquals(20, rows.getCount());
        rows.close();
    }

    @Test
    public void remoteImagesLoadOnceAndFailuresAreReported() throws Exception {
        // Slot 0 receives the bitmap and slot 1 the failure; an array so the anonymous listener
        // can fill it.
        final Object[] got = new Object[2];
        ICacheListener listener = new ICacheListener() {
            public void onCacheLoadingSuccess(ImageInfoVO imageInfo, Bitmap bitmap) {
                got[0] = bitmap;
            }

            public void onCacheLoadingFailure(Throwable t, ImageInfoVO imageInfo) {
                got[1] = t;
            }
        };
        RemoteImageCacheManager cache = RemoteImageCacheManager.getInstance(app);
        String url = server.baseUrl + "/thumbnail/?size=128x128&url=potacat";
        // The first request misses: it returns null and loads in the background, then hands the
        // bitmap to the listener.
        assertNull(cache.getImage(new ImageInfoVO(listener, url)));
        waitFor("image", () -> got[0] != null);
        // A second request for the same URL, with no listener, returns the very same bitmap object
        // from the cache.
        assertSame(got[0], cache.getImage(new ImageInfoVO(url)));
        // A URL the server does not serve also returns null at once, and the failure reaches the
        // listener.
        assertNull(cache.getImage(new ImageInfoVO(listener, server.baseUrl + "/none.png")));
        waitFor("failure", () -> got[1] != null);
    }

    @Test
    public void colourScreenStartsFromTheChildsColourAndCancelKeepsIt() throws Exception {
        ChildUserVO mia = new ChildUserVO("Martin", "Mia", 2, "2015-01-01");
        // The child is built locally, never on the server; its id is set by hand so the colour is
        // stored under it.
        mia.id = 7;
        // A colour stored before the screen opens, which the screen must start from.
        PrefBackgroundUtil.setBackgroundColor(app, mia, 0xFF880E4F);
        ChildBackgroundColorActivity screen = Robolectric.buildActivity(ChildBackgroundColorActivity.class,
                new Intent(app, ChildBackgroundColorActivity.class).putExtra(ChildBackgroundColorActivity.EXTRA_CHILD, mia)).setup().get();
        assertEquals(0xFF880E4F, background(screen));
        ((ColorPicker) screen.findViewById(R.id.picker)).setColor(0xFF2E7D32);
        // Cancelling after a change finishes with RESULT_CANCELED and leaves the stored colour as
        // it was.
        menu(screen, R.id.action_child_background_color_cancel);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(0xFF880E4F, PrefBackgroundUtil.getBackgroundColor(app, mia, 0));
    }

    /** Signs in to an account whose one child, leo, is that old (with that avatar), and opens his home. */
    private ChildHomeActivity childHome(int age, int avatarId) throws Exception {
        State.Account a = server.createAccount("anne@example.com", "secret1", "Anne", "Martin", 1, "Rex");
        // The birth date is today minus the given years, so the child's age in years equals the
        // argument.
        leo = server.addChild(a, "Leo", "Martin", 1, LocalDate.now().minusYears(age).toString());
        // Set on the server before sign-in, so the app loads the child with this avatar.
        leo.avatarId = avatarId;
        signIn("anne@example.com", "secret1");
        // The main home's child image opens that child's home.
        next(HomeActivity.class).findViewById(R.id.section_home_image).performClick();
        ChildHomeActivity childHome = next(ChildHomeActivity.class);
        waitFor("apps", () -> ((GridView) childHome.findViewById(R.id.grid_view)).getAdapter() != null);
        return childHome;
    }

    /** The child's profile, the first item of his home. */
    private static ChildProfileActivity profile(ChildHomeActivity childHome) throws Exception {
        GridView apps = (GridView) childHome.findViewById(R.id.grid_view);
        // Checks that the first item really is the profile before clicking it.
        assertEquals(ChildProfileActivity.class.getName(), ((PackageVO) apps.getItemAtPosition(0)).getClassName());
        click(apps, 0);
        return next(ChildProfileActivity.class);
    }

    private static GridView avatarGrid(ChildAvatarActivity avatars) throws Exception {
        // The section view only exists once the pager has made its page, so both the view and its
        // adapter are awaited.
        waitFor("avatars", () -> avatars.findViewById(R.id.section_child_avatar) != null
                && ((GridView) avatars.findViewById(R.id.section_child_avatar)).getAdapter() != null);
        return (GridView) avatars.findViewById(R.id.section_child_avatar);
    }

    private static int position(GridView grid, String code) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((AvatarVO) grid.getItemAtPosition(i)).code.equals(code)) {
                return i;
            }
        }
        // -1 when no avatar on the grid has that code.
        return -1;
    }

    private static void click(AdapterView<?> grid, int position) {
        // The item view comes from the adapter, and the position doubles as the id, as the item
        // listener receives them.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Hands the finished screen's result to the screen that started it, as the system does. */
    private static void result(Activity from, Activity to) {
        // The finished screen's own intent is handed over as the request, with the result code and
        // data it set.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static int background(Activity screen) {
        // The screens set their colour as a ColorDrawable on the window background; any other
        // drawable makes this cast throw.
        return ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor();
    }
}
