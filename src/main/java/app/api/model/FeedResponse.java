/*
 * Holds one page of any list answer; Gson fills items from whichever of the items, users, comments
 * or blocked_list keys the answer carries. The four-argument constructor builds a page by hand and
 * marks it ok, as ApiClient's inbox paging does.
 */
package app.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list and its cursors: getNextMaxId() pages older entries (feeds, users, block
 * list); getNextCursor() is the comments' next_min_id.
 */
public class FeedResponse<T> extends ApiResponse<T> {
    @SerializedName(value = "items", alternate = {"users", "comments", "blocked_list"})
    private List<T> items;
    private String nextMaxId;
    private String nextMinId;
    private Boolean moreAvailable;
    private Boolean hasMoreComments;
    private Boolean hasMoreHeadloadComments;
    private Boolean bigList;

    public FeedResponse() {
    }

    public FeedResponse(List<T> items, String nextMaxId, String nextMinId, boolean more) {
        this.items = items;
        this.nextMaxId = nextMaxId;
        this.nextMinId = nextMinId;
        this.moreAvailable = more;
        setStatus("ok");
    }

    /** Never null. */
    public List<T> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public boolean hasMore() {
        // The flags are Boolean, so a missing key stays null and counts as false; any one of them
        // being true means more pages.
        return Boolean.TRUE.equals(moreAvailable) || Boolean.TRUE.equals(hasMoreComments)
                || Boolean.TRUE.equals(hasMoreHeadloadComments) || Boolean.TRUE.equals(bigList);
    }

    public String getNextMaxId() {
        return nextMaxId;
    }

    public String getNextCursor() {
        return nextMinId;
    }
}
