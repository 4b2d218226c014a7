/*
 * Shows a challenge web page inside a non-cancelable dialog after seeding the cookie store with
 * the given cookies. A WebViewClient reacts to finished page loads: on one fixed URL it runs a
 * script that clicks a button, on the target URL it hides page elements, and once the home page or
 * a one-tap path loads it reads the cookies back. Those cookies go to the host, which must
 * implement WebChallengeListener, and the dialog then dismisses itself. A second button replaces
 * the challenge page with a help page.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.ralnovik.lottogram.R;

import app.api.request.ApiClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class WebChallengeDialog extends androidx.fragment.app.DialogFragment {
	private WebView webView;
	private String challengeUrl;
	private WebChallengeListener listener;

	/**
	 * Closes without notifying the listener.
	 */
	private void onCloseClicked(View view) {
		if (getDialog() != null)
			getDialog().dismiss();
	}

	/**
	 * Replaces the challenge page in the same WebView, using Portuguese or else English.
	 */
	private void onChangeNumberClicked(View view) {
		String language = Locale.getDefault().getLanguage();
		if (!language.equals("pt")) {
			language = "en";
		}
		webView.loadUrl("https://app-help.example/sm/help/" + language + "/change_number/change_number-" + language + ".htm");
		listener.setLoading(false);
	}

	public static WebChallengeDialog newInstance(String challengeUrl, Collection<String> cookies) {
		Bundle args = new Bundle();
		args.putString("challengeUrl", challengeUrl);
		// Copied into an ArrayList because the bundle stores only that type.
		args.putStringArrayList("cookies", new ArrayList<>(cookies));
		WebChallengeDialog dialog = new WebChallengeDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the dialog window exists and stretches it to full width.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		setCancelable(false);
		challengeUrl = getArguments().getString("challengeUrl");
		// Cookies are set during attach, before onViewCreated loads the URL, so the first request
		// carries them.
		for (String cookie : getArguments().getStringArrayList("cookies")) {
			CookieManager.getInstance().setCookie("https://www.instagram.com/", cookie);
		}
		// Checked after the cookies are written, so a wrong host still gets them stored before the
		// exception.
		if (!(context instanceof WebChallengeListener)) {
			throw new RuntimeException("WebChallengeDialog attached to a non WebChallengeListener context");
		}
		listener = (WebChallengeListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// Borrows a tutorial layout; it must contain webview, closeButton and watchAgainButton.
		return inflater.inflate(R.layout.dialog_youtube_tutorial, container);
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		webView = view.findViewById(R.id.webview);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// JavaScript must stay on for the scripts that the client injects; the other storage and
		// window features are turned off.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setAllowContentAccess(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDatabaseEnabled(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			webView.getSettings().setSafeBrowsingEnabled(false);
		}
		// Forwards errors and loading state to the host; cookies first dismiss this dialog, and
		// success calls are ignored.
		webView.setWebViewClient(new ChallengeWebViewClient(challengeUrl, new WebChallengeListener() {
			@Override
			public void onChallengeError(Exception e) {
				listener.onChallengeError(e);
			}

			@Override
			public void onCookies(String cookies) {
				dismiss();
				listener.onCookies(cookies);
			}

			@Override
			public void setLoading(boolean isLoading) {
				listener.setLoading(isLoading);
			}

			@Override
			public void onChallengeSuccess(ApiClient.AuthPrint authPrint) {

			}
		}));

		view.findViewById(R.id.closeButton).setOnClickListener(this::onCloseClicked);
		AppCompatButton changeNumberButton = view.findViewById(R.id.watchAgainButton);
		changeNumberButton.setText(R.string.changePhoneNumber);
		changeNumberButton.setOnClickListener(this::onChangeNumberClicked);

		webView.loadUrl(challengeUrl);
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The height is half the screen but never below 550 px: 1920 gives 960, while 1000 gives
		// 550.
		webView.getLayoutParams().height = Math.max(550, (int) (dm.heightPixels / 2f));
		webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		webView.requestLayout();
	}

	private static final class ChallengeWebViewClient extends WebViewClient {
		private final String targetUrl;
		private final WebChallengeListener listener;
		/**
		 * Once cookies are delivered, every later page load is ignored, so the host gets them
		 * once.
		 */
		private boolean finished;

		private void notifyFinished() {
			finished = true;
			// Reads all cookies for the site domain as one header-style string.
			String cookies = CookieManager.getInstance().getCookie("https://www.instagram.com/");
			listener.onCookies(cookies);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (finished)
				return;
			// Only these three URL cases are acted on; other pages load untouched.
			if (url.equals("https://www.instagram.com/challenge/?next=/")) {
				view.loadUrl("javascript:(function(){document.querySelector(\"#react-root > section > div > div > div.GA2q- > form > div:nth-child(2) > span > button\").click();})()");
			} else if (url.equals(targetUrl)) {
				view.loadUrl("javascript:(function(){\n" +
						"let queries = [ \n" +
						" \"#react-root > section > div > div > header\",\n" +
						"\"#react-root > section > div > div > div.GNbi9\",\n" +
						"\"#react-root > section > div > div > div.erQwt\",\n" +
						" \"#react-root > section > div > div > div.erQwt\",\n" +
						" \"#react-root > section > div > div > header > div.Uf2Mx > div\",\n" +
						"\"#react-root > section > div > div > div.ZpgjG._1I5YO\"\n" +
						" ];\n" +
						" for (const query of queries) {\n" +
						"\tlet e = document.querySelector(query);\n" +
						"\tif (e)\n" +
						"\t\te.style.display = 'none';\n" +
						"}\n" +
						"})()");
			} else if (url.contains("/accounts/onetap/") || url.equals("https://www.instagram.com/")) {
				notifyFinished();
			}
			super.onPageFinished(view, url);
		}

		private ChallengeWebViewClient(String targetUrl, WebChallengeListener listener) {
			this.targetUrl = targetUrl;
			this.listener = listener;
		}
	}

	public interface WebChallengeListener extends ChallengeDialog.ChallengeListener {
		void onCookies(String cookies);
	}
}
