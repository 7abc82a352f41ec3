/*
 * Unit tests for Parser's Markdown-to-HTML output; each compares the exact HTML, md-* class names
 * included. They cover links, images and reference links, list markers, inline code, characters
 * that must stay plain text, and the heading depth limit.
 */
package parser;

import java.text.ParseException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class ParserTest {
    /**
     * The opening tag Parser puts around a paragraph, prefixed to most expected outputs.
     */
    private static final String P = "<p class=\"md-p md\">";

    private static String parse(String markdown) throws ParseException {
        return new Parser(markdown).parse();
    }

    @Test
    void missingTitlesLeaveNoNull() throws ParseException {
        // A link or image with no title must not print the text "null".
        assertFalse(parse("![pic](http://x/y.png)").contains("null"));
        assertFalse(parse("[txt][ref]\n\n[ref]: http://r.com").contains("null"));
    }

    @Test
    void linksAndImagesKeepWhatFollowsThem() throws ParseException {
        assertEquals(P + "See <a href=\"http://a.com\" class=\"md-a md\">a</a> and <a href=\"http://b.com\" class=\"md-a md\">b</a> here.</p>",
                parse("See [a](http://a.com) and [b](http://b.com) here."));
        assertEquals(P + "<img src=\"x.png\" alt=\"a\" title=\"\" class=\"md-img md\"> text</p>", parse("![a](x.png) text"));
        assertEquals(P + "see <a href=\"http://x.com\" class=\"md-a md\">http://x.com</a> now</p>", parse("see <http://x.com> now"));
        // A reference defined after a blank line is resolved, and the paragraph keeps the trailing
        // newline before it closes.
        assertEquals(P + "<a href=\"http://r.com\" class=\"md-a md\">txt</a> end\n</p>\n", parse("[txt][ref] end\n\n[ref]: http://r.com"));
    }

    @Test
    void referenceLabelsAreTakenLiterally() throws ParseException {
        // The label's "(" is matched as plain text, not read as link syntax.
        assertEquals(P + "<a href=\"http://r.com\" class=\"md-a md\">txt</a>\n</p>\n", parse("[txt][a(b]\n\n[a(b]: http://r.com"));
    }

    @Test
    void listItemsLoseOnlyTheMarker() throws ParseException {
        assertEquals("<ul class=\"md-ul md-list md\"><li class=\"md-li md\">3 apples</li></ul>", parse("- 3 apples"));
        assertEquals("<ol class=\"md-ol md-list md\"><li class=\"md-li md\"><strong class=\"md-bold md\">Note</strong> here</li></ol>",
                parse("1. **Note** here"));
        // A marker with nothing after it still makes one empty item.
        assertEquals("<ul class=\"md-ul md-list md\"><li class=\"md-li md\"></li></ul>", parse("- "));
    }

    @Test
    void linesThatStartWithNumbersOrDashesStayText() throws ParseException {
        // The timeout stops the test after 5 seconds if parsing a line starting with "--" never
        // ends.
        assertEquals(P + "a\n--b</p>", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> parse("a\n--b")));
        // A number not followed by a list marker stays ordinary text.
        assertEquals(P + "2024 was good</p>", parse("2024 was good"));
    }

    @Test
    void inlineCodeIsLiteral() throws ParseException {
        // Inside backticks, emphasis, link syntax and the backslash are all kept as written.
        assertEquals(P + "<code class=\"md-code md\">a*b*[x](y)\\n</code></p>", parse("`a*b*[x](y)\\n`"));
    }

    @Test
    void charactersThatStartNothingStayText() throws ParseException {
        // A "<" that opens no autolink is escaped to &lt;.
        assertEquals(P + "Is a &lt; b?</p>", parse("Is a < b?"));
        assertEquals(P + "a &lt;b&gt;</p>", parse("a <b>"));
        assertEquals(P + "a `</p>", parse("a `"));
        assertEquals(P + "Hi! 2 * 3</p>", parse("Hi! 2 * 3"));
        assertEquals(P + "_</p>", parse("_"));
        assertEquals(P + "__</p>", parse("__"));
    }

    @Test
    void headingsStopAtH6() throws ParseException {
        // Seven # characters still give an h6, and none of the # are kept in the text.
        assertEquals("<h6 class=\"md-heading md\"> deep</h6>", parse("####### deep"));
    }
}
