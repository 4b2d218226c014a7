/*
 * A background task merges a post's cached comments with freshly fetched pages and saves the
 * result. It loads the cache, publishes it as a first batch, then requests pages by cursor until
 * none is left or the listener reports cancellation, publishing each page's newly seen comments. A
 * HashSet dedupes everything by Comment equality, so cached and fetched copies of a comment count
 * once. Batches and the final result reach the listener through AsyncTask's main-thread callbacks.
 * The error field carries a background failure over to onPostExecute.
 */
package app.login;

import android.os.AsyncTask;

import com.ralnovik.instagramapi.services.exception.InstagramMediaCommentsDisabledException;
import com.ralnovik.lottogram.domain.Comment;

import app.api.client.model.ApiComment;
import app.api.model.FeedResponse;
import app.api.request.ApiClient;
import app.compression.ZstdCodec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pages through a post's comments, reporting each page as a batch, and keeps what it loaded in a
 * compressed cache file named after the post, which the next run starts from.
 */
public class CacheSyncTask extends AsyncTask<String, CacheSyncTask.CacheBatch, Set<Comment>> {
    private final ApiClient api;
    private final String cacheDir;
    private final CacheListener listener;
    /**
     * Set on the worker thread when fetching fails; onPostExecute reads it to choose between
     * onCacheError and onComplete.
     */
    private Exception error;

    public CacheSyncTask(ApiClient api, String cacheDir, CacheListener listener) {
        this.api = api;
        this.cacheDir = cacheDir;
        this.listener = listener;
    }

    @Override
    protected Set<Comment> doInBackground(String... mediaIds) {
        // Only the first media id is used, and the cache file is named after it: id 123 gives
        // 123.comments inside cacheDir.
        File cache = new File(cacheDir, mediaIds[0] + ".comments");
        Set<Comment> comments = new HashSet<>(readCache(cache));
        // Each comment counts itself plus its replies, so two cached comments with 3 and 0 replies
        // give 5.
        int totalReplies = 0;
        for (Comment comment : comments) {
            totalReplies += 1 + comment.getReplies();
        }
        // The cached set goes out first as one batch with rate 0, so the listener can show known
        // comments before any network call; an empty cache publishes nothing here.
        if (!comments.isEmpty()) {
            publishProgress(new CacheBatch(new ArrayList<>(comments), totalReplies, 0));
        }
        long start = System.currentTimeMillis();
        String cursor = null;
        try {
            do {
                // A null cursor asks for the first page.
                FeedResponse<ApiComment> page = api.fetchComments(mediaIds[0], cursor);
                List<Comment> batch = new ArrayList<>();
                for (ApiComment apiComment : page.getItems()) {
                    Comment comment = Comment.fromResponse(apiComment);
                    // add returns false for a comment already held from the cache or an earlier
                    // page, so each batch carries only new comments and the total counts each
                    // comment once.
                    if (comments.add(comment)) {
                        batch.add(comment);
                        totalReplies += 1 + comment.getReplies();
                    }
                }
                // Rate is the whole set, cached comments included, per elapsed second, with the
                // elapsed time floored at 1 second: 450 comments after 0.8 s gives 450, after 3.2
                // s gives 450 / 3 = 150.
                long seconds = Math.max(1, (System.currentTimeMillis() - start) / 1000);
                publishProgress(new CacheBatch(batch, totalReplies, (int) (comments.size() / seconds)));
                // Cancellation is checked only after a page is published, so a cancelled task
                // still writes the cache and returns what it has.
                cursor = page.hasMore() ? page.getNextCursor() : null;
            } while (cursor != null && !listener.isCancelled());
        } catch (InstagramMediaCommentsDisabledException e) {
            // no more comments to read
        } catch (Exception e) {
            // Any other failure skips writeCache, leaving the old file as it was, and returns null
            // with error set.
            error = e;
            return null;
        }
        // Reached on a normal end, on cancellation and when comments are disabled; the whole
        // merged set replaces the file.
        writeCache(cache, comments);
        return comments;
    }

    private static List<Comment> readCache(File cache) {
        List<Comment> comments = new ArrayList<>();
        if (cache.exists()) {
            try {
                // The file is one compressed UTF-8 text holding one JSON comment per line, the
                // layout writeCache produces.
                String text = new String(ZstdCodec.decompress(Files.readAllBytes(cache.toPath())), StandardCharsets.UTF_8);
                for (String line : text.split("\n")) {
                    if (!line.isEmpty()) {
                        comments.add(Comment.fromJson(line));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable or unparsable file is deleted, but the comments parsed before the
                // failure are still returned.
                cache.delete();
            }
        }
        return comments;
    }

    private static void writeCache(File cache, Set<Comment> comments) {
        StringBuilder text = new StringBuilder();
        for (Comment comment : comments) {
            text.append(comment.toJson()).append('\n');
        }
        try {
            Files.write(cache.toPath(), ZstdCodec.compress(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // A failed write removes the file, so the next run starts from the network alone.
            cache.delete();
        }
    }

    @Override
    protected void onProgressUpdate(CacheBatch... batches) {
        // Runs on the main thread; several published batches can arrive in one call.
        for (CacheBatch batch : batches) {
            listener.onProgress(batch);
        }
    }

    @Override
    protected void onPostExecute(Set<Comment> comments) {
        if (error != null) {
            listener.onCacheError(error);
        } else {
            listener.onComplete(comments);
        }
    }

    /**
     * One page of new comments, the comments and replies counted so far, and comments a second.
     */
    public static class CacheBatch {
        public final List<Comment> items;
        /**
         * Counts comments plus replies over the whole set so far, not just this batch.
         */
        public final int totalReplies;
        /**
         * Zero for the batch built from the cache.
         */
        public final int rate;

        CacheBatch(List<Comment> items, int totalReplies, int rate) {
            this.items = items;
            this.totalReplies = totalReplies;
            this.rate = rate;
        }
    }

    /**
     * isCancelled is polled from the worker thread between pages; the other three are called on
     * the main thread.
     */
    public interface CacheListener {
        void onCacheError(Exception e);

        boolean isCancelled();

        void onProgress(CacheBatch batch);

        void onComplete(Set<Comment> comments);
    }
}
