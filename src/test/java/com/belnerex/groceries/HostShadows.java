/*
 * Each nested class is a Robolectric shadow declared with @Implements. The empty ones replace
 * Robolectric's own shadows for their class so the real framework methods run; the others override
 * a single method each. The group and tab activity shadows inherit getParent from
 * RealParentActivity, so activities hosted in tabs find Main as their parent. Robolectric applies
 * them only where a test configuration names them.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric plays the phone. Its own fakes of the tab host and of activity groups never start a
 * tab's activity and give an activity no parent, so these shadows let the framework's real code run,
 * as on a phone.
 */
public class HostShadows {
	/**
	 * Adds nothing to ShadowViewGroup, so TabHost's own methods, including starting a tab's
	 * activity, run for real.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Robolectric keeps a parent of its own that nothing sets; an activity's parent is the real one. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject
		Activity activity;

		@Implementation
		@Override
		protected Activity getParent() {
			// Reads the framework's private mParent field by reflection; the real activity group
			// code fills it when it starts a child.
			return ReflectionHelpers.getField(activity, "mParent");
		}
	}

	/**
	 * Extends RealParentActivity only to carry its getParent to activity groups.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** The home screen: an update for a provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Turns the provider into its widget ids and reuses the update by id, so an update
			// sent by component name reaches every widget placed for that provider.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** Robolectric's package manager has no SDK sandbox, so no intent is one of its activities. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so every intent is handled as an ordinary activity intent.
			return false;
		}
	}
}
