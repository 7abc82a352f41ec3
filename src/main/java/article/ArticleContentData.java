package article;

/**
 * An article's body as Markdown source together with the HTML stored next to it.
 */
public record ArticleContentData(String markdown, String html) {}
