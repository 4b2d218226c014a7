/*
 * Runs a giveaway draw in a dialog: it cycles through ticket comments, showing each commenter's
 * photo, name and text while drums play, records the screen to JPEG frames, then celebrates the
 * winner with confetti and offers to share the recording. onCreateDialog waits for the first
 * layout to build a WinnerAnimator. Its constructor starts a loop in which Picasso photo loads,
 * frame saving through Background.execute and UI updates call each other until the tickets run out
 * or 9 seconds pass. The host then calls showWinner, which starts confetti and a second frame
 * recorder. When the confetti ends, a share button passes the frame folder to encodeVideo, falling
 * back to sharing one still image.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import app.api.model.Media;
import app.api.request.ApiClient;
import app.util.Background;
import app.media.DeviceIntegrity;
import app.media.StoryTimelineUploader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.app.App;
import com.ralnovik.lottogram.domain.Comment;
import com.ralnovik.lottogram.service.LottogramService;
import com.ralnovik.lottogram.service.LottogramServiceApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Deque;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;
import nl.dionsegijn.konfetti.listeners.OnParticleSystemUpdateListener;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class WinnerDialog extends AppCompatDialogFragment {

	private ShuffleListener shuffleListener;
	private StoryTimelineUploader.Listener shareListener;
	private Media giveaway;
	/**
	 * Built only after the first layout pass, so showWinner needs it set before being called.
	 */
	private WinnerAnimator winnerAnimator;

	/**
	 * Acts as the Picasso target for every ticket photo, which is how each finished load drives
	 * the next step of the shuffle loop.
	 */
	private class WinnerAnimator implements Target {

		private final AppCompatImageView photoView;
		private final AppCompatTextView nameView;
		private final AppCompatTextView commentView;
		private final KonfettiView confettiView;
		/**
		 * Shared by every load in the shuffle and never reset, so at most two retries happen in
		 * total.
		 */
		private int retryCount;
		/**
		 * Time the latest ticket was shown; saveFrameAndShowNext keeps each ticket on screen for
		 * at least 75 ms after it.
		 */
		private long lastFrameTime = 0L;
		private final int photoSize;
		/**
		 * Consumed from the tail: pollLast takes the ticket to show, and peekLast names the one
		 * whose photo loads next.
		 */
		private final Deque<Comment> tickets;
		private final MediaPlayer drumPlayer;
		private final long startTime;
		private final View rootView;
		private final int frameWidth;
		private final int frameHeight;
		private final File frameDir;
		private final Bitmap frameBitmap;
		private final Canvas frameCanvas;

		private long estimateDurationMs() {
			// Estimates the recording length from the number of saved frame files; 120 files give
			// 120 * 1000 / 12 = 10000 ms.
			return frameDir.list().length * 1000 / 12; // 12 fps
		}

		private void showNextTicket(Bitmap bitmap, Activity activity) {
			lastFrameTime = System.currentTimeMillis();
			Comment ticket = tickets.pollLast();
			photoView.setImageBitmap(bitmap);
			nameView.setText(ticket.getUsername());
			commentView.setText(ticket.getText());

			// Stops when this was the last ticket or more than 9000 ms have passed since the
			// constructor; the ticket just shown is then the result passed to onShuffleFinished,
			// and the drum player is released. Otherwise the next photo is requested into this
			// target, which continues the loop.
			if(tickets.isEmpty() || System.currentTimeMillis() - startTime > 9000L) {
				drumPlayer.stop();
				drumPlayer.release();
				shuffleListener.onShuffleFinished(ticket, System.currentTimeMillis() - startTime);
				photoView.setOnClickListener(view -> DeviceIntegrity.openProfile(ticket.getUsername(), activity));
			} else {
				RequestCreator requestCreator = Picasso.get().load(tickets.peekLast().getProfilePhotoUrl());
				requestCreator.resize(photoSize, photoSize);
				requestCreator.into(this);
			}
		}

		private void saveFrameAndShowNext(Bitmap bitmap) {
			// Saves the capture drawn in onBitmapLoaded, which still shows the previous ticket
			// because the new bitmap is not set yet; the prefix "a" marks shuffle frames.
			saveFrame(frameBitmap, frameWidth, frameHeight, "a");
			// wait until the photo is drawn and the previous ticket was shown for at least 75 ms
			while (photoView.isDirty() || System.currentTimeMillis() - lastFrameTime < 75L) {
				// Reached through Background.execute, so this wait does not hold up the callback
				// that drew the frame.
				Thread.yield();
			}
			Activity activity = getActivity();
			// If the activity is gone, nothing is posted and the chain stops, with the drums.
			if(activity != null) {
				activity.runOnUiThread(() -> showNextTicket(bitmap, activity));
			} else {
				drumPlayer.stop();
				drumPlayer.release();
			}
		}

		private void saveFrame(Bitmap frame, int w, int h, String prefix) {
			// Scales the full-size capture down to the recording size, writes it as JPEG quality
			// 80 named by prefix plus current milliseconds, then recycles only the scaled copy,
			// leaving the source for later frames. A failed write is logged to Crashlytics and
			// that frame is skipped.
			Bitmap newFrame = Bitmap.createScaledBitmap(frame, w, h, false);

			try {
				FileOutputStream fos = new FileOutputStream(frameDir.getAbsolutePath() + File.separator + prefix + System.currentTimeMillis() + ".jpg");
				newFrame.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.close();
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().log("error while recording screen, error on save screenshot");
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			newFrame.recycle();
		}

		@Override
		public void onPrepareLoad(Drawable drawable) {

		}

		@Override
		public void onBitmapFailed(Exception e, Drawable drawable) {
			// Retries the same photo while the shared budget lasts and another ticket is waiting,
			// if the error has no message, mentions 504 or is an IOException; retryCount++ < 2
			// holds for 0 and 1, allowing two retries. Otherwise, on a 504, 403, 400 or 404
			// message, the last full-size capture stands in as the photo so the loop continues;
			// any other error is only recorded and the loop stops.
			if(retryCount++ < 2 && tickets.peekLast() != null && (e.getMessage() == null || e.getMessage().contains("504") || e instanceof IOException)) {
				RequestCreator requestCreator = Picasso.get().load(tickets.peekLast().getProfilePhotoUrl());
				requestCreator.resize(photoSize, photoSize);
				requestCreator.into(this);
			} else if(e.getMessage() != null && (e.getMessage().contains("504") || e.getMessage().contains("403") || e.getMessage().contains("400") || e.getMessage().contains("404"))) {
				onBitmapLoaded(frameBitmap, null);
				FirebaseCrashlytics.getInstance().log("forcing use last bitmap");
				FirebaseCrashlytics.getInstance().recordException(e);
			} else {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// Captures the screen into frameBitmap inside the Picasso callback, which runs on the
			// main thread where views may be drawn, before handing the rest off.
			rootView.draw(frameCanvas);
			Background.execute(() -> saveFrameAndShowNext(bitmap));
		}

		private WinnerAnimator(AppCompatImageView photoView, AppCompatTextView nameView, AppCompatTextView commentView,
		                       KonfettiView confettiView, Deque<Comment> tickets, String id) {
			retryCount = 0;
			this.photoView = photoView;
			this.nameView = nameView;
			this.commentView = commentView;
			this.confettiView = confettiView;
			this.tickets = tickets;
			this.startTime = System.currentTimeMillis();
			this.photoSize = photoView.getContext().getResources().getDimensionPixelSize(R.dimen.winner_photo_size);
			this.nameView.setText("");
			this.commentView.setText("");

			drumPlayer = MediaPlayer.create(photoView.getContext(), R.raw.drums);
			drumPlayer.start();
			rootView = WinnerDialog.this.getDialog().getWindow().findViewById(android.R.id.content);
			frameWidth = 720;
			// Keeps the window's aspect ratio at 720 px wide: a 1080 x 1440 root gives 720 * 1440
			// / 1080 = 960. The root must already be laid out, since a zero width would divide by
			// zero.
			frameHeight = frameWidth * rootView.getHeight() / rootView.getWidth();
			// Each giveaway id gets its own cache folder; files left from an earlier run are
			// deleted so that only this run's frames are counted and encoded.
			frameDir = new File(WinnerDialog.this.getActivity().getCacheDir().getAbsolutePath() + File.separator + id + File.separator);

			if(frameDir.exists() && frameDir.isDirectory()) {
				for(File f : frameDir.listFiles()) {
					f.delete();
				}
			} else {
				frameDir.mkdir();
			}

			frameBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
			frameCanvas = new Canvas(frameBitmap);

			// Starts the loop by loading the tail ticket's photo, so the deque must not be empty.
			RequestCreator requestCreator = Picasso.get().load(tickets.peekLast().getProfilePhotoUrl());
			requestCreator.resize(photoSize, photoSize);
			requestCreator.into(this);
		}

		void startConfetti(Comment winner, String filename) {
			ViewTreeObserver.OnPreDrawListener recorderListener = new ViewTreeObserver.OnPreDrawListener() {

				long lastDrawTime = 0L;

				@Override
				public boolean onPreDraw() {
					// Records at most once per 50 ms and stops adding frames once the file-count
					// estimate reaches 14500 ms, which at 12 per second is 174 files; the recycled
					// check keeps it from drawing into a freed bitmap.
					if (estimateDurationMs() < 14500L && System.currentTimeMillis() - lastDrawTime >= 50L && !frameBitmap.isRecycled()) {
						rootView.draw(frameCanvas); // 20 fps
						saveFrame(frameBitmap, frameWidth, frameHeight, "b");
						lastDrawTime = System.currentTimeMillis();
					}

					// Returning true lets every draw go ahead, because the recorder only observes
					// it.
					return true;
				}
			};

			confettiView.setOnParticleSystemUpdateListener(new OnParticleSystemUpdateListener() {

				@Override
				public void onParticleSystemStarted(KonfettiView konfettiView, ParticleSystem activeSystem, int particlesLeft) {
					// Recording is tied to the particle system: it starts with it and is removed
					// when the system ends, below.
					confettiView.getViewTreeObserver().addOnPreDrawListener(recorderListener);
				}

				@Override
				public void onParticleSystemEnded(KonfettiView konfettiView, ParticleSystem activeSystem, int particlesLeft) {
					// Once the particles are done, tapping the contestant area opens the winner's
					// profile and the share button appears with its listener.
					confettiView.setVisibility(View.GONE);
					confettiView.getViewTreeObserver().removeOnPreDrawListener(recorderListener);
					final AppCompatButton button = getDialog().findViewById(R.id.shareResultButton);
					getDialog().findViewById(R.id.layoutContetant).setOnClickListener(view -> openProfile(winner, view));
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(view -> shareTicket(button, winner, filename, view));
				}

				private void openProfile(Comment winner, View view) {
					DeviceIntegrity.openProfile(winner.getUsername(), WinnerDialog.this.getContext());
				}

				private void shareTicket(AppCompatButton button, Comment winner, String filename, View view) {
					// Disabled so the share runs only once. When encodeVideo returns false, the
					// last full-size frame is shared as a JPEG named after the giveaway id, once it
					// is written.
					button.setEnabled(false);
					// Dismissing after the fragment manager has saved state would throw, so in
					// that case the dialog stays open while sharing goes on.
					if(!getParentFragmentManager().isStateSaved()) {
						dismiss();
					}

					LottogramServiceApi api = LottogramService.getInstance();
					if(api != null) {
						// The frame count given here is the number of files when sharing starts,
						// after the recorder has been removed.
						StoryTimelineUploader uploader = new StoryTimelineUploader((Context) api, winner, filename,
								shareListener, shuffleListener.getShareApi(),
								frameDir.list().length);

						if(!api.encodeVideo(winner.getUsername(), frameDir, frameWidth, frameHeight, uploader)) {
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("image/jpeg");

							try {
								FileOutputStream fos = new FileOutputStream(((App) getActivity().getApplication()).getMoviesFolderPath() + File.separator + giveaway.getId() + ".jpg");
								frameBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								fos.close();
							} catch (final Exception e) {
								FirebaseCrashlytics.getInstance().recordException(e);
								return;
							}

							// Handed on through the app's FileProvider, which the receiving app may read.
							share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".files",
									new File(((App) getActivity().getApplication()).getMoviesFolderPath() + File.separator + giveaway.getId() + ".jpg")));
							share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(Intent.createChooser(share, getString(R.string.share_on_instagram)));
						}
					}
				}
			});

			// Stretches the confetti view to its parent's height before showing it, so particles
			// can fall across the whole dialog.
			confettiView.getLayoutParams().height = ((View) confettiView.getParent()).getHeight();
			confettiView.setVisibility(View.VISIBLE);
			ParticleSystem party = confettiView.build();

			party.addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.RED, Color.rgb(255, 130, 0));
			party.setDirection(0.0, 180.0);
			party.setSpeed(0.5f, 4.0f);
			party.setFadeOutEnabled(true);
			party.setTimeToLive(2000L);
			party.addShapes(Shape.RECT, Shape.CIRCLE);
			// Particles start 30 px above the top, with x between a fifth and two thirds of the
			// parent width; for 900 px that is 180 to 600.
			party.setPosition(((View) confettiView.getParent()).getWidth() / 5f, ((View) confettiView.getParent()).getWidth() / 1.5f, -30f, -30f);
			party.addSizes(new Size(8, 5f), new Size(15, 5f), new Size(12, 5f), new Size(5, 5f));
			// Emits 130 particles per second for 4000 ms, each living up to 2000 ms before fading
			// out.
			party.streamFor(130, 4000L);
		}

	}

	/**
	 * The tickets must be a Serializable Deque, as the cast assumes; their order matters because
	 * the shuffle reads from the tail.
	 */
	public static WinnerDialog newInstance(Deque<Comment> tickets, Media giveaway) {
		WinnerDialog dialog = new WinnerDialog();
		Bundle args = new Bundle();
		args.putSerializable("tickets", (Serializable) tickets);
		args.putSerializable("giveaway", giveaway);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Called by the host once the shuffle ends. It needs winnerAnimator, so it must come after the
	 * first layout. The giveaway hashtag becomes the filename given to the uploader.
	 */
	public void showWinner(Comment winner) {
		RequestCreator requestCreator = Picasso.get().load(winner.getProfilePhotoUrl());
		requestCreator.resize(winnerAnimator.photoSize, winnerAnimator.photoSize);
		requestCreator.into(winnerAnimator.photoView);
		winnerAnimator.nameView.setText(winner.getUsername());
		winnerAnimator.commentView.setText(winner.getText());
		winnerAnimator.startConfetti(winner, giveaway.getHashtag());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host context must implement both interfaces; the same object is stored as both
		// listeners, and a missing one fails as soon as the fragment attaches.
		if(!(context instanceof ShuffleListener)) {
			throw new RuntimeException(getContext().getClass().getName() + " must implement ShuffleListener in order to use WinnerDialog");
		}

		if(!(context instanceof StoryTimelineUploader.Listener)) {
			throw new RuntimeException(getContext().getClass().getName() + " must implement StoryTimelineUploader.Listener in order to use WinnerDialog");
		}

		shuffleListener = (ShuffleListener) context;
		shareListener = (StoryTimelineUploader.Listener) context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.winner_inspect_layout, null);
		AppCompatImageView photoView = view.findViewById(R.id.winnerPhoto);
		AppCompatTextView nameView = view.findViewById(R.id.winnerName);
		AppCompatTextView commentView = view.findViewById(R.id.winnerComment);
		KonfettiView confettiView = view.findViewById(R.id.confettiView);
		giveaway = (Media) getArguments().getSerializable("giveaway");

		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Waits for a layout pass where the photo view is clean, so rootView has a size
				// when the animator divides by its width and allocates the capture bitmap; the
				// listener removes itself, so only one animator is built.
				if(!photoView.isDirty()) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					winnerAnimator = new WinnerAnimator(photoView, nameView, commentView, confettiView,
							(Deque<Comment>) getArguments().getSerializable("tickets"), giveaway.getId() + "");
				}
			}
		});

		return new AlertDialog.Builder(getContext())
				.setView(view)
				.setTitle(R.string.shuffling_tittle)
				.create();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paints the content white so that captured frames, drawn from this view, have an opaque
		// background behind the dialog's views.
		getDialog().getWindow().findViewById(android.R.id.content).setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * onShuffleFinished receives the elapsed shuffle time in milliseconds. getShareApi is passed
	 * to the uploader when sharing.
	 */
	public interface ShuffleListener {
		ApiClient getShareApi();
		void onShuffleFinished(Comment winner, long elapsedShuffleDuration);
	}
}
