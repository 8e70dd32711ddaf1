/*
 * Turns regex matches in text into clickable, colored, non-underlined spans. Rules are collected
 * in order through the chainable addLink and addRule. linkify copies the text and gives every
 * match of every rule its own LinkSpan, so matches of different rules may overlap. applyTo
 * replaces an EmojiTextView's text with that result and installs LinkMovementMethod so taps reach
 * the spans.
 */
package app.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkHighlighter {
    ArrayList<LinkRule> rules = new ArrayList<LinkRule>();

    public LinkHighlighter addLink(Pattern pattern, final int color, LinkListener listener) {
        // The anonymous style writes the captured color into linkColor, which ClickableSpan's
        // default drawing then uses as the text color.
        addRule(pattern, new LinkStyle(color) {
            @Override
            public void applyStyle(TextPaint paint) {
                paint.linkColor = color;
            }
        }, listener);
        return this;
    }
    public LinkHighlighter addRule(Pattern pattern, LinkStyle style, LinkListener listener) {
        rules.add(new LinkRule(pattern, style, listener));
        return this;
    }

    public SpannableStringBuilder linkify(CharSequence string) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(string);
        for (LinkRule rule: rules) {
            Matcher matcher = rule.pattern.matcher(ssb);
            // Example: pattern @\w+ on "hi @ann and @bo" adds spans over 3–7 and 12–15.
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                ssb.setSpan(new LinkSpan(rule), start, end, 0);
            }
        }
        return ssb;
    }

    public void applyTo(EmojiTextView textView) {
        textView.setText(linkify(textView.getText()));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public class LinkSpan extends ClickableSpan {
        LinkRule rule;

        public LinkSpan(LinkRule rule) {
            this.rule = rule;
        }

        @Override
        public void onClick(View widget) {
            if (rule.listener != null) {
                TextView textView = (TextView) widget;
                Spanned s = (Spanned) textView.getText();
                // The span keeps only its rule, so the clicked text is recovered from where the
                // span sits in the view's current text.
                int start = s.getSpanStart(this);
                int end = s.getSpanEnd(this);
                CharSequence sequence = s.subSequence(start, end);
                rule.listener.onLinkClick(sequence.toString());
            }
            widget.invalidate();
        }

        @Override
        public void updateDrawState(TextPaint p) {
            if (rule.style != null) {
                rule.style.applyStyle(p);
            }
            // The style runs first because super sets the color from linkColor; underlining is
            // switched off after super turns it on.
            super.updateDrawState(p);
            p.setUnderlineText(false);
        }
    }

    public class LinkRule {
        public LinkStyle style;
        public Pattern pattern;
        public LinkListener listener;

        public LinkRule(Pattern pattern, LinkStyle style, LinkListener listener) {
            this.pattern = pattern;
            this.style = style;
            this.listener = listener;
        }
    }

    public interface LinkListener {
        void onLinkClick(String string);
    }

    public abstract static class LinkStyle {
        public LinkStyle(int color) {
            this.color = color;
        }
        abstract void applyStyle(TextPaint paint);

        public int color;
    }
}
