package com.qualara.sdk.display;

public enum AdUnit {
    badge(100, 50, "banner", "badge"),
    banner(320, 50, "banner", "banner"),
    mediumRectangle(300, 250, "interstitial", "rectangle"),
    leaderboard(728, 90, "interstitial", "leaderboard"),
    wideSkyscraper(160, 600, "interstitial", "skyscraper"),
    fullPageGlossy(768, 1024, 1024, 768, "interstitial", "fsa"),
    interstitial(320, 400, 480, 250, "interstitial", null),
    largeRectangle(512, 512, "interstitial", null);
    
    final int height;
    final int landscapeHeight;
    final int landscapeWidth;
    final String channelType;
    final String spotType;
    final int width;

    AdUnit(int i, int i2, String str, String str2) {
        this(i, i2, i, i2, str, str2);
    }

    AdUnit(int i, int i2, int i3, int i4, String str, String str2) {
        this.width = i;
        this.height = i2;
        this.landscapeWidth = i3;
        this.landscapeHeight = i4;
        this.channelType = str;
        this.spotType = str2;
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

    public final String getSpotType() {
        return this.spotType;
    }
}
