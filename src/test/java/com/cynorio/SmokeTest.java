package com.cynorio;

import com.cynorio.ui.activity.AuthActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Robolectric.buildActivity(AuthActivity.class).setup();
    }
}
