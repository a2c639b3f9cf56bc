/*
 * Binds a list of home entries to a RecyclerView with three kinds of row, chosen from each entry's
 * type string. Header rows bind nothing, group rows show a title, and item rows show a title, a
 * check-mark badge and a thumbnail. getItemViewType, onCreateViewHolder and onBindViewHolder each
 * classify entries the same way, so the codes 0 (header), 2 (group) and 1 (item) must stay in step
 * across all three. The adapter keeps the list passed to the constructor by reference, and
 * setItems empties and refills that same object. Every thumbnail request shares one ResizeOptions
 * that the constructor computes.
 */
package app.feed.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.util.Logger;
import app.feed.ui.HomeData;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<HomeData.HomeItem> items;
    public ApplicationContext context;
    /**
     * Shared decode bound for every thumbnail request: a 150 dp square converted to pixels once,
     * in the constructor.
     */
    public ResizeOptions resizeOptions;
    public int layoutResId;
    /**
     * Title size in dp units, applied through setTextSize with COMPLEX_UNIT_DIP; it is 13 on
     * phones and 15 on tablets.
     */
    public int textSize;

    public HomeListAdapter3(ApplicationContext context, List<HomeData.HomeItem> items, int layoutResId) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;

        int imageSize = DisplayUtils.dpToPx(context, 150.0F);
        this.resizeOptions = new ResizeOptions(imageSize, imageSize);
        this.textSize = 13;
        // On tablets the size is scaled by 1.2 and truncated by the int cast: 13 * 1.2 = 15.6
        // becomes 15.
        if (context.getResources().getBoolean(R.bool.is_tablet))
            textSize = (int)(textSize*1.2f);
    }

    public HomeData.HomeItem getItem(int position) {
        return this.items.get(position);
    }

    public List<HomeData.HomeItem> getItems() {
        return this.items;
    }

    /**
     * Finds the entry with List.indexOf, so a match depends on HomeItem.equals, and redraws only
     * that row, passing the item as the payload. Null input, a null list or an entry that is not
     * in the list (index -1) does nothing.
     */
    public void refreshItem(HomeData.HomeItem item) {
        if (this.items == null || item == null)
            return;

        int pos = this.items.indexOf(item);

        if (pos >= 0 )
            notifyItemChanged(pos, item);
    }

    public void setItems(final List<HomeData.HomeItem> newItems) {
        // The diff compares the new list with the current contents, so it has to run before
        // clear() below. The list object is then emptied and refilled in place rather than
        // replaced, so whoever holds the same reference sees the new contents.
        DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        // With no list set the adapter reports zero rows instead of failing.
        if (this.items != null)
            return this.items.size();

        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // "_HEADER" maps to 0 and "_GROUP" to 2; anything else, including a null type, maps to 1,
        // a regular item. onCreateViewHolder inflates its holders from these same codes.
        HomeData.HomeItem item = this.items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type string is tested again here instead of reading the holder's view type, so the
        // casts below hold only while this test matches getItemViewType.
        HomeData.HomeItem item = this.items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            // Header has nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder vh = (GroupViewHolder) holder;
            vh.titleView.setText(item.title);

        } else {
            ItemViewHolder vh = (ItemViewHolder) holder;

            vh.titleView.setText(item.title);

            // The title color is read from the current theme on every bind, so a recycled row
            // picks up a theme change the next time it is bound.
            if (context.themeManager.isDarkTheme()) {
                vh.titleView.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_dark_title));
            } else {
                vh.titleView.setTextColor(context.getResources().getColor(com.news.console.games.hitech.R.color.theme_light_title));
            }

            vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet))
                vh.titleView.setTypeface(null, Typeface.BOLD);

            // Both branches set the background, so a recycled row never keeps the previous row's
            // selected or normal color.
            if (item.selected) {
                vh.badge.setBadgeText("√");
                vh.rootView.setBackgroundColor(context.getResources().getColor(com.news.console.games.hitech.R.color.home_item_background_selected));
            } else {
                vh.badge.setBadgeShown(false);
                vh.rootView.setBackgroundColor(context.getResources().getColor(com.news.console.games.hitech.R.color.home_item_background));
            }

            // One request is built for each URL, in list order. A URL that throws while it is
            // parsed or built is logged and skipped, so it does not stop the rest. For example,
            // three URLs where the second fails give two requests.
            List<ImageRequest> requests = new ArrayList<>();
            List<String> images = item.imageUrls;
            if (images != null && images.size() > 0) {
                for (String img : item.imageUrls) {
                    try {
                        // Progressive rendering is off, and decoding is limited by the shared 150
                        // dp resizeOptions.
                        requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(img)).setProgressiveRenderingEnabled(false).setResizeOptions(this.resizeOptions).build());
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);
            // The controller is replaced and the thumbnail shown only when at least one request
            // was built. Otherwise the recycled row's previous picture is cleared.
            if (requestArray.length > 0) {
                // Fresco shows the first request in the array whose image can be obtained. Passing
                // the holder's current controller as the old controller lets Fresco reuse it for
                // the recycled view.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requestArray, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(vh.thumbView.getController())
                        .build();

                vh.thumbView.setController(controller);
                vh.thumbView.setVisibility(View.VISIBLE);

            } else {
                vh.thumbView.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 0 uses the header/footer layout with an empty holder. Type 2 uses the group layout,
        // whose tag strip gets the theme's primary color once, when it is created. Any other type
        // uses the layout resource given to the constructor.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(com.news.console.games.hitech.R.layout.home_list_header_footer, viewGroup, false);
            return new FooterViewHolder(v);
        } else  if (viewType == 2) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(com.news.console.games.hitech.R.layout.explore_home_list_group, viewGroup, false);
            GroupViewHolder vh = new GroupViewHolder(v);
            v.findViewById(com.news.console.games.hitech.R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return vh;
        } else {
            // ItemViewHolder looks up fixed ids in this layout, so any layoutResId passed in must
            // contain them.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
            ItemViewHolder vh = new ItemViewHolder(v);
            // The theme's badge colors replace the resource colors that the holder constructor
            // set. Because this happens only at creation, existing holders keep the colors they
            // were made with.
            vh.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            vh.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            return vh;
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(com.news.console.games.hitech.R.id.group_title);
        }
    }

    /**
     * Holder for "_HEADER" rows; it keeps no view references because headers bind nothing.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        /**
         * Badge bound to thumbWrap, so it is drawn over the thumbnail area. onBindViewHolder uses
         * it to show or hide the check mark for each row.
         */
        public badgeview.Badge badge;
        public RelativeLayout rootView;
        public ItemViewHolder(View view) {
            super(view);
            rootView = (RelativeLayout) view.findViewById(com.news.console.games.hitech.R.id.home_item_root);
            titleView = (TextView) view.findViewById(com.news.console.games.hitech.R.id.home_item_title);
            thumbView = (SimpleDraweeView) view.findViewById(com.news.console.games.hitech.R.id.home_item_thumb);
            thumbWrap = (LinearLayout) view.findViewById(com.news.console.games.hitech.R.id.home_item_thumb_wrap);
            // The builder chain ends with bindTarget, which returns the Badge stored in the field;
            // thumbWrap must therefore be found before this call.
            badge = new badgeview.BadgeView(view.getContext())
                    .setBadgePadding(0.0f, true)
                    .setBadgeTextSize(17.0f, true)
                    .setBadgeTextColor(view.getContext().getResources().getColor(com.news.console.games.hitech.R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources().getColor(com.news.console.games.hitech.R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0f, 0.0f, true)
                    .bindTarget(thumbWrap);

            // Each new badge starts out carrying the check mark, with the resource colors set
            // again after binding.
            badge.setBadgeText("√");
            badge.setBadgeTextColor(view.getContext().getResources().getColor(com.news.console.games.hitech.R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(view.getContext().getResources().getColor(com.news.console.games.hitech.R.color.explore_badge_bg_color));
        }
    }

}
