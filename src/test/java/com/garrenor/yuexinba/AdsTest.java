/*
 * Robolectric tests of ad placement against the stub server. They cover which banner network the
 * server assigns to the shelf's ad space, the fallback for an unknown space, the full-screen ad on
 * a later launch, and a recommendation page for an id the SDK does not hold. Ad views appear after
 * delays, so each test steps time with Backend.run before looking at the views.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrenor.ad.AppRmdActivity;
import com.garrenor.lib.AppUtils;
import com.garrenor.ui.MyAdView;
import com.sixth.adwoad.AdwoAdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The shelf asks for space 10010: a network's banner comes, has no ad and hides; with 10 none comes. */
	@Test
	public void shelfBannerFollowsTheServedNetwork() {
		Main main = App.start(Main.class);
		ViewGroup ad = main.findViewById(R.id.layout_ad);
		// Time is run forward, then the test waits for one wrapper holding one view. The extra 100
		// ms gives the no-ad result time to hide the banner.
		Backend.run(2500);
		Backend.waitFor(() -> ad.getChildCount() == 1 && ((ViewGroup) ad.getChildAt(0)).getChildCount() == 1);
		Backend.run(100);
		View banner = ((ViewGroup) ad.getChildAt(0)).getChildAt(0);
		assertEquals("MyGDTView", banner.getClass().getSimpleName());
		assertEquals(View.GONE, banner.getVisibility());

		// Once the server maps space 10010 to network 10, the shelf's ad layout stays empty.
		server.ads.which.put("10010", 10);
		main = App.start(Main.class);
		Backend.run(2500);
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.layout_ad)).getChildCount());
	}

	/** A space the server doesn't know falls back to the Adwo banner, which hides without an ad. */
	@Test
	public void unknownAdSpaceFallsBackToTheAdwoBanner() {
		Activity activity = App.host();
		// Adding the view to the activity starts its request; even an unknown space still gets one
		// child.
		MyAdView view = new MyAdView(activity, "99999");
		activity.setContentView(view);
		Backend.waitFor(() -> view.getChildCount() == 1);
		Backend.run(100);
		assertEquals("MyAdwoView", view.getChildAt(0).getClass().getSimpleName());
		assertEquals(View.GONE, view.getChildAt(0).getVisibility());
	}

	/** On a later start Main asks for the full-screen space: the served view comes, has no ad and goes. */
	@Test
	public void fullScreenAdLeavesTheScreenAsItWas() {
		// Marking the app as launched makes this start count as a later one, which is when Main
		// shows the full-screen ad.
		AppUtils.setAppLaunched(RuntimeEnvironment.getApplication());
		Main main = App.start(Main.class);
		FrameLayout root = main.findViewById(R.id.layout_main_root);
		// The child count is taken before the ad, so the wait can check that the root returns to
		// exactly this count once the ad view is removed.
		int children = root.getChildCount();
		List<View> added = new ArrayList<View>();
		root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				added.add(child);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		Backend.run(6500);
		// Both conditions are needed: added proves a view came, and the restored count proves it
		// went again.
		Backend.waitFor(() -> !added.isEmpty() && root.getChildCount() == children);
		assertTrue(added.get(0) instanceof AdwoAdView);
	}

	@Test
	public void appRecommendationWithAnAdTheSdkDoesNotHoldFinishes() {
		Intent intent = new Intent().putExtra("id", "42");
		assertTrue(Robolectric.buildActivity(AppRmdActivity.class, intent).setup().get().isFinishing());
	}
}
