/*
 * Gson model for a server reply about a link: a return code, a description and a nested article
 * with a title, image URL, description and content URL. The SerializedName annotations bind the
 * snake_case JSON keys to the camelCase fields, so renaming a field in code does not change the
 * JSON key it reads. The snake_case accessor names mirror those keys. toString on the outer object
 * embeds the article's own toString.
 */
package app.im.module;

import com.google.gson.annotations.SerializedName;

public class PureLinkInfo {

    @SerializedName("return_code")
    public int returnCode;
    @SerializedName("description")
    public String description;
    /**
     * Stays null when the reply has no article_info object.
     */
    @SerializedName("article_info")
    public ArticleInfo articleInfo;

    public int getReturn_code() {
        return returnCode;
    }

    public void setReturn_code(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArticleInfo getArticleInfo() {
        return articleInfo;
    }

    public void setArticleInfo(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
    }

    @Override
    public String toString() {
        // Wraps the integer return code in single quotes as if it were text.
        return "PureLinkInfo{" +
                "return_code='" + returnCode + '\'' +
                ", description='" + description + '\'' +
                ", articleInfo=" + articleInfo +
                '}';
    }

    /**
     * Static, so Gson can create it without an enclosing PureLinkInfo instance.
     */
    public static class ArticleInfo {

        @SerializedName("title")
        public String title;
        @SerializedName("title_img_url")
        public String titleImgUrl;
        @SerializedName("description")
        public String description;
        @SerializedName("content_url")
        public String contentUrl;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getContent_url() {
            return contentUrl;
        }

        public void setContent_url(String content_url) {
            this.contentUrl = content_url;
        }

        public String getTitle_img_url() {
            return titleImgUrl;
        }

        public void setTitle_img_url(String title_img_url) {
            this.titleImgUrl = title_img_url;
        }

        @Override
        public String toString() {
            // Labels the title field articleTitle in the output, although its JSON key is title.
            return "Article{" +
                    "articleTitle='" + title + '\'' +
                    ", title_img_url='" + titleImgUrl + '\'' +
                    ", description='" + description + '\'' +
                    ", content_url='" + contentUrl + '\'' +
                    '}';
        }
    }
}
