/*
 * Decides when to ask the user how the app is working, and records the outcome in the
 * "feedback_dialog" preferences. showIfDue counts the launch and keeps the first-launch time. It
 * then calls show when no answer or contact is recorded, the cancel count is under the limit, and
 * both the launch and day thresholds are met. Picking an answer marks it done and opens a
 * follow-up dialog, while the negative button raises cancel_count. recordContact lets other code
 * mark it done.
 */
package feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Asks how the app is going. It is due once the app was launched often enough over enough days,
 * until the user answered, contacted support, or cancelled it cancelLimit times.
 */
public class FeedbackDialog {
    /**
     * A long, so daysDelay * DAY_MS is computed in long and cannot overflow int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final FeedbackConfig config;
    private final int cancelLimit;
    private final int daysDelay;
    private final int launchesBeforePrompt;
    private final boolean offerEmail;
    private final SharedPreferences prefs;

    private FeedbackDialog(Builder builder) {
        activity = builder.activity;
        config = builder.config;
        cancelLimit = builder.cancelLimit;
        daysDelay = builder.daysDelay;
        launchesBeforePrompt = builder.launchesBeforePrompt;
        offerEmail = builder.offerEmail;
        prefs = prefs(activity);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("feedback_dialog", Context.MODE_PRIVATE);
    }

    public static void recordContact(Activity activity) {
        prefs(activity).edit().putBoolean("done", true).apply();
    }

    /**
     * Counts this launch, then shows the dialog if it is due.
     */
    public void showIfDue() {
        long now = System.currentTimeMillis();
        // The stored first launch time is used, or now when none is stored yet, and it is written
        // back so the first call fixes it.
        long firstLaunch = prefs.getLong("first_launch_time", now);
        int launches = prefs.getInt("launch_count", 0) + 1;
        prefs.edit().putLong("first_launch_time", firstLaunch).putInt("launch_count", launches).apply();

        // With launchesBeforePrompt 5 and daysDelay 3, a fifth launch two days after the first is
        // not due, but a sixth launch on day three is.
        if (!prefs.getBoolean("done", false)
                && prefs.getInt("cancel_count", 0) < cancelLimit
                && launches >= launchesBeforePrompt
                && now - firstLaunch >= daysDelay * DAY_MS) {
            show();
        }
    }

    public void show() {
        String[] answers = {config.justStartedText, config.worksGreatText, config.greatWhenWorksText};
        new AlertDialog.Builder(activity)
                .setTitle(config.title)
                .setItems(answers, (dialog, which) -> onAnswered(answers[which], which == 1))
                .setNegativeButton(config.negativeAction, (dialog, which) ->
                        prefs.edit().putInt("cancel_count", prefs.getInt("cancel_count", 0) + 1).apply())
                .show();
    }

    /**
     * A happy user is asked to recommend the app; the others are offered to contact support.
     */
    private void onAnswered(String answer, boolean worksGreat) {
        // Storing done before the follow-up opens means showIfDue will not show the dialog again,
        // whatever the user does next.
        prefs.edit().putBoolean("done", true).putString("answer", answer).apply();
        AlertDialog.Builder thanks = new AlertDialog.Builder(activity).setTitle(config.thanks);
        if (worksGreat) {
            thanks.setMessage(config.recommendText).setPositiveButton(android.R.string.ok, null);
        } else {
            thanks.setMessage(config.intro).setNegativeButton(config.negativeAction, null);
            if (offerEmail) {
                thanks.setPositiveButton(config.contactUsText, (dialog, which) -> config.onContact.run());
            }
        }
        thanks.show();
    }

    public static class Builder {
        private final Activity activity;
        private FeedbackConfig config;
        private int cancelLimit;
        private int daysDelay;
        private int launchesBeforePrompt;
        private boolean offerEmail;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setConfig(FeedbackConfig config) { this.config = config; return this; }
        public Builder setCancelLimit(int cancelLimit) { this.cancelLimit = cancelLimit; return this; }
        public Builder setDaysDelay(int daysDelay) { this.daysDelay = daysDelay; return this; }
        public Builder setLaunchesBeforePrompt(int launchesBeforePrompt) { this.launchesBeforePrompt = launchesBeforePrompt; return this; }

        public Builder setSupportEmail(boolean offerEmail, String supportEmail) {
            this.offerEmail = offerEmail;
            return this;
        }

        public FeedbackDialog build() {
            return new FeedbackDialog(this);
        }
    }
}
