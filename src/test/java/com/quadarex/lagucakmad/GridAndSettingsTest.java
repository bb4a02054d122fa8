/*
 * Checks the track grid's column count. With the fit-columns preference on, it must follow the
 * screen width; with it off, it must stay at the count asked. It also checks that a grid attached
 * again fits from the asked count, and that the settings screen wraps the fit-columns title and
 * toggles the preference. spans sets the screen qualifiers and the preference before it builds the
 * activity, then columns waits for the grid to be laid out and measures it again to read the
 * count.
 */
package com.quadarex.lagucakmad;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GridAndSettingsTest {
    private Host host;
    private AudioplayerActivity activity;

    @Before
    public void setUp() {
        host = new Host();
    }

    /** The grid's span count on a screen {@code widthDp} wide; two spans are asked. */
    private int spans(int widthDp, boolean fitColumns) {
        // The qualifiers must be set before the activity is built. Only the width changes between
        // calls, and the height stays at 800dp.
        RuntimeEnvironment.setQualifiers("w" + widthDp + "dp-h800dp");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(DisplayUtils.PREF_FIT_COLUMNS, fitColumns).commit();
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();

        return columns();
    }

    /** The grid's column count once it has a width and has been measured again. */
    private int columns() {
        RecyclerView grid = activity.trackGrid;

        // The grid has no width until the first layout pass, so the count is read only after that.
        host.runUntil(() -> grid.getWidth() > 0);
        grid.forceLayout();
        // Forcing a layout and an exact measure at the grid's own size makes it work out its
        // columns again from its width.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        return grid.getNumColumns();
    }

    @Test
    public void withFitColumnsTheSpanCountFollowsTheGridWidth() {
        // Worked case: with the fit on, 720dp gives 4 columns and 360dp gives 2. With the fit off,
        // 720dp keeps the 2 that were asked.
        assertEquals(4, spans(720, true));
        // a grid attached again fits from the count asked, not from the last fitted one
        ViewGroup parent = (ViewGroup) activity.trackGrid.getParent();

        parent.removeView(activity.trackGrid);
        parent.addView(activity.trackGrid);
        assertEquals(4, columns());
        assertEquals(2, spans(360, true));
    }

    @Test
    public void withoutFitColumnsTheSpanCountAskedStays() {
        assertEquals(2, spans(720, false));
    }

    @Test
    public void theSettingsScreenWrapsTheTitleAndTogglesFitColumns() {
        AudioplayerActivity player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();

        // Menu.FIRST opens the settings, and the intent it starts is used to build
        // SettingsActivity.
        shadowOf(player).clickMenuItem(Menu.FIRST);
        Intent intent = shadowOf(player).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.findViewById(android.R.id.list);

        host.runUntil(() -> list.getChildCount() > 0);
        View item = list.getChildAt(0);
        TextView title = item.findViewById(android.R.id.title);

        assertEquals(settings.getString(R.string.fit_columns_title), title.getText().toString());
        // More than one allowed line means the title wraps instead of being cut off.
        assertTrue(title.getMaxLines() > 1);
        // The fit is off before the click on the first list item and on after it.
        assertFalse(DisplayUtils.shouldFitColumns(settings));
        list.performItemClick(item, 0, list.getItemIdAtPosition(0));
        assertTrue(DisplayUtils.shouldFitColumns(settings));
    }
}
