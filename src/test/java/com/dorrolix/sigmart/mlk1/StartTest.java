/*
 * Checks which screen the launcher leaves open: the login screen without a prior login, or the
 * main screen with its cards once the base class's login helper has run for a phone number.
 */
package com.dorrolix.sigmart.mlk1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;

import host.StartApp;

public class StartTest extends AppTestBase {

    @Test
    public void withoutTokenTheLauncherOpensLogin() {
        assertTrue(StartApp.launch() instanceof LoginActivity);
    }

    @Test
    public void withTokenAndLicenceTheLauncherShowsTheHomeCards() throws Exception {
        login("79161234567");
        Activity home = StartApp.launch();
        assertTrue(home instanceof MainActivity);
        ViewGroup cards = home.findViewById(R.id.main_menu_container);
        assertEquals(3, cards.getChildCount());
        String text = StartApp.screenText(home);
        // screenText puts each shown text on its own line in view-tree order, so these three texts
        // must come one after another; the whole screen text is the failure message.
        assertTrue(text, text.contains("Иванова Анна Петровна\nул. Лесная, д. 5, кв. 12\nОткрыть дверь"));
        assertTrue(text, text.contains("Камеры"));
    }
}
