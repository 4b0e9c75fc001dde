package com.zenrorel.ealibrary;

import com.zenrorel.android.R;

import accessibility.util.Logger;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Shows an error message with a retry-style action button, a "working" state and a link that
 * starts a support email containing the message.
 */
public class WebViewErrorView extends FrameLayout {
    private Button actionButton;
    private TextView infoText;
    private TextView reportEmailLink;
    private ConstraintLayout workingContainer;
    private View.OnClickListener actionClickListener;

    public WebViewErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // attachToRoot is true, so the inflated layout becomes this view's child. The findViewById
        // calls below depend on that.
        LayoutInflater.from(context).inflate(R.layout.webview_error_view, this, true);

        infoText = findViewById(R.id.error_info_text);
        actionButton = findViewById(R.id.action_button);
        workingContainer = findViewById(R.id.working_container);
        reportEmailLink = findViewById(R.id.report_email_link);

        reportEmailLink.setOnClickListener(view -> sendErrorEmail(context, view));

        if (actionButton != null) {
            actionButton.setOnClickListener(view -> onActionClicked(view));
        }

        // attrs is null when the view is built in code rather than from XML. In that case the
        // infoText attribute is not applied.
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WebViewErrorView);
            String infoTextAttr = attributes.getString(R.styleable.WebViewErrorView_infoText);

            if (infoTextAttr != null) {
                infoText.setText(infoTextAttr);
            }

            // The TypedArray is recycled after its last read. Reading it after this point is not
            // allowed.
            attributes.recycle();
        }

    }

    private void sendErrorEmail(Context context, View view) {
        String supportEmailAddress = context.getString(R$string.err_link_support_email_address);
        String emailSubject = "My app encountered a problem!";
        // The body uses whatever the info text shows at the moment of the click, so a later
        // setInfoText changes what gets sent.
        String errorDetails = "[Please enter the details of what happened here.]\n\nError details:\n" + infoText.getText().toString();

        // Encode the email subject and body to ensure they are URL-safe
        String encodedSubject = Uri.encode(emailSubject);
        // Uri.encode turns a space into %20, not '+'. For example, "My app" becomes "My%20app",
        // which mailto bodies keep as spaces.
        String encodedBody = Uri.encode(errorDetails);

        // Construct the mailto URI with recipient, subject, and body
        String mailtoUri = "mailto:" + Uri.encode(supportEmailAddress) + "?subject=" + encodedSubject + "&body=" + encodedBody;

        // ACTION_SENDTO with a mailto: URI is offered only to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailtoUri));

        // Check if the device has an email app installed
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            view.getContext().startActivity(intent);
        }
    }

    /**
     * Clicks are ignored until a listener has been set.
     */
    private void onActionClicked(View view) {
        if (actionClickListener != null) {
            actionClickListener.onClick(view);
        }
    }

    /**
     * Swaps the action button for the working indicator. hideWorking does the reverse, so only one
     * of the two is visible at a time.
     */
    public void showWorking() {
        if (workingContainer != null) {
            actionButton.setVisibility(GONE);
            actionButton.invalidate();
            workingContainer.setVisibility(VISIBLE);
            workingContainer.invalidate();
        } else {
            Logger.debug("WebViewErrorView", "workingViewContainer is null!!!");
        }
    }

    public void hideWorking() {
        if (workingContainer != null) {
            workingContainer.setVisibility(GONE);
            workingContainer.invalidate();
            actionButton.setVisibility(VISIBLE);
            actionButton.invalidate();
        } else {
            Logger.debug("WebViewErrorView", "workingViewContainer is null!!!");
        }
    }

    public void setInfoText(String errorMessage) {
        infoText.setText(errorMessage);
    }

    public void setOnActionClickListener(View.OnClickListener listener) {
        actionClickListener = listener;
    }
}
