/*
 * Builds a two-tab shows screen: tab 0 is the all-shows view and tab 1 is the full-episodes list.
 * Each tab's controller comes from the factory and is initialised with the shared handler. Every
 * time a tab's content is shown, a page-view stat naming that tab is recorded.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;

import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComConstants;

import rhythm.android.stats.RhythmStatsGatherer;

public class ShowsTabViewController extends BaseTabViewController {

    @Override
    protected void populateTabs() {
        IViewController viewController;
        String label;
        Activity ctx;

        viewController = ViewControllerFactory.getView(ALL_SHOWS_TYPE);
        ctx = handler.getContext();
        // All shows gets no attributes, unlike the full-episodes list, which gets built ones.
        viewController.init(handler, null);
        label = (String) ctx.getResources().getText(R.string.all_shows);
        addTab(label, viewController);

        label = (String) ctx.getResources().getText(R.string.full_episodes);
        viewController = ViewControllerFactory.getView(LIST_TYPE);
        viewController.init(handler, UiUtilities.buildFullEpisodeAttributes());
        addTab(label, viewController);
    }

    @Override
    protected void showTabContent(int tabIndex) {
        super.showTabContent(tabIndex);

        String targetMetaId = null;

        // Any index other than 0 counts as full episodes, so targetMetaId is never null here.
        if (tabIndex == 0) {
            targetMetaId = TVDotComConstants.PAGE_VIEW_ALL_SHOWS;
        } else {
            targetMetaId = TVDotComConstants.PAGE_VIEW_FULL_EPISODES;
        }

        if (targetMetaId != null) {
            RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW,
                    targetMetaId,
                    TVDotComConstants.PAGE_VIEW_META_UNKNOWN,
                    RhythmStatsGatherer.SELECT_FROM_TAB_CHANGE,
                    RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources()
                            .getConfiguration()),
                    null,
                    null);
        }
    }

    @Override
    public String getZone() {
        return TVDotComConstants.ZONE_SHOWS;
    }
}
