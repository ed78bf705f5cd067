/*
 * The publishing contract shared by the social-network workers: the link and message templates
 * they post, the two posting actions, and the setter for the result listener.
 */
package com.ralnorex.BazarKG.socialnetworkhelpers;

public interface IExternalCommentLike {
    public static final String LINK_URL = "https://play.google.com/store/apps";
    /**
     * The first %s takes the user's comment and the second the container name.
     */
    public static final String commentRateTemplate = "%s Мне понравился контейнер %s. Bazar.KG app.";
    public static final String markTemplate = "Получена скидка в контейнере %s с помощью Bazar.KG app.";
    public void mark(String container);
    public void commentRate(String container, int rate, String comment);
    public void setOnPublishResult(IOnPublishResult onPublishResult);
}
