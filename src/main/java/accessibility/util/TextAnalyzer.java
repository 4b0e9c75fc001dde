/*
 * Static helpers that clean and classify text: stripping number-like tokens, trimming, joining and
 * truncating lines, and detecting near-duplicates, hashtags or mentions, digit-heavy text and text
 * made largely of UI label words. The label checks share one Aho-Corasick trie of keyword strings
 * loaded from app string resources, built by findKeywords on first use and reused by isUiLabelText
 * and removeKeywords.
 */
package accessibility.util;

import android.content.Context;

import com.zenrorel.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

public abstract class TextAnalyzer {
    /**
     * Built once by the first findKeywords call and then reused, so the keyword strings come from
     * the resources of the first Context passed.
     */
    private static Trie keywordTrie;

    /**
     * Directional check: true when s2 starts with s1, or when the common prefix plus common suffix
     * cover at least 75% of the longer string; null or empty input is always false.
     */
    public static boolean isNearDuplicate(String s1, String s2) {
        if(s1 == null ||
                s2 == null ||
                s1.length() == 0 ||
                s2.length() == 0) {
            return false;
        }

        // For example "Hello" against "Hello world" returns true here; in the reverse order it
        // goes on to the ratio and fails it at 5/11.
        if(s2.startsWith(s1)) {
            return true;
        }

        int matchingPrefixChars = 0;
        int matchingSuffixChars = 0;
        int minLen = Math.max(1,Math.min(s1.length(), s2.length()));
        int maxLen = Math.max(1,Math.max(s1.length(), s2.length()));

        // Counts equal characters from the front until the first mismatch; both loops run at most
        // minLen steps, so every index stays in range.
        for(int i = 0; i < minLen; i++) {
            if(s1.charAt(i) == s2.charAt(i))  {
                // Equal char
                matchingPrefixChars++;
            } else {
                // Hit a char that wasn't equal, stop searching
                break;
            }
        }

        for(int i = 0; i < minLen; i++) {
            if(s1.charAt(s1.length() - i - 1) == s2.charAt(s2.length() - i - 1))  {
                // Equal char
                matchingSuffixChars++;
            } else {
                // Hit a char that wasn't equal, stop searching
                break;
            }
        }

        // Capped at minLen because prefix and suffix may overlap: "aaab" against "aab" has prefix
        // 2 and suffix 3, capped to 3, and 3/4 = 0.75 passes.
        double percentRedundancy = (double)Math.min(minLen, matchingPrefixChars + matchingSuffixChars) / maxLen;

        return percentRedundancy >= 0.75;
    }

    public static String removeNumbers(String text) {
        if(text == null) {
            return null;
        }

        // Deletes word-bounded runs of three or more digits, hyphens, underscores, dots or
        // slashes, leaving the surrounding spaces: "call 555-1234 now" becomes "call  now", while
        // a two-character run like "42" stays.
        return text.replaceAll("\\b[\\d\\-_./]{3,}\\b","");
    }

    public static String cleanForDisplay(String text) {
        // Numbers are stripped before truncation, so the 1000-character limit applies to the
        // cleaned text.
        return truncate(removeNumbers(text));
    }

    /**
     * Trims entries, skips null or blank ones, strips numbers from the rest and joins them with
     * newlines; returns null when the list is null or holds nothing non-blank.
     */
    public static String joinCleaned(List<CharSequence> texts) {
        String joined = null;

        if(texts == null) {
            return null;
        }

        for (CharSequence text : texts) {
            String nextLine;

            if(text != null) {
                nextLine = text.toString().trim();
            } else {
                nextLine = null;
            }

            if(nextLine == null || nextLine.equals("")) {
                continue;
            }

            if(joined == null) {
                // The blank check runs before removeNumbers, so an entry like "12345" still adds
                // an empty line.
                joined = removeNumbers(nextLine);
            } else {
                joined += "\n"+removeNumbers(nextLine);
            }
        }

        return joined;
    }

    /**
     * Same as joinCleaned but gives an empty string instead of null.
     */
    public static String joinCleanedOrEmpty(List<CharSequence> texts) {
        String maybe = joinCleaned(texts);
        if(maybe == null) {
            return "";
        } else {
            return maybe;
        }
    }

    /**
     * Appends entries with no separator; StringBuilder.append writes a null entry as "null".
     */
    public static String concat(List<CharSequence> texts) {
        if(texts == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            for (CharSequence text : texts) {
                builder.append(text);
            }
            return builder.toString();
        }
    }

    private static final Pattern hashtagPattern = Pattern.compile("(\\s|\\A)([#@])\\w+");
    private static final Pattern digitPattern = Pattern.compile("\\d");

    public static boolean hasHashtag(String text) {
        if(text == null) {
            return false;
        } else {
            return hashtagPattern.matcher(text).find();
        }
    }

    public static boolean isMostlyDigits(String text) {
        if(text == null || text.length() == 0) {
            return false;
        }

        Matcher matcher = digitPattern.matcher(text);
        int numDigits = 0;
        while(matcher.find()) {
            numDigits++;
        }
        // Needs more than 30% digits: "ab12" is 2/4 = 0.5, true; "abcdefg12" is 2/9, about 0.22,
        // false.
        float percentDigits = numDigits / (float)text.length();

        return percentDigits > 0.3;
    }

    public static boolean isUiLabelText(Context ctx, String text) {
        if(text == null) {
            return false;
        } else {
            int keywordLen = 0;
            // findKeywords returns a raw Collection; the cast relies on it holding the Emit
            // objects produced by parseText.
            for(Emit foundKeyword : (Collection<Emit>) findKeywords(ctx,text)) {
                keywordLen += foundKeyword.getKeyword().length();
            }
            // Matched keyword characters must reach half the trimmed length, rounded down: a
            // 9-character text needs 4, so one 5-character match passes; keywordLen > 0 stops
            // blank text passing a threshold of 0.
            int minKeywordMatchLen = text.trim().length()/2;
            return keywordLen > 0 && keywordLen >= minKeywordMatchLen;
        }
    }

