package com.zenrorel.main;

import accessibility.util.DebugIntent;
import accessibility.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.billing.GoogleBillingManager;
import app.core.AppPrefs;
import app.core.ServerUrls;

import com.zenrorel.ealibrary.util.EAWebView;

import vpn.VpnUtils;

/**
 * The main screen: sets the device up on first run, refreshes it on later runs, then shows the
 * start page. Other parts open it to show a message to the user.
 */
public class ZenroRelActivity extends BroadcastActivity implements SetupUtils.StartupListener {
    private static final String EXTRA_ERROR = "error_message";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_APP_NAME_PROMPT = "app_name_prompt";

    public boolean isSkuQuery = false;
    public boolean isProductQuery = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EAWebView webView;
    private TextView stepText;

    /**
     * Brings the main screen to the front.
     */
    public static void launch(Context context) {
        context.startActivity(mainIntent(context));
    }

    public static void showErrorActivity(Context context, String errorMessage) {
        launchWith(context, EXTRA_ERROR, errorMessage);
    }

    public static void showMessage(Context context, String message) {
        launchWith(context, EXTRA_MESSAGE, message);
    }

    public static void showAppNamePrompt(Context context, String appName) {
        launchWith(context, EXTRA_APP_NAME_PROMPT, appName);
    }

    private static void launchWith(Context context, String key, String value) {
        context.startActivity(mainIntent(context).putExtra(key, value));
    }

    private static Intent mainIntent(Context context) {
        Intent intent = new DebugIntent(context, ZenroRelActivity.class);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.main_web_view);
        stepText = findViewById(R.id.setup_step_text);
        GoogleBillingManager.getInstance(this).setActivity(this);

        if (AppPrefs.hasDeviceId(this)) {
            SetupUtils.runActivityStartup(this, this, this::onSetupFinished);
        } else {
            SetupUtils.runInitialSetup(this, this, this::onSetupFinished);
        }
        showPromptFrom(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showPromptFrom(intent);
    }

    private void showPromptFrom(Intent intent) {
        if (intent.hasExtra(EXTRA_ERROR)) {
            Prompts.showErrorPrompt(this, intent.getStringExtra(EXTRA_ERROR));
        } else if (intent.hasExtra(EXTRA_MESSAGE)) {
            Prompts.showMessage(this, intent.getStringExtra(EXTRA_MESSAGE));
        } else if (intent.hasExtra(EXTRA_APP_NAME_PROMPT)) {
            Prompts.showAppNamePrompt(this, intent.getStringExtra(EXTRA_APP_NAME_PROMPT));
        }
    }

    @Override
    public void startingStep(String step) {
        Logger.info("MAIN", "Setup step: " + step);
        runOnUiThread(() -> stepText.setText(step));
    }

    @Override
    public void error(String errorMessage) {
        Logger.error("MAIN", "Setup error: " + errorMessage);
        runOnUiThread(() -> stepText.setText(errorMessage));
    }

    private void onSetupFinished() {
        String query = AppPrefs.getPrefs(this).getString("webview_start_page_query_params", null);
        runOnUiThread(() -> {
            stepText.setVisibility(View.GONE);
            webView.setUrls(ServerUrls.getWebviewRootUrl(this), ServerUrls.getStartPageUrl(this, query), true);
        });
    }

    public void openWaitingScreen() {
        webView.loadUrl(ServerUrls.getStartPageUrl(this, "page=waiting"));
    }

    public void openAscendPage() {
        webView.loadUrl(ServerUrls.getStartPageUrl(this, "page=ascend"));
    }

    public void openSubscribeSuccessPage() {
        webView.loadUrl(ServerUrls.getStartPageUrl(this, "page=subscribe_success"));
    }

    /**
     * The page shows the device's state, so there is nothing native to refresh.
     */
    @Override
    protected void refreshUi() {
    }

    @Override
    protected void onLocalBroadcastReceived(Intent intent) {
        if ("reload_webview".equals(intent.getAction())) {
            String screenshotStatus = intent.getStringExtra("web_prompts_require_screenshot_status");
            if (screenshotStatus != null) {
                webView.loadUrl(ServerUrls.getStartPageUrl(this, "web_prompts_require_screenshot_status=" + screenshotStatus));
            } else {
                webView.reload();
            }
        } else {
            super.onLocalBroadcastReceived(intent);
        }
    }

    /**
     * 803 is the VPN consent that Prompts asks for when unlocking.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 803 && resultCode == Activity.RESULT_OK) {
            VpnUtils.start(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GoogleBillingManager.getInstance(this).clearActivity();
    }
}
