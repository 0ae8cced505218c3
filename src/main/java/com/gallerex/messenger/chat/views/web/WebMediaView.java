/*
 * Shows a web page inside the media pager and turns the current page into a chat message.
 * WebMediaView is the pager-facing wrapper: getFragment lazily builds one InviWebFragment, passes
 * the URL, media type and header flags through its arguments, and registers itself as the
 * fragment's WebViewCallback. The fragment owns the WebView, the sliding URL header with its back
 * and forward buttons, and a progress bar; its WebViewClient and WebChromeClient report page
 * start, progress and finish back through that callback. On progress and on finish the wrapper
 * looks up the page's registrable domain in CustomInjections and injects that domain's CSS, and on
 * finish also its JS. The first load can be parked while ChatInputState is busy and started by a
 * media-viewer-opened broadcast, and a long press sends the current URL as a text message.
 */
package com.gallerex.messenger.chat.views.web;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.net.InternetDomainName;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatInputState;
import com.gallerex.messenger.chat.WebViewCallback;
import com.gallerex.messenger.chat.views.base.BaseMediaView;
import com.gallerex.messenger.chat.views.base.MediaPageFragment;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.DisplayUtils;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.PhoneNormalizer;
import com.gallerex.messenger.utils.media.ContentType;
import com.gallerex.messenger.view.CoverPhotoTouchListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Most overrides forward to the single fragment made by getFragment, so onBackPressed, getWebView
 * and onHostResumed after a pause rely on it existing, while getMessage, pauseFragment and
 * setFullScreen accept a null fragment.
 */
public class WebMediaView extends BaseMediaView implements WebViewCallback {
    private static final String TAG = WebMediaView.class.getSimpleName();
    /**
     * Starts as the constructor URL and is replaced by each finished page's URL in onPageLoad; the
     * fragment's arguments keep only the value it had when getFragment first ran.
     */
    protected String url = null;
    protected boolean showMenuIcon;
    /**
     * Created once by getFragment and reused for the life of this object.
     */
    protected InviWebFragment webFragment;
    /**
     * Set only when pauseFragment paused an existing fragment, so onHostResumed resumes only after
     * a matching pause and never reaches a null fragment.
     */
    protected boolean paused;

    public WebMediaView(String url, boolean showMenuIcon) {
        this.url = url;
        this.showMenuIcon = showMenuIcon;
    }

    @Override
    public final Fragment getFragment() {
        // Builds the fragment on the first call only; later calls return the same instance, so the
        // arguments, including canTypeUrl and getMediaType as a subclass overrides them, are fixed
        // at that moment.
        if (webFragment == null) {
            webFragment = createFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putInt("type", getMediaType());
            bundle.putBoolean("showMenuIcon", showMenuIcon);
            bundle.putBoolean("canTypeUrl", canTypeUrl());
            webFragment.setArguments(bundle);
            webFragment.setWebViewInterface(this);
        }
        return webFragment;
    }

    /**
     * Factory hook for a fragment subclass; getFragment still fills in its arguments and callback.
     */
    protected InviWebFragment createFragment() {
        return new InviWebFragment();
    }

    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public final boolean isTransient() {
        return false;
    }

    /**
     * Read once into the fragment's arguments; when false the fragment hides its URL header and
     * toggle button, and animateMenu does nothing.
     */
    public boolean canTypeUrl() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isWebUrl() {
        // The blank check runs first so PhoneNormalizer.isWebUrl never sees a null or
        // whitespace-only URL.
        return StringUtils.isNotBlank(url) && PhoneNormalizer.isWebUrl(url);
    }

    @Override
    @Nullable
    public final MessageDescriptor getMessage() {
        // Null until getFragment has run; otherwise the fragment builds a new descriptor from its
        // current URL on each call.
        return webFragment == null ? null : webFragment.getMessage();
    }

    @Override
    public int getMediaType() {
        return 11;
    }

    @Override
    public final boolean onBackPressed() {
        // True only when the web history had an earlier page, which the fragment then loads.
        return webFragment.onBackPressed();
    }

    @Override
    public final View getWebView() {
        return webFragment.webView;
    }


    @Override
    public final void pauseFragment() {
        if (webFragment != null) {
            // Set before onPause so onHostResumed knows a resume is owed.
            paused = true;
            webFragment.onPause();
        }
    }