    public static Collection findKeywords(Context ctx, String text) {
        if(keywordTrie == null) {
            // Drops overlapping matches, counts only whole words and ignores case, so each Emit
            // covers its own whole-word span of the text.
            keywordTrie =
                    Trie.builder()
                            .ignoreOverlaps()
                            .onlyWholeWords()
                            .ignoreCase()
                            .addKeywords(
                                    ctx.getString(R.string.ok),
                                    ctx.getString(R.string.close),
                                    ctx.getString(R.string.cancel),
                                    ctx.getString(R.string.next),
                                    ctx.getString(R.string.post),
                                    ctx.getString(R.string.share),
                                    ctx.getString(R.string.explore),
                                    ctx.getString(R.string.send),
                                    ctx.getString(R.string.save),
                                    ctx.getString(R.string.comment),
                                    ctx.getString(R.string.like),
                                    ctx.getString(R.string.home),
                                    ctx.getString(R.string.camera),
                                    ctx.getString(R.string.profile),
                                    ctx.getString(R.string.back),
                                    ctx.getString(R.string.notifications),
                                    ctx.getString(R.string.search),
                                    ctx.getString(R.string.users),
                                    ctx.getString(R.string.search_dot_dot_dot),
                                    ctx.getString(R.string.search_elipses),
                                    ctx.getString(R.string.search_or_type_url),
                                    ctx.getString(R.string.download),
                                    ctx.getString(R.string.trending),
                                    ctx.getString(R.string.library),
                                    ctx.getString(R.string.subscriptions),
                                    ctx.getString(R.string.reply),
                                    ctx.getString(R.string.add_friend),
                                    ctx.getString(R.string.remove),
                                    ctx.getString(R.string.write_a_comment),
                                    ctx.getString(R.string.local),
                                    ctx.getString(R.string.comments),
                                    ctx.getString(R.string.shares),
                                    ctx.getString(R.string.likes),
                                    ctx.getString(R.string.message),
                                    ctx.getString(R.string.groups),
                                    ctx.getString(R.string.video),
                                    ctx.getString(R.string.messaging),
                                    ctx.getString(R.string.news_feed),
                                    ctx.getString(R.string.marketplace),
                                    ctx.getString(R.string.menu),
                                    ctx.getString(R.string.suggested_for_you),
                                    ctx.getString(R.string.shared),
                                    ctx.getString(R.string.reactions),
                                    ctx.getString(R.string.reacted),
                                    ctx.getString(R.string.views),
                                    ctx.getString(R.string.search_facebook),
                                    ctx.getString(R.string.toggle),
                                    ctx.getString(R.string.sponsored),
                                    ctx.getString(R.string.see_more),
                                    ctx.getString(R.string.tab),
                                    ctx.getString(R.string.sound),
                                    ctx.getString(R.string.more_options),
                                    ctx.getString(R.string.options),
                                    ctx.getString(R.string.follow),
                                    ctx.getString(R.string.copy_link),
                                    ctx.getString(R.string.settings),
                                    ctx.getString(R.string.subscription),
                                    ctx.getString(R.string.account),
                                    ctx.getString(R.string.fullscreen),
                                    ctx.getString(R.string.watch),
                                    ctx.getString(R.string.dismiss_this_dialog),
                                    ctx.getString(R.string.page_profile_picture),
                                    ctx.getString(R.string.public_),
                                    ctx.getString(R.string.private_),
                                    ctx.getString(R.string.install),
                                    ctx.getString(R.string.up_next),
                                    ctx.getString(R.string.skip_ad),
                                    ctx.getString(R.string.minimize),
                                    ctx.getString(R.string.youtube_mix),
                                    ctx.getString(R.string.search_filter),
                                    ctx.getString(R.string.search_youtube),
                                    ctx.getString(R.string.people_also_searched_for),
                                    ctx.getString(R.string.since_you_last_searched),
                                    ctx.getString(R.string.double_tap_left_or_right_to_skip_10_seconds),
                                    ctx.getString(R.string.go_to_channel),
                                    ctx.getString(R.string.action_menu),
                                    ctx.getString(R.string.latest_videos)
                            )
                            .build();
        }

        // Every call scans the text with the cached trie, so keywords added to the resources later
        // are not seen until the process restarts.
        return keywordTrie.parseText(text);
    }

    public static ArrayList<String> splitWords(String text) {
        ArrayList<String> words = new ArrayList<>();
        if(text != null) {
            // Leading whitespace yields an empty first piece, which the blank check drops: "  a b
            // " gives [a, b].
            String[] wordArray = text.split("[\\s]+");
            for(String word : wordArray) {
                word = word.trim();
                if(!word.equals("")) {
                    words.add(word);
                }
            }
        }

        return words;
    }

    public static String truncate(String text) {
        // Longer texts keep their first 1000 characters plus "...", 1003 in all; null passes
        // through unchanged.
        if(text != null && text.length() > 1000) {
            return text.substring(0,1000) + "...";
        } else {
            return text;
        }
    }

    public static String removeKeywords(Context ctx, String text) {
        if(text == null) {
            return null;
        } else {
            Collection<Emit> foundKeywords = findKeywords(ctx, text);
            for (Emit keyword: foundKeywords) {
                // Uses a plain case-sensitive replace, not limited to whole words, removing every
                // exact occurrence of each matched keyword string anywhere in the text.
                text = text.replace(keyword.getKeyword(),"");
            }
            return text;
        }
    }
}
