package article;

/**
 * One row of the articles table; content is null while no Markdown is stored.
 */
public record ArticleData(int id, String title, String description, String[] sections, boolean visible, ArticleContentData content) {}
