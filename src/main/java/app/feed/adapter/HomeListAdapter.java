/*
 * Drives a mixed RecyclerView of HomeData.HomeItem entries, where each item's type string picks
 * one of four row kinds: a header, a group title, a search box, or a regular card with a title,
 * subtitle, badge and thumbnail. getItemViewType maps the type string to a number,
 * onCreateViewHolder inflates the layout and holder for that number, and onBindViewHolder branches
 * on the same strings to fill the holder. These three must therefore stay in agreement. Search
 * input and clearing are reported back through the HomeData callback. setItems diffs the new
 * contents against the current ones and dispatches the changes before copying the new items into
 * the adapter's own list.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import app.util.Logger;
import app.feed.ui.HomeData;
import app.util.DisplayUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler container adapter for explore list view.
 */
public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<HomeData.HomeItem> items;
    public ResizeOptions thumbSize;
    /**
     * Title text size in dip, applied each time a regular item is bound.
     */
    public int titleSize;
    public int layoutId;
    public HomeData callback;
    public boolean showHeader;
    /**
     * Set by the caller at construction rather than read from the theme manager. It selects dark
     * or light text colours for group, search and item rows.
     */
    public boolean dark;

    public HomeListAdapter(ApplicationContext context,
                           HomeData callback,
                           List<HomeData.HomeItem> items,
                           int layoutId,
                           boolean showHeader,
                           boolean dark) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.dark = dark;
        this.callback = callback;
        this.showHeader = showHeader;

        int thumbSizeInt = DisplayUtils.dpToPx(context, 150f);
        thumbSize = new ResizeOptions(thumbSizeInt, thumbSizeInt);

        // The compound assignment truncates back to int. On tablets, 13 * 1.2 = 15.6 becomes 15.
        titleSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            titleSize *= 1.2f;
        }
    }

    public HomeData.HomeItem getItem(int pos) {
        return items.get(pos);
    }

    public void refreshItem(HomeData.HomeItem item) {
        if (this.items == null || item == null) {
            return;
        }

        int i = this.items.indexOf(item);
        if (i >= 0) {
            // The item is passed as a payload, but only the two-argument onBindViewHolder is
            // overridden, so the whole row is rebound.
            notifyItemChanged(i, item);
        }
    }

    public void setItems(List<HomeData.HomeItem> items) {
        // The diff is computed and dispatched while this.items still holds the old contents, so
        // the RecyclerView sees the changes against what it was showing. The argument order
        // follows HomeItemDiffCallback's constructor.
        DiffUtil.calculateDiff(new HomeItemDiffCallback(
                items, this.items)).dispatchUpdatesTo(this);

        // The adapter keeps its own list instance and refills it, so the list given at
        // construction must be non-null and mutable.
        this.items.clear();
        this.items.addAll(items);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public MaterialCardView card;
        public TextView title;
        public TextView subtitle;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public badgeview.Badge badge;

        public ItemViewHolder(View v) {
            super(v);
            root = (RelativeLayout) v.findViewById(com.news.console.games.hitech.R.id.home_item_root);
            card = v.findViewById(com.news.console.games.hitech.R.id.card_view);
            title = (TextView) v.findViewById(com.news.console.games.hitech.R.id.home_item_title);
            subtitle = (TextView) v.findViewById(com.news.console.games.hitech.R.id.home_item_subtitle);
            thumb = (SimpleDraweeView) v.findViewById(com.news.console.games.hitech.R.id.home_item_thumb);
            thumbWrap = (LinearLayout) v.findViewById(com.news.console.games.hitech.R.id.home_item_thumb_wrap);

            // The badge is attached to the thumbnail wrapper. The text and background colours set
            // here are replaced by theme colours in onCreateViewHolder for every regular row.
            badge = new badgeview.BadgeView(v.getContext()).setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(v.getContext().getResources().getColor(com.news.console.games.hitech.R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources().getColor(com.news.console.games.hitech.R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(this.thumbWrap);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchView;

        public SearchViewHolder(View v) {
            super(v);
            this.searchView = v.findViewById(com.news.console.games.hitech.R.id.search_edittext);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View v) {
            super(v);
            this.titleView = v.findViewById(com.news.console.games.hitech.R.id.group_title);
        }
    }

    /**
     * Header rows have no views to look up or bind.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or unknown type string falls through to 1, the regular card. The numbers 0, 2 and
        // 3 must match the checks in onCreateViewHolder.
        HomeData.HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeData.HomeItem item = items.get(position);

        if (item.type != null && item.type.equals("_HEADER")) {
            // headers have nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder vh = (GroupViewHolder) holder;
            vh.titleView.setText(item.title);
            if (dark) {
                vh.titleView.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_dark_title));
            } else {
                vh.titleView.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder vh = (SearchViewHolder) holder;

            // The clear icon goes on the side where the text ends, which is the left in
            // right-to-left layouts.
            if (context.isRightToLeft()) {
                vh.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                vh.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // The listeners are attached again on every bind, replacing any left on this holder by
            // an earlier bind.
            vh.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action submits. The trimmed text goes to the
                    // callback, the keyboard is hidden, and returning true consumes the action;
                    // any other action returns false so default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        callback.onSearch(v.getText().toString().trim());

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(vh.searchView.getWindowToken(), 0);

                        return true;
                    }
                    return false;
                }
            });

            vh.searchView.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the field reports null rather than an empty string.
                    callback.onSearch(null);
                }
            });

            if (dark) {
                vh.searchView.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_dark_title));
            } else {
                vh.searchView.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_light_title));
            }
        } else {
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.title.setText(item.title);
            if (dark) {
                vh.title.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_dark_title));
                vh.subtitle.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_dark_footer));
            } else {
                vh.title.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_light_title));
                vh.subtitle.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_light_footer));
            }

            // The size is applied on every bind because a recycled holder may have been styled
            // differently.
            vh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
            // On tablets the title is also bold, alongside the larger size set in the constructor.
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                vh.title.setTypeface(null, Typeface.BOLD);
            }

            // TextUtils.isEmpty treats null and "" alike, and GONE removes the subtitle from the
            // layout entirely.
            if (TextUtils.isEmpty(item.subtitle)) {
                vh.subtitle.setVisibility(View.GONE);
            } else {
                vh.subtitle.setVisibility(View.VISIBLE);
                vh.subtitle.setText(item.subtitle);
            }

            // A null badge hides the badge, while any other value becomes its text.
            if (item.badge == null) {
                vh.badge.setBadgeShown(false);
            } else {
                vh.badge.setBadgeText(item.badge);
            }

            // For a selected item, the badge text becomes a check mark, overriding any badge text
            // set just above.
            if (item.selected) {
                vh.badge.setBadgeText("√");
                vh.root.setBackgroundColor(context.getResources().getColor(com.news.console.games.hitech.R.color.home_item_background_selected));
            } else {
                vh.root.setBackgroundColor(context.getResources().getColor(com.news.console.games.hitech.R.color.home_item_background));
            }

            // Each URL becomes a request resized to the 150 dp square. A URL that makes the
            // builder throw is logged and skipped, so the remaining URLs still count.
            List<ImageRequest> requestList = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String url : item.imageUrls) {
                    try {
                        ImageRequest imageRequest = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(url))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(thumbSize)
                                .build();
                        requestList.add(imageRequest);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            }

            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
            if (requests.length > 0) {
                // Fresco shows the first request in array order that it can serve, so earlier URLs
                // in imageUrls take precedence.
                AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(vh.thumb.getController())
                        .build();

                vh.thumb.setController(draweeController);
                vh.thumb.setVisibility(View.VISIBLE);
            } else {
                // No request: the recycled row's previous picture is cleared.
                vh.thumb.setController(null);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header layout depends on showHeader as read here, when the holder is created.
        if (viewType == 0) {
            int headerId;
            if (this.showHeader) {
                headerId = com.news.console.games.hitech.R.layout.home_list_header_footer;
            } else {
                headerId = com.news.console.games.hitech.R.layout.home_list_header_footer_notabbar;
            }

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(headerId, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(com.news.console.games.hitech.R.layout.explore_home_list_group, parent, false);
            // The group's tag strip gets the primary colour once, at creation, since it does not
            // vary between items.
            v.findViewById(com.news.console.games.hitech.R.id.group_title_tag)
                    .setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(com.news.console.games.hitech.R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(v);
        }

        // View type 1, and any value not handled above, uses the layout id the caller passed in.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(this.layoutId, parent, false);

        ItemViewHolder vh = new ItemViewHolder(v);
        // The theme manager's badge colours replace the resource colours set in the ItemViewHolder
        // constructor.
        vh.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
        vh.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

        return vh;
    }
}
