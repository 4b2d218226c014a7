/*
 * Drives the signed-in launcher and DrawActivity under Robolectric, with InstagramStandIn serving
 * posts, likes and comments and the app's writes read back from the Firebase database. Each test
 * signs in through SignInTest.signedInLauncher and waits for the first grid row. It then works
 * from the first post, which goes to DrawActivity as its "media" extra. waitFor, drawFrame and
 * passTutorial pump the main looper and redraw windows so that posted work, tutorial overlays and
 * dialogs appear as they would on a device.
 */
package com.ralnovik.lottogram.activity;

import static com.ralnovik.lottogram.activity.SignInTest.dialog;
import static com.ralnovik.lottogram.activity.SignInTest.signedInLauncher;
import static com.ralnovik.lottogram.activity.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.service.LottogramService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

import app.api.model.Media;
import app.media.ShareVideoTest;
import app.common.instagram.api.Shortcodes;
import app.stub.InstagramStandIn;
import app.tutorial.TutorialSequence;
import app.ui.adapter.CommentAdapter;
import app.ui.adapter.MediaAdapter;

/**
 * The posts grid, inspecting a post, loading tickets and drawing a winner,
 * against the stand-in Instagram.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawJobsTest {
    private LoginActivity launcher;
    private RecyclerView grid;

    @After
    public void stopStandIn() {
        InstagramStandIn.stop();
    }

    /** Each test starts from the stand-in's data: a share adds a post. */
    @Before
    public void signIn() throws Exception {
        InstagramStandIn.start();
        // The device plays the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        launcher = signedInLauncher();
        grid = launcher.findViewById(R.id.mediaGrid);
        // Both conditions are checked because the adapter can hold posts before the grid has bound
        // row 0.
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null && adapter().getItems().size() > 0);
    }

    private MediaAdapter adapter() {
        return (MediaAdapter) grid.getAdapter();
    }

    /** What the display does each frame: draws the window and lays it out again. */
    private static void drawFrame(View root) {
        // A window not yet laid out has zero size, and Bitmap.createBitmap rejects a zero width or
        // height, so such a frame is skipped.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            // Asking for layout again makes the next looper pass lay the window out once more, the
            // way frames keep coming on a device.
            root.requestLayout();
        }
    }

    /** Waits for each of the tutorial's steps over root and touches it away. */
    private static void passTutorial(View root, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // One-element array because the lambda can only capture effectively final locals, yet
            // it must hand the found overlay out.
            View[] overlay = new View[1];
            waitFor(() -> {
                drawFrame(root);
                overlay[0] = findOverlay(root);
                return overlay[0] != null;
            });
            // An ACTION_UP at (1, 1) is the touch that dismisses the current step; the loop then
            // waits for the next one to appear.
            overlay[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // After the given number of steps no overlay may remain, so a wrong step count fails here.
        assertNull(findOverlay(root));
    }

    private static View findOverlay(View view) {
        // Matches any view whose class is declared directly inside TutorialSequence; the first
        // match in depth-first order wins.
        if (view.getClass().getEnclosingClass() == TutorialSequence.class) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findOverlay(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a winner from the loaded tickets and waits for the Share button; gives the dialog's view. */
    private static View drawAWinner(DrawActivity draw) throws InterruptedException {
        draw.findViewById(R.id.btnDraw).performClick();
        View[] root = new View[1];
        waitFor(() -> {
            // Until the fragment is found and has created its dialog, the check returns false and
            // waitFor pumps the looper again.
            DialogFragment shuffler = (DialogFragment) draw.getSupportFragmentManager().findFragmentByTag("shuffler");
            if (shuffler == null || shuffler.getDialog() == null) {
                return false;
            }
            root[0] = shuffler.getDialog().getWindow().getDecorView();
            drawFrame(root[0]);
            // The wait ends when the Share button is visible; the dialog's root is redrawn on each
            // pass so its content keeps updating.
            return root[0].findViewById(R.id.shareResultButton).getVisibility() == View.VISIBLE;
        });
        return root[0];
    }

    private Intent drawIntent() {
        Intent intent = new Intent(launcher, DrawActivity.class);
        // The grid's first post, sent as a Serializable extra; the tests read it back with
        // getSerializableExtra.
        intent.putExtra("media", adapter().getItems().get(0));
        return intent;
    }

    @Test
    public void gridLoadsPostsPageByPageWithCounts() throws Exception {
        assertEquals(7, adapter().getItemCount());
        // Rows scrolled away are rebound when they come back, as on a long grid.
        grid.setItemViewCacheSize(0);
        // Each pass scrolls to row 6 until it is bound, then back to row 0, so rows leave and
        // re-enter the screen while the adapter must still hold exactly 7 items, with nothing
        // loaded twice.
        waitFor(() -> {
            grid.scrollToPosition(grid.findViewHolderForAdapterPosition(6) == null ? 6 : 0);
            return adapter().getItems().size() == 7;
        });
        grid.scrollToPosition(0);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 shows the first post's like and comment counts, 8 and 9; the same numbers return
        // as ticket counts in the draw tests below.
        assertEquals("8", ((TextView) first.findViewById(R.id.txLikes)).getText().toString());
        assertEquals("9", ((TextView) first.findViewById(R.id.txComments)).getText().toString());
        waitFor(() -> first.findViewById(R.id.media_progress_bar).getVisibility() == View.GONE);
        // 1001 is the signed-in account's user id, as SignInTest asserts; the folder holds as many
        // entries as the grid has posts, 7.
        assertEquals(7, new File(launcher.getCacheDir(), "timeline/1001").list().length);
    }

    @Test
    public void inspectingAPostShowsCountsTutorialPromoteAndDraw() throws Exception {
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mediaThumbnail).performClick();
        // The inspect dialog is shown under the tag "dim"; the dialog helper waits until that
        // fragment is added.
        DialogFragment inspect = dialog(launcher, "dim");
        View root = inspect.getDialog().getWindow().getDecorView();
        assertEquals("8", ((TextView) root.findViewById(R.id.txLikes)).getText().toString());
        assertEquals("9", ((TextView) root.findViewById(R.id.txComments)).getText().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        passTutorial(root, 4);
        // The default true comes back only if the key was never written, so false proves that
        // finishing the tutorial wrote it as false.
        assertFalse(prefs.getBoolean("pfi", true));

        root.findViewById(R.id.promoteButton).performClick();
        // Promote disables its button after one click and opens a dialog; the request it writes to
        // Firebase under the account's username lists the account's email.
        assertFalse(root.findViewById(R.id.promoteButton).isEnabled());
        assertNotNull(ShadowDialog.getLatestDialog());
        Map<?, ?> request = (Map<?, ?>) FirebaseDatabase.getInstance().getReference()
                .child("promotions/giveaway.host").getValue();
        assertTrue(request.get("emails").toString().contains("host@example.com"));

        root.findViewById(R.id.drawButton).performClick();
        Intent draw = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
        assertEquals(adapter().getItems().get(0).getId(), ((Media) draw.getSerializableExtra("media")).getId());
    }

    @Test
    public void tutorialOverTheDrawScreenShowsOnce() throws Exception {
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, drawIntent()).setup().get();
        // The draw screen's tutorial has three steps and writes a preference key of its own.
        passTutorial(draw.getWindow().getDecorView(), 3);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(draw).getBoolean("pfd", true));

        DrawActivity again = Robolectric.buildActivity(DrawActivity.class, drawIntent()).setup().get();
        // After a second of looper time the new screen still has no overlay, since the key written
        // above is already false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(findOverlay(again.getWindow().getDecorView()));
    }

    @Test
    public void likersBecomeTicketsAndWithoutAnEncoderTheResultIsSharedAsAnImage() throws Exception {
        Media post = adapter().getItems().get(0);
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, drawIntent()).setup().get();
        // Likes are picked here instead of the default source; the comments test clicks only Load
        // and gets comments.
        draw.findViewById(R.id.radioLikes).performClick();
        draw.findViewById(R.id.btnLoad).performClick();
        waitFor(() -> draw.findViewById(R.id.btnDraw).isEnabled());
        assertEquals(8, ((RecyclerView) draw.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // No encoder was added in this test, so Share produces a JPEG image instead of video.
        drawAWinner(draw).findViewById(R.id.shareResultButton).performClick();
        Intent chooser = shadowOf(draw).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // The image is served through a content URI whose path ends in the post id plus .jpg, with
        // read permission granted to the app that receives it.
        assertTrue(image.toString(), image.getPath().endsWith(post.getId() + ".jpg"));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream jpeg = draw.getContentResolver().openInputStream(image)) {
            // Reading at least one byte shows that the provider serves a non-empty file.
            assertTrue(jpeg.read() != -1);
        }
    }

    @Test
    public void restoredWhileLoadingLikersItLoadsLikersAgain() throws Exception {
        ActivityController<DrawActivity> loading = Robolectric.buildActivity(DrawActivity.class, drawIntent()).setup();
        loading.get().findViewById(R.id.radioLikes).performClick();
        loading.get().findViewById(R.id.btnLoad).performClick();
        Bundle saved = new Bundle();
        // State is saved while the likers load is still running, before the looper has been
        // pumped.
        loading.saveInstanceState(saved);
        // The restored activity gets only the saved bundle yet ends with the same 8 likers, so
        // both the chosen source and the pending load survive recreation.
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, drawIntent()).setup(saved).get();
        waitFor(() -> draw.findViewById(R.id.btnDraw).isEnabled());
        assertEquals(8, ((RecyclerView) draw.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void commentsBecomeTicketsAndAWinnerIsDrawn() throws Exception {
        Media post = adapter().getItems().get(0);
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, drawIntent()).setup().get();
        draw.findViewById(R.id.btnLoad).performClick();
        // Load is disabled as soon as it is clicked, before any looper pass.
        assertFalse(draw.findViewById(R.id.btnLoad).isEnabled());
        waitFor(() -> draw.findViewById(R.id.btnDraw).isEnabled());

        RecyclerView tickets = draw.findViewById(R.id.recyclerView);
        assertEquals(9, tickets.getAdapter().getItemCount());
        // Loaded comments are cached in a file named after the post id with a .comments suffix.
        assertTrue(new File(draw.getCacheDir(), post.getId() + ".comments").length() > 0);
        String progress = shadowOf((LottogramService) LottogramService.getInstance()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT);
        assertTrue(progress, progress.startsWith("Loading comments"));
        // "iphone" comes before "perfume" in the prize rules: the attendees are filed as PHONE.
        Map<?, ?> attendee = (Map<?, ?>) FirebaseDatabase.getInstance().getReference()
                .child("attendees/PHONE/2001").getValue();
        // User 2001's attendee record is filed under PHONE, with the commenter's username in its
        // "l" field.
        assertEquals("ana.paula", attendee.get("l"));

        View dialogRoot = drawAWinner(draw);
        // Shortcodes.encode turns the post's pk into the key the giveaway is stored under; 2003 is
        // the winning user id.
        String winnerPath = "giveaways/" + Shortcodes.encode(post.getPk()) + "/winners/2003";
        // The attendees server lists carla_s (2003) for this post: her comment wins.
        Map<?, ?> winner = (Map<?, ?>) FirebaseDatabase.getInstance().getReference().child(winnerPath).getValue();
        assertEquals("carla_s", winner.get("username"));
        assertEquals(true, winner.get("sm"));
        assertEquals("carla_s", ((TextView) dialogRoot.findViewById(R.id.winnerName)).getText().toString());
        CommentAdapter ticketAdapter = (CommentAdapter) tickets.getAdapter();
        int position = ticketAdapter.getItems().indexOf(ticketAdapter.getItems().stream()
                .filter(c -> c.getUserId() == 2003).findFirst().get());
        // A raw adapter reference lets createViewHolder and bindViewHolder take a plain
        // RecyclerView.ViewHolder without a generic cast.
        RecyclerView.Adapter rows = ticketAdapter;
        // The row is created with view type 1 and bound at the winner's position; its comment
        // layout's background is then checked.
        RecyclerView.ViewHolder row = rows.createViewHolder(tickets, 1);
        rows.bindViewHolder(row, position);
        assertFalse(row.itemView.findViewById(R.id.layoutComment).getBackground() instanceof ColorDrawable);

        // Share makes the videos with the device's encoder, posts them and opens the post.
        ShareVideoTest.giveSounds(draw);
        ShareVideoTest.addEncoder(ShareVideoTest.DEFLATE);
        dialogRoot.findViewById(R.id.shareResultButton).performClick();
        String resultPath = "giveaways/" + Shortcodes.encode(post.getPk()) + "/results/2003";
        // The app writes the post link under results/2003, and waitFor pumps until it appears.
        waitFor(() -> FirebaseDatabase.getInstance().getReference().child(resultPath).getValue() != null);
        String link = (String) FirebaseDatabase.getInstance().getReference().child(resultPath).getValue();
        assertTrue(link, link.startsWith("https://www.instagram.com/p/"));
        // The link written to Firebase is also the data URI of the activity opened next.
        assertEquals(link, shadowOf(draw).getNextStartedActivity().getDataString());
    }
}
