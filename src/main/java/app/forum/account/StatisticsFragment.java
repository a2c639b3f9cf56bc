/*
 * Loads one forum module's statistics and shows them as a card with one labelled row per available
 * counter, or an empty view when there is nothing to show. onCreate takes the application context,
 * and onActivityCreated reads the module id, resolves the module, hides both result views and
 * starts LoadStatisticsTask. The refresh menu item and activity results with request code 111
 * start the task again. The task shows the progress bar, fetches the statistics in doInBackground,
 * and in onPostExecute builds StatisticRow values into a StatisticsListCard, switches between the
 * card and the empty view, then fades the progress bar out.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.news.console.games.hitech.R;

import app.helper.BackgroundTask;
import app.helper.IconTinter;
import app.forum.data.StatisticRow;
import app.data.forum.ForumModule;
import app.forum.data.model.ForumStatistics;
import app.service.ForumService.ApiResult;
import app.util.ColorUtils;
import app.util.Logger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {
    /**
     * Cast from the activity's application context in onCreate, so it is set before
     * onActivityCreated, onCreateView and the options menu use it.
     */
    public ApplicationContext appContext;
    public ForumModule forumModule;
    public CardViewNative statisticsCard;
    public TextView emptyView;
    /**
     * Holds the most recently started load; only the refresh item checks it before starting
     * another.
     */
    public LoadStatisticsTask statisticsTask;
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = this.getArguments();
        // The fragment must be created with arguments; getLong returns 0 when ARG_MODULE_ID is
        // absent.
        this.moduleId = arguments.getLong("ARG_MODULE_ID");
        this.forumModule = this.appContext.forumManager.getForumModule(moduleId);
        // Both views are looked up through the activity rather than getView(), so they must be in
        // the activity's view hierarchy by now; they stay hidden until the task decides which one
        // to show.
        this.statisticsCard = this.getActivity().findViewById(R.id.card_statistics_stats);
        this.statisticsCard.setVisibility(View.GONE);
        this.emptyView = this.getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);
        statisticsTask = new LoadStatisticsTask();
        statisticsTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 111 reload the statistics; every other result is passed to
        // super and otherwise ignored.
        if (requestCode == 111) {
            statisticsTask = new LoadStatisticsTask();
            statisticsTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            // A white contrast colour for the action bar background gives a white-tinted refresh
            // icon, otherwise grey600; any failure is logged so the menu still inflates.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuRefresh, com.just.agentweb.R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuRefresh, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        // The layout variant follows the theme, and inflating with a null parent means the
        // container's layout params are not applied to the root.
        if (appContext.themeManager.isDarkTheme()) {
            v = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            v = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return v;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the previous one is FINISHED, so
                // repeated taps do not run overlapping loads.
                if (statisticsTask == null || statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    statisticsTask = new LoadStatisticsTask();
                    statisticsTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-enables this fragment's options menu items each time it returns to the foreground.
        setMenuVisibility(true);
    }

    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ApiResult<ForumStatistics>> {
        @Override
        public void onPreExecute() {
            // Runs before doInBackground, so the progress bar is visible for the whole load.
            showProgress();
        }

        @Override
        public ApiResult<ForumStatistics> doInBackground(Void... params) {
            try {
                // Load the module's forum configuration first when it is still missing
                if (forumModule.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                // Any exception from loading the config or the statistics is logged below and null
                // is returned, which onPostExecute handles like a failed result with no message.
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ApiResult<ForumStatistics> result) {
            // When the fragment is no longer attached, nothing is updated, since getString and
            // getActivity need an attached fragment; the progress bar is then not faded either.
            if (!StatisticsFragment.this.isAdded()) return;

            if (result != null && result.success && result.data != null) {
                // A default DecimalFormat groups digits for the current locale, so 1234567 becomes
                // "1,234,567" in a US locale.
                DecimalFormat myFormatter = new DecimalFormat();

                List<StatisticRow> stats = new ArrayList<>();

                // Each counter becomes a row only when it is non-null, in the fixed order threads,
                // posts, members, active members, online, guests; a result with only totalPosts
                // and guestOnline set gives two rows.
                if (result.data.totalThreads != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_threads);
                    row.value = myFormatter.format(result.data.totalThreads);
                    stats.add(row);
                }

                if (result.data.totalPosts != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_posts);
                    row.value = myFormatter.format(result.data.totalPosts);
                    stats.add(row);
                }

                if (result.data.totalMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_members);
                    row.value = myFormatter.format(result.data.totalMembers);
                    stats.add(row);
                }

                if (result.data.activeMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.active_members);
                    row.value = myFormatter.format(result.data.activeMembers);
                    stats.add(row);
                }

                if (result.data.totalOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_online);
                    row.value = myFormatter.format(result.data.totalOnline);
                    stats.add(row);
                }

                if (result.data.guestOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.guest_online);
                    row.value = myFormatter.format(result.data.guestOnline);
                    stats.add(row);
                }

                // A successful result with no non-null counters still shows the empty view instead
                // of an empty card.
                if (stats.size() > 0) {
                    StatisticsListCard card = new StatisticsListCard(appContext);
                    card.setStatRows(stats);
                    // The first load sets the card; later loads replace it so the view shows the
                    // fresh rows.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    }else{
                        statisticsCard.replaceCard(card);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // A failure shows a toast only when the result carries a non-empty message; a null
                // result shows just the empty view.
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }

            // Reached on both the success and failure paths, so the progress bar is hidden after
            // every attached completion.
            fadeOutProgress();
        }
    }

    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                // Assumes the fragment layout contains a ProgressBar with id progress; a missing
                // view or failed cast is caught and logged.
                ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The fade-out animation alone does not change visibility, so the listener sets
                // the bar to GONE when it ends.
                fadeOut.setAnimationListener(new ProgressFadeListener(progress));
                progress.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Keeps a reference to the bar being faded and hides it once the animation finishes; start and
     * repeat need no action.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public final void showProgress() {
        try {
            // When the fragment view does not exist yet, the resulting exception is caught and
            // logged and the bar is not shown.
            ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Renders the statistic rows as a titled card list; setStatRows must be called before the card
     * is shown because init builds the children from statRows.
     */
    public class StatisticsListCard extends CardWithList {
        public List<ListObject> cardItems;
        public List<StatisticRow> statRows;

        public StatisticsListCard(Context context) {
            super(context);
        }

        public void setStatRows(List<StatisticRow> statRows) {
            this.statRows = statRows;
            // init triggers the card's build, during which initChildren reads statRows, so the
            // list has to be assigned first.
            this.init();
        }

        public class StatisticsHeaderCard extends CardHeader {
            public String imageUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView cardHeaderIco = view.findViewById(R.id.card_header_ico);
                    if (cardHeaderIco != null) {
                        // With a null or empty imageUrl the icon view is removed from the layout
                        // instead of loading an image.
                        if (TextUtils.isEmpty(imageUrl)) {
                            cardHeaderIco.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it, and animated
                                // images are not auto-played.
                                cardHeaderIco.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(cardHeaderIco.getController())
                                        .build());
                            } catch (Exception ex) {
                                Logger.logException(ex);
                            }
                        }
                    }

                    TextView cardHeaderTitle = view.findViewById(R.id.card_header_title);
                    if (cardHeaderTitle != null) {
                        // mTitle holds the text set through setTitle in initCardHeader.
                        cardHeaderTitle.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            // The title colour is chosen to match the dark or light theme, like
                            // the layouts.
                            cardHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            cardHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One list entry holding a row's label, formatted value and icon resource, copied from a
         * StatisticRow in initChildren.
         */
        public class StatisticsRowItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowItem(Card parentCard) {
                super(parentCard);
                // Tapping a row shows its full value in a long toast, which matters when
                // setupChildView has cut the value short.
                initClickAction();
            }

            public final void initClickAction() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int itemIndex, ListObject cardItem) {
                        StatisticsRowItem stat = ((StatisticsRowItem)cardItem);
                        Toast.makeText(appContext, stat.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public CardHeader initCardHeader() {
            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public void initCard() {
        }

        @Override
        public int getChildLayoutId() {
            // Row layout follows the theme in the same way as the fragment layout.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public List<ListObject> initChildren() {
            cardItems = new ArrayList<ListObject>();

            // One row item per StatisticRow, keeping the list order and giving every row the same
            // icon.
            for (StatisticRow statRow : statRows) {
                StatisticsRowItem rowItem = new StatisticsRowItem(this);

                rowItem.label = statRow.label;
                rowItem.value = statRow.value;
                rowItem.iconRes = R.drawable.label_variant_outline;
                cardItems.add(rowItem);
            }

            return cardItems;
        }

        @Override
        public View setupChildView(final int position, final ListObject cardItem, View convertView, ViewGroup parent) {
            TextView tvLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView tvValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView ivIcon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
            StatisticsRowItem rowItem = ((StatisticsRowItem) cardItem);

            tvLabel.setText(rowItem.label);
            // Values longer than 20 characters are cut to their first 19 plus "...", so a
            // 25-character value displays as 22 characters; a value of exactly 20 is shown whole.
            if (rowItem.value.length() > 20) {
                tvValue.setText(rowItem.value.substring(0, 19) + "...");
            } else {
                tvValue.setText(rowItem.value);
            }
            ivIcon.setImageResource(rowItem.iconRes);
            // The icon is tinted with the value's text colour so it follows the light or dark row
            // layout.
            ivIcon.setColorFilter(tvValue.getCurrentTextColor());

            return convertView;
        }

    }
}
