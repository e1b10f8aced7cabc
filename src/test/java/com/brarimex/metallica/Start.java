/*
 * Starts the app through AppTest.start on a new Host and prints the activity's title, then each
 * title AppTest.shown returns, indented by two spaces.
 */
package com.brarimex.metallica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not one of the tests): Robolectric, its host here, opens the launcher activity
 * as Android does, and this prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Audio171054 activity = AppTest.start(new Host());
        System.out.println(activity.getTitle());
        for (String title : AppTest.shown(activity)) {
            System.out.println("  " + title);
        }
    }
}
