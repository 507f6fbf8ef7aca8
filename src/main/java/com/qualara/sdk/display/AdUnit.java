/*
 * Fixed catalogue of ad sizes. Each has a portrait width and height, a landscape width and height,
 * a channel type and a spot type string, and the getters return these unchanged.
 */
package com.qualara.sdk.display;

public enum AdUnit {
    badge(100, 50, "banner", "badge"),
    banner(320, 50, "banner", "banner"),
    mediumRectangle(300, 250, "interstitial", "rectangle"),
    leaderboard(728, 90, "interstitial", "leaderboard"),
    wideSkyscraper(160, 600, "interstitial", "skyscraper"),
    /**
     * This entry and interstitial are the only ones with distinct landscape sizes: this one
     * becomes 1024x768, and interstitial goes from 320x400 to 480x250.
     */
    fullPageGlossy(768, 1024, 1024, 768, "interstitial", "fsa"),
    interstitial(320, 400, 480, 250, "interstitial", null),
    largeRectangle(512, 512, "interstitial", null);
    
    final int height;
    final int landscapeHeight;
    final int landscapeWidth;
    final String channelType;
    final String spotType;
    final int width;

    /**
     * Copies width and height into the landscape pair, so banner reports 320x50 in both
     * orientations.
     */
    AdUnit(int width, int height, String channelType, String spotType) {
        this(width, height, width, height, channelType, spotType);
    }

    AdUnit(int width, int height, int landscapeWidth, int landscapeHeight, String channelType, String spotType) {
        this.width = width;
        this.height = height;
        this.landscapeWidth = landscapeWidth;
        this.landscapeHeight = landscapeHeight;
        this.channelType = channelType;
        this.spotType = spotType;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getLandscapeWidth() {
        return this.landscapeWidth;
    }

    public final int getLandscapeHeight() {
        return this.landscapeHeight;
    }

    public final String getChannelType() {
        return this.channelType;
    }

    /**
     * Null for interstitial and largeRectangle, so callers must handle a missing value.
     */
    public final String getSpotType() {
        return this.spotType;
    }
}
