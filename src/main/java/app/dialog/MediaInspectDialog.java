/*
 * Shows a dialog for one post: its first image candidate, its like and comment counts, a promote
 * button and a draw button. newInstance packs the post, account emails, username and a url into
 * the arguments, and onCreateDialog unpacks them, loads the image with Picasso after the first
 * layout pass and wires both buttons. Promote shows a check-your-email notice and sends promotion
 * mails, while draw starts DrawActivity with the post. A first-run flag in the default shared
 * preferences, key "pfi", makes the image listener start a four-step tutorial, and finishing that
 * tutorial clears the flag.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.preference.PreferenceManager;

import app.api.model.Media;
import app.api.model.MediaSet;
import app.media.DeviceIntegrity;
import app.tutorial.TutorialListener;
import app.tutorial.TutorialOptions;
import app.tutorial.TutorialSequence;
import app.tutorial.TutorialTarget;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.activity.DrawActivity;

import java.util.ArrayList;

public class MediaInspectDialog extends AppCompatDialogFragment {

	private Media media;


	/**
	 * Disables the promote button before checking anything, so even with no context or an empty
	 * email list it stays disabled for the rest of this dialog. The notice names only the first
	 * address, while the whole list goes to sendPromotionMails.
	 */
	private void showPromoteConfirmation(View dialogView, ArrayList<String> emails, String username, String url, View promoteView) {
		dialogView.findViewById(R.id.promoteButton).setEnabled(false);
		if(getContext() != null && !emails.isEmpty()) {
			String mail = emails.get(0);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.check_your_email);
			builder.setMessage(getString(R.string.check_your_email_message, mail));
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
			DeviceIntegrity.sendPromotionMails(emails, username, url);
		}
	}

	private void openDraw(View drawView) {
		Intent drawActivityIntent = new Intent(getActivity(), DrawActivity.class);
		// The extra carries the post after onCreateDialog's image fallback, so DrawActivity
		// receives image versions even for a carousel post.
		drawActivityIntent.putExtra("media", media);
		startActivity(drawActivityIntent);
	}

	/**
	 * The key names must match onCreateDialog, which reads "name" back as url.
	 */
	public static MediaInspectDialog newInstance(Media media, String username, String name , ArrayList<String> emails) {
		Bundle b = new Bundle();
		b.putSerializable("media", media);
		b.putStringArrayList("emails", emails);
		b.putString("username", username);
		b.putString("name", name);
		MediaInspectDialog dialog = new MediaInspectDialog();
		dialog.setArguments(b);
		return dialog;
	}

	private void showTutorial() {
		TutorialOptions tutorialOptions = new TutorialOptions();
		tutorialOptions.setDelay(100L);
		tutorialOptions.setFadeDuration(500L);
		tutorialOptions.setMaskColor(getResources().getColor(R.color.tut_mask_main));
		tutorialOptions.setContentTextColor(getResources().getColor(R.color.tut_message));
		tutorialOptions.setDismissOnTouch(true);
		tutorialOptions.setRenderOverNavigationBar(false);
		tutorialOptions.setDismissTextColor(getResources().getColor(R.color.tut_message));
		tutorialOptions.setShapeAnimated(false);
		tutorialOptions.setShapePadding(10);
		tutorialOptions.setShape(TutorialOptions.Shape.RECTANGLE);

		// Targets are shown in the order they are added: likes, comments, promote, then draw. The
		// sequence is given the dialog's window, where all four target views live.
		TutorialSequence sequence = new TutorialSequence(getActivity());
		sequence.setOptions(tutorialOptions);
		sequence.setWindow(getDialog().getWindow());
		sequence.addTarget(getDialog().findViewById(R.id.txLikes), getString(R.string.tut_media_likesCount), getString(R.string.tut_media_likesCountMessage));
		sequence.addTarget(getDialog().findViewById(R.id.txComments), getString(R.string.tut_media_commentsCount), getString(R.string.tut_media_commentsCountMessage));
		sequence.addTarget(getDialog().findViewById(R.id.promoteButton), getString(R.string.tut_media_promote), getString(R.string.tut_media_promoteMessage));
		sequence.addTarget(getDialog().findViewById(R.id.drawButton), getString(R.string.tut_media_raffle), getString(R.string.tut_media_raffleMessage));
		sequence.setListener(new TutorialListener(){

			// Writing false under "pfi" turns off the check in onCreateDialog, which reads the key
			// with a default of true, so a fresh install shows the tutorial.
			@Override
			public void onFinish(TutorialSequence sequence) {
				// the tutorial is shown only once
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("pfi", false).apply() ;
			}

			@Override
			public void onTargetClick(TutorialTarget target, int id) {

			}

			@Override
			public void onTargetDismiss(TutorialTarget target, int id) {

			}

			@Override
			public void onStart(TutorialSequence sequence) {

			}

		});
		sequence.start();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getContext());
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.media_inspect_layout, null);

		dialog.setContentView(dialogView);
		dialog.setCancelable(true);

		// The screen size caps the image, and the cast below requires the dialog's context to be
		// an Activity.
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		ImageView imageView = dialogView.findViewById(R.id.imageView);

		ArrayList<String> emails = getArguments().getStringArrayList("emails");
		String username = getArguments().getString("username");
		String url = getArguments().getString("name");


		media = (Media) getArguments().getSerializable("media");
		// Falls back to the first carousel item's images, so getCarouselMedia() must not be empty
		// when a post has no images of its own.
		if(media.getImageVersions() == null) {
			media.setImageVersions(media.getCarouselMedia().get(0).getImageVersions());
		}

		// Takes the first candidate, so the list must hold at least one. Both caps are fixed here,
		// before the listener runs; for a 1350 px tall image on a 1920 px tall screen, maxHeight
		// is min(1350, 1344.0) = 1344.
		final MediaSet.Image image = media.getImageVersions().getCandidates().get(0);
		final int maxWidth = (int) Math.min(imageView.getWidth(), displayMetrics.widthPixels * 0.8);
		final int maxHeight = (int) Math.min(image.getHeight(), displayMetrics.heightPixels * 0.7);

		// Loads the image once, then unregisters itself so later layout passes don't reload it.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				RequestCreator requestCreator = Picasso.get().load(image.getUrl());
				requestCreator.resize(maxWidth, maxHeight);
				requestCreator.into(imageView);
				imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// on first use, start the tutorial once the image has been drawn
				if(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pfi", true)) {
					// The second listener fires on later passes and waits until the image view is
					// no longer dirty; it removes itself before starting the tutorial, so the
					// tutorial starts once per dialog.
					imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							if(!imageView.isDirty()) {
								imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								showTutorial();
							}
						}
					});
				}

			}
		});

		// setting likes and comments count
		((TextView) dialogView.findViewById(R.id.txLikes)).setText(media.getLikeCount() + "");
		((TextView) dialogView.findViewById(R.id.txComments)).setText(media.getCommentCount() + "");

		// Both lambdas capture the argument values read above, so clicks use exactly what was
		// passed to newInstance.
		dialogView.findViewById(R.id.promoteButton).setOnClickListener(boostView -> showPromoteConfirmation(dialogView, emails, username, url, boostView));

		dialogView.findViewById(R.id.drawButton).setOnClickListener(drawView -> openDraw(drawView));

		return dialog;
	}


	@Override
	public void onStart() {
		// Widens the window to the full screen width before the base class shows it; the height
		// follows the content.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		super.onStart();
	}
}