    @Override
    public final void setFullScreen(boolean fullScreen) {
        if (webFragment != null) {
            webFragment.setFullScreen(fullScreen);
        }
    }

    @Override
    public final void onClosed() {}

    @Override
    public void onHostResumed(ChatInputState chatInputState) {
        // A host resume without an earlier pauseFragment leaves the fragment alone.
        if (paused) {
            webFragment.onResume();
            paused = false;
        }
    }

    @Override
    public void onPageLoad(WebView view, String url) {
        // Keeps the wrapper's URL in step with navigation inside the page.
        this.url = url;
        // The null check covers the case where no ChatInputState instance exists.
        if (ChatInputState.getInstance() != null) {
            ChatInputState.getInstance().clearBusy();
        }
        // A finished load applies both the CSS and the JS rules.
        injectCustomRules(view, url, true);
    }

    @Override
    public final void onPageLoadProgress(WebView view, String url, int progress) {
        // From 20 percent on, each progress report re-runs the CSS part only (pageLoaded false),
        // so styles land while the page is still rendering; JS waits for onPageLoad.
        if (progress >= 20) {
            injectCustomRules(view, url, false);
        }
    }

    @Override
    public String getEventName() {
        return "72_MediaWebTapped";
    }

    /**
     * Loads all CSS rules as one javascript: URL, then each JS rule as its own javascript: URL
     * when allowJs is set. The script makes a single empty style element per document, kept in the
     * page-global customSheet, and inserts rules at indices 0, 1, 2 and on; for a two-rule set
     * that is insertRule(first, 0) then insertRule(second, 1), so the second follows the first.
     * When document.head is undefined no sheet is made and the insert block is skipped.
     */
    private static void injectRules(WebView view, CustomInjections.InjectionsSet rules, boolean allowJs) {

        if (rules.css != null) {
            // inject css
            StringBuilder sb = new StringBuilder("javascript:");
            // This creates an empty <style> element once and keeps its sheet
            sb.append("if (typeof(document.head) != 'undefined' && typeof(customSheet) == 'undefined') {");
            sb.append("var customSheet = (function() {var style = document.createElement(\"style\");");
            sb.append("style.appendChild(document.createTextNode(\"\"));");
            sb.append("document.head.appendChild(style);return style.sheet;})();}");
            // We insert the rules into that style
            sb.append("if (typeof(customSheet) != 'undefined') {");
            int currRule = 0;
            for (String rule : rules.css) {
                sb.append("customSheet.insertRule('").append(rule).append("', ").append(currRule++).append(");");
            }
            sb.append("}");
            view.loadUrl(sb.toString());
        }

        // Only onPageLoad passes true here, so scripts run only once a page has finished loading.
        if (allowJs) {
            if (rules.js != null) {
                for (String js : rules.js) {
                    view.loadUrl("javascript:" + js);
                }
            }
        }
    }

