/*
 * Steers an embedded WebView through a login flow by reacting to each finished page load.
 * onPageFinished matches the loaded URL against known login, challenge and Facebook login pages,
 * then injects javascript: URLs that hide page elements or press a button. It calls the Callback
 * when the login form is ready and when a post-login page appears. lastUrl keeps the previous URL
 * so some pages are only prepared on their first load, and the finished flag turns every later
 * load into a no-op once finish has run.
 */
package app.login.webview;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnovik.lottogram.app.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstagramWebViewClient extends WebViewClient {

    /**
     * Receives the two milestones of the flow; both are called from onPageFinished, on the thread
     * the WebView delivers page events on.
     */
    public interface Callback {
        void onLoginFormPrepared();
        void onFinished();
    }

    private final Callback callback;
    /**
     * Set once by finish and never cleared, so after the first post-login page every later load is
     * ignored.
     */
    private boolean finished;
    /**
     * URL of the previous finished load, null until the first page finishes; used to skip
     * re-preparing a page loaded twice in a row.
     */
    private String lastUrl;

    public InstagramWebViewClient(Callback callback) {
        this.callback = callback;
    }


    /**
     * Reports onFinished and stops all further handling.
     */
    private void finish() {
        callback.onFinished();
        finished = true;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        if(finished)
            return;

        // The script is injected only when this URL differs from the previous load, so loading the
        // same page again does not queue a second script.
        if (url.equals("https://www.instagram.com/accounts/login/") && !url.equals(lastUrl)) {
            // The script waits 1000 ms for the page to render, then hides each listed element;
            // selectors with no match are skipped by the if (e) check.
            String js = "javascript:" +
                    "setTimeout(function() {\n" +
                    "let queries = [\n" +
                    "\"#react-root > section > div.MFkQJ.ABLKx.VhasA._1-msl\", \n" +
                    "\"#react-root > section > footer\", \n" +
                    "\"#react-root > section > main > nav\", \n" +
                    "\"#react-root > section > main > div > article > div > div:nth-child(1) > h1\",\n" +
                    "\"#react-root > section > main > div > article > div > div.APQi1\",\n" +
                    "\"#react-root > section > main > div.tHaIX\",\n" +
                    "\"#react-root > section > main > article > div > div > h1\", \n" +
                    "\"#react-root > section > main > article > div > div > div > form > div.Igw0E.IwRSH.eGOV_._4EzTm.FBi-h\", \n" +
                    "\"#react-root > section > main > div > article > div > div:nth-child(2)\",\n" +
                    "\"#react-root > section > main > article > div > div > div > form > div:nth-child(8)\",\n" +
                    "\"#react-root > section > main > article > div > div > div > form > div.Igw0E.rBNOH.eGOV_._4EzTm.aGBdT\",\n" +
                    "\"#react-root > section > main > div > article > div > div:nth-child(1) > div > form > div.Igw0E.IwRSH.eGOV_._4EzTm.FBi-h\"];\n" +
                    "for (const query of queries) {\n" +
                    "let e = document.querySelector(query);\n" +
                    "if (e)\n" +
                    "e.style.display = 'none';\n" +
                    "}\n" +
                    "},1000)";

            view.loadUrl(js);
            // Called right after the script is queued, so the listener hears of the form before
            // the 1000 ms delay has run and the elements are hidden.
            callback.onLoginFormPrepared();
        } else if (url.equals("https://www.instagram.com/challenge/?next=/")) {
            // This exact challenge URL is tested before the broader /challenge/ branch below, so
            // it gets the button click instead of the restyling script.
            String js = "javascript:" +
                    "(function(){" +
                    "document.querySelector(\"#react-root > section > div > div > div.GA2q- > form > div:nth-child(2) > span > button\").click();" +
                    "})()";

            // The view is hidden before the click, and nothing in this class makes it visible
            // again.
            view.setVisibility(View.INVISIBLE);
            view.loadUrl(js);
        } else if ((url.startsWith("https://m.facebook.com/login.php") || url.startsWith("https://www.facebook.com/login.php")) && !lastUrl.equals(url)) {
            // Facebook login page loaded for the first time: hide its page chrome
            String js = "javascript:" +
                    "(function(){\n" +
                    "let queries = [ \n" +
                    "\"#u_0_0 > div._4-4l > div > div:nth-child(4)\",\n" +
                    "\"#root > div._55wr._5ui2\",\n" +
                    "\"#header\",\n" +
                    " \"#pagelet_bluebar\",\n" +
                    "\"#globalContainer > div:nth-child(2)\"\n" +
                    " ];\n" +
                    " for (const query of queries) {\n" +
                    "\tlet e = document.querySelector(query);\n" +
                    "\tif (e)\n" +
                    "\t\te.style.display = 'none';\n" +
                    "}" +
                    "})()";
            view.loadUrl(js);
        } else if (url.contains("/challenge/")) {
            // Any other challenge URL is restyled on every load, with no lastUrl check: the listed
            // elements are hidden, the padding and margin of two containers are zeroed, and the
            // body gets a 15px top padding.
            String js = "javascript:" +
                    "(function(){\n" +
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
                    "\n" +
                    "let e = document.querySelector(\"#react-root > section > div > div > div.ZpgjG._1I5YO\");\n" +
                    "if(e){\n" +
                    "\te.style.padding = 0;\n" +
                    "\te.style.margin = 0;\n" +
                    "}\n" +
                    "e = document.querySelector(\"#react-root > section > div\");\n" +
                    "if(e){\n" +
                    "\te.style.padding = 0;\n" +
                    "\te.style.margin = 0;\n" +
                    "}"+
                    "document.querySelector(\"body\").style.paddingTop='15px';" +
                    "})()";
            view.loadUrl(js);
        } else if (url.contains("/accounts/onetap/")) {
            // Either of these URLs ends the flow. For example, a load of the home page calls
            // finish, and onPageFinished returns at once from then on.
            finish();
        } else if(url.equals("https://www.instagram.com/")){
            finish();
        }

        // Recorded for every handled load, including the one that triggered finish.
        lastUrl = url;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("source://")) {
            try {
                String html = URLDecoder.decode(url, "UTF-8").substring(9);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this catch only
                // satisfies the checked exception.
                App.reportException(e);
            }
            return true;
        } else
            return false;
    }
}
