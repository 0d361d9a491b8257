// Stand-in for the UserVoice SDK's com.uservoice.uservoicesdk.Config (not served here): the forum settings.
package com.uservoice.uservoicesdk;

public class Config {
    final String site;
    int forumId;

    public Config(String site) {
        this.site = site;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setCategoryId(int categoryId) {
    }

    public void setCategoryName(String categoryName) {
    }

    public void setShowContactUs(boolean show) {
    }

    public void setShowKnowledgeBase(boolean show) {
    }
}
