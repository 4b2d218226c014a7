/*
 * Checks CommentAdapter's bookkeeping through its public calls. addComments returns how many of
 * the given comments were new, and getCommentsByUser groups them by user. sortItems orders them by
 * timestamp, and setSelectedPosition reports changed rows to any registered observer.
 */
package app.ui.adapter;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnovik.lottogram.domain.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ticket list's rules: one entry per comment and user, sorted by time, cleared on demand, and one
 * highlighted row.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentAdapterTest {

    /**
     * Builds a Comment through Comment.fromJson from the given id, user id and timestamp; the text
     * is always the same, so only those values tell comments apart.
     */
    private static Comment comment(String id, long user, long timestamp) {
        return Comment.fromJson("{\"i\":\"" + id + "\",\"ui\":" + user + ",\"u\":\"u" + user + "\",\"t\":\"hi\",\"ts\":"
                + timestamp + "}");
    }

    @Test
    public void keepsOneEntryPerCommentSortsAndClears() {
        CommentAdapter adapter = new CommentAdapter(Collections.emptyList());
        // Four comments with c1 given twice count as 3 new entries, so a repeat inside a single
        // batch is dropped as well.
        assertEquals(3, adapter.addComments(Arrays.asList(comment("c3", 1, 30), comment("c1", 2, 10),
                comment("c2", 1, 20), comment("c1", 2, 10))));
        assertEquals(0, adapter.addComments(Arrays.asList(comment("c2", 1, 20), comment("c3", 1, 30))));
        assertEquals(1, adapter.addComments(Collections.singletonList(comment("c4", 2, 5))));
        // User 1 owns c3 and c2, while c4 went to user 2, so user 1 still has 2.
        assertEquals(2, adapter.getCommentsByUser().get(1).size());

        adapter.sortItems();
        // Ascending by timestamp: c4 at 5, c1 at 10, c2 at 20, c3 at 30.
        assertEquals(Arrays.asList("c4", "c1", "c2", "c3"),
                Arrays.asList(adapter.getItems().stream().map(Comment::getId).toArray()));

        adapter.clearItems();
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void movingTheSelectionRebindsTheRowSelectedBefore() {
        CommentAdapter adapter = new CommentAdapter(Collections.emptyList());
        adapter.addComments(Arrays.asList(comment("c1", 1, 10), comment("c2", 2, 20)));
        List<Integer> rebound = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                rebound.add(positionStart);
            }
        });
        adapter.setSelectedPosition(0);
        adapter.setSelectedPosition(1);
        // The first selection notifies only row 0; moving the selection to 1 notifies the old row
        // 0 first and then row 1.
        assertEquals(Arrays.asList(0, 0, 1), rebound);
    }
}
