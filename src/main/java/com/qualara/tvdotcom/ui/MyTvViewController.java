/*
 * Builds the my TV screen, which has a my-shows list tab and a my-feed list tab. In landscape an
 * edit-shows tab sits between them; in portrait an edit-shows option view is shown under the first
 * tab instead. Opening the editor builds a multi-choice dialog from database cursors of all shows
 * and of the user's shows. Its adapter keeps a saved and an edited copy of the checks: Save writes
 * the checked aliases if under the limit, and Cancel restores the saved checks. Tab indexes depend
 * on orientation, so rotation rebuilds the tabs and remaps the selected index.
 */
package com.qualara.tvdotcom.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.TVDotComDatabase;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComConstants;
import com.qualara.tvdotcom.widget.TabWidget;

import java.util.ArrayList;

import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;

public class MyTvViewController extends BaseTabViewController
        implements View.OnClickListener, TabWidget.OnTabSelectionChanged {

    /**
     * Static and shared by every instance: the page-view id of the my-shows or my-feed tab last
     * shown, set in showTabContent and null until then.
     */
    public static String currentTab = null;

    /**
     * Holds one holder per row of the all-shows cursor, not just the user's shows, in the order
     * the dialog lists them. Check array index i therefore maps to myShows.get(i). Replaced on
     * every createEditDialog call.
     */
    private ArrayList<AllShowDataHolder> myShows;

    /**
     * The current edit dialog, rebuilt by each createEditDialog call. The button callbacks and the
     * adapter read it, so they rely on createEditDialog having run first.
     */
    private AlertDialog alertDialog;

    @Override
    protected void _performRelease() {
        super._performRelease();
        // Drops the dialog reference; every path that shows the editor builds a new dialog first.
        alertDialog = null;
    }

    @Override
    protected void populateTabs() {

        IViewController controller;
        String label;

        // Tab 0 is always my shows.
        controller = ViewControllerFactory.getView(LIST_TYPE);
        controller.init(handler, UiUtilities.buildMyShowsAttributes());
        Resources resources = handler.getContext().getResources();
        label = resources.getString(R.string.my_shows);
        addTab(label, controller);

        // in landscape mode, my tv has an additional "edit shows" tab
        // placed between my shows and my feed
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The edit tab has no controller. Selecting it is handled in onTabSelectionChanged,
            // which opens the popup. Its presence shifts my feed from index 1 to index 2.
            label = resources.getString(R.string.edit_my_shows_option);
            addTab(label, null);
        }

        controller = ViewControllerFactory.getView(LIST_TYPE);
        controller.init(handler, UiUtilities.buildMyFeedAttributes());
        label = resources.getString(R.string.my_feed);
        addTab(label, controller);
    }

    @Override
    protected void createNewView(Configuration config) {

        super.createNewView(config);

        // Portrait users reach the editor through this view; landscape hides it because the edit
        // tab takes its place.
        View v = getView().findViewById(R.id.edit_shows_option);
        v.setOnClickListener(this);
        v.setVisibility(currentOrientation == Configuration.ORIENTATION_PORTRAIT
                ? View.VISIBLE : View.GONE);

        // if no shows, show a dialog (regardless of orientation)
        if (handler.getDatabase().getMyShowsSize() == 0) {
            // Builds the edit dialog now so alertDialog is set while the notice is up. OK opens a
            // fresh edit popup, while cancelling the notice opens nothing. This runs on every
            // createNewView, including rotation, while the database holds no shows.
            createEditDialog();
            AlertDialog noShowsAlert = new AlertDialog.Builder(getView().getContext())
                    .setCancelable(true).setMessage(R.string.my_tv_no_shows)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayEditPopup();
                        }
                    }).create();
            noShowsAlert.show();
        }
    }

    /**
     * Builds a new dialog and a new adapter on each call. Save saves only when the edited count is
     * within the limit, and Cancel returns to tab 0 and resets the edits.
     */
    private void createEditDialog() {
        final Activity ctx = handler.getContext();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder.setTitle("Pick your shows");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Over the limit only a toast is shown and nothing is written; the dialog still
                // closes, as standard AlertDialog buttons do.
                if (countCheckedShows() > TVDotComConstants.MAX_SHOWS_IN_MY_SHOWS) {
                    RhythmToast.makeCenteredText(ctx, TVDotComConstants.TOO_MANY_IN_MY_SHOWS_ERROR_MSG,
                            Toast.LENGTH_LONG).show();
                } else {
                    saveMyShows();
                }
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                    int id) {
                // Moves off the edit tab, which is index 1 in landscape, to my shows.
                showTab(0);
                // Afterwards wipeClean copies this adapter's saved checks over its edited ones and
                // invalidates the list.
                dialog.cancel();
                ((MultiChoiceAdapter) alertDialog.getListView().getAdapter()).wipeClean();
            }
        });

        // Must precede create() because the adapter is set on the builder. myShows and the adapter
        // come from one list, so their indexes match.
        myShows = createEditCursor(ctx, handler.getDatabase(), alertDialogBuilder);
        alertDialog = alertDialogBuilder.create();
    }

    /**
     * This is called when the user clicks save on the my shows dialog; saves the checked shows as my shows.
     */
    protected void saveMyShows() {

        ArrayList<String> selectedShowAliases = new ArrayList<String>();
        AllShowDataHolder holder;

        // Position i of the edited checks corresponds to myShows.get(i). Every checked show gets a
        // stat, including shows that were already in my shows.
        boolean[] checks = ((MultiChoiceAdapter) alertDialog.getListView().getAdapter()).getEditedChecks();
        for (int i = 0, end = checks.length; i < end; i++) {
            if (checks[i]) {
                holder = myShows.get(i);
                selectedShowAliases.add(holder.alias);
                RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_CLIP_ADDED_TO_FAV,
                        holder.elementId,
                        RhythmStatsGatherer.FAVORITE_ADD_SRC_POPUP_DIALOG,
                        null,
                        null,
                        null,
                        null);
            }
        }
        // Writes the full selection, not a diff: checks {true,false,true} save the aliases of
        // shows 0 and 2. saveState then copies the edited checks into the saved copy, so a later
        // Cancel reverts to this selection.
        handler.getDatabase().saveMyShows(selectedShowAliases);
        ((MultiChoiceAdapter) alertDialog.getListView().getAdapter()).saveState();

        super.showTab(0);
    }

    /**
     * Counts the true entries in the edited checks; the Save handler compares the result with the
     * maximum.
     */
    private int countCheckedShows() {
        int count = 0;
        boolean[] checks = ((MultiChoiceAdapter) alertDialog.getListView().getAdapter()).getEditedChecks();
        for (int i = 0, end = checks.length; i < end; i++) {
            if (checks[i]) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void configurationChanged(Configuration config) {

        // set currenOrientation class field to the current orientation
        // to be able to compare this value in various places
        currentOrientation = config.orientation;

        // Read before the tabs are removed, because removal loses the selection.
        int oldSelectedTab = getCurrentTabIndex();
        removeAllTabs();
        // Rebuilds the view and the tabs for the new orientation, and reshows the no-shows notice
        // if the database is empty.
        createNewView(config);

        // My feed is index 1 in portrait and 2 in landscape. For example, landscape index 2
        // becomes showTab(1) in portrait, and portrait index 1 becomes showTab(2). Other indexes
        // are not reselected here.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (oldSelectedTab == 2) {
                showTab(1);
            }
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (oldSelectedTab == 1) {
                showTab(2);
            }
        }
    }

    @Override
    public void onTabSelectionChanged(int tabIndex, boolean clicked) {
        super.onTabSelectionChanged(tabIndex, clicked);

        // Landscape index 1 is the controller-less edit tab, so selecting it opens the editor.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && tabIndex == 1) {
            displayEditPopup();
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the edit option is visible only on the my-shows tab.
            View v = getView().findViewById(R.id.edit_shows_option);
            if (tabIndex == 0) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (MoreViewController.showContent) { // prevent more than 1 view loading
            // The flag is a static on MoreViewController, so clearing it here affects any other
            // reader of it for the next 1000 ms.
            MoreViewController.showContent = false;
            displayEditPopup();
            // Re-enable the flag after a 1 second delay so repeated clicks
            // don't open the popup more than once
            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    MoreViewController.showContent = true;
                }
            }, 1000);
        }
    }

    private void displayEditPopup() {
        RhythmStatsGatherer.recordStat(RhythmStatsGatherer.CODE_PAGE_VIEW,
                TVDotComConstants.PAGE_VIEW_EDIT_SHOWS,
                TVDotComConstants.PAGE_VIEW_META_UNKNOWN,
                RhythmStatsGatherer.SELECT_FROM_SHORT_PRESS,
                RhythmStatsGatherer.getOrientationDataArgument(handler.getContext().getResources()
                        .getConfiguration()),
                null,
                null);
        // A fresh dialog is built on each display, so it starts from the database state.
        createEditDialog();
        alertDialog.show();
        // Save stays disabled until some check differs from the stored my shows. getButton returns
        // the button only after show(), which is why this follows it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    protected void showTabContent(int tabIndex) {
        super.showTabContent(tabIndex);

        // Maps tab to page-view id: in portrait 0 is my shows and 1 is my feed. In landscape index
        // 1, the edit tab, leaves the id null, so no stat is recorded and currentTab is unchanged.
        String targetMetaId = null;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (tabIndex == 0) {
                targetMetaId = TVDotComConstants.PAGE_VIEW_MY_SHOWS;
            } else {
                targetMetaId = TVDotComConstants.PAGE_VIEW_MY_FEED;
            }
        } else {
            if (tabIndex == 0) { // landscape: 0 is my shows,
                targetMetaId = TVDotComConstants.PAGE_VIEW_MY_SHOWS;
            } else if (tabIndex == 2) { // 1 is the edit shows tab, 2 is my feed
                targetMetaId = TVDotComConstants.PAGE_VIEW_MY_FEED;
            }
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
            currentTab = targetMetaId;
        }
    }

    /**
     * This will get the cursor and listeners ready for a edit my shows dialog
     */
    private ArrayList<AllShowDataHolder> createEditCursor(Context ctx, TVDotComDatabase db,
            AlertDialog.Builder builder) {
        // First collects the user's show aliases, then builds one holder per row of all shows.
        // Both cursors are closed before the adapter is made.
        CursorWrapperDataElement allShows = db.getCursorForAllShowsAndCategories();
        CursorWrapperDataElement myShows = db.getCursorForMyShows();
        ArrayList<String> myShowAliases = new ArrayList<String>(myShows.getCount());

        // Skipping empty cursors avoids moveToFirst on zero rows.
        if (myShows.getCount() > 0) {
            myShows.moveToFirst();
            while (!myShows.isAfterLast()) {
                myShowAliases.add(myShows.getAlias());
                myShows.moveToNext();
            }
        }
        myShows.close();

        ArrayList<AllShowDataHolder> allshowsdata = new ArrayList<AllShowDataHolder>(allShows.getCount());
        if (allShows.getCount() > 0) {

            allShows.moveToFirst();
            while (!allShows.isAfterLast()) {
                AllShowDataHolder holder = new AllShowDataHolder();
                holder.alias = allShows.getAlias();
                holder.name = allShows.getName();
                // Checked when the alias is among the user's shows: aliases [a, c] over shows a,
                // b, c give checks true, false, true.
                holder.isChecked = myShowAliases.contains(holder.alias);
                holder.elementId = allShows.getElementId();
                allshowsdata.add(holder);
                allShows.moveToNext();
            }
        }
        allShows.close();

        CharSequence[] names = new CharSequence[allshowsdata.size()];
        boolean[] checks = new boolean[allshowsdata.size()];
        for (int i = 0, end = allshowsdata.size(); i < end; i++) {
            AllShowDataHolder holder = allshowsdata.get(i);
            names[i] = holder.name;
            checks[i] = holder.isChecked;
        }

        // names and checks are parallel to allshowsdata. The adapter serves both as the list
        // adapter and as the click listener for setAdapter.
        MultiChoiceAdapter mca = new MultiChoiceAdapter(names, checks);
        builder.setAdapter(mca, mca);

        return allshowsdata;
    }

    @Override
    public String getZone() {
        return TVDotComConstants.ZONE_MY_TV;
    }

    /**
     * Keeps savedChecks as the last saved state and editableChecks as the state the checkboxes
     * change. checkedItems lists the positions whose edited state differs from the database's, and
     * it drives whether Save is enabled.
     */
    private class MultiChoiceAdapter implements ListAdapter, DialogInterface.OnClickListener,
            CompoundButton.OnCheckedChangeListener {

        /**
         * Positions stored as Integer objects, so removal goes by index lookup rather than by
         * value.
         */
        ArrayList<Integer> checkedItems = new ArrayList<Integer>();
        private CharSequence[] names;
        private boolean[] savedChecks, editableChecks;
        DataSetObserver observer;

        public MultiChoiceAdapter(CharSequence[] names, boolean[] checks) {
            this.names = names;
            // The saved copy is the caller's array itself; edits go to a clone so they leave it
            // untouched.
            savedChecks = checks;
            editableChecks = checks.clone();
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        public void wipeClean() {
            // Tells the registered list its data is invalid so the rows redraw from the restored
            // checks.
            editableChecks = savedChecks.clone();
            if (observer != null) {
                observer.onInvalidated();
            }
        }

        public void saveState() {
            // Copied so later edits don't alter the saved state.
            savedChecks = editableChecks.clone();
        }

        public boolean[] getEditedChecks() {
            // Returns the live array, not a copy.
            return editableChecks;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            if (convertView != null) {
                v = convertView;
            } else {
                v = View.inflate(handler.getContext(), R.layout.mytv_selection_item, null);
            }
            TextView name = (TextView) v.findViewById(R.id.name);
            CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
            // The listener is removed before setChecked, so binding a recycled row doesn't fire
            // onCheckedChanged and change another position's state.
            cb.setOnCheckedChangeListener(null);
            // The position is stored as a string and parsed back in onCheckedChanged.
            cb.setTag("" + position);
            name.setText(names[position]);
            if (editableChecks[position]) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
            cb.setOnCheckedChangeListener(this);
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Only one observer is kept; a new registration replaces the previous one.
            this.observer = observer;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (this.observer == observer) {
                this.observer = null;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }

        private int countChecked() {
            int total = 0;
            for (int i = 0; i < editableChecks.length; i++) {
                if (editableChecks[i]) {
                    total++;
                }
            }
            return total;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // With the maximum already checked, a new check is undone. setChecked(false) re-enters
            // this method with isChecked false, which runs the else branch for that position. The
            // outer call then writes nothing, so its edited entry stays false.
            if (isChecked && countChecked() == TVDotComConstants.MAX_SHOWS_IN_MY_SHOWS) {
                buttonView.setChecked(false);
                RhythmToast.makeCenteredText(handler.getContext(), R.string.my_tv_too_many_shows, Toast.LENGTH_SHORT).show();
            } else {

                // Compares against the database state from the holder, not the saved checks. A
                // stored show that is unchecked is added to checkedItems, and rechecking it
                // removes it again.
                int buttonViewTag = Integer.parseInt((String) buttonView.getTag());
                // track items whose state differs from the stored my shows;
                // an item set back to its original state is dropped from the list.
                if (myShows.get(buttonViewTag).isChecked != isChecked) {
                    checkedItems.add(buttonViewTag);
                } else {
                    int index = checkedItems.indexOf(buttonViewTag);
                    if (index >= 0) {
                        checkedItems.remove(index);
                    }
                }
                editableChecks[Integer.parseInt((String) buttonView.getTag())] = isChecked;

            }

            // Save is enabled only while at least one position differs from the stored my shows.
            if (!checkedItems.isEmpty()) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            } else {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    /**
     * One row of the all-shows cursor; isChecked records whether its alias was among the user's
     * shows when the dialog was built.
     */
    private class AllShowDataHolder {

        String alias, name, elementId;
        boolean isChecked;
    }
}
