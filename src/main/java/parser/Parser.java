/*
 * Turns a markdown string into HTML in one left-to-right pass over a shared cursor. parse runs
 * scan, which tries block forms at each line start: headings, rules, lists, quotes and indented
 * code. It then hands each character to the inline dispatcher for emphasis, code spans, links,
 * images and escapes. The cursor and the open-paragraph and pending-escape flags are fields shared
 * by every method, so each parser must leave the cursor where its calling loop expects before that
 * loop steps ahead. Every tag is written through open and close, and link targets and attributes
 * go through the escaping helpers.
 */
package parser;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser {
    /**
     * Reference-link handling removes each definition it uses from this text while parsing is
     * under way.
     */
    private String markdown;
    /**
     * True while a <p> is open. Block parsers close it and clear this flag before writing their
     * own tags.
     */
    private boolean inParagraph = false;
    /**
     * Cursor into markdown. Inline parsers leave it on the last character they consumed, and the
     * calling loop then steps one past it.
     */
    private int idx;
    /**
     * Set by scan when the previous character is a newline and by parseBlockquotes on exit. It is
     * consumed once per line to try block forms.
     */
    private boolean startOfLine = true;
    /**
     * Set by a backslash so that the next character is written as plain text instead of starting
     * inline markup.
     */
    private boolean escape = false;

    public Parser(String markdown) {
        this.markdown = markdown;
    }

    /**
     * The fields are not reset, so a second call on the same instance starts from the end of the
     * input. Any exception thrown while scanning, including an index out of range, is reported as
     * a ParseException whose offset is the cursor at that moment.
     */
    public String parse() throws ParseException {
        StringBuilder HTML = new StringBuilder();
        try {
            scan(HTML);
        } catch (Exception unexpected) {
            throw new ParseException(unexpected.getMessage(), idx);
        }
        return HTML.toString();
    }

    private void scan(StringBuilder HTML) {
        while (idx < markdown.length()) {
            // Testing the previous character lets block parsers stop on a newline and still have
            // the next line seen as a line start.
            if (idx != 0 && markdown.charAt(idx - 1) == '\n') {
                startOfLine = true;
            }
            if (startOfLine) {
                startOfLine = false;
                tryParseSOL(HTML, 0);
            }
            // A block parser may have consumed the rest of the input, so the cursor is checked
            // again before inline parsing.
            if (idx < markdown.length()) tryParseIL(HTML);
            idx++;
        }
        if (inParagraph) {
            close(HTML, "p");
        }
    }

    /**
     * The src argument records the caller: 0 for the main scan, 1 for inside a blockquote and 2
     * for inside a list item. With 1, a nested quote marker is not treated as a new quote, and any
     * list opened is told it is inside a quote. With 2, text such as "3 apples" starts no new list.
     */
    private boolean tryParseSOL(StringBuilder HTML, int src) {
        // An empty last list item or quote line leaves the cursor at the end of the input.
        if (idx >= markdown.length()) return false;
        if (markdown.charAt(idx) == '#') {
            if (inParagraph) {
                close(HTML, "p");
                inParagraph = false;
            }
            parseHeader(HTML);
            return true;
        }
        // A '-' counts only with three in a row, while any '_' lands here. parseHorizontalRule
        // then writes nothing unless three match, which leaves the character for inline parsing.
        if ((markdown.charAt(idx) == '-' || markdown.charAt(idx) == '_') && ((idx <= markdown.length() - 3 && markdown.charAt(idx) == '-' && markdown.charAt(idx + 1) == '-' && markdown.charAt(idx + 2) == '-') || markdown.charAt(idx) != '-')) {
            parseHorizontalRule(HTML);
            return true;
        }
        if (!getListType(markdown.charAt(idx)).equals("_inv") && src != 2) {
            if (inParagraph) {
                close(HTML, "p");
                inParagraph = false;
            }
            parseList(HTML, src == 1);
            return true;
        }
        if (markdown.charAt(idx) == '>' && src != 1) {
            if (inParagraph) {
                close(HTML, "p");
                inParagraph = false;
            }
            parseBlockquotes(HTML);
            return true;
        }
        // A newline at a line start means a blank line, and a blank line ends the open paragraph.
        if (markdown.charAt(idx) == '\n' && inParagraph) {
            inParagraph = false;
            close(HTML, "p");
        }
        // Indented code returns false even after consuming lines, so scan still runs inline
        // parsing on the first unindented character where parseCodeBlock stopped.
        if ((markdown.charAt(idx) == ' ' && isSpaceIndented()) || markdown.charAt(idx) == '\t') {
            if (inParagraph) {
                close(HTML, "p");
                inParagraph = false;
            }
            parseCodeBlock(HTML);
        }
        return false;
    }

    /**
     * Handles the single character at the cursor, or a whole inline element that starts there.
     * With inList, text stays inside the current <li> with no <p> around it.
     */
    private void tryParseIL(StringBuilder HTML, boolean inList) {
        if (!inParagraph && markdown.charAt(idx) != '\n' && !inList) {
            open(HTML, "p");
            inParagraph = true;
        }
        // The escaped character is written as text even if it would start markup, so \* gives a
        // literal asterisk.
        if (escape) {
            HTML.append(escapeText(String.valueOf(markdown.charAt(idx))));
            escape = false;
            return;
        }
        if (markdown.charAt(idx) == '\\') {
            escape = true;
            return;
        }
        if (markdown.charAt(idx) == '*') {
            parseEmphasis(HTML);
        } else if (markdown.charAt(idx) == '`') {
            parseCode(HTML);
        } else if (markdown.charAt(idx) == '<') {
            parseQuickLink(HTML);
        } else if (markdown.charAt(idx) == '[') {
            parseLink(HTML);
        } else if (markdown.charAt(idx) == '!') {
            parseImage(HTML);
        } else {
            HTML.append(escapeText(String.valueOf(markdown.charAt(idx))));
        }

        // An inline element can end exactly at the end of the input.
        if (idx >= markdown.length()) return;
        //Partial support for <br> tag
        if (markdown.charAt(idx) == ' ') {
            int spaceCounter = 0;
            int initIdx = idx;
            while (idx < markdown.length() && markdown.charAt(idx) == ' ') {
                idx++;
                spaceCounter++;
            }
            // Two or more spaces right before a newline become <br>, and the cursor stays on the
            // newline so the caller's step moves past it. Otherwise the cursor returns to the
            // first space, which has already been written. For "a  \n" the first space is written,
            // two spaces are counted, and <br> follows.
            if (idx < markdown.length() && markdown.charAt(idx) == '\n' && spaceCounter > 1) {
                HTML.append("<br>");
            } else {
                idx = initIdx;
            }
        }
    }

    private void tryParseIL(StringBuilder HTML) {
        tryParseIL(HTML, false);
    }

    private void parseImage(StringBuilder HTML) {
        // The title group is optional. When it is absent the title is empty.
        Pattern imgPattern = Pattern.compile("!\\[(.*?)]\\((\\S+)(?: \"(.*?)\")*\\)");
        Matcher imgMatcher = imgPattern.matcher(markdown);
        // find starts searching at the cursor, so checking start() keeps only a match that begins
        // exactly there.
        if (imgMatcher.find(idx) && imgMatcher.start() == idx) {
            String alt = imgMatcher.group(1);
            String src = imgMatcher.group(2);
            String title = Objects.requireNonNullElse(imgMatcher.group(3), "");
            open(HTML, "img", src, alt, title);
            // Moves onto the closing ')'. "![a](b)" has length 7, so the cursor moves 6 places
            // from '!' to ')'.
            idx += imgMatcher.group().length() - 1;
        } else {
            HTML.append('!');
        }
    }

    private void parseQuickLink(StringBuilder HTML) {
        Pattern quickLinkPattern = Pattern.compile("<(.*?)>");
        Matcher quickLinkMatcher = quickLinkPattern.matcher(markdown);
        if (quickLinkMatcher.find(idx) && quickLinkMatcher.start() == idx) {
            String href = quickLinkMatcher.group(1);
            Pattern urlPattern = Pattern.compile("[A-Za-z]{2,}:.*");
            Matcher urlMatcher = urlPattern.matcher(href);
            if (!urlMatcher.matches()) {
                // Text without a scheme becomes a mailto link only if it contains an '@' that is
                // not the last character. Otherwise the '<' is shown as text.
                if (href.indexOf('@') == -1 || href.indexOf('@') == href.length() - 1) {
                    HTML.append("&lt;");
                    return;
                }
                href = "mailto:" + href;
            }
            // The empty title makes open leave out the title attribute.
            open(HTML, "a", href, "");
            // The shown text is the inner text as written, without the added mailto prefix.
            HTML.append(escapeText(quickLinkMatcher.group(1)));
            close(HTML, "a");
            idx += quickLinkMatcher.group().length() - 1;
        } else {
            HTML.append("&lt;");
        }
    }

    private void parseLink(StringBuilder HTML) {
        // These groups are lazy and the url stops at ')', so two links on the same line stay two.
        Pattern linkPattern = Pattern.compile("\\[(.+?)](\\(([^\\s)]+)\\s*(.*?)\\))");
        Matcher linkMatcher = linkPattern.matcher(markdown);

        // Reference form: link text, optional whitespace, then a label in brackets, as in "[docs]
        // [1]".
        Pattern refFirstPattern = Pattern.compile("\\[(.+?)]\\s*\\[(.*?)]");
        Matcher refFirstMatcher = refFirstPattern.matcher(markdown);
        if (linkMatcher.find(idx) && linkMatcher.start() == idx) {
            String linkText = linkMatcher.group(1);
            String url = linkMatcher.group(3);
            String linkTitle = linkMatcher.group(4);
            open(HTML, "a", url, linkTitle);
            // Link text goes through tryParseIL one step per character, so markup inside it is
            // rendered. For "[ab](u)" at 0, the cursor steps to 1, the loop runs twice to reach
            // ']' at 3, and adding the length of "(u)" puts it on ')' at 6.
            idx++;
            for (int q = 0; q < linkText.length(); q++) {
                tryParseIL(HTML);
                idx++;
            }
            close(HTML, "a");
            idx += linkMatcher.group(2).length();
        } else if (refFirstMatcher.find(idx) && refFirstMatcher.start() == idx) {
            System.out.println("Matched");
            // The definition is searched for after the cursor by its label, quoted literally. The
            // url may sit in angle brackets, and the title sits between matching quote characters
            // through the backreference to group 2.
            Pattern refSecondPattern = Pattern.compile("\\[%s]:\\s*<*(\\S+)>*(?: ([\"']+)(.*?)\\2)*".formatted(Pattern.quote(refFirstMatcher.group(2))));
            Matcher refSecondMatcher = refSecondPattern.matcher(markdown);
            if (refSecondMatcher.find(idx + 1)) {
                String linkUrl = refSecondMatcher.group(1);
                String linkTitle = refSecondMatcher.group(3);
                // The title is wrapped in double quotes, which titleAttribute strips again before
                // writing the attribute.
                open(HTML, "a", linkUrl, (linkTitle != null) ? '"' + linkTitle + '"' : "");
                HTML.append(escapeText(refFirstMatcher.group(1)));
                close(HTML, "a");
                // Removing the definition text keeps it out of the output when the scan later
                // reaches it. replace removes every copy of that exact text.
                markdown = markdown.replace(refSecondMatcher.group(), "");
                idx += refFirstMatcher.group().length() - 1;
            }
        } else {
            HTML.append('[');
        }
    }

    private void parseHorizontalRule(StringBuilder HTML) {
        char lookingFor = markdown.charAt(idx);
        if (idx + 2 < markdown.length() && markdown.charAt(idx + 1) == lookingFor && markdown.charAt(idx + 2) == lookingFor) {
            HTML.append("<hr>");
            // The cursor moves past the three characters, and anything after them on the line is
            // handled as inline text.
            idx += 3;
        }
    }

    private void parseCodeBlock(StringBuilder HTML) {
        open(HTML, "codeblock");
        while (idx < markdown.length()) {
            // One tab or four spaces of indent are removed from each line. A line with less indent
            // ends the block with the cursor on its first character.
            if (markdown.charAt(idx) == '\t') {
                idx += 1;
            } else if (isSpaceIndented()) {
                idx += 4;
            } else break;
            while (idx < markdown.length() && markdown.charAt(idx) != '\n') {
                // Angle brackets become entities, and every other character, spaces included, is
                // copied as it is.
                if (markdown.charAt(idx) == '<') {
                    HTML.append("&lt;");
                } else if (markdown.charAt(idx) == '>') {
                    HTML.append("&gt;");
                } else {
                    HTML.append(markdown.charAt(idx));
                }
                idx++;
            }
            // The line's newline is written into the <pre>, and the cursor steps past it to the
            // next line's indent.
            HTML.append('\n');
            idx++;
        }
        close(HTML, "codeblock");
    }

    private void parseCode(StringBuilder HTML) {
        // Inline code needs at least two more characters. Near the end of the input the backtick
        // is shown as text.
        if (idx >= markdown.length() - 2) {
            HTML.append('`');
            return;
        }
        open(HTML, "code");
        // A second backtick selects the double form, in which single backticks are content and
        // only "``" ends the span.
        if (markdown.charAt(++idx) == '`') {
            idx++;
            while (idx < markdown.length() - 1) {
                if (markdown.charAt(idx) == '`' && markdown.charAt(idx + 1) == '`') {
                    // The cursor stops on the second closing backtick, so "``a`b``" gives a`b with
                    // the cursor at index 6.
                    idx++;
                    break;
                }
                // A lone backtick is written here, and the character after it is written by the
                // lines that follow.
                if (markdown.charAt(idx) == '`') {
                    HTML.append('`');
                    idx++;
                }
                HTML.append(escapeText(String.valueOf(markdown.charAt(idx))));
                idx++;
            }
        } else {
            // A single-backtick span ends on the next backtick, even across newlines, and the
            // cursor stops on it. Without one, the span runs to the end of the input.
            while (idx < markdown.length() && markdown.charAt(idx) != '`') {
                HTML.append(escapeText(String.valueOf(markdown.charAt(idx))));
                idx++;
            }
        }
        close(HTML, "code");
    }

    private void parseList(StringBuilder HTML, boolean inBlockquote) {
        // Open lists as {depth, type}. The bottom entry is the list opened here at depth 1.
        Stack<int[]> layers = new Stack<>();
        String parentType = Character.isDigit(markdown.charAt(idx)) ? "ol" : "ul";
        layers.add(new int[]{1, (parentType.equals("ol") ? 0 : 1)}); //The value of the array is 0 for ol, and 1 for ul
        open(HTML, parentType);
        int lastLayer = 1;
        while (idx < markdown.length()) {
            int currentLayer = 1;
            int spaceCounter = 0;
            int tabCounter = 0;
            if (inBlockquote) {
                while (idx < markdown.length() && markdown.charAt(idx) == '>') idx++;
            }
            while (idx < markdown.length()) {
                if (markdown.charAt(idx) == ' ') {
                    spaceCounter++;
                } else if (markdown.charAt(idx) == '\t') {
                    tabCounter++;
                } else {
                    break;
                }
                idx++;
            }
            // Four spaces make one level and leftover spaces are dropped, while each tab counts as
            // one level. Six spaces give depth 2 and two spaces give depth 1.
            spaceCounter /= 4;
            currentLayer += (spaceCounter + tabCounter);
            char listDeclarator = markdown.charAt(idx);
            String listType = getListType(listDeclarator);
            // A line that is not an item ends every open list. With no indent, the step back puts
            // the cursor on the previous newline, so scan's next step sees this line as a new line
            // start.
            if (listType.equals("_inv") || (idx < markdown.length() - 1 && markdown.charAt(idx) == '-' && markdown.charAt(idx + 1) == '-')) {
                idx--;
                break;
            }
            // A deeper line opens a nested list of its own marker type, and a shallower line
            // closes lists until the top is no deeper. For "- a\n    - b\n- c", b at depth 2 opens
            // a list and c at depth 1 closes it.
            if (currentLayer > lastLayer) {
                layers.add(new int[]{currentLayer, listType.equals("ol") ? 0 : 1});
                open(HTML, listType);
            } else {
                while (currentLayer < layers.peek()[0]) {
                    int[] removedLayer = layers.pop();
                    layers.forEach(arr -> System.out.print(Arrays.toString(arr) + ","));
                    close(HTML, removedLayer[1] == 0 ? "ol" : "ul");
                }
            }
            // This skips the marker, such as "1." or "-", and the spaces after it.
            while (idx < markdown.length() && Character.isDigit(markdown.charAt(idx))) {
                idx++;
            }
            idx++;
            while (idx < markdown.length() && markdown.charAt(idx) == ' ') {
                idx++;
            }
            open(HTML, "li");
            // With src 2 the item may begin with a heading, rule, quote or indented code, but not
            // with a second list.
            tryParseSOL(HTML, 2);
            while (idx < markdown.length() && markdown.charAt(idx) != '\n') {
                // inList keeps the text inside the <li> with no <p>.
                tryParseIL(HTML, true);
                idx++;
            }
            close(HTML, "li");
            lastLayer = currentLayer;
            // Steps past the newline that ends the item.
            idx++;
        }
        // Lists still open at the end of the input or at the first non-item line are closed
        // innermost first.
        while (!layers.empty()) {
            String type = layers.pop()[1] == 0 ? "ol" : "ul";
            close(HTML, type);
        }
    }

    private void parseBlockquotes(StringBuilder HTML) {
        open(HTML, "bl", 1);
        // Open quote depths, deepest first, so first() is the innermost. Depth 1 is never removed,
        // because the current depth is always at least 1.
        TreeSet<Integer> layers = new TreeSet<>(Comparator.reverseOrder());
        layers.add(1);
        int lastLayer = 1;
        while (idx < markdown.length()) {
            int currentLayer = 0;
            while (idx < markdown.length() && markdown.charAt(idx) == '>') {
                currentLayer++;
                idx++;
            }
            // A line without '>' ends the whole quote.
            if (currentLayer == 0) break;
            if (currentLayer < lastLayer) {
                // Closing walks down from the last depth through the open ones. After ">>>" then
                // ">", depth 3 is closed and depth 1 stays. Depths are not filled in, so ">"
                // followed by ">>>" opens only depth 3.
                for (int checkLayer = lastLayer; currentLayer < checkLayer; checkLayer = layers.first()) {
                    layers.remove(checkLayer);
                    close(HTML, "bl", checkLayer);
                }
            }
            if (!layers.contains(currentLayer)) {
                layers.add(currentLayer);
                // The outer quote's paragraph is closed before the inner quote opens.
                if (inParagraph) {
                    close(HTML, "p");
                    inParagraph = false;
                }
                open(HTML, "bl", currentLayer);
            }
            int initIdx = idx;
            while (idx < markdown.length() && markdown.charAt(idx) == ' ') idx++;
            boolean hasParsed = tryParseSOL(HTML, 1);
            // If no block form starts after the spaces, the cursor goes back so that the spaces
            // are written with the text.
            if (!hasParsed) idx = initIdx;
            while (idx < markdown.length() && markdown.charAt(idx) != '\n') {
                // Spaces are handled here rather than in tryParseIL so that after a <br> the
                // cursor stays on the newline and this loop stops. The increment after tryParseIL
                // would step past that newline into the next line.
                if (markdown.charAt(idx) == ' ') {
                    int spaceCounter = 0;
                    initIdx = idx;
                    while (idx < markdown.length() && markdown.charAt(idx) == ' ') {
                        idx++;
                        spaceCounter++;
                    }
                    if (idx < markdown.length() && markdown.charAt(idx) == '\n' && spaceCounter > 1) {
                        HTML.append("<br>");
                    } else {
                        idx = initIdx;
                        HTML.append(' ');
                        idx++;
                    }
                } else {
                    tryParseIL(HTML);
                    idx++;
                }
            }
            // Steps past the newline to the next line's '>' markers.
            idx++;
            lastLayer = currentLayer;
        }
        // Steps back so that scan's increment lands on the first character after the quote, and
        // startOfLine makes that line get tried for block forms.
        idx--;
        startOfLine = true;
        // Closes innermost first and ends any paragraph before the first </blockquote>.
        layers.forEach(layer -> {
            if (inParagraph) {
                close(HTML, "p");
                inParagraph = false;
            }
            close(HTML, "bl", layer);
        });
        inParagraph = false;
    }

    private void parseEmphasis(StringBuilder HTML) {
        // The greedy forms run to the last '*' or '**' on the line, while the lazy forms below
        // stop at the first.
        Pattern italicPattern = Pattern.compile("\\*(.*)\\*");
        Pattern boldPattern = Pattern.compile("\\*\\*(.*)\\*\\*");

        Matcher italicMatcher = italicPattern.matcher(markdown);
        Matcher boldMatcher = boldPattern.matcher(markdown);

        Pattern italicLazyPattern = Pattern.compile("\\*(.*?)\\*");
        Pattern boldLazyPattern = Pattern.compile("\\*\\*(.*?)\\*\\*");

        int increaseBy = 0;

        if (boldMatcher.find(idx) && boldMatcher.start() == idx) {
            String group = boldMatcher.group(1).trim();
            // A '**' inside the greedy match means several bold spans on the line, so the lazy
            // match takes only the first. "**a** and **b**" gives a, not "a** and **b".
            if (group.contains("**")) {
                boldMatcher = boldLazyPattern.matcher(markdown);
                if (boldMatcher.find(idx) && boldMatcher.start() == idx) {
                    group = boldMatcher.group(1).trim();
                } else {
                    return;
                }
            }
            parseEmphasisAlgorithm(HTML, group, italicPattern, "b", "i");
            // Leaves the cursor on the last closing '*'.
            increaseBy = boldMatcher.group().length() - 1;
        } else if (italicMatcher.find(idx) && italicMatcher.start() == idx) {
            String group = italicMatcher.group(1).trim();
            // Switches to the lazy match when the first '*' inside is not the start of a '**'. So
            // "*a* x *b*" gives a, while "*a **b** c*" stays greedy and keeps its nested bold.
            if (group.contains("*") && group.indexOf("*") != group.indexOf("**")) {
                italicMatcher = italicLazyPattern.matcher(markdown);
                if (italicMatcher.find(idx) && italicMatcher.start() == idx) {
                    group = italicMatcher.group(1).trim();
                } else {
                    return;
                }
            }
            parseEmphasisAlgorithm(HTML, group, boldPattern, "i", "b");
            increaseBy = italicMatcher.group().length() - 1;
        } else {
            HTML.append('*');
        }
        idx += increaseBy;
    }

    /**
     * Writes the inner text inside normalType and wraps each nestedPattern match in nestedType,
     * with text between and after the matches escaped character by character. Nested content is
     * escaped whole, so no deeper markup is parsed.
     */
    private void parseEmphasisAlgorithm(StringBuilder HTML, String inner, Pattern nestedPattern, String normalType, String nestedType) {
        open(HTML, normalType);
        Matcher innerMatcher = nestedPattern.matcher(inner);
        int lastIdx = 0;
        while (innerMatcher.find()) {
            int start = innerMatcher.start();
            if (start >= lastIdx + 1) {
                for (int q = lastIdx; q < start; q++) {
                    HTML.append(escapeText(String.valueOf(inner.charAt(q))));
                }
            }
            open(HTML, nestedType);
            HTML.append(escapeText(innerMatcher.group(1)));
            close(HTML, nestedType);
            lastIdx = innerMatcher.end();
        }
        for (int q = lastIdx; q < inner.length(); q++) {
            HTML.append(escapeText(String.valueOf(inner.charAt(q))));
        }
        close(HTML, normalType);
    }

    /**
     * The hash count becomes the heading level, up to h6, the deepest that HTML has.
     */
    private void parseHeader(StringBuilder HTML) {
        int numberOfHashes = 0;
        while (idx < markdown.length() && markdown.charAt(idx) == '#') {
            numberOfHashes++;
            idx++;
        }
        numberOfHashes = Math.min(numberOfHashes, 6);
        open(HTML, "h", numberOfHashes);
        StringBuilder innerText = new StringBuilder();
        // getLine stops on the newline, so the space after the hashes stays in the text. The
        // heading is escaped whole, with no inline parsing.
        getLine(innerText);
        HTML.append(escapeText(innerText.toString()));
        close(HTML, "h", numberOfHashes);
    }

    /**
     * Copies up to the next newline without including it, and leaves the cursor on that newline or
     * at the end of the input.
     */
    private void getLine(StringBuilder innerText) {
        while (idx < markdown.length()) {
            char current = markdown.charAt(idx);
            if (current == '\n') break;
            innerText.append(current);
            idx++;
        }
    }

    /**
     * The character is the one at the cursor. A digit starts an ordered item only as a marker such
     * as "1." followed by a space, so a line that begins with a number, such as a year, stays text.
     * A line that starts with "--" is no item either, so it starts no list and ends an open one.
     */
    private String getListType(char ch) {
        // lookingAt anchors at the cursor, so "12. x" gives ol but "12 apples" gives _inv.
        if (Character.isDigit(ch)) return Pattern.compile("\\d+\\.\\s").matcher(markdown).region(idx, markdown.length()).lookingAt() ? "ol" : "_inv";
        if (ch == '+' || (ch == '-' && !markdown.startsWith("--", idx))) return "ul";
        return "_inv";
    }

    private static String escapeText(String text) {
        // Only angle brackets are replaced, and all other characters pass through.
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String escapeAttribute(Object value) {
        // '&' is replaced first so the entities added by the later replacements are not escaped
        // again.
        return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String linkTarget(Object url) {
        String value = String.valueOf(url);
        // Whitespace and control characters are dropped and case is lowered only for the check, so
        // "Java\tScript:x" still maps to "#". A value that passes is written as given,
        // attribute-escaped.
        String normalized = value.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
        if (normalized.startsWith("javascript:") || normalized.startsWith("vbscript:")) return "#";
        return escapeAttribute(value);
    }

    private static String titleAttribute(Object title) {
        String value = String.valueOf(title);
        // One pair of matching outer quotes is removed, so 'Home' becomes Home before it is
        // escaped and wrapped in double quotes. Mixed quotes such as "x' are kept.
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '"' || first == '\'') && first == last) value = value.substring(1, value.length() - 1);
        }
        return '"' + escapeAttribute(value) + '"';
    }

    /**
     * Looks ahead from the cursor without moving it, and is true on four or more spaces in a row.
     */
    private boolean isSpaceIndented() {
        int spaceCounter = 0;
        for (int tempIdx = idx; tempIdx < markdown.length(); tempIdx++) {
            if (markdown.charAt(tempIdx) == ' ') {
                if (++spaceCounter >= 4) return true;
            } else break;
        }
        return false;
    }

    /**
     * Options by type: h takes the level, bl the depth, a the href and a title that is left out
     * when empty, and img the src, alt and title. Unknown types append nothing.
     */
    private void open(StringBuilder HTML, String type, Object... options) {
        switch (type) {
            case "h" -> HTML.append("<h").append(options[0]).append(" class=\"md-heading md\">");
            case "b" -> HTML.append("<strong class=\"md-bold md\">");
            case "i" -> HTML.append("<em class=\"md-italic md\">");
            case "bl" -> HTML.append("<blockquote class=\"md-block-").append(options[0]).append(" md\">");
            case "ol" -> HTML.append("<ol class=\"md-ol md-list md\">");
            case "ul" -> HTML.append("<ul class=\"md-ul md-list md\">");
            case "li" -> HTML.append("<li class=\"md-li md\">");
            case "p" -> HTML.append("<p class=\"md-p md\">");
            case "code" -> HTML.append("<code class=\"md-code md\">");
            case "codeblock" -> HTML.append("<pre class=\"md-codeblock md\">").append("<code class=\"md-code md\">");
            case "a" -> {
                HTML.append("<a href=\"").append(linkTarget(options[0])).append('"');
                if (!String.valueOf(options[1]).isEmpty()) HTML.append(" title=").append(titleAttribute(options[1]));
                HTML.append(" class=\"md-a md\">");
            }
            case "img" ->
                    HTML.append("<img src=\"").append(linkTarget(options[0])).append("\" alt=\"").append(escapeAttribute(options[1])).append("\" title=\"").append(escapeAttribute(options[2])).append("\" class=\"md-img md\">");
        }
    }

    private void close(StringBuilder HTML, String type, int... options) {
        String s = switch (type) {
            case "h" -> "</h" + options[0] + ">";
            case "b" -> "</strong>";
            case "i" -> "</em>";
            // Only the outermost quote is followed by a newline.
            case "bl" -> "</blockquote>" + ((options[0] == 1) ? "\n" : "");
            case "ol" -> "</ol>";
            case "ul" -> "</ul>";
            case "li" -> "</li>";
            case "p" -> "</p>";
            case "code" -> "</code>";
            case "codeblock" -> "</code></pre>";
            case "a" -> "</a>";
            default -> "</_inv>";
        };
        HTML.append(s);
    }
}