    /**
     * Inject custom CSS or JS on known pages. CSS is injected while the page loads and when it
     * has finished loading, JS only when it has finished loading.
     * @param view the web-view
     * @param url the url
     * @param pageLoaded whether the page has finished loading, which also allows the JS rules
     */
    private static boolean injectCustomRules(WebView view, String url, boolean pageLoaded) {

        // Every failure lands in the catch and gives false. This covers a URL that URI.create
        // rejects, a host InternetDomainName rejects, and a host with no domain under a public
        // suffix.
        try {
            URI uri = URI.create(url);

            // A URL without a host, such as about:blank, skips the lookup and falls through to
            // return false.
            if (uri.getHost() != null) {

                // The domain right under the host's public suffix, e.g. "example.com" for
                // "www.example.com".
                InternetDomainName baseDomain = InternetDomainName.from(uri.getHost()).topPrivateDomain();

                String baseHost = baseDomain.toString();
                if (baseHost == null || !CustomInjections.RULES_BY_HOST.containsKey(baseHost)) {
                    // no rules for this domain
                    return false;
                }

                Logger.debug(TAG, "Injecting custom rule(s) for " + baseHost);

                CustomInjections.InjectionsSet rules = CustomInjections.RULES_BY_HOST.get(baseHost);
                // pageLoaded decides whether the JS rules run besides the CSS.
                injectRules(view, rules, pageLoaded);
                return true;
            }

        } catch (Exception e) {
            String message = "An exception occurred while trying to inject custom CSS on " + url;
            // logging must never break the page
            try {
                Log.i("invi." + TAG, message, e);
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Per-domain page tweaks keyed by the registrable domain that injectCustomRules computes,
     * filled once in the static initializer.
     */
    static class CustomInjections {

        /**
         * Each CSS string must be one rule that insertRule accepts and must hold no single quote,
         * since injectRules splices it between single quotes.
         */
        static final Map<String, InjectionsSet> RULES_BY_HOST = new HashMap<>();

        static {
            // Rules use !important so they take precedence over the page's own non-important
            // declarations.
            RULES_BY_HOST.put("9gag.com", new InjectionsSet()
                    .css(".app-banner { display: none !important; }", ".download-overlay { display: none !important; }"));

            RULES_BY_HOST.put("buzzfeed.com", new InjectionsSet()
                    .css(".app_promo, .app_promo__banner { display: none !important; }", ".action-bar { display: none !important; }"));

            RULES_BY_HOST.put("reddit.com", new InjectionsSet()
                    .css(".jumbotron { display: none !important; }"));

            // The JS runs only on a finished load and focuses the element with id lst-ib only when
            // no element with id rso exists.
            RULES_BY_HOST.put("google.com", new InjectionsSet()
                    .css("#hplogoo { margin-top: 0px !important; padding-top: 30px !important; }")
                            .js("if (!document.getElementById('rso')) {var textBox = document.getElementById('lst-ib');if (textBox) {textBox.focus();}}"));
        }

        private CustomInjections() {
        }

        /**
         * Builder-style holder: css and js return this so a set is declared in one expression, and
         * a field left null skips that kind of injection.
         */
        static class InjectionsSet {
            String[] css;
            String[] js;

            public InjectionsSet() {
            }

            /**
             * Replaces rather than appends, so a second call keeps only the last list.
             */
            public InjectionsSet css(String... css) {
                this.css = css;
                return this;
            }

            public InjectionsSet js(String... js) {
                this.js = js;
                return this;
            }
        }
    }

    /**
     * Lifecycle order matters: onCreate reads the arguments and registers the broadcast receiver,
     * onCreateView builds the views and starts or parks the first load, onPause and onResume keep
     * mUrl and the WebView in step, and onDestroy tears the WebView down and unregisters the
     * receiver.
     */
    public static class InviWebFragment extends MediaPageFragment implements Animator.AnimatorListener,
            GestureDetector.OnGestureListener, View.OnClickListener, View.OnFocusChangeListener,
            OnWebViewScrollChangedListener {

        /**
         * Constants
         */
        static final String TAG = InviWebFragment.class.getSimpleName();
        /**
         * Vertical scroll steps larger than this many pixels hide a showing header; smaller steps
         * leave it.
         */
        private static final int MIN_SCROLL_DISTANCE = 25;
        private static final String HTTP_PREFIX = "http://";
        private static final String HTTPS_PREFIX = "https://";
        /**
         * Prefix for typed text that is not taken as a URL; the text is appended as typed.
         */
        private static final String GOOGLE_QUERY_URL = "https://www.google.com/search?q=";

        /**
         * Gesture Detector
         */
        private GestureDetectorCompat gestureDetector;

        /**
         * Fade-in fade=out animation properties
         */
        private int webHeaderAnimationTime;
        /**
         * True between onAnimationStart and onAnimationEnd; animateMenu ignores requests while it
         * is set.
         */
        private boolean isAnimating;

        /**
         * Header properties
         */
        private int webHeaderMenuIconSize;
        /**
         * Icon size plus margin is the width of one slot when updateHeaderButtons places the back
         * and forward buttons.
         */
        private int webHeaderMenuIconMargin;

        /**
         * Web view
         */
        protected ScrollableWebView webView;
        /**
         * Current page URL: from the arguments or a fallback in onCreate, updated on page start,
         * typed URLs and pause, cleared in onDestroy; getMessage and onResume read it.
         */
        String mUrl;
        /**
         * URL parked by onCreateView while chat input is busy; mediaViewOpenReceiver loads it and
         * clears it.
         */
        String mPendingUrl;
        protected boolean showMenuIcon;
        protected boolean canTypeUrl;
        /**
         * Last string a page handed to the bridge's keepString.
         */
        protected String jsString;
        /**
         * Media type from the arguments; getPreviewType maps it to a ContentType.
         */
        private int mType;

        /**
         * Views
         */
        protected ImageView toggleHeaderButton;
        protected EditText mUrlText;
        ProgressBar mProgressBar;
        protected ViewGroup mHeaderView;

        /**
         * Broadcast Receiver
         */
        private BroadcastReceiver mediaViewOpenReceiver;

        /**
         * Web Fragment variables
         */
        protected ImageView backButton;
        protected ImageView forwardButton;
        private WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // A new page slides the header out and refreshes the back and forward state.
                animateMenu(false);
                updateHeaderButtons();

                // show progress & update URL box
                mUrl = url;
                mUrlText.setText(url);
                // Keeps the whole URL selected while the box has focus, so typing replaces it.
                if (mUrlText.hasFocus())
                    mUrlText.selectAll();
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // The callback is unset when setWebViewInterface was never called.
                if (webViewInterface != null)
                    webViewInterface.onPageLoad(view, url);
                updateHeaderButtons();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Parsing as an intent URI lets intent: links and app schemes be handed off;
                    // plain http or https links parse too, with their data URI set.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);

                    // No data URI: the WebView loads the link itself.
                    if (intent.getData() == null) {
                        return false;
                    }

                    // Web links are loaded in this WebView and reported as handled.
                    if (intent.getData().getScheme().equalsIgnoreCase("http") || intent.getData().getScheme().equalsIgnoreCase("https")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        // market links return true with no activity started, so tapping them does
                        // nothing.
                        if (!intent.getData().getScheme().equalsIgnoreCase("market")) {
                            // a page may only reach apps through their browsable filters
                            intent.setComponent(null);
                            // Intent.setSelector exists from API 15, hence the version check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                            startActivity(intent);
                        }
                        return true;
                    }
                } catch (URISyntaxException ex) {
                    Logger.warning(TAG, "Bad URI " + url + ": " + ex.getMessage());
                    return false;
                } catch (ActivityNotFoundException ex) {
                    // no installed app opens this scheme: the link does nothing
                    return true;
                }
            }
        };
        private WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                mProgressBar.setProgress(progress);

                // At 100 percent the bar is reset and hidden until the next onPageStarted shows it
                // again.
                if (progress == 100) {
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.GONE);
                }

