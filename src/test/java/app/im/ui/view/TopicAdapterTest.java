/*
 * Attaches an empty TopicAdapter to a RecyclerView in a bare activity and lets it lay out, then
 * hands one topic to refreshTopics. After the main looper drains, the list must have laid out one
 * child row. That shows refreshTopics tells the RecyclerView its data changed.
 */
package app.im.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.im.module.Topic;

/** A topic list made before its topics are known shows them once they come. */
@RunWith(RobolectricTestRunner.class)
public class TopicAdapterTest {
    @Test
    public void topicsRefreshedIntoAnEmptyListAreShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        TopicAdapter adapter = new TopicAdapter(activity, null);
        list.setAdapter(adapter);
        // The list is set as content and the looper drained before any topics exist, so the first
        // layout sees zero items.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        Topic trip = new Topic();
        trip.name = "#trip";
        ArrayList<Topic> topics = new ArrayList<>();
        topics.add(trip);
        adapter.refreshTopics(topics);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildCount counts rows actually laid out, so it stays 0 unless the adapter notified
        // the list of the change.
        assertEquals(1, list.getChildCount());
    }
}
