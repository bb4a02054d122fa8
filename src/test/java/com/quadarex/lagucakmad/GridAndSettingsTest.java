package com.quadarex.lagucakmad;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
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

    @Before
    public void setUp() {
        host = new Host();
    }

    /** The grid's span count on a screen {@code widthDp} wide; two spans are asked. */
    private int spans(int widthDp, boolean fitColumns) {
        RuntimeEnvironment.setQualifiers("w" + widthDp + "dp-h800dp");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(DisplayUtils.PREF_FIT_COLUMNS, fitColumns).commit();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();

        host.runUntil(() -> activity.trackGrid.getWidth() > 0);
        return ((ColumnGridLayoutManager) activity.trackGrid.getLayoutManager()).spanCount;
    }

    @Test
    public void withFitColumnsTheSpanCountFollowsTheGridWidth() {
        assertEquals(4, spans(720, true));
        assertEquals(2, spans(360, true));
    }

    @Test
    public void withoutFitColumnsTheSpanCountAskedStays() {
        assertEquals(2, spans(720, false));
    }

    @Test
    public void theSettingsScreenWrapsTheTitleAndTogglesFitColumns() {
        AudioplayerActivity player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();

        shadowOf(player).clickMenuItem(Menu.FIRST);
        Intent intent = shadowOf(player).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.findViewById(android.R.id.list);

        host.runUntil(() -> list.getChildCount() > 0);
        View item = list.getChildAt(0);
        TextView title = item.findViewById(android.R.id.title);

        assertEquals(settings.getString(R.string.fit_columns_title), title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
        assertFalse(DisplayUtils.shouldFitColumns(settings));
        list.performItemClick(item, 0, list.getItemIdAtPosition(0));
        assertTrue(DisplayUtils.shouldFitColumns(settings));
    }
}
