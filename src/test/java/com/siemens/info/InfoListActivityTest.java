package com.siemens.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.siemens.smartclient.LoginActivity;
import com.siemens.smartclient.R;
import com.siemens.smartclient.SmartClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 20: the info screens, reached from the profile list and the login screen,
 * in one pane and side by side on large screens.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoListActivityTest {

    private static ListView listOf(InfoListActivity activity) {
        return ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.info_list)).getListView();
    }

    /**
     * The profile list's info button lists the seven documents; a tap opens
     * the chosen one, the user manual asset page, in the detail screen.
     */
    @Test
    public void profileListInfoButtonListsDocumentsAndOpensOne() throws Exception {
        SmartClient profiles = Robolectric.buildActivity(SmartClient.class).setup().get();
        profiles.findViewById(R.id.buttonInfo).performClick();
        Intent infoIntent = shadowOf(profiles).getNextStartedActivity();
        assertEquals(InfoListActivity.class.getName(), infoIntent.getComponent().getClassName());

        InfoListActivity info = Robolectric.buildActivity(InfoListActivity.class, infoIntent).setup().get();
        assertNull(info.findViewById(R.id.info_detail_container));
        ListView list = listOf(info);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(info.getString(R.string.info_manual_name), list.getAdapter().getItem(0).toString());

        shadowOf(list).performItemClick(0);
        Intent detailIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        assertEquals("1", detailIntent.getStringExtra("item_id"));

        InfoDetailActivity detail = Robolectric.buildActivity(InfoDetailActivity.class, detailIntent).setup().get();
        WebView page = (WebView) detail.findViewById(R.id.info_detail);
        assertEquals("file:///android_asset/usermanual/en-US/index.html", shadowOf(page).getLastLoadedUrl());
        // the page the URL names is one of the app's assets
        detail.getAssets().open("usermanual/en-US/index.html").close();
    }

    /**
     * The login screen's info button opens the same list.
     */
    @Test
    public void loginScreenInfoButtonOpensInfoList() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginPageButtonInfo).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(InfoListActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * On a large screen a tap keeps the list, activates the row and shows the
     * document, here the imprint's web address, in the detail pane beside it.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsListAndDetailSideBySide() {
        InfoListActivity info = Robolectric.buildActivity(InfoListActivity.class).setup().get();
        assertNotNull(info.findViewById(R.id.info_detail_container));
        ListView list = listOf(info);

        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(info).getNextStartedActivity());
        assertTrue(list.isItemChecked(1));
        Fragment detail = info.getFragmentManager().findFragmentById(R.id.info_detail_container);
        assertTrue(detail instanceof InfoDetailFragment);
        WebView page = (WebView) detail.getView().findViewById(R.id.info_detail);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(info.getString(R.string.info_imprint_url), url);
        assertTrue(url.startsWith("http"));
    }
}
