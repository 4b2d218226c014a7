/*
 * Pages a user's media into a thumbnail grid whose row count is the profile's media count, not the
 * number of items loaded. Binding a row past the loaded items calls loadMedia, which asks
 * LottogramService for the next page from cursor. onResult appends unseen items, stores the next
 * cursor and clears loading, and onError also clears loading. Thumbnails wait until one view has
 * been measured and then load at that width; tapping a thumbnail opens a MediaInspectDialog.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralnovik.instagramapi.services.exception.InstagramException;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.activity.SessionActivity;
import com.ralnovik.lottogram.domain.UserProfile;
import com.ralnovik.lottogram.service.LottogramService;
import com.ralnovik.lottogram.service.LottogramServiceApi;

import app.dialog.MediaInspectDialog;
import app.api.model.Media;
import app.core.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends ListBaseAdapter<MediaAdapter.MediaViewHolder, Media> implements LottogramServiceApi.MediaListener {
    /**
     * Paging token from the last onResult; it is null until the first page arrives.
     */
    private String cursor = null;
    /**
     * True while a page request is pending, so rows bound past the loaded items don't start
     * another one.
     */
    private boolean loading = false;
    private SessionActivity activity;
    private UserProfile user;
    /**
     * 0 means not yet measured, -1 means a layout listener is waiting for the width, and a
     * positive value is the measured width in pixels, used for square thumbnails.
     */
    private int thumbnailWidth;

    public MediaAdapter(SessionActivity activity, UserProfile user) {
        // getMedia() is an int count here, so this call only sets the capacity and items start
        // empty; onResult fills in the rows.
        super(new ArrayList<>(user.getInstagramUser().getMedia()));
        this.activity = activity;
        this.user = user;
        if (user.getInstagramUser().getMedia() > 0) {
            loadMedia();
        }
        thumbnailWidth = 0;
    }

    private void openMediaDialog(int position) {
        // Skips positions outside the loaded items, such as NO_POSITION from a detached holder.
        // Also skips after state is saved, where showing a dialog fragment would throw, and when a
        // dialog tagged "dim" is already shown, so a double tap opens one dialog.
        if (position >= 0 && position < items.size() &&
                !activity.getSupportFragmentManager().isStateSaved() &&
                activity.getSupportFragmentManager().findFragmentByTag("dim") == null) {
            MediaInspectDialog mediaDialog = MediaInspectDialog.newInstance(
                    items.get(position),
                    user.getInstagramUser().getUsername(),
                    user.getInstagramUser().getName(),
                    new ArrayList<>(user.getInstagramUser().getEmails()));
            mediaDialog.show(activity.getSupportFragmentManager(), "dim");
        }
    }

    private void loadMedia() {
        if (LottogramService.getInstance() != null) {
            // Set only when the service exists; without the service, loading stays false and a
            // later bind tries again.
            loading = true;
            LottogramService.getInstance().loadUserMedia(cursor, this);
        }
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        if (position < items.size()) {
            final Media item = items.get(position);
            //set likes/comment
            holder.bindCounts(item.getLikeCount(), item.getCommentCount());
            //if no photo assigned, assign one
            if (item.getImageVersions() == null) {
                // An item without its own image versions takes those of its first carousel entry,
                // and keeps them, because the item is changed in place.
                item.setImageVersions(item.getCarouselMedia().get(0).getImageVersions());
            }
            if (thumbnailWidth > 0) {
                // Loads the last candidate's URL, center-cropped to a square of the measured
                // width.
                RequestCreator request = Picasso.get()
                        .load(item.getImageVersions().getCandidates().get(item.getImageVersions().getCandidates().size() - 1).getUrl())
                        .centerCrop()
                        .resize(thumbnailWidth, thumbnailWidth);

                request.into(holder.thumbnail, new Callback() {
                    private int attempts = 0;

                    @Override
                    public void onSuccess() {
                        holder.itemView.findViewById(R.id.media_progress_bar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(final Exception e) {
                        // The counter lives in this one callback, which is passed again on each
                        // retry, so a thumbnail is tried three times: errors at counts 0 and 1
                        // retry, and the third error is recorded.
                        if (attempts++ < 2) {
                            Picasso.get()
                                    .load(item.getImageVersions().getCandidates().get(item.getImageVersions().getCandidates().size() - 1).getUrl())
                                    .centerCrop()
                                    .resize(thumbnailWidth, thumbnailWidth)
                                    .into(holder.thumbnail, this);
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else if (thumbnailWidth == 0) {
                // Set to -1 before registering, so rows bound during measurement add no extra
                // listeners and load no image until the listener calls notifyItemRangeChanged.
                thumbnailWidth = -1;
                //gather thumbnail size
                holder.thumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Waits for a layout pass while items are loaded. Once the width is
                        // captured, the listener is removed and all loaded rows rebind to load
                        // their images.
                        if (items.size() > 0) {
                            thumbnailWidth = holder.thumbnail.getWidth();
                            holder.thumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            notifyItemRangeChanged(0, items.size());
                        }
                    }
                });
            }
        } else {
            //load more content
            if (!loading) {
                loadMedia();
            }
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaViewHolder(parent);
    }

    @Override
    public void onResult(List<Media> newItems, String cursor) {
        int initialSize = items.size();
        for (Media item : newItems) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        this.cursor = cursor;
        // notifyItemRangeChanged is called only when the list actually grew.
        if (items.size() > initialSize) {
            // Notified as changed rather than inserted, because getItemCount already counted these
            // rows.
            notifyItemRangeChanged(initialSize, items.size() - initialSize);
        }

        loading = false;
    }

    @Override
    public void onError(InstagramException error) {
        loading = false;
    }

    @Override
    public int getItemCount() {
        // Fixed by the profile's media count, so rows past items.size() bind as placeholders that
        // trigger loading.
        return user.getInstagramUser().getMedia();
    }

    class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final AppCompatImageView thumbnail;
        private final AppCompatTextView likesText;
        private final AppCompatTextView commentsText;

        MediaViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_card, parent, false));
            thumbnail = itemView.findViewById(R.id.mediaThumbnail);
            thumbnail.setOnClickListener(this);
            likesText = itemView.findViewById(R.id.txLikes);
            commentsText = itemView.findViewById(R.id.txComments);
        }

        void bindCounts(int likesCount, int commentsCount) {
            likesText.setText(StringUtils.formatCount(likesCount));
            commentsText.setText(StringUtils.formatCount(commentsCount));
        }

        @Override
        public void onClick(View v) {
            MediaAdapter.this.openMediaDialog(getAdapterPosition());
        }
    }
}
