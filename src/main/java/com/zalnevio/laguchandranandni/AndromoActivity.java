package com.zalnevio.laguchandranandni;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

import java.util.Locale;

/**
 * Base of the app's activities: sets the content view through a hook, makes the layout's Toolbar
 * the action bar and hands the toolbar theme's colours to the subclass once it is created.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether the name of a context's theme contains a word.
	 */
	static class ThemeChecker {
		// True when the theme's resource name contains the word, ignoring case.
		boolean matches(Context context, String word) {
			int theme = context.getApplicationInfo().theme;
			if (context instanceof Activity) {
				try {
					// The activity's own theme, or the application's when it has none.
					theme = context.getPackageManager()
							.getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
				} catch (PackageManager.NameNotFoundException e) {
					// Keep the application's theme.
				}
			}
			// Theme 0 means no theme resource is set, and getResourceEntryName would throw for it,
			// so it counts as no match.
			if (theme == 0) {
				return false;
			}
			String name = context.getResources().getResourceEntryName(theme);
			return name.toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar is looked up by id below.
		setContentView();
		if (isToolbarEnabled()) {
			// When isToolbarEnabled returns true, the layout is expected to hold a Toolbar with
			// the id toolbar.
			setActionBar(findViewById(R.id.toolbar));
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				// The up arrow shows only when the subclass says a parent can be reached.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 means the colour is not known.
		int background = -1;
		int foreground = -1;
		// The colours come from the toolbar theme, not the activity's own. When the attribute is
		// unset this is 0 and both colours stay -1.
		int toolbarTheme = ThemeAttributes.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeAttributes.themeWrapper(this, toolbarTheme);
			background = ThemeAttributes.getPrimaryColor(toolbarContext);
			foreground = ThemeAttributes.getThemeColor(toolbarContext, android.R.attr.textColorPrimary);
		}
		// This runs after onCreate and onStart, so the subclass's views already exist when the
		// colours arrive.
		onToolbarSwatchReady(background, foreground);
	}

	/**
	 * Called from onPostCreate with the toolbar's background and title colours (-1 when unknown).
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	protected void setToolbarTitle(int titleId) {
		// The activity hands its title on to the toolbar set as its action bar.
		setTitle(titleId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainNonConfigurationInstance() {
		// Routes the platform hook to the overridable method below.
		return onRetainCustomNonConfigurationInstance();
	}

	// Nothing is kept across a configuration change.
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	// Sets the activity's layout.
	protected abstract void setContentView();
}
