/*
 * Feeds a RecyclerView with HomeItem rows of two kinds, chosen by the item's header flag: a header
 * spacer and a thumbnail card. The header layout depends on whether the screen has a tab bar. Card
 * thumbnails are drawn as circles or with rounded corners, according to the user's thumbnail
 * style, and the corners are painted in the current theme's background color. Binding sets each
 * card's title, badge and Fresco image requests, and the list can lose one item at a time or be
 * replaced through a DiffUtil pass.
 */
package app.feed.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.news.console.games.hitech.R;

import app.util.Logger;
import app.feed.ui.HomeData.HomeItem;
import app.util.CacheUtils;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    public List<HomeItem> items;
    /**
     * Picks the header layout in onCreateViewHolder: the tab-bar variant when true, the no-tab-bar
     * variant otherwise.
     */
    public boolean hasTabBar;
    public int itemLayoutRes;
    /**
     * 13 dip on phones; on tablets (int)(13 * 1.2) = 15.
     */
    public int titleTextSize;
    /**
     * Square decode size for thumbnails, 144 dp converted to pixels.
     */
    public ResizeOptions thumbSize;


    public HomeListAdapter2(ApplicationContext context, List<HomeItem> items, int itemLayoutRes, boolean hasTabBar) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.hasTabBar = hasTabBar;
        int dimen = DisplayUtils.dpToPx(context, 144);
        this.thumbSize = new ResizeOptions(dimen, dimen);

        // Calculate Title Size
        titleTextSize = 13;
        boolean isTablet = context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet);
        if (isTablet) {
            titleTextSize = (int) (titleTextSize * 1.2);
        }
    }

    public HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes the first element equal to item and animates the removal. notifyItemRangeChanged
     * then rebinds the rows from that position on, so they refresh at their new positions. A null
     * list, a null item or an absent item changes nothing.
     */
    public void removeItem(HomeItem item) {
        if (items != null && item != null) {
            int position = items.indexOf(item);
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, items.size());
            }
        }
    }

    /**
     * The diff is computed from the current contents before they are cleared. items must be
     * non-null, and newItems must not be the same list object, or clear() would empty it before it
     * is copied back.
     */
    public void replaceItems(List<HomeItem> newItems) {
        DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    @Override
    public long getItemId(int position) {
        if (position == 0 && items.get(position).id == null) {
            return RecyclerView.NO_ID;

        }
        if (position == items.size() - 1 && items.get(position).id == null) {
            return -2;
        }
        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        // The header flag alone picks the type: 0 for headers and 1 for cards. onCreateViewHolder
        // and onBindViewHolder rely on the same split.
        if (items.get(position).header) {
            return 0;
        } else {
            return 1;
        }

    }

    /**
     * Views of a card row from itemLayoutRes, with a badge created in code and bound to the
     * thumbnail wrapper.
     */
    public static class HomeItemHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public badgeview.Badge badgeView;

        public HomeItemHolder(View view) {
            super(view);
            cardView = itemView.findViewById(R.id.card_view);
            titleView = itemView.findViewById(R.id.home_item_title);
            subtitleView = itemView.findViewById(R.id.home_item_subtitle);
            thumbView = itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = itemView.findViewById(R.id.home_item_thumb_wrap);
            this.badgeView = new badgeview.BadgeView(view.getContext())
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
        }
    }

    public static class HomeHeaderHolder extends RecyclerView.ViewHolder {

        public HomeHeaderHolder(View view) {
            super(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HomeItem item = items.get(position);
        // Header rows bind nothing.
        if (item.header) {

        } else {
            final HomeItemHolder itemHolder = (HomeItemHolder) holder;
            itemHolder.titleView.setText(item.title);

            if (context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            // Title size and the bold tablet typeface are set on each bind, because holders are
            // recycled between rows.
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            boolean isTablet = context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet);
            if (isTablet) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }


            // A null subtitle hides the badge; otherwise the subtitle is shown as the badge text.
            if (item.subtitle == null) {
                itemHolder.badgeView.setBadgeShown(false);
            } else {
                itemHolder.badgeView.setBadgeText(item.subtitle);
            }




            List<ImageRequest> requests = new ArrayList<>();
            List<ImageRequest> cachedRequests = new ArrayList<>();
            if (!item.header) {
                if (item.imageUrls != null && item.imageUrls.size() > 0) {
                    // One request per URL, at thumbSize and with progressive rendering off. A URL
                    // that throws while its request is built is logged and skipped.
                    for (String url : item.imageUrls) {
                        try {
                            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                    .setProgressiveRenderingEnabled(false)
                                    .setResizeOptions(thumbSize)
                                    .build();
                            requests.add(imageRequest);

                            if (CacheUtils.isCached(Uri.parse(url))) {
                                cachedRequests.add(imageRequest);
                            }

                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }

                ImageRequest[] finalRequests = requests.toArray(new ImageRequest[requests.size()]);
                // With at least one request, Fresco shows the first one in array order that loads,
                // and the thumbnail is made visible; with none, the thumbnail is hidden. Both
                // branches set visibility because a recycled holder may carry the other state.
                if (finalRequests.length > 0) {
                    DraweeController controller = Fresco
                            .newDraweeControllerBuilder()
                            .setFirstAvailableImageRequests(finalRequests, false)
                            .setAutoPlayAnimations(false)
                            .setOldController(itemHolder.thumbView.getController())
                            .build();
                    itemHolder.thumbView.setController(controller);
                    itemHolder.thumbView.setVisibility(View.VISIBLE);

                } else {

                    itemHolder.thumbView.setVisibility(View.GONE);
                }
            } else {

                itemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder uses one of two layouts, depending on hasTabBar; neither layout needs
        // bound data.
        if (viewType == 0) {
            RecyclerView.ViewHolder vh;

            if (hasTabBar) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer, parent, false);
                vh = new HomeHeaderHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer_notabbar, parent, false);

                vh = new HomeHeaderHolder(itemView);
            }
            return vh;
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutRes, parent, false);

            HomeItemHolder vh = new HomeItemHolder(itemView);
            // The theme's badge colors are applied once per holder, at creation.
            vh.badgeView.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            vh.badgeView.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            // The zero radius is only a starting value; the next branch sets either a circle or 10
            // dp corners.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0.0f);


            // Thumbnail style 1 draws the image as a circle; any other style rounds its corners by
            // 10 dp.
            if (context.preferences.getThumbnailStyle() == 1) {
                roundingParams.setRoundAsCircle(true);
            } else {
                roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 10));
            }

            // An overlay color makes Fresco paint the rounded-off corners in that solid color
            // instead of clipping the image, so here it is the theme's surrounding color: the dark
            // main background or the light card background. This runs only when a holder is
            // created, so a theme change reaches new holders only.
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }

            vh.thumbView.getHierarchy().setRoundingParams(roundingParams);

            return vh;
        }
    }

}
