/*
 * Robolectric tests check how several of the app's view classes behave, without a device. The grid
 * helper builds a 1600 px wide list in a plain activity and attaches a two-column
 * ColumnGridLayoutManager either after or before the list's first layout. The other tests each
 * build their own activity and check one thing: the screen list's adapter after teardown, the
 * wrapping of a checkbox preference title, Glide's decode format, and the broadcast receiver's
 * manifest entry.
 */
package com.mivorio.dev230101.app279721;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /** A list of the given width in an activity's window, with a grid of two columns set before or after its layout. */
    private static ColumnGridLayoutManager grid(boolean laidOutFirst) {
        // setup() runs the activity through create, start and resume, so it has a window that the
        // list can be laid out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list, new ViewGroup.LayoutParams(1600, 100));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        if (laidOutFirst) {
            // Idling here lets the list measure at 1600 px before the manager is attached. Without
            // it, the manager meets a list that is still 0 wide.
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.setLayoutManager(manager);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-large-mdpi")
    public void gridOnLargeScreenPicksColumnsNearestTheTargetWidth() {
        // Screen 800 px over 2 columns: target 400 px, so a 1600 px list takes 4 columns.
        assertEquals(4, grid(true).getSpanCount());
        // A list still 0 wide keeps its count until its first layout, then gets it again.
        assertEquals(4, grid(false).getSpanCount());
    }

    /**
     * This test has no large qualifier, unlike the test above, so the count stays at the 2 given
     * to the constructor.
     */
    @Test
    public void gridOnSmallScreenKeepsItsCount() {
        assertEquals(2, grid(true).getSpanCount());
    }

    @Test
    public void screenListDropsItsAdapterWhenTheScreenGoes() {
        new Device();
        ActivityController<Audio30767> controller = Robolectric.buildActivity(Audio30767.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // The DetachingRecyclerView check above ties the cleared adapter to that class, once the
        // activity has been paused, stopped and destroyed.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line");
        // The row's title starts as single-line, so the assertion passes only if binding raises
        // its line limit.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() throws Exception {
        // decodeFormat is read by reflection, with setAccessible turning off the access check on
        // the field.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(Robolectric.buildActivity(Activity.class).get())));
    }

    @Test
    public void intentReceiverIsDeclaredAndIgnoresBroadcasts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName receiver = new ComponentName(activity, AudioIntentReceiver.class);
        // getReceiverInfo throws if the receiver isn't declared, so a missing entry fails here
        // with an exception.
        assertNotNull(activity.getPackageManager().getReceiverInfo(receiver, 0));
        activity.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY").setComponent(receiver));
        // Idling delivers the explicit broadcast before the checks that no service or activity was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
