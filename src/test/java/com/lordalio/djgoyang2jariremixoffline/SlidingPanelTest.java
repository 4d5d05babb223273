/*
 * Checks that a SlidingPanel reads animationDuration from its XML attributes, falling back to 300
 * when the attribute is absent, and that it always loads a fade animation whose own duration is
 * 300 regardless of that attribute.
 */
package com.lordalio.djgoyang2jariremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest
{
    private static Object field(SlidingPanel panel, String name) throws Exception
    {
        // Both fields are read through reflection because the panel exposes neither of them.
        Field field = SlidingPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    @Test
    public void readsTheDurationAttributeAndLoadsTheFade() throws Exception
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "750").build());
        assertEquals(750, field(panel, "animationDuration"));
        // The fade keeps 300 ms even though the panel's duration is 750, so the attribute does not
        // change the fade.
        assertEquals(300, ((Animation) field(panel, "fadeAnimation")).getDuration());

        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // Without the attribute, the duration falls back to 300.
        assertEquals(300, field(plain, "animationDuration"));
        assertNotNull(field(plain, "fadeAnimation"));
    }
}
