/*
 * Checks that an online info title and link in the catalogue result make the drawer show a button
 * with that title, and that tapping it loads the link into the web view of the fragment it opens.
 * The catalogue result is set on the common db before a fresh MainActivity is built, so that
 * activity sets up its drawer with the result already in place.
 */
package com.bellenor.tt.transit.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.bellenor.tt.transit.android.AppTestUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/**
 * Job 23: when the catalogue names an online info page, the drawer offers it under its title, and
 * tapping it shows the page in the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineInfoTest {
	@After
	public void destroyMainActivity() {
		AppTestUtils.destroyMainActivity();
	}

	private static final String TITLE = "Service changes";
	private static final String LINK = "about:blank";

	@Test
	public void drawerButtonShowsTheOnlineInfoPage() throws Exception {
		// Starts the app once so that the global context below is read from a started app; the
		// activity under check is built only after the result is set.
		AppTestUtils.startMainActivity();
		CommonDb commonDb = GlobalContext.get().getCommonDb();
		// The proxy answers the two online info getters with the constants and forwards four more
		// to the db, read at each call; any other method throws with its name, so an unforeseen
		// call fails the test loudly.
		commonDb.setTiResult((ICgwsTiResult) Proxy.newProxyInstance(ICgwsTiResult.class.getClassLoader(), new Class<?>[] { ICgwsTiResult.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getOnlineInfoTitle": return TITLE;
				case "getOnlineInfoLink": return LINK;
				case "getTtToLoad": return commonDb.getTtsToLoad();
				case "getCombinationsVersion": return commonDb.getCombinationsVersion();
				case "getGoogleAPIKey": return commonDb.getGoogleApiKey();
				case "getDownloadUrlWithPlaceHolder": return commonDb.getDownloadUrlWithPlaceHolder();
				default: throw new UnsupportedOperationException(method.getName());
			}
		}));

		// setup() drives the new activity through create, start and resume, so its drawer is built
		// with the proxy result.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioButton button = main.findViewById(R.id.online_info);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(TITLE, button.getText().toString());

		button.performClick();
		// Runs what the click queued on the main looper before the current fragment is read; the
		// cast fails if that fragment is not an OnlineInfoFragment.
		shadowOf(Looper.getMainLooper()).idle();
		OnlineInfoFragment fragment = (OnlineInfoFragment) SearchTestUtils.current(main);
		WebView webView = fragment.getView().findViewById(R.id.web_view);
		// The WebView shadow records the URL last passed to it for loading.
		assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
		assertTrue(button.isChecked());
	}
}