                // Passes mUrl, last set in onPageStarted, since onProgressChanged gets no URL.
                if (webViewInterface != null)
                    webViewInterface.onPageLoadProgress(view, mUrl, progress);
            }
        };
        WebViewCallback webViewInterface;
        /**
         * When canTypeUrl is false animateMenu returns early, so this stays true and
         * updateHeaderButtons keeps back and forward hidden.
         */
        private boolean isHeaderShowing = true;

        /*
        Fragment View listeners
         */

        @Override
        public void onAnimationStart(Animator animation) {
            this.isAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            this.isAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        /**
         * On fragment creation. Reads the URL, type and header options from the arguments.
         * @param savedInstanceState the bundle
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The arguments must be set, as getFragment does, or reading them fails.
            Bundle extra = this.getArguments();
            String url = extra.getString("url");
            if (url != null)
                this.mUrl = url;
            // Fallback when the arguments carry no URL.
            if (this.mUrl == null)
                this.mUrl = "https://www.google.com/#_Q5";
            this.mType = extra.getInt("type");
            this.showMenuIcon = extra.getBoolean("showMenuIcon");
            this.canTypeUrl = extra.getBoolean("canTypeUrl");
            this.gestureDetector = new GestureDetectorCompat(this.getActivity(), this);

            // loads the pending url once the media viewer has been opened
            this.mediaViewOpenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // webView is always assigned here, because mPendingUrl is only set in
                    // onCreateView after webView is.
                    if (StringUtils.isNotBlank(mPendingUrl)) {
                        webView.loadUrl(mPendingUrl);
                        mPendingUrl = null;
                    }
                }
            };
            // Registered with the activity here and unregistered in onDestroy; unregistering a
            // receiver that is not registered throws, so the two must stay paired.
            getActivity().registerReceiver(this.mediaViewOpenReceiver, new IntentFilter(IntentConsts.mediaViewerOpenedAction));
        }

        /**
         * On view creation. Inflates the web view and its header controls.
         * @param layoutInflater layoutInflater
         * @param viewGroup viewGroup
         * @param bundle bundle
         * @return the inflated view
         */
        @Override
        @SuppressLint("WrongViewCast")
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

            // inflate & get views
            View view = layoutInflater.inflate(R.layout.web_media_view, viewGroup, false);

            // assign dimensions
            this.webHeaderMenuIconSize = this.getResources().getDimensionPixelSize(R.dimen.header_icon_size);
            this.webHeaderMenuIconMargin = this.getResources().getDimensionPixelSize(R.dimen.web_header_icon_margin);
            this.webHeaderAnimationTime = this.getResources().getInteger(R.integer.web_header_animation_time);

            // web view & gestures
            this.webView = (ScrollableWebView) view.findViewById(R.id.web_view);
            this.webView.setOnWebViewScrollChangedListener(this);
            this.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Feeds the detector for long-press detection but returns false so the WebView
                    // still scrolls, zooms and follows links.
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
            // Page scripts reach the bridge as "jsBridge". Before API 17 every public method of
            // the bridge, and reflection through it, is open to any page, so it is added from 17 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                this.webView.addJavascriptInterface(new JsBridge(), "jsBridge");
            }
            this.mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

            // url, header & toggle button
            this.mUrlText = (EditText) view.findViewById(R.id.url_text_box);
            this.mUrlText.setOnFocusChangeListener(this);

            this.mHeaderView = (ViewGroup) view.findViewById(R.id.web_header);
            this.toggleHeaderButton = (ImageView) view.findViewById(R.id.toggle_header_button);
            this.toggleHeaderButton.setOnClickListener(this);
            // Without URL typing the header and its toggle stay gone, and animateMenu returns
            // early.
            if (!this.canTypeUrl) {
                this.mHeaderView.setVisibility(View.GONE);
                this.toggleHeaderButton.setVisibility(View.GONE);
            }

            this.backButton = (ImageView) view.findViewById(R.id.back_button);
            this.forwardButton = (ImageView) view.findViewById(R.id.forward_button);
            this.backButton.setOnClickListener(this);
            this.forwardButton.setOnClickListener(this);

            // add shadows when the user presses the image/imageview
            this.toggleHeaderButton.setOnTouchListener(new CoverPhotoTouchListener(this.backButton));
            this.backButton.setOnTouchListener(new CoverPhotoTouchListener(this.backButton));
            this.forwardButton.setOnTouchListener(new CoverPhotoTouchListener(this.forwardButton));

            // configure the web settings
            WebSettings webSettings = this.webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            // Page scripts cannot open new windows on their own.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDomStorageEnabled(true);

            // setDisplayZoomControls exists from API 11; pinch zoom stays on while the on-screen
            // zoom buttons are hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webSettings.setDisplayZoomControls(false);
            }

            this.webView.setWebViewClient(webViewClient);
            this.webView.setWebChromeClient(webChromeClient);

            // load the URL
            if (ChatInputState.isBusy()) {
                this.mPendingUrl = this.mUrl;
            } else {
                this.webView.loadUrl(this.mUrl);
            }


            // update the url
            this.mUrlText.setText(this.mUrl);
            this.mUrlText.setOnEditorActionListener(this::onUrlEditorAction);

            // Starts with the header slid out; no effect when canTypeUrl is false.
            this.animateMenu(false);
            return view;
        }

        /**
         * User pressed "Go"
         */
        final boolean onUrlEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // Acts only on the Go action with non-empty text; the method returns true either way,
            // so every editor action is consumed.
            if (actionId == EditorInfo.IME_ACTION_GO && this.mUrlText != null && this.mUrlText.getText().length() > 0) {
                this.mUrlText.clearFocus();
                String typed = this.mUrlText.getText().toString();
                StringBuilder sb = new StringBuilder();
                if (!PhoneNormalizer.isWebUrl(typed)) {
                    this.mUrl = sb.append(GOOGLE_QUERY_URL).append(typed).toString();
                } else if (!typed.startsWith(HTTP_PREFIX) && !typed.startsWith(HTTPS_PREFIX)) {
                    this.mUrl = sb.append(HTTP_PREFIX).append(typed).toString();
                } else {
                    this.mUrl = typed;
                }

                this.webView.loadUrl(this.mUrl);

                InputMethodManager mgr = (InputMethodManager) InviApplication
                        .getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides the keyboard that animateMenu opened for the URL box.
                mgr.hideSoftInputFromWindow(this.mUrlText.getWindowToken(), 0);
            }
            return true;
        }

        /**
         * Places back and forward to the right while the header is hidden and shrinks them away
         * otherwise. buttonSlot counts slots already used from the right edge: with an icon size
         * of 48 px, a margin of 8 px and canTypeUrl set, forward gets rightMargin 8 + 56 × 1 = 64
         * and back 8 + 56 × 2 = 120; without a forward page, back takes 64.
         */
        final void updateHeaderButtons() {

            // don't bother with this
            if (this.webView == null)
                return;

            // number of header buttons already placed to the right
            int buttonSlot = 0;

            if (this.canTypeUrl) {

                // cycle the toggle button icon
                if (isHeaderShowing) {
                    this.toggleHeaderButton.setImageResource(R.drawable.ic_close_white_36dp);
                } else {
                    this.toggleHeaderButton.setImageResource(R.drawable.ic_action_view_in_browser);
                }
                // The toggle button holds the rightmost slot only when URL typing is on.
                buttonSlot = 1;
            }

            // check if we need to show the forward button
            if (!isHeaderShowing && this.webView.canGoForward()) {

                FrameLayout.LayoutParams forwardLayout =
                        (FrameLayout.LayoutParams) this.forwardButton.getLayoutParams();
                int buttonPadding = this.webHeaderMenuIconMargin;
                forwardLayout.rightMargin = buttonPadding +
                        (this.webHeaderMenuIconSize + this.webHeaderMenuIconMargin) * buttonSlot;

                this.forwardButton.requestLayout();

                this.forwardButton.animate().scaleX(1).scaleY(1).alpha(1)
                        .setDuration(this.webHeaderAnimationTime);
                this.forwardButton.setClickable(true);
                buttonSlot++;
            } else {
                // Hidden buttons are made unclickable first and shrink in half the show time.
                this.forwardButton.setClickable(false);
                this.forwardButton.animate().scaleX(0).scaleY(0).alpha(0)
                        .setDuration(this.webHeaderAnimationTime / 2);
            }

            // check if we need to show the back button
            if (!isHeaderShowing && this.webView.canGoBack()) {

                FrameLayout.LayoutParams backLayout =
                        (FrameLayout.LayoutParams) this.backButton.getLayoutParams();
                int buttonPadding = this.webHeaderMenuIconMargin;
                backLayout.rightMargin = buttonSlot * (this.webHeaderMenuIconSize + this.webHeaderMenuIconMargin)
                        + buttonPadding;

                this.backButton.requestLayout();

                this.backButton.animate().scaleX(1).scaleY(1).alpha(1)
                        .setDuration(this.webHeaderAnimationTime);
                this.backButton.setClickable(true);
            } else {
                this.backButton.setClickable(false);
                this.backButton.animate().scaleX(0).scaleY(0).alpha(0)
                        .setDuration(this.webHeaderAnimationTime / 2);
            }

        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        /**
         * Always takes the down event so that the following gestures are detected.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // Long press shares the current page as a message; the activity must be a
            // MainNavigationActivity for the cast below.
            MessageDescriptor message = this.getMessage();
            if (message != null) {
                // Short vibration as feedback before sending.
                InviApplication.getInstance().vibrate(35L);
                ((MainNavigationActivity) this.getActivity()).messageSender.send(message, null);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }



        /*
        Web fragment listeners
         */

        public void setWebViewInterface(WebViewCallback webViewInterface) {
            this.webViewInterface = webViewInterface;
        }

        /**
         * Converts a view type to a preview type for the message descriptor.
         * @return previewType the preview type
         */
        protected ContentType getPreviewType() {
            // URL is the result for any type not listed below.
            ContentType previewType = ContentType.URL;

            switch (this.mType) {
                case 12:
                    previewType = ContentType.FACEBOOK;
                    break;
                case 23:
                    previewType = ContentType.NINEGAG;
                    break;
                case 16:
                    previewType = ContentType.BUZZFEED;
                    break;
                case 17:
                    previewType = ContentType.NYTIMES;
                    break;
                case 18:
                    previewType = ContentType.WSJ;
                    break;
                case 24:
                    previewType = ContentType.REDDIT;
                    break;
                case 13:
                    previewType = ContentType.TWITTER;
                    break;
                case 14:
                    previewType = ContentType.TUMBLR;
                    break;
                case 15:
                    previewType = ContentType.GAME;
                    break;
            }

            return previewType;
        }

        /**
         * Handles the header toggle, back and forward buttons.
         * @param view the view
         */
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.toggle_header_button:
                    // toggle the visibility of the header views and then update them accordingly
                    animateMenu(!isHeaderShowing);
                    updateHeaderButtons();
                    break;
                case R.id.back_button:
                    this.webView.goBack();
                    break;
                case R.id.forward_button:
                    this.webView.goForward();
                    break;
            }
        }

        @Nullable
        public MessageDescriptor getMessage() {
            MessageDescriptor msg = null;
            if (this.mUrl != null) {
                // Each call makes a new descriptor whose transient id is the current time in
                // milliseconds.
                msg = MessageFactory.newTextMessage(null, this.mUrl, null);
                msg.setMimeType(this.getPreviewType());
                msg.setLocalTransientId(System.currentTimeMillis());
            }
            return msg;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Re-applies the header state so a hidden header's offset matches the new screen
            // width.
            this.animateMenu(this.isHeaderShowing);
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {

            // t and oldt are vertical offsets: a jump from 100 to 140 (40 > 25) hides a showing
            // header, a step from 100 to 120 does not.
            if (this.isHeaderShowing && Math.abs(t - oldt) > MIN_SCROLL_DISTANCE) {
                this.animateMenu(false);
                this.updateHeaderButtons();
            }
        }

        /**
         * Slides the header in and opens the keyboard on the URL box, or slides it right by the
         * full screen width and fades it. While isAnimating is set, or when canTypeUrl is false,
         * nothing changes, not even isHeaderShowing.
         */
        protected synchronized void animateMenu(boolean show) {
            if (this.isAnimating || !this.canTypeUrl)
                return;

            int screenWidth = DisplayUtils.getDisplayMetrics().widthPixels;
            if (show) {
                this.isHeaderShowing = true;
                this.mHeaderView.animate().translationX(0).alpha(1);
                BaseMediaView.showKeyboard(this.getActivity(), this.mUrlText);
            } else {
                this.isHeaderShowing = false;
                this.mHeaderView.animate().translationX(screenWidth).alpha(0);
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            if (hasFocus)
                this.mUrlText.selectAll();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (this.webView != null) {
                // update the current URL, useful if we come back.
                this.mUrl = this.webView.getUrl();
                // The saved URL is null when nothing has loaded, and onResume then skips
                // reloading.
                this.webView.onPause();
            }
        }

        public boolean onBackPressed() {

            boolean pressedBack = false;

            // Goes back at most one history entry; false tells the caller the press was not used.
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                pressedBack = true;
            }

            return pressedBack;
        }

        @Override
        public void onResume() {
            // Reloads mUrl only when the WebView no longer shows it; an equal URL is not reloaded.
            if (this.webView != null) {
                this.webView.onResume();
                if (this.mUrl != null) {
                    String currUrl = this.webView.getUrl();
                    if (!this.mUrl.equals(currUrl)) {
                        this.webView.loadUrl(this.mUrl);
                    }
                }
            }
            super.onResume();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {

            if (this.webView != null) {
                // Blanks the page before clearView, freeMemory and destroy; the field is then
                // nulled so later lifecycle calls skip the WebView work.
                this.webView.loadData("", "text/html", "UTF-8");
                this.webView.clearView();
                this.webView.freeMemory();
                this.webView.destroy();
                this.webView = null;
                // Resets the header flag and URL together with the view.
                this.isHeaderShowing = true;
                this.mUrl = null;
                this.mUrlText.setText("");
            }

            // Pairs with the registration in onCreate.
            getActivity().unregisterReceiver(this.mediaViewOpenReceiver);

            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (this.isAdded()) {
                // Stores this fragment under "mFragment" through the activity's support fragment
                // manager, only while attached, since getActivity is null otherwise.
                getActivity().getSupportFragmentManager().putFragment(outState, "mFragment", this);
            }
        }


        public void setFullScreen(boolean fullScreen)
        {
        }

        /**
         * Page scripts call keepString to hand a string to the fragment; the WebView invokes it on
         * its own background thread, not the UI thread.
         */
        class JsBridge {

            @JavascriptInterface
            public void keepString(String string) {
                InviWebFragment.this.jsString = string;
            }

            @Override
            public String toString() {
                String name = this.getClass().getName();
                // Keeps the part after the last $, e.g. "…WebMediaView$InviWebFragment$JsBridge"
                // gives "JsBridge".
                return name.substring(1 + name.lastIndexOf("$"));
            }
        }
    }
}
