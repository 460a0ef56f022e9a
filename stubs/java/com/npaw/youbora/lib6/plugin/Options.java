/*
 * Stand-in for the Youbora analytics options, which no package registry here serves. It keeps
 * what it is given; nothing is sent anywhere.
 */
package com.npaw.youbora.lib6.plugin;

import java.util.HashMap;
import java.util.Map;

public class Options {
    /**
     * Values go only into this map, which has no getter, so nothing set here can be read back,
     * while the Youbora Options class exposes a getter for each option.
     */
    private final Map<String, Object> values = new HashMap<>();

    public void setContentIsLive(Boolean contentIsLive) {
        values.put("contentIsLive", contentIsLive);
    }

    public void setAccountCode(String accountCode) {
        values.put("accountCode", accountCode);
    }

    public void setUsername(String username) {
        values.put("username", username);
    }

    public void setAppName(String appName) {
        values.put("appName", appName);
    }

    public void setAppReleaseVersion(String appReleaseVersion) {
        values.put("appReleaseVersion", appReleaseVersion);
    }

    public void setContentTitle(String contentTitle) {
        values.put("contentTitle", contentTitle);
    }

    public void setContentResource(String contentResource) {
        values.put("contentResource", contentResource);
    }

    public void setAdResource(String adResource) {
        values.put("adResource", adResource);
    }

    public void setContentTvShow(String contentTvShow) {
        values.put("contentTvShow", contentTvShow);
    }

    public void setContentSeason(String contentSeason) {
        values.put("contentSeason", contentSeason);
    }

    public void setContentEpisodeTitle(String contentEpisodeTitle) {
        values.put("contentEpisodeTitle", contentEpisodeTitle);
    }

    public void setProgram(String program) {
        values.put("program", program);
    }

    public void setContentPackage(String contentPackage) {
        values.put("contentPackage", contentPackage);
    }

    public void setContentSaga(String contentSaga) {
        values.put("contentSaga", contentSaga);
    }

    public void setContentChannel(String contentChannel) {
        values.put("contentChannel", contentChannel);
    }

    public void setContentImdbId(String contentImdbId) {
        values.put("contentImdbId", contentImdbId);
    }

    public void setContentGracenoteId(String contentGracenoteId) {
        values.put("contentGracenoteId", contentGracenoteId);
    }

    public void setContentGenre(String contentGenre) {
        values.put("contentGenre", contentGenre);
    }

    public void setContentLanguage(String contentLanguage) {
        values.put("contentLanguage", contentLanguage);
    }

    public void setContentCost(String contentCost) {
        values.put("contentCost", contentCost);
    }

    public void setContentPrice(String contentPrice) {
        values.put("contentPrice", contentPrice);
    }

    public void setContentCustomDimension1(String contentCustomDimension1) {
        values.put("contentCustomDimension1", contentCustomDimension1);
    }

    public void setContentCustomDimension2(String contentCustomDimension2) {
        values.put("contentCustomDimension2", contentCustomDimension2);
    }

    public void setContentCustomDimension3(String contentCustomDimension3) {
        values.put("contentCustomDimension3", contentCustomDimension3);
    }

    public void setContentCustomDimension4(String contentCustomDimension4) {
        values.put("contentCustomDimension4", contentCustomDimension4);
    }

    public void setContentCustomDimension5(String contentCustomDimension5) {
        values.put("contentCustomDimension5", contentCustomDimension5);
    }

    public void setContentCustomDimension6(String contentCustomDimension6) {
        values.put("contentCustomDimension6", contentCustomDimension6);
    }

    public void setContentCustomDimension7(String contentCustomDimension7) {
        values.put("contentCustomDimension7", contentCustomDimension7);
    }

    public void setContentCustomDimension8(String contentCustomDimension8) {
        values.put("contentCustomDimension8", contentCustomDimension8);
    }

    public void setContentCustomDimension9(String contentCustomDimension9) {
        values.put("contentCustomDimension9", contentCustomDimension9);
    }

    public void setContentCustomDimension10(String contentCustomDimension10) {
        values.put("contentCustomDimension10", contentCustomDimension10);
    }
}
