/*
 * Checks a bare start with no gauge: MainActivity from the launcher shows the noSmartLink text,
 * its menu button starts MenuActivity, and that menu lists more than three rows, one of them
 * Memory.
 */
package com.taltevik.positector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppFixture {

    @Test
    public void launcherStartsMainScreenAndMenuOpensMainMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(main.getString(R.string.noSmartLink), ((TextView) main.findViewById(R.id.mainDeviceText)).getText().toString());

        main.findViewById(R.id.mainMenuButton).performClick();
        // Robolectric only records the started intent, so MenuActivity is built from it separately
        // to inspect its list.
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, started).setup().get();
        ListView list = menu.findViewById(R.id.menu_list);
        assertTrue(list.getAdapter().getCount() > 3);
        StringBuilder rows = new StringBuilder();
        // Row texts are joined with '|' so the failure message lists every row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(((MenuActivity.menuOption) list.getAdapter().getItem(i)).text).append('|');
        assertTrue(rows.toString(), rows.toString().contains(main.getString(R.string.memory)));
    }
}
