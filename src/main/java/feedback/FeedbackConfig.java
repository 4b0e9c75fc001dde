/*
 * Holds the texts and contact callback that FeedbackDialog reads from its package-private fields.
 * The fields are filled through the nested Builder, whose setters write straight into one config
 * object and return the builder for chaining. build hands back that same object, so a setter
 * called after build still changes it.
 */
package feedback;

import android.app.Activity;

/**
 * The texts of the feedback dialog and what a contact request does.
 */
public class FeedbackConfig {
    /**
     * FeedbackDialog reads title, negativeAction, the three answer texts, thanks, recommendText,
     * intro and contactUsText; any field left unset stays null.
     */
    String appName;
    String title;
    String question;
    String intro;
    String thanks;
    String negativeAction;
    String emailAction;
    String contactMethod;
    String emailSubject;
    String emailBody;
    String justStartedText;
    String worksGreatText;
    String greatWhenWorksText;
    String contactUsText;
    String recommendText;
    /**
     * FeedbackDialog runs this when the user taps the contact button, which it adds only when
     * email is offered.
     */
    Runnable onContact;

    public static class Builder {
        /**
         * The single instance that every setter writes into and that build returns.
         */
        private final FeedbackConfig config = new FeedbackConfig();

        public Builder(Activity activity) {
        }

        public Builder setAppName(String appName) { config.appName = appName; return this; }
        public Builder setTitle(String title) { config.title = title; return this; }
        public Builder setQuestion(String question) { config.question = question; return this; }
        public Builder setIntro(String intro) { config.intro = intro; return this; }
        public Builder setThanks(String thanks) { config.thanks = thanks; return this; }
        public Builder setNegativeAction(String negativeAction) { config.negativeAction = negativeAction; return this; }
        public Builder setEmailAction(String emailAction) { config.emailAction = emailAction; return this; }
        public Builder setContactMethod(String contactMethod) { config.contactMethod = contactMethod; return this; }
        public Builder setEmailSubject(String emailSubject) { config.emailSubject = emailSubject; return this; }
        public Builder setEmailBody(String emailBody) { config.emailBody = emailBody; return this; }
        public Builder setJustStartedText(String justStartedText) { config.justStartedText = justStartedText; return this; }
        public Builder setWorksGreatText(String worksGreatText) { config.worksGreatText = worksGreatText; return this; }
        public Builder setGreatWhenWorksText(String greatWhenWorksText) { config.greatWhenWorksText = greatWhenWorksText; return this; }
        public Builder setContactUsText(String contactUsText) { config.contactUsText = contactUsText; return this; }
        public Builder setRecommendText(String recommendText) { config.recommendText = recommendText; return this; }
        public Builder setOnContact(Runnable onContact) { config.onContact = onContact; return this; }

        public FeedbackConfig build() {
            return config;
        }
    }
}
