/*
 * Shows comments in a RecyclerView, appends only comments it has not seen before, and highlights
 * one selected row. addComments groups the comments it accepts by user id in commentsByUser, which
 * also serves as the seen set, and appends them to the items list inherited from ListBaseAdapter.
 * setSelectedPosition and onBindViewHolder together move the highlight from row to row.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.domain.Comment;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommentAdapter extends ListBaseAdapter<CommentAdapter.CommentViewHolder, Comment> {
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    /**
     * Keyed by user id. It holds only comments that came through addComments, not those passed to
     * the constructor.
     */
    private final LongSparseArray<Set<Comment>> commentsByUser = new LongSparseArray<>();

    public CommentAdapter(List<Comment> comments) {
        super(comments);
    }

    /**
     *
     * @param newList list of comments to add
     * @return new items count
     */
    public int addComments(Collection<? extends Comment> newList) {
        int position = items.size();
        //keep only unseen comments, grouped by userId
        for(Comment c: new HashSet<>(newList)) {
            Set<Comment> userComments = commentsByUser.get(c.getUserId());
            if (userComments == null) {
                userComments = new HashSet<>();
                commentsByUser.put(c.getUserId(), userComments);
            }
            //adding new element
            if (userComments.add(c)) {
                items.add(c);
            }
        }
        notifyItemRangeInserted(position, items.size() - position);
        // Example: with 5 items and a newList of 3 where one comment was seen before, the list
        // grows to 7, the insert is notified at (5, 2), and the method returns 2.
        return items.size() - position;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect later deduplication.
     */
    public LongSparseArray<Set<Comment>> getCommentsByUser() {
        return commentsByUser;
    }

    /**
     * The field is set before notifyItemChanged is called so that rebinding sees the new
     * selection. The row selected before, if any, is rebound too, so that it loses its highlight.
     */
    public void setSelectedPosition(int position) {
        int previous = this.selectedPosition;
        this.selectedPosition = position;
        if (previous != -1) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        holder.commentText.setText(items.get(position).getText());
        Picasso.get().load(items.get(position).getProfilePhotoUrl())
                .into(holder.userPhoto);

        // A row that isn't selected is reset to white only when its background isn't already a
        // ColorDrawable. A recycled row that was highlighted therefore loses the highlight, unless
        // that drawable is itself a ColorDrawable.
        if (position == selectedPosition) {
            holder.highlight();
        } else if (!(holder.commentLayout.getBackground() instanceof ColorDrawable)) {
            holder.commentLayout.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommentViewHolder(parent);
    }

    static class CommentViewHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView commentText;
        final AppCompatImageView userPhoto;
        final LinearLayoutCompat commentLayout;

        CommentViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_card, parent, false));
            commentText = itemView.findViewById(R.id.txComment);
            userPhoto = itemView.findViewById(R.id.ivUserPhoto);
            commentLayout = itemView.findViewById(R.id.layoutComment);
        }

        void highlight() {
            commentLayout.setBackgroundResource(R.drawable.highlight);
        }
    }
}
