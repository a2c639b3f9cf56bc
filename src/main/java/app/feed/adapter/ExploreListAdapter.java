/*
 * Feeds a RecyclerView with a mixed list of HomeItem rows whose type string picks one of four
 * layouts: a blank header, a group title, a search box and the default thumbnail card.
 * getItemViewType and onBindViewHolder test the same type strings in the same order, so each row
 * is bound by the holder class that onCreateViewHolder built for its view type. The search row
 * passes its input and its clearing to the shared HomeData through onSearch. Card rows show their
 * first available image through Fresco at a fixed square decode size, and replaceItems swaps the
 * whole list with a DiffUtil pass.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.news.console.games.hitech.R;

import app.util.Logger;
import app.feed.ui.HomeData;
import app.feed.ui.HomeData.HomeItem;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies resources, the theme manager, the right-to-left flag and the keyboard system
     * service to each bind.
     */
    public ApplicationContext context;
    public List<HomeItem> items;
    /**
     * Receives the search row's input: the trimmed query on the keyboard search action, and null
     * when the field is cleared.
     */
    public HomeData sections;
    /**
     * Title size in dip, set once in the constructor: 13 on phones and (int)(13 * 1.2) = 15 on
     * tablets, because the cast drops the .6.
     */
    public int titleTextSize;
    /**
     * Square decode size for every thumbnail request, 150 dp converted to pixels in the
     * constructor, so Fresco decodes large images near this size rather than at full size.
     */
    public ResizeOptions thumbSize;
    /**
     * Layout inflated for the default card rows only; header, group and search rows use fixed
     * layouts.
     */
    public int itemLayoutRes;

    public ExploreListAdapter(ApplicationContext context, HomeData sections, List<HomeItem> items, int itemLayoutRes) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.sections = sections;
        int dimen = DisplayUtils.dpToPx(context, 150);
        this.thumbSize = new ResizeOptions(dimen, dimen);

        // Calculate Title Size
        titleTextSize = 13;
        // The tablet flag comes from a boolean resource, so it follows the configuration the
        // resources were loaded for.
        boolean isTablet = context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet);
        if (isTablet) {
            titleTextSize = (int) (titleTextSize * 1.2);
        }


    }

    public HomeItem getItem(int position) {
        return items.get(position);
    }

    public List<HomeItem> getItems() {
        return items;
    }

    /**
     * Finds the row with indexOf, so HomeItem.equals decides the match and only the first match is
     * rebound; a null list, a null item or an absent item does nothing. The item is passed as a
     * payload, but no payload-aware bind is overridden here, so RecyclerView runs the full
     * onBindViewHolder.
     */
    public void updateItem(HomeItem item) {
        if (items != null && item != null) {
            int position = items.indexOf(item);
            if (position >= 0) {
                notifyItemChanged(position, item);
            }
        }
    }

    /**
     * The diff is computed from the current contents, so it has to run before clear(). items must
     * be non-null, and newItems must be a different list object, or clear() would empty it before
     * addAll copies it back. The adapter keeps its own list instance and copies the new elements
     * into it.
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
    public int getItemViewType(int position) {
        HomeItem exploreItem = items.get(position);
        if (exploreItem.type != null && exploreItem.type.equals("_HEADER")) {
            return 0;
        } else if (exploreItem.type != null && exploreItem.type.equals("_GROUP")) {
            return 2;
        } else if (exploreItem.type != null && exploreItem.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeItem exploreItem = items.get(position);
        // Header rows have nothing to bind.
        if (exploreItem.type != null && exploreItem.type.equals("_HEADER")) {

        } else if (exploreItem.type != null && exploreItem.type.equals("_GROUP")) {
            ExploreGroupHolder exploreGroupHolder = (ExploreGroupHolder) holder;
            exploreGroupHolder.titleView.setText(exploreItem.title);

        } else if (exploreItem.type != null && exploreItem.type.equals("_SEARCH")) {
            final ExploreSearchHolder searchHolder = (ExploreSearchHolder) holder;

            // The clear icon sits on the left in right-to-left layouts and on the right otherwise.
            if (context.isRightToLeft()) {
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // The listener is set again on each bind and replaces the previous one, so a recycled
            // search holder reports to this adapter's sections.
            searchHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard search action is consumed; other actions return false and
                    // keep the field's default handling. The query is trimmed, so "  tv " is
                    // searched as "tv", and then the keyboard is hidden.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        sections.onSearch(v.getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchHolder.searchEdit.getWindowToken(), 0);

                        handled = true;
                    }
                    return handled;
                }
            });

            // Clearing the field sends null to onSearch, not an empty string.
            searchHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    sections.onSearch(null);
                }
            });


        } else {
            final ExploreItemHolder itemHolder = (ExploreItemHolder) holder;
            itemHolder.titleView.setText(exploreItem.title);

            // Colors are set on each bind because holders are reused across rows.
            if (context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            boolean isTablet = context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet);
            if (isTablet) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null subtitle hides the badge; otherwise the subtitle becomes the badge text.
            if (exploreItem.subtitle == null) {
                itemHolder.badgeView.setBadgeShown(false);
            } else {
                itemHolder.badgeView.setBadgeText(exploreItem.subtitle);
            }


            // A selected row shows a check mark (U+221A) in the badge, which overwrites any
            // subtitle text, and a highlighted background. Unselected rows reset the background,
            // so a recycled holder does not keep the highlight.
            if (exploreItem.selected) {
                itemHolder.badgeView.setBadgeText("\u221A");
                itemHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                itemHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));

            }


            List<ImageRequest> requests = new ArrayList<>();
            // Each URL becomes one request with progressive rendering off and the shared
            // thumbSize. A URL that throws while its request is built is logged and skipped, and
            // the remaining URLs are still tried.
            if (exploreItem.imageUrls != null && exploreItem.imageUrls.size() > 0) {
                for (String url : exploreItem.imageUrls) {
                    try {
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(thumbSize)
                                .build();
                        requests.add(imageRequest);

                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            // The controller is rebuilt only when at least one request was built. With no
            // requests, thumbView is cleared, so a recycled row shows no previous picture.
            ImageRequest[] finalRequests = requests.toArray(new ImageRequest[requests.size()]);
            if (finalRequests.length > 0) {
                // Fresco tries the requests in array order and shows the first one that loads.
                // Passing the holder's current controller lets the builder reuse it.
                DraweeController controller = Fresco
                        .newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(finalRequests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemHolder.thumbView.getController())
                        .build();
                itemHolder.thumbView.setController(controller);
                itemHolder.thumbView.setVisibility(View.VISIBLE);

            } else {
                itemHolder.thumbView.setController(null);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types 0, 2 and 3 get fixed layouts; any other value, here 1, inflates
        // itemLayoutRes.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            return new ExploreHeaderHolder(itemView);
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            RecyclerView.ViewHolder vh = new ExploreGroupHolder(itemView);

            // The group tag is tinted with the theme's primary color once, when the holder is
            // created; rebinding does not change it.
            View groupTitleTagView = itemView.findViewById(R.id.group_title_tag);
            groupTitleTagView.setBackgroundColor(context.themeManager.getPrimaryColor());

            return vh;
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_search, parent, false);
            return new ExploreSearchHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutRes, parent, false);
            ExploreItemHolder vh = new ExploreItemHolder(itemView);

            // The theme's badge colors replace the resource colors the holder constructor gave the
            // badge.
            vh.badgeView.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            vh.badgeView.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return vh;
        }
    }


    /**
     * Holds the views of a card row, looked up by id in the inflated itemLayoutRes, plus a badge
     * drawn over the thumbnail wrapper.
     */
    public static class ExploreItemHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public badgeview.Badge badgeView;
        public RelativeLayout rootView;

        public ExploreItemHolder(View view) {
            super(view);
            cardView = itemView.findViewById(R.id.card_view);
            rootView = itemView.findViewById(R.id.home_item_root);
            titleView = itemView.findViewById(R.id.home_item_title);
            subtitleView = itemView.findViewById(R.id.home_item_subtitle);
            thumbView = itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = itemView.findViewById(R.id.home_item_thumb_wrap);


            // The badge is created in code and bound to thumbWrap, with zero padding, no shadow,
            // text size 17 and zero gravity offset.
            this.badgeView = new badgeview.BadgeView(view.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);

            badgeView.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }


    }

    /**
     * Header rows keep no view references.
     */
    public static class ExploreHeaderHolder extends RecyclerView.ViewHolder {

        public ExploreHeaderHolder(View view) {
            super(view);
        }
    }

    public static class ExploreGroupHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ExploreGroupHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.group_title);
        }
    }

    public static class ExploreSearchHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public ExploreSearchHolder(View view) {
            super(view);
            searchEdit = view.findViewById(R.id.search_edittext);
        }
    }





}
