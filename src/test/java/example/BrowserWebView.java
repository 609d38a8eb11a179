package example;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the browser inside WebView (Robolectric's WebView loads nothing). A loaded http URL
 * is fetched from the server with the CookieManager's cookies, its Set-Cookie headers are kept,
 * HTTP redirects are followed, and a URL of another scheme (the SDK's own {@code ngcore:},
 * {@code ralnevan-…:}) is handed to the view's WebViewClient through shouldOverrideUrlLoading;
 * onPageStarted/onPageFinished come around each page and onReceivedError on a network failure
 * (before onPageFinished), as a browser calls them: later, on the main thread.
 */
@Implements(WebView.class)
public class BrowserWebView extends ShadowWebView {

	@RealObject
	private WebView view;

	/** The body of the last page that finished loading in this view. */
	public String pageContent;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		// ShadowWebView's loadUrl(String) comes here too.
		super.loadUrl(url, headers);
		if (url != null && url.startsWith("http")) {
			new Handler(Looper.getMainLooper()).post(() -> navigate(url, 0));
		}
	}

	private void navigate(String url, int redirects) {
		WebViewClient client = getWebViewClient();
		if (client == null) {
			client = new WebViewClient();
		}
		if (!url.startsWith("http")) {
			if (!client.shouldOverrideUrlLoading(view, url)) {
				client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported scheme", url);
			}
			return;
		}
		if (redirects > 0 && client.shouldOverrideUrlLoading(view, url)) {
			return;
		}
		client.onPageStarted(view, url, null);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("User-Agent", getSettings().getUserAgentString());
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			int status = c.getResponseCode();
			// Header names come as the server wrote them (the local server's as "Set-cookie").
			List<String> setCookies = null;
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
					setCookies = h.getValue();
				}
			}
			if (setCookies != null) {
				for (String s : setCookies) {
					CookieManager.getInstance().setCookie(url, s);
				}
			}
			String location = c.getHeaderField("Location");
			if (status / 100 == 3 && location != null) {
				c.disconnect();
				String next = location.contains(":") ? location : new URL(new URL(url), location).toString();
				navigate(next, redirects + 1);
				return;
			}
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			pageContent = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			c.disconnect();
		} catch (UnknownHostException e) {
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
		} catch (IOException e) {
			client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
		client.onPageFinished(view, url);
	}
}
