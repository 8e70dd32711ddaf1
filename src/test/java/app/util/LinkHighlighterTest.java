/*
 * Checks LinkHighlighter on an EmojiTextView: each rule pairs a pattern with a colour and a click
 * listener, and applyTo puts one LinkSpan on each match and sets LinkMovementMethod so the spans
 * receive taps. The spans are read back from the view's Spanned text, then clicked and drawn by
 * hand.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;

import com.vanniktech.emoji.EmojiTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LinkHighlighterTest {

    // The mention pattern TextMessageView highlights.
    private static final Pattern MENTION = Pattern.compile("(?:^|\\s+)@(\\S+)");

    private static LinkHighlighter.LinkSpan[] spans(EmojiTextView view) {
        Spanned text = (Spanned) view.getText();
        // Returns every LinkSpan in the text, in the order the tests click them.
        return text.getSpans(0, text.length(), LinkHighlighter.LinkSpan.class);
    }

    @Test
    public void mentionsAreColouredAndClickGivesTheMention() {
        EmojiTextView view = new EmojiTextView(RuntimeEnvironment.getApplication());
        view.setText("hi @bob and mail a@b.c to @carol");
        List<String> clicked = new ArrayList<>();
        new LinkHighlighter().addLink(MENTION, Color.BLUE, clicked::add).applyTo(view);

        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        LinkHighlighter.LinkSpan[] spans = spans(view);
        assertEquals(2, spans.length);
        for (LinkHighlighter.LinkSpan span : spans) span.onClick(view);
        assertEquals(" @bob", clicked.get(0));
        assertEquals(" @carol", clicked.get(1));

        TextPaint paint = new TextPaint();
        spans[0].updateDrawState(paint);
        assertEquals(Color.BLUE, paint.getColor());
        // The span draws in the rule's colour and removes the link underline.
        assertFalse(paint.isUnderlineText());
    }

    @Test
    public void ruleWithoutStyleOrListenerStillWorks() {
        EmojiTextView view = new EmojiTextView(RuntimeEnvironment.getApplication());
        view.setText("@dave");
        // A rule with neither style nor listener; "@dave" matches through the start-of-text
        // branch.
        new LinkHighlighter().addRule(MENTION, null, null).applyTo(view);

        LinkHighlighter.LinkSpan span = spans(view)[0];
        // A click with no listener must not throw.
        span.onClick(view);
        TextPaint paint = new TextPaint();
        // With no colour given the span falls back to the paint's linkColor, here red, and still
        // draws no underline.
        paint.linkColor = Color.RED;
        span.updateDrawState(paint);
        assertEquals(Color.RED, paint.getColor());
        assertFalse(paint.isUnderlineText());
    }
}
