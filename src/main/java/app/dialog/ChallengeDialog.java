/*
 * Shows the verification step of a login challenge, either as a prompt that sends the user to add
 * a phone number (SUBMIT_PHONE) or as a numeric code field with confirm and change-number or
 * approved buttons. Setup data comes from the argument bundle built by newInstance, and
 * onCreateDialog reads it back. Confirming hands the code to SubmitClickListener, which starts or
 * continues the challenge on a background thread, posts the outcome to the main thread and reports
 * it to a ChallengeListener. The static instance lets a message receiver call fillCode to extract
 * a six-digit code and press confirm automatically.
 */
package app.dialog;

import static com.ralnovik.instagramapi.services.exception.InstagramChallengeException.ChallengeType.SUBMIT_PHONE;
import static com.ralnovik.instagramapi.services.exception.InstagramChallengeException.ChallengeType.TWO_FA;
import static com.ralnovik.instagramapi.services.exception.InstagramChallengeException.ChallengeType.VERIFY_IDENTITY;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralnovik.instagramapi.services.exception.InstagramChallengeException;
import com.ralnovik.instagramapi.services.exception.InstagramIPBlockException;
import com.ralnovik.instagramapi.services.exception.InstagramIdentityVerificationException;
import com.ralnovik.instagramapi.services.exception.InstagramInvalidUsernameException;
import com.ralnovik.instagramapi.services.exception.InstagramSentryBlockException;
import com.ralnovik.instagramapi.services.exception.InstagramTooManyRequestsException;
import com.ralnovik.instagramapi.services.exception.InstagramWrongChallengeException;
import com.ralnovik.instagramapi.services.exception.InstagramWrongPasswordException;
import com.ralnovik.instagramapi.services.exception.WeirdFacebookLoginException;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.app.App;
import app.api.request.ApiClient;
import app.login.InstagramLoginTask;
import app.media.DeviceIntegrity;
import app.util.Background;
import app.validation.Validators;
import com.ralnovik.lottogram.domain.AccountSession;
import com.ralnovik.lottogram.exceptions.NoSuitableChallengeException;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChallengeDialog extends AppCompatDialogFragment implements CodeFiller {
	private EditText codeInput;
	/**
	 * Points at the most recently constructed dialog, which is where fillCode calls from outside
	 * are routed; onDestroy clears it only while it still points at this dialog.
	 */
	private static CodeFiller instance;
	private WebView webView;
	private String challengeId;
	private ChallengeListener listener;
	/**
	 * Sent to the challenge calls as a string; for TWO_FA the value 1 means SMS and any other
	 * value means an authenticator app, and values above -1 allow the new session after a wrong
	 * code.
	 */
	private int option;
	private InstagramChallengeException.ChallengeType challengeType;

	private ApiClient.AuthPrint authPrint;
	/**
	 * Set by compareAndSet in onClick and reset at the end of submitCode, so only one submission
	 * runs at a time.
	 */
	private final AtomicBoolean submitting = new AtomicBoolean(false);

	/**
	 * Re-resolved on each call: the host context wins if it implements the interface, otherwise
	 * the serializable listener from the arguments is used; if neither exists, the previously
	 * cached field is returned.
	 */
	private ChallengeListener getListener() {
		if (getContext() instanceof ChallengeListener) {
			listener = (ChallengeListener) getContext();
		} else if (getArguments() != null && getArguments().getSerializable(LISTENER) != null) {
			listener = (ChallengeListener) getArguments().getSerializable(LISTENER);
		}
		return listener;
	}

	/**
	 * Returns a six-digit code, or null when nothing usable is found, when the text is null, or
	 * when the challenge type is neither VERIFY_IDENTITY nor TWO_FA.
	 */
	private String extractCode(String body) {
		String code = null;
		if (challengeType == VERIFY_IDENTITY) {
			try {
				// Joins the second and third space-separated words: "Code 123 456 here" gives "123
				// 456", and removing the space gives "123456"; text with fewer than three spaces
				// makes substring throw, which is caught and leaves the code null.
				int firstSpace = body.indexOf(" ");
				String token = body.substring(firstSpace + 1, body.indexOf(" ", body.indexOf(" ", firstSpace + 1) + 1)).replace(" ", "");
				code = token;
				if (!Validators.isValid(token) || token.length() != 6)
					code = null;
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().log("invalid sms");
			}
		} else if (challengeType == TWO_FA) {
			try {
				// Keeps every digit in the text, so "Code: 123-456" gives "123456", while any
				// other digits in the message push the length past six and the result becomes
				// null.
				String token = body.replaceAll("[^0-9]", "");
				code = token;
				if (!Validators.isValid(token) || token.length() != 6)
					code = null;
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().log("invalid sms");
			}
		}
		return code;
	}

	public static CodeFiller getInstance() {
		return instance;
	}

	public ChallengeDialog() {
		instance = this;
	}

	private void onAddPhoneClicked(DialogInterface dialogInterface, int i) {
		FirebaseCrashlytics.getInstance().log("opened instagram to add phone number");
		// Opens the profile editing screen through a custom URI scheme so the user can add a phone
		// number there.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://editprofile")));
	}

	/**
	 * Enter triggers the positive button's listener, so the keyboard follows the same submission
	 * path as a tap.
	 */
	private boolean onCodeKey(View view, int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
			return true;
		}
		return false;
	}


	private void onChangeNumberClicked(DialogInterface dialogInterface, int i) {
		String language = Locale.getDefault().getLanguage();
		// Any language other than Portuguese falls back to the English help page.
		if (!language.equals("pt")) {
			language = "en";
		}
		loadHelpPage("https://app-help.example/sm/help/" + language + "/change_number/change_number-" + language + ".htm");
		Context context = getContext();
		new AlertDialog.Builder(context)
				.setPositiveButton(R.string.close, null)
				.setView(webView)
				.setTitle(R.string.changePhoneNumber).show();

		// Reports the challenge as ended with a null error and clears loading, because the neutral
		// button has already closed the code dialog.
		if (getListener() != null) {
			listener.setLoading(false);
			listener.onChallengeError(null);
		}
	}

	/**
	 * Only wired for TWO_FA; reports success with the original auth print and makes no server
	 * call.
	 */
	private void onApprovedClicked(DialogInterface dialog, int which) {
		listener.onChallengeSuccess(authPrint);
	}

	/**
	 * Replaces the positive button's handler after the dialog is shown, so pressing it no longer
	 * closes the dialog automatically; the dialog stays up while the code is checked.
	 */
	private void onDialogShown(DialogInterface dialogInterface) {
		Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new SubmitClickListener());
	}

	/**
	 * A view can have only one parent, so the WebView is detached from the previous help dialog
	 * before it is placed into a new one.
	 */
	private void loadHelpPage(String url) {
		if (webView.getParent() != null) {
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);
		}
		webView.loadUrl(url);
	}

	private static final String CHALLENGE_ID = "challengeid";
	private static final String LISTENER = "listener";
	private static final String OPTION = "option";
	private static final String TYPE = "type";
	private static final String CHALLENGE_OBS = "challengeObs";
	private static final String AUTH_PRINT = "authprint";

	/**
	 * authPrint must be non-null because toJson is called on it; a listener that is not
	 * Serializable is dropped, so the host context must then implement ChallengeListener or
	 * onAttach throws.
	 */
	public static ChallengeDialog newInstance(int option, String challengeId, String challengeObs, InstagramChallengeException.ChallengeType challengeType, ApiClient.AuthPrint authPrint, ChallengeListener listener) {
		ChallengeDialog dialog = new ChallengeDialog();
		Bundle args = new Bundle();
		args.putInt(OPTION, option);
		args.putString(AUTH_PRINT, authPrint.toJson());
		args.putSerializable(TYPE, challengeType);
		args.putString(CHALLENGE_OBS, challengeObs);
		args.putString(CHALLENGE_ID, challengeId);
		if (listener instanceof Serializable) {
			args.putSerializable(LISTENER, (Serializable) listener);
		}
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Returns true whenever a code was extracted, even if the code field does not exist, as in the
	 * SUBMIT_PHONE dialog; performClick runs SubmitClickListener when the AlertDialog is present.
	 */
	@Override
	public boolean fillCode(String smsMessage) {
		String code = extractCode(smsMessage);
		if (codeInput != null && code != null) {
			FirebaseCrashlytics.getInstance().log("automatic filling verify dialog code");
			codeInput.setText(code);
			if (getDialog() instanceof AlertDialog) {
				((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
		return code != null;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Fails fast because every later path reports through the listener.
		if (getListener() == null) {
			FirebaseCrashlytics.getInstance().recordException(new RuntimeException("listener == null"));
			throw new RuntimeException("listener == null");
		}
		listener.setLoading(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Rebuilds the auth print from its JSON form together with current device info, so nothing
		// has to survive in saved state.
		authPrint = AccountSession.fromJson(getArguments().getString(AUTH_PRINT), DeviceIntegrity.getDeviceInfo(getActivity()));
		challengeId = getArguments().getString(CHALLENGE_ID);
		option = getArguments().getInt(OPTION);
		challengeType = (InstagramChallengeException.ChallengeType) getArguments().getSerializable(TYPE);
		String challengeObs = getArguments().getString(CHALLENGE_OBS);

		// Returns before codeInput and webView are created, so both stay null for this type.
		if (challengeType == SUBMIT_PHONE) {
			return new AlertDialog.Builder(getContext())
					.setCancelable(false)
					.setTitle(R.string.addPhoneToAccount)
					.setMessage(R.string.addPhoneToAccountMessage)
					.setPositiveButton(R.string.ok, this::onAddPhoneClicked)
					.create();
		}

		codeInput = new EditText(getContext());
		codeInput.setId(R.id.challengeInput);
		codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		codeInput.setOnKeyListener(this::onCodeKey);
		codeInput.setHint(R.string.code);

		webView = new WebView(getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			webView.getSettings().setSafeBrowsingEnabled(false);
		}

		String destination = "";
		String extra = "";
		// Expects the observation text in the form "destination:extra"; for other types both
		// values stay empty in the message.
		if (challengeType == VERIFY_IDENTITY && challengeObs != null) {
			String[] obs = challengeObs.split(":");
			destination = obs[0];
			extra = obs[1];
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.confirmLogin)
				.setView(codeInput)
				.setCancelable(false)
				.setMessage(getActivity().getString(R.string.confirmLoginMessage, destination, extra))
				.setNeutralButton(R.string.changePhoneNumber, this::onChangeNumberClicked)
				.setPositiveButton(R.string.confirm, (dialog, which) -> {
				});
		// Replaces the message and swaps the change-number button for the approved button.
		if (challengeType == TWO_FA) {
			builder.setMessage(getString(R.string.twoFA_dialog_message, option == 1 ? "SMS" : getString(R.string.auth_app)));
			builder.setNeutralButton(R.string.approved, this::onApprovedClicked);
		}
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(this::onDialogShown);
		return dialog;
	}

	@Override
	public void onDestroy() {
		// Clears the static reference so messages are not routed to a destroyed dialog, unless a
		// newer dialog has taken it.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Keeps one session across clicks: the first submission starts the challenge, and later ones
	 * continue on the same client.
	 */
	private class SubmitClickListener implements View.OnClickListener {
		private ApiClient session;

		private void notifySuccess(ChallengeListener listener) {
			listener.onChallengeSuccess(session.getAuth());
			// Dismissing after the fragment state is saved would throw, so in that case the dialog
			// is left open.
			if (isAdded() && !getParentFragmentManager().isStateSaved()) {
				dismiss();
			}
		}

		/**
		 * Takes an array because the exception to report may be replaced after the lambda that
		 * captures it is created.
		 */
		private void notifyFailure(ChallengeListener listener, Exception[] ex) {
			if (isAdded() && !getParentFragmentManager().isStateSaved()) {
				dismiss();
			}
			listener.onChallengeError(ex[0]);
		}

		private void notifyClosed(ChallengeListener listener) {
			if (isAdded() && !getParentFragmentManager().isStateSaved()) {
				dismiss();
			}
			listener.onChallengeError(new RuntimeException("action close"));
		}

		/**
		 * Re-shows the dialog that onClick hid and warns about the invalid code; the session is
		 * kept, so the next attempt continues it.
		 */
		private void notifyWrongCode(ChallengeListener listener) {
			if (getDialog() != null)
				getDialog().show();
			listener.setLoading(false);

			if (getContext() != null)
				new AlertDialog.Builder(getContext())
						.setPositiveButton(R.string.ok, null)
						.setTitle(R.string.invalid_code)
						.setMessage(R.string.wrongCaptchaMessage)
						.show();
		}

		private void notifyException(ChallengeListener listener, Exception e) {
			if (isAdded() && !getParentFragmentManager().isStateSaved()) {
				ChallengeDialog.this.dismiss();
			}
			listener.onChallengeError(e);
		}

		/**
		 * Runs on a background thread; each branch picks a main-thread callback, and the flag
		 * resets only after that callback is posted.
		 */
		private void submitCode(String code, ChallengeListener listener) {
			Runnable onPostExecute;
			try {
				if (session == null) {
					session = ApiClient.startChallenge(authPrint, challengeType, challengeId, code, "" + option);
				} else {
					session.continueChallenge(challengeType, challengeId, code, "" + option);
				}
				onPostExecute = () -> notifySuccess(listener);

			} catch (InstagramChallengeException e) {
				Exception[] ex = new Exception[]{e};
				FirebaseCrashlytics.getInstance().log("secondary challegente a after solve challenge. old: " + challengeType + " new: " + e.getChallengeType());
				// Getting the same challenge type back right after solving it is treated as a
				// loop, and the dialog closes instead of asking again.
				if (challengeType == e.getChallengeType()) {
					App.reportException(new RuntimeException("infinite challenge loop type: " + challengeType + " challenge id: " + challengeId));
					onPostExecute = () -> notifyClosed(listener);
				} else {
					// If the verification challenge cannot be handled, that
					// NoSuitableChallengeException replaces the exception reported to the
					// listener.
					if (e instanceof InstagramIdentityVerificationException) {
						try {
							InstagramLoginTask.handleVerificationChallenge((InstagramIdentityVerificationException) e);
						} catch (NoSuitableChallengeException exc) {
							ex[0] = exc;
						}
					}
					onPostExecute = () -> notifyFailure(listener, ex);
				}
			} catch (InstagramWrongChallengeException e) {
				// first wrong answer: open a new session and resolve its verification step
				if (option > -1 && session == null) {
					try {
						session = ApiClient.withRetryPolicy(InstagramLoginTask.createRetryPolicy(authPrint), null);
					} catch (InstagramIdentityVerificationException ie) {
						session = ie.getApiClient();
						session.resolveVerification(ie.getVerificationData(), option);
					} catch (InstagramChallengeException | InstagramSentryBlockException | WeirdFacebookLoginException | InstagramWrongPasswordException | InstagramInvalidUsernameException e1) {
						FirebaseCrashlytics.getInstance().log("not expected exception during validation dialog");
						FirebaseCrashlytics.getInstance().recordException(e1);
					} catch (InstagramTooManyRequestsException e1) {
						FirebaseCrashlytics.getInstance().recordException(e1);
					} catch (InstagramIPBlockException e1) {
						e1.printStackTrace();
					}
				}
				onPostExecute = () -> notifyWrongCode(listener);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().log("type: " + challengeType + " challenge id: " + challengeId);
				FirebaseCrashlytics.getInstance().recordException(e);
				onPostExecute = () -> notifyException(listener, e);
			}
			new Handler(Looper.getMainLooper()).post(onPostExecute);
			// Reset after posting, so a wrong-code retry may submit again.
			submitting.set(false);
		}

		@Override
		public void onClick(View v) {
			ChallengeListener listener = getListener();
			if (listener == null) {
				App.reportException(new NullPointerException("listener shouldnt be null, ending execution to avoid errors but client will be logged off"));

				if (isAdded() && !getParentFragmentManager().isStateSaved()) {
					ChallengeDialog.this.dismiss();
				}
				return;
			}
			// Turns loading on before any other check, including for an empty code.
			listener.setLoading(true);
			String code = codeInput.getText().toString();
			// Blank input is ignored, and the atomic flag stops a second submission, such as an
			// auto-fill and a tap, while one is running.
			if (!code.trim().equals("") && submitting.compareAndSet(false, true)) {
				Dialog dialog = getDialog();
				// Hidden rather than dismissed, so notifyWrongCode can show it again.
				if (dialog != null)
					dialog.hide();
				Background.execute(() -> submitCode(code, listener));
			}
		}
	}


	/**
	 * Implemented by the host, or passed serialized in the arguments, and always called on the
	 * main thread after a submission.
	 */
	public interface ChallengeListener {
		void onChallengeError(@Nullable Exception e);

		void setLoading(boolean isLoading);

		void onChallengeSuccess(ApiClient.AuthPrint authPrint);
	}


}
