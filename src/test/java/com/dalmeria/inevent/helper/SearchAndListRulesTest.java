/*
 * Robolectric tests for three list and search rules. The delayed query listeners run one search
 * after typing stops, and none when the text is cleared first. BaseRecyclerAdapter's filter reads
 * the current list on each run. QuestionsAdapter moves its check mark with the chosen option
 * across rebinds of one holder. The main looper is advanced by hand, so the delays pass without
 * real waiting.
 */
package com.dalmeria.inevent.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.QuestionsAdapter;
import com.dalmeria.view.RadioListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAndListRulesTest {

    /**
     * A bare activity gives the listeners and adapters a context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Counts the searches the debounced listeners start. */
    private static class Searches implements DelayedQueryTextListener.Callbacks, DelayedQueryTextListenerMDSearchView.Callbacks {
        /**
         * Only search() is counted; the other callbacks do nothing.
         */
        int count;
        @Override public void beginSearch() {}
        @Override public void clearSearch() {}
        @Override public void search() { count++; }
        @Override public void nonZeroTextQuery(String text) {}
    }

    private static void waitSeconds(int seconds) throws InterruptedException {
        // Each pass moves main-looper time by one second, so waitSeconds(4) advances four seconds,
        // enough here for a pending search to fire.
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(5); // the listener tells a fresh run from a repeated one by the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void aSearchTypedAndClearedWithinTheDelayIsNotRun() throws Exception {
        Searches searches = new Searches();
        DelayedQueryTextListener listener = new DelayedQueryTextListener(activity, searches);
        // Typing "ana" and then waiting lets exactly one search run.
        listener.onQueryTextChange("ana");
        waitSeconds(4);
        assertEquals(1, searches.count);
        // Changing to "bru" and clearing within the delay must start no search for either text.
        listener.onQueryTextChange("bru");
        listener.onQueryTextChange("");
        waitSeconds(4);
        assertEquals(1, searches.count);

        Searches material = new Searches();
        DelayedQueryTextListenerMDSearchView mdListener = new DelayedQueryTextListenerMDSearchView(activity, material);
        // The Material search view listener is checked the same way from a clean count: a query
        // cleared within the delay runs no search.
        mdListener.onQueryTextChange("ana");
        mdListener.onQueryTextChange("");
        waitSeconds(4);
        assertEquals(0, material.count);
    }

    /**
     * The holder methods are never called; the test uses only the filter and the data list.
     */
    private static class Names extends BaseRecyclerAdapter<String, RecyclerView.ViewHolder> {
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
    }

    private static List<String> filter(Names adapter, String text) {
        // A one-element array lets the lambda set a flag it could not assign as a local.
        boolean[] done = {false};
        // The listener fires once the filter has published its results.
        adapter.getFilter().filter(text, count -> done[0] = true);
        long deadline = System.currentTimeMillis() + 5000;
        // Idles the main looper until the results are published, bounded by 5 seconds of real time
        // so a filter that never completes still ends the loop.
        while (!done[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reads the adapter's data list as the filter left it.
        return adapter.getDataList();
    }

    @Test
    public void theFilterWorksOnTheListAsItIsNow() {
        Names adapter = new Names();
        adapter.setDataList(new ArrayList<>(Arrays.asList("Ana Souza", "Bruno Lima")));
        // "lim" matches only "Bruno Lima", regardless of case.
        assertEquals(Arrays.asList("Bruno Lima"), filter(adapter, "lim"));
        adapter.addToDataList("Lia Costa");
        // "Lia Costa", added after the first filter, appears in the empty-text result, so clearing
        // gives back the full current list rather than the list from before the addition.
        assertEquals(Arrays.asList("Ana Souza", "Bruno Lima", "Lia Costa"), filter(adapter, ""));

        adapter.setDataList(new ArrayList<>(Arrays.asList("Carla Mendes")));
        // After setDataList replaces the list, an empty filter returns only the new items.
        assertEquals(Arrays.asList("Carla Mendes"), filter(adapter, ""));
    }

    @Test
    public void anOptionKeepsItsCheckMarkAndARecycledRowLosesIt() {
        List<RadioListView.Option> options = new ArrayList<>(Arrays.asList(
                new RadioListView.Option("1", "Yes", true), new RadioListView.Option("2", "No")));
        List<String> answers = new ArrayList<>();
        FrameLayout root = new FrameLayout(activity);
        // answers::add records the id of each option clicked.
        QuestionsAdapter adapter = new QuestionsAdapter(activity, options, answers::add, root);
        QuestionsAdapter.ViewHolder row = adapter.onCreateViewHolder(root, 0);

        // One holder is bound to both positions in turn, as a recycled row would be.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.imgChecked.getVisibility());
        adapter.onBindViewHolder(row, 1);
        // Binding the unchecked "No" option must hide the mark left by "Yes".
        assertEquals(View.INVISIBLE, row.imgChecked.getVisibility());
        assertEquals("No", ((TextView) row.view.findViewById(R.id.txtAdapterOption)).getText().toString());

        // The row is bound to position 1 when clicked, so the answer recorded is "No"'s id, "2".
        row.view.performClick();
        assertEquals(Arrays.asList("2"), answers);
        // After the click the mark moves: "Yes" no longer shows it and "No" does.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.INVISIBLE, row.imgChecked.getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.imgChecked.getVisibility());
    }
}
