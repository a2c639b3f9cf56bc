/*
 * Turns a list of feed items into RecyclerView rows. The rows are a top spacer, ad slots and item
 * rows drawn in either a list-style or a card-style layout. getItemViewType picks a numeric type
 * for each position from viewStyle and from whether the item has all three thumbnails.
 * onCreateViewHolder inflates listItemLayout, cardLayout, a spacer or an ad view for that type,
 * and onBindViewHolder fills in the views. Binding loads images through Fresco with fallback
 * request chains and reads playback state from the shared ApplicationContext. It also caches each
 * item's ExoPlayer download state on the FeedItem itself. The add, remove, update and replace
 * methods change the list and send the matching RecyclerView notifications.
 */
package app.feed.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import app.feed.ads.AdHelper;
import app.feed.config.Constants;
import app.util.DateFormatter;
import app.util.DisplayUtils;
import app.util.Logger;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Null entries in items stand for rows that are not feed items. A null at position 0 becomes the
 * top spacer, and a null anywhere else becomes an ad slot. Non-null entries become item rows whose
 * layout depends on viewStyle, cardLayout and the item's thumbnails.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Image set on a thumbnail view when building or attaching its Fresco request throws. It is
     * static, so every adapter shares one parsed Uri.
     */
    public static final Uri placeholderUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Returns the live backing list, not a copy. Changes made through it send no change
     * notifications, so the RecyclerView does not learn about them by itself.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Bounds-checked lookup that returns null for a null list, an index outside 0..size-1, or a
     * null entry. getItemViewType relies on this null to tell header and ad slots apart from real
     * items.
     */
    public FeedItem getItem(int index) {
        if(items != null && index >= 0 && index < items.size()){
            return items.get(index);
        }
        return null;
    }

    /**
     * indexOf matches by equals, so only the first equal entry is removed. notifyItemRemoved
     * animates the removal. The range-changed call then rebinds the rows from i onward, because
     * each of their positions dropped by one. Nothing happens for a null item, a null list or an
     * item not in the list.
     */
    public void removeItem(FeedItem item){
        if(items != null && item != null){
            int i = items.indexOf(item);
            if(i >= 0){
                items.remove(i);
                notifyItemRemoved(i);
                notifyItemRangeChanged(i, items.size());
            }
        }
    }

    /**
     * Appends and reports the new rows as one inserted range that starts at the old size. For
     * example, with 20 rows and 10 new items, positions 20 to 29 are reported. A null or empty
     * argument, or a null adapter list, is ignored.
     */
    public void addItems(List<FeedItem> items) {
        if(this.items != null && items != null && items.size() > 0){
            int i = this.items.size();
            this.items.addAll(items);
            notifyItemRangeInserted(i, items.size());
        }
    }

    /**
     * Backing list, created as a fresh ArrayList in the constructor. It may hold nulls for the
     * header and ad slots.
     */
    public List<FeedItem> items;
    /**
     * Read in the constructor: a CARD_MAGAZINE layout on this module enlarges largeImageSize to
     * screen width.
     */
    public Module module;
    /**
     * Maps a feed id to its Feed during binding. A missing entry yields a null feed, which binding
     * treats as "show the thumbnail" and "show the publication date".
     */
    public final Hashtable<Long,Feed> feedsById;
    /**
     * Looked up by a feed's module id to fetch the feed's icon URLs.
     */
    public final Hashtable<Long,Module> modulesById;
    /**
     * Layout inflated for the non-card view types 1, 17 to 28 and 31.
     */
    public final int listItemLayout;
    /**
     * Layout inflated for the card view types 2, 5 to 16 and 30. A value of -1 makes
     * getItemViewType never pick a card type.
     */
    public final int cardLayout;
    /**
     * When true, spacer rows gain an extra 46 dp of height in onCreateViewHolder.
     */
    public final boolean hasHeader;
    /**
     * The ad slot at exactly this position is served from the featured ad objects, and every other
     * ad slot from the regular ones.
     */
    public final int adPosition;
    /**
     * When true, binding sets only the title and its read or unread color, plus the star and
     * media-info views, and skips the rest of the full row binding.
     */
    public boolean compactMode;
    public boolean hasMore;
    public int dividerHeight;
    public ApplicationContext context;
    /**
     * Added as raw pixels to the spacer row's height, on top of the dp-based height.
     */
    public int topOffset;
    /**
     * Matched by exact string in getItemViewType, and by the CARD_MAGAZINE prefix when choosing ad
     * size and ad source.
     */
    public String viewStyle;
    /**
     * Square decode size for item thumbnails and thumbnail fallbacks. Fresco downsamples to
     * roughly this size, which keeps bitmap memory bounded.
     */
    public ResizeOptions largeImageSize;
    /**
     * A 24 dp square decode size, used for the publisher icon next to the subtitle.
     */
    public ResizeOptions smallImageSize;
    public boolean inSelectionMode;
    /**
     * One holder type serves every list and card layout. Views absent from the inflated layout
     * stay null, so binding null-checks most of them before use.
     */
    public static class FeedItemViewHolder extends RecyclerView.ViewHolder{
        public SimpleDraweeView thumb;
        public SimpleDraweeView thumb1;
        public SimpleDraweeView thumb2;
        public SimpleDraweeView subtitleIcon;
        public ImageView articleIcon;
        public TextView title;
        public TextView subtitle;
        public TextView snippet;
        public TextView comments;
        public ImageView starIcon;
        public ImageView podcastIcon;
        public ImageView commentsIcon;
        public TextView pubDate;
        public TextView podcastText;
        public FrameLayout selectableItem;
        public ProgressBar progressBar;
        public LinearLayout content;
        public LinearLayout podcastLayout;
        public LinearLayout subtitleLayout;
        public MaterialCardView cardView;
        public RelativeLayout frame;

        public RelativeLayout downloadWrap;
        public CircularProgressIndicator downloadProgress;
        public ImageView downloadIcon;
        public LinearLayout mediaInfo;
        public TextView mediaInfoText;
        public ImageView pauseIcon;
        public ImageView playingIcon;
        public AnimationDrawable playingAnimation;
        /**
         * Looks up every view by id. The background of playingIcon is cast to AnimationDrawable,
         * so a layout that has that icon must give it an animation-list background, or
         * construction throws ClassCastException. Without playingIcon, playingAnimation stays
         * null.
         */
        public FeedItemViewHolder(View view) {
            super(view);
            downloadWrap = (RelativeLayout) view.findViewById(com.news.console.games.hitech.R.id.exo_media_player_download_wrap);
            downloadProgress = (CircularProgressIndicator) view.findViewById(com.news.console.games.hitech.R.id.exo_media_player_download_progress);
            downloadIcon = (ImageView) view.findViewById(com.news.console.games.hitech.R.id.exo_media_player_download);
            mediaInfo = (LinearLayout) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_media_info);
            mediaInfoText = (TextView) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_media_info_text);

            title = (TextView)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_title);
            snippet = (TextView)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_snippet);
            subtitle = (TextView)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_subtitle);
            pubDate = (TextView)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_pubdate);
            podcastText = (TextView)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_podcasttxt);
            selectableItem = (FrameLayout)view.findViewById(com.news.console.games.hitech.R.id.selectableItem);

            starIcon = (ImageView) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_star);
            podcastIcon = (ImageView) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_podcast);
            articleIcon = (ImageView) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_article);
            progressBar = (ProgressBar) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_progressbar);
            thumb = (SimpleDraweeView) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_thumb);
            thumb1 = (SimpleDraweeView) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_thumb1);
            thumb2 = (SimpleDraweeView) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_thumb2);
            content = (LinearLayout) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_content);
            podcastLayout = (LinearLayout) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_podcast_layout);
            comments = (TextView)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_comments);
            commentsIcon = (ImageView)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_comments_icon);
            subtitleIcon = (SimpleDraweeView)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_subtitle_icon);
            subtitleLayout = (LinearLayout)view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_subtitle_layout);
            cardView = (MaterialCardView) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_cardview);
            frame = (RelativeLayout) view.findViewById(com.news.console.games.hitech.R.id.feeditem_item_frame);

            playingIcon = (ImageView) view.findViewById(com.news.console.games.hitech.R.id.exo_media_player_playing);
            if(playingIcon != null) {
                playingAnimation = (AnimationDrawable) playingIcon.getBackground();
            }
            pauseIcon = (ImageView) view.findViewById(com.news.console.games.hitech.R.id.exo_media_player_pause);
        }
    }
    /**
     * Finds the item by equals and requests a rebind, passing the item as payload.
     * onBindViewHolder is only overridden in its two-argument form, so RecyclerView runs a full
     * bind for the row. Null items and items not in the list are ignored.
     */
    public void updateItem(FeedItem item) {
        if(item == null)
            return;
        if(this.items != null) {
            int i = this.items.indexOf(item);
            if(i >= 0) {
                notifyItemChanged(i, item);
            }
        }
    }
    /**
     * DiffUtil compares the old contents with the new list and dispatches the precise insert,
     * remove, move and change events. The backing list is then cleared and refilled in place, so
     * the same ArrayList instance stays in use. The diff must run before the clear, because the
     * callback still reads the old list.
     */
    public void replaceItems(List<FeedItem> items)
    {
        DiffUtil.calculateDiff(new FeedItemDiffCallback(context, items, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }
    /**
     * Only stores the flag. No notification is sent, so rows already on screen keep their state
     * until they are rebound.
     */
    public void setSelectionMode(boolean inSelectionMode) {
        this.inSelectionMode = inSelectionMode;
    }
    /**
     * Copies the given items into a new ArrayList, so later changes to the caller's list do not
     * reach the adapter and the other way round. It also converts fixed dp sizes to pixels and
     * works out the image decode sizes from the current screen.
     */
    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long,Feed> feedsById, Hashtable<Long,Module> modulesById, int listItemLayout, int cardLayout, int topOffset, boolean compactMode, boolean hasMore, String viewStyle, boolean hasHeader, int adPosition) {
        this.topOffset = topOffset;
        this.hasHeader = hasHeader;
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.items = new ArrayList<FeedItem>();
        this.items.addAll(items);
        this.listItemLayout = listItemLayout;
        this.cardLayout = cardLayout;
        this.compactMode = compactMode;
        this.hasMore = hasMore;
        this.context = context;
        this.viewStyle = viewStyle;
        this.adPosition = adPosition;
        // A 1 dp divider converted to pixels, for example 3 px at density 3.0.
        this.dividerHeight = DisplayUtils.dpToPx(context, 1);
        // Preferences are refreshed once here, at construction. onBindViewHolder later reads
        // getListStyle from them for every row.
        context.preferences.refresh();
        // A thumbnail width of 140 dp on tablets and 130 dp otherwise, converted to pixels. For
        // example, 130 dp at density 2.0 gives 260 px. The float result is truncated by the int
        // cast.
        this.thumbWidth = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        this.context.getResources().getBoolean(R.bool.is_tablet) ? 140 : 130, this.context.getResources().getDisplayMetrics());
        this.smallPadding = DisplayUtils.dpToPx(context, 12);

        // The display's pixel size is read here because largeImageSize depends on it for magazine
        // layouts.
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // For CARD_MAGAZINE modules, thumbnails decode at a square as large as the shorter screen
        // side. A 1080 x 2340 portrait screen gives 1080 x 1080. Any other module, or a null
        // module or layout, uses a 140 dp square. This test reads module.getLayout, not viewStyle.
        if(module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE")) {
            int rectHeight = height < width ? height : width;
            this.largeImageSize = new ResizeOptions(rectHeight, rectHeight);
        }else {
            int rectHeight = DisplayUtils.dpToPx(this.context, 140);
            this.largeImageSize = new ResizeOptions(rectHeight, rectHeight);
        }
        // Publisher icons decode at 24 dp square, for example 72 x 72 px at density 3.0.
        int rectHeight = DisplayUtils.dpToPx(this.context, 24);
        this.smallImageSize = new ResizeOptions(rectHeight, rectHeight);
    }

    /**
     * Thumbnail width in pixels and a 12 dp padding in pixels, both assigned once in the
     * constructor.
     */
    public final int thumbWidth;
    public final int smallPadding;
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        if(item != null) {
            // Falls back to the list family when cards are disabled (cardLayout -1) or when any of
            // the three thumbnails is null. Only an item with all of thumbnail, thumbnail1 and
            // thumbnail2 set gets a card type.
            if(cardLayout == -1 || item.getThumbnail() == null || item.getThumbnail1() == null || item.getThumbnail2() == null) {
                if (viewStyle.equals("LIST")) {
                    return 17;
                } else if (viewStyle.equals("LIST_RICH")) {
                    return 31;
                } else if (viewStyle.equals("CARD_LIST")) {
                    return 18;
                } else if (viewStyle.equals("CARD_FLAT")) {
                    return 19;
                } else if (viewStyle.equals("CARD_MAGAZINE")) {
                    return 20;
                } else if (viewStyle.equals("CARD_MAGAZINE_FLAT")) {
                    return 21;
                } else if (viewStyle.equals("CARD_MAGAZINE_X2")) {
                    return 22;
                } else if (viewStyle.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 23;
                } else if (viewStyle.equals("CARD_MAGAZINE_X3")) {
                    return 24;
                } else if (viewStyle.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 25;
                } else if (viewStyle.equals("TILE")) {
                    return 26;
                } else if (viewStyle.equals("GRID")) {
                    return 27;
                } else if (viewStyle.equals("GRID_COMPACT")) {
                    return 28;
                }
                // A viewStyle that matches none of the known names still gets a list-family type,
                // so it inflates listItemLayout.
                return 1;
            }else {
                // Card family: each type here is paired with its list-family counterpart above,
                // one per known viewStyle.
                if (viewStyle.equals("LIST")) {
                    return 5;
                } else if (viewStyle.equals("LIST_RICH")) {
                    return 30;
                } else if (viewStyle.equals("CARD_LIST")) {
                    return 6;
                } else if (viewStyle.equals("CARD_FLAT")) {
                    return 7;
                } else if (viewStyle.equals("CARD_MAGAZINE")) {
                    return 8;
                } else if (viewStyle.equals("CARD_MAGAZINE_FLAT")) {
                    return 9;
                } else if (viewStyle.equals("CARD_MAGAZINE_X2")) {
                    return 10;
                } else if (viewStyle.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 11;
                } else if (viewStyle.equals("CARD_MAGAZINE_X3")) {
                    return 12;
                } else if (viewStyle.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 13;
                } else if (viewStyle.equals("TILE")) {
                    return 14;
                } else if (viewStyle.equals("GRID")) {
                    return 15;
                } else if (viewStyle.equals("GRID_COMPACT")) {
                    return 16;
                }
                // A card-eligible item whose viewStyle matches none of the known names falls back
                // to type 2, which inflates cardLayout.
                return 2;
            }
        }
        else{
        // empty slot: header at the top, ad elsewhere
        if(position == 0){
            // actionBarMode 2 selects the shorter spacer type -2, which is 48 dp in
            // onCreateViewHolder. Any other mode gives -1, which is 56 dp.
            if(context.actionBarMode == 2){
                return -2;
            }
            return -1;
        }else{
            return 0;
        }
        }
    }
    /**
     * Holder for the top spacer row. It has no views to bind, and its height is fixed when it is
     * created.
     */
    public static class ActionBarViewHolder extends RecyclerView.ViewHolder{
        public ActionBarViewHolder(View itemView) {
            super(itemView);

        }
    }
    /**
     * Holds the container into which the ad objects place their ad view. Both lookups run against
     * the view built by AdHelper.createAdView.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder{
        public RelativeLayout adViewLayout;
        public LinearLayout adRoot;
        public AdViewHolder(View itemView) {
            super(itemView);
            adViewLayout = (RelativeLayout)itemView.findViewById(com.news.console.games.hitech.R.id.ad_view_layout);
            adRoot = (LinearLayout) itemView.findViewById(com.news.console.games.hitech.R.id.ad_root);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            // action bar spacer
            case -2: {
                // Spacer rows carry no data, so binding does nothing for either spacer type.
                break;
            }
            case -1: {
                break;
            }
            //adviewholder
            case 0: {
                // Magazine styles, meaning any viewStyle starting with CARD_MAGAZINE including the
                // FLAT, X2 and X3 variants, get a RECTANGLE ad. All other styles get a
                // LARGE_BANNER. A null viewStyle counts as non-magazine.
                AdViewHolder adHolder = (AdViewHolder) holder;
                AdHelper.AdSize adSize = AdHelper.AdSize.LARGE_BANNER;
                if (viewStyle != null && viewStyle.startsWith("CARD_MAGAZINE")) {
                    adSize = AdHelper.AdSize.RECTANGLE;
                }
                // Of the four ad objects on the context, the one chosen depends on two things:
                // whether this slot is adPosition (featured or regular) and whether the style is
                // magazine or list.
                if (position == adPosition) {
                    if (viewStyle != null && viewStyle.startsWith("CARD_MAGAZINE")) {
                        this.context.featuredMagazineAd.showAd(adHolder.adViewLayout, adSize);
                    } else {
                        this.context.featuredListAd.showAd(adHolder.adViewLayout, adSize);
                    }
                } else {
                    if (viewStyle != null && viewStyle.startsWith("CARD_MAGAZINE")) {
                        this.context.magazineAd.showAd(adHolder.adViewLayout, adSize);
                    } else {
                        this.context.listAd.showAd(adHolder.adViewLayout, adSize);
                    }
                }
                break;
            }
            // Every item type runs the same binding. Differences between layouts are handled by
            // null checks on views that only some layouts contain.
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:

            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31: {

                    // The outer catch logs any exception and stops binding this row. Views already
                    // set keep their new values, and the rest keep whatever the recycled holder
                    // showed before.
                    try {
                        FeedItemViewHolder mNewsModuleViewHolder = (FeedItemViewHolder) holder;
                        FeedItem item = items.get(position);
                        // feed may be null when the item's feed id is not in feedsById. The checks
                        // below handle a null feed explicitly.
                        Feed feed = feedsById.get(item.getFeed().getFeedId());
                        try {
                            // Playback markers are only handled in layouts that have playingIcon,
                            // and they also need pauseIcon. The item's isPlaying and playState
                            // fields are overwritten on every bind from the context's current
                            // playback.
                            if(mNewsModuleViewHolder.playingIcon != null) {
                                if (item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId)) {
                                    item.isPlaying = true;
                                    item.playState = context.playState;
                                } else {
                                    item.isPlaying = false;
                                }
                                // With playState 1, the animated playing icon runs, tinted with
                                // the accent color. Any other state of the playing item shows the
                                // static pause icon instead. The isRunning checks avoid restarting
                                // an animation that is already running.
                                if (item.isPlaying) {
                                    if (context.playState == 1) {
                                        if (!mNewsModuleViewHolder.playingAnimation.isRunning()) {
                                            mNewsModuleViewHolder.playingAnimation.start();
                                        }
                                        mNewsModuleViewHolder.playingIcon.setVisibility(View.VISIBLE);
                                        mNewsModuleViewHolder.playingIcon.setBackgroundTintList(ColorStateList.valueOf(context.themeManager.getAccentColor()));
                                        mNewsModuleViewHolder.pauseIcon.setVisibility(View.GONE);
                                    } else {
                                        mNewsModuleViewHolder.playingIcon.setVisibility(View.GONE);
                                        mNewsModuleViewHolder.pauseIcon.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // A non-playing row stops any animation left running from the
                                    // recycled holder's previous item, then hides both markers.
                                    if (mNewsModuleViewHolder.playingAnimation.isRunning()) {
                                        mNewsModuleViewHolder.playingAnimation.stop();
                                    }
                                    mNewsModuleViewHolder.playingIcon.setVisibility(View.GONE);
                                    mNewsModuleViewHolder.pauseIcon.setVisibility(View.GONE);
                                }
                            }
                            // The thumbnail is shown when the feed is unknown, or when the item
                            // has an enclosure link or a thumbnail MD5. Otherwise it is shown only
                            // in compact mode or when the feed is flagged to use the module image.
                            if (feed == null || (item.getEnclosureLink() != null || item.getThumbnailMD5() != null || (feed.getFavIcon() != null && feed.getFavIcon().startsWith("http") && item.getEnclosureLink() != null))) {
                                mNewsModuleViewHolder.thumb.setVisibility(View.VISIBLE);
                            } else {
                                if (compactMode || feed.getIsModuleImageDefault()) {
                                    mNewsModuleViewHolder.thumb.setVisibility(View.VISIBLE);

                                } else {
                                    mNewsModuleViewHolder.thumb.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception ex) {
                            // If the visibility decision throws, the thumbnail is hidden, so the
                            // image step below skips it.
                            mNewsModuleViewHolder.thumb.setVisibility(View.GONE);
                            Logger.logException(ex);
                        }

                        // Icon URLs fetched for the thumbnail fallback are kept here, so the
                        // subtitle icon can reuse them instead of fetching them again.
                        ArrayList<String> icons = null;
                        try {
                            // A hidden or missing thumbnail skips all image loading for it, and
                            // the view keeps its previous controller.
                            if (mNewsModuleViewHolder.thumb == null || mNewsModuleViewHolder.thumb.getVisibility() != View.VISIBLE) {

                            } else {
                                // Builds an ordered fallback chain. The item's own thumbnail comes
                                // first, and only if it starts with "http". The feed's small icon
                                // URLs follow. For example, a thumbnail plus two icons gives three
                                // requests, and if the thumbnail fails Fresco moves on to the
                                // first icon.
                                List<ImageRequest> thumb_list = new ArrayList<ImageRequest>();
                                if (item.getThumbnail() != null && item.getThumbnail().startsWith("http")) {
                                    thumb_list.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail()))
                                            .setProgressiveRenderingEnabled(false)
                                            .setLocalThumbnailPreviewsEnabled(false)
                                            .setResizeOptions(largeImageSize)
                                            .build());
                                }
                                // Icons are fetched only when the feed is known. A URL whose
                                // request fails to build is logged and dropped, and the other URLs
                                // still go into the chain.
                                if (feed != null && mNewsModuleViewHolder.thumb != null && mNewsModuleViewHolder.thumb.getVisibility() == View.VISIBLE) {
                                    icons = context.getFeedIconUrls(modulesById.get(feed.getModuleId()), feed, Constants.IconSize.Small);
                                    if (icons != null) {
                                        for (String url : icons) {
                                            try {
                                                ImageRequest thumb_request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                                        .setProgressiveRenderingEnabled(false)
                                                        .setResizeOptions(largeImageSize)
                                                        .build();

                                                thumb_list.add(thumb_request);
                                            } catch (Exception ex) {
                                                Logger.logException(ex);
                                            }
                                        }
                                    }
                                }
                                // With an empty chain no controller is set, so the view keeps
                                // whatever image its old controller shows.
                                if (mNewsModuleViewHolder.thumb != null && thumb_list.size() > 0) {
                                    ImageRequest[] requestArray = new ImageRequest[thumb_list.size()];
                                    requestArray = thumb_list.toArray(requestArray);
                                    // Fresco shows the first request in the array that succeeds.
                                    // setOldController lets the recycled view reuse its previous
                                    // controller instead of allocating a new one for each bind.
                                    // GIF autoplay follows the app's metadata setting.
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setFirstAvailableImageRequests(requestArray, false)
                                            .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                            .setOldController(mNewsModuleViewHolder.thumb.getController())
                                            .build();

                                    mNewsModuleViewHolder.thumb.setController(controller);
                                }
                            }
                        } catch (Exception ex) {
                            // On failure the thumbnail shows the placeholder image rather than
                            // being left blank or stale.
                            mNewsModuleViewHolder.thumb.setImageURI(placeholderUri);
                            Logger.logException(ex);
                        }

                        try {
                            // The second and third images are shown only when both thumbnail1 and
                            // thumbnail2 are non-null http URLs. If either one fails that test,
                            // both views are hidden, so a row never shows just one of the pair.
                            if (!(item.getThumbnail1() == null || !item.getThumbnail1().startsWith("http") || item.getThumbnail2() == null || !item.getThumbnail2().startsWith("http")) && mNewsModuleViewHolder.thumb1 != null) {
                                mNewsModuleViewHolder.thumb1.setVisibility(View.VISIBLE);
                                ImageRequest[] requests = new ImageRequest[]{
                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail1()))
                                                .setProgressiveRenderingEnabled(false)
                                                .setLocalThumbnailPreviewsEnabled(false)
                                                .setResizeOptions(largeImageSize)
                                                .build()};

                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setFirstAvailableImageRequests(requests)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(mNewsModuleViewHolder.thumb1.getController())
                                        .build();

                                mNewsModuleViewHolder.thumb1.setController(controller);

                            } else if (mNewsModuleViewHolder.thumb1 != null && mNewsModuleViewHolder.thumb2 != null) {
                                // This hide branch only runs when both views exist, so layouts
                                // with a single extra image view leave it untouched.
                                mNewsModuleViewHolder.thumb1.setVisibility(View.GONE);
                                mNewsModuleViewHolder.thumb2.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            mNewsModuleViewHolder.thumb1.setImageURI(placeholderUri);
                            Logger.logException(ex);
                        }

                        try {
                            // The same both-or-neither test as for thumb1, so the two extra images
                            // are always shown or hidden together.
                            if (!(item.getThumbnail1() == null || !item.getThumbnail1().startsWith("http") || item.getThumbnail2() == null || !item.getThumbnail2().startsWith("http")) && mNewsModuleViewHolder.thumb2 != null) {
                                mNewsModuleViewHolder.thumb2.setVisibility(View.VISIBLE);
                                ImageRequest[] requests = new ImageRequest[]{
                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail2()))
                                                .setProgressiveRenderingEnabled(false)
                                                .setLocalThumbnailPreviewsEnabled(false)
                                                .setResizeOptions(largeImageSize)
                                                .build()};

                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setFirstAvailableImageRequests(requests)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(mNewsModuleViewHolder.thumb2.getController())
                                        .build();

                                mNewsModuleViewHolder.thumb2.setController(controller);

                            } else if (mNewsModuleViewHolder.thumb1 != null && mNewsModuleViewHolder.thumb2 != null) {
                                mNewsModuleViewHolder.thumb1.setVisibility(View.GONE);
                                mNewsModuleViewHolder.thumb2.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            mNewsModuleViewHolder.thumb2.setImageURI(placeholderUri);
                            Logger.logException(ex);
                        }
                        // Full binding of text, icons, progress, download state and styling.
                        // Compact mode skips to the title-only branch further down.
                        if (!compactMode) {
                            if (mNewsModuleViewHolder.title != null)
                                mNewsModuleViewHolder.title.setText(item.getTitle());
                            if (mNewsModuleViewHolder.subtitle != null) {
                                // The publisher line is shown only for a known feed with a
                                // non-blank title and show-publisher enabled. The surrounding
                                // layout is toggled when present, so the icon and text hide
                                // together.
                                if (feed != null && feed.getTitle() != null
                                        && feed.getTitle().trim().length() != 0
                                        && feed.getIsShowPublisher()) {
                                    if(mNewsModuleViewHolder.subtitleLayout != null){
                                        mNewsModuleViewHolder.subtitleLayout.setVisibility(View.VISIBLE);
                                    }
                                    mNewsModuleViewHolder.subtitle.setText(feed.getTitle());
                                    if (mNewsModuleViewHolder.subtitleIcon != null) {
                                        // Icon URLs are fetched here only if the thumbnail step
                                        // did not already fetch them. These requests use
                                        // smallImageSize rather than largeImageSize.
                                        if (icons == null)
                                            icons = context.getFeedIconUrls(modulesById.get(feed.getModuleId()), feed, Constants.IconSize.Small);
                                        if (icons != null) {
                                            List<ImageRequest> thumb_list = new ArrayList<ImageRequest>();
                                            for (String url : icons) {
                                                try {

                                                    ImageRequest thumb_request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                                            .setProgressiveRenderingEnabled(false)
                                                            .setResizeOptions(smallImageSize)
                                                            .build();

                                                    thumb_list.add(thumb_request);
                                                } catch (Exception ex) {
                                                    Logger.logException(ex);
                                                }

                                            }

                                            // When every icon request failed to build, the icon is
                                            // made INVISIBLE, which keeps its space so the
                                            // subtitle text stays aligned. A null icon list hides
                                            // it with GONE.
                                            if (thumb_list.size() > 0) {
                                                ImageRequest[] requestArray = new ImageRequest[thumb_list.size()];
                                                requestArray = thumb_list.toArray(requestArray);
                                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                                        .setFirstAvailableImageRequests(requestArray, false)
                                                        .setAutoPlayAnimations(false)
                                                        .setOldController(mNewsModuleViewHolder.subtitleIcon.getController())
                                                        .build();

                                                mNewsModuleViewHolder.subtitleIcon.setController(controller);
                                                mNewsModuleViewHolder.subtitleIcon.setVisibility(View.VISIBLE);
                                            } else {
                                                mNewsModuleViewHolder.subtitleIcon.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            if (mNewsModuleViewHolder.subtitleIcon != null) {
                                                mNewsModuleViewHolder.subtitleIcon.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                } else {
                                    // When the layout has no subtitle container, only the subtitle
                                    // text is hidden.
                                    if(mNewsModuleViewHolder.subtitleLayout != null){
                                        mNewsModuleViewHolder.subtitleLayout.setVisibility(View.GONE);
                                    }else{
                                        mNewsModuleViewHolder.subtitle.setVisibility(View.GONE);
                                    }
                                }
                            }else{
                                if(mNewsModuleViewHolder.subtitleLayout != null){
                                    mNewsModuleViewHolder.subtitleLayout.setVisibility(View.GONE);
                                }
                            }
                            if (mNewsModuleViewHolder.snippet != null)
                                mNewsModuleViewHolder.snippet.setText(item.getSnippet());
                            // The star is tinted with the theme accent so it follows the current
                            // theme.
                            if (mNewsModuleViewHolder.starIcon != null) {
                                if (item.getIsStar()) {
                                    mNewsModuleViewHolder.starIcon.setVisibility(View.VISIBLE);
                                    mNewsModuleViewHolder.starIcon.setColorFilter(context.themeManager.getAccentColor());
                                } else {
                                    mNewsModuleViewHolder.starIcon.setVisibility(View.GONE);
                                }
                            }
                            if (mNewsModuleViewHolder.podcastIcon != null) {
                                // Items with an enclosure get a movie or an audio icon, chosen by
                                // whether the enclosure type contains "video", ignoring case. An
                                // enclosure type is expected whenever an enclosure link is
                                // present.
                                if (item.getEnclosureLink() != null) {
                                    mNewsModuleViewHolder.podcastIcon.setVisibility(View.VISIBLE);
                                    if (item.getEnclosureType().toLowerCase().contains("video")) {
                                        mNewsModuleViewHolder.podcastIcon.setImageResource(com.news.console.games.hitech.R.drawable.status_movie);
                                    } else {
                                        mNewsModuleViewHolder.podcastIcon.setImageResource(com.news.console.games.hitech.R.drawable.status_audio);
                                    }
                                } else {
                                    mNewsModuleViewHolder.podcastIcon.setVisibility(View.GONE);
                                }
                            }
                            // The bar's max is the enclosure duration, or 1 when the duration is
                            // missing or zero. For example, duration 600 and position 150 give a
                            // quarter-filled bar. With no duration, any position of 1 or more
                            // fills the bar, because ProgressBar clamps progress to its max.
                            if (mNewsModuleViewHolder.progressBar != null) {
                                if (item.getEnclosureLink() != null) {
                                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                        mNewsModuleViewHolder.progressBar.setMax(item.getEnclosureDuration());
                                    } else {
                                        mNewsModuleViewHolder.progressBar.setMax(1);
                                    }

                                    // The bar appears only once a playback position has been
                                    // stored for the item.
                                    if (item.getEnclosureCurrentPosition() != null) {
                                        mNewsModuleViewHolder.progressBar.setProgress(item.getEnclosureCurrentPosition());
                                        mNewsModuleViewHolder.progressBar.setVisibility(View.VISIBLE);
                                    } else {
                                        mNewsModuleViewHolder.progressBar.setVisibility(View.GONE);
                                    }
                                } else {
                                    mNewsModuleViewHolder.progressBar.setVisibility(View.GONE);
                                }
                            }
                            // A missing date leaves the view INVISIBLE, which keeps its space in
                            // the row layout.
                            if (item.getPubDate() == null) {
                                if (mNewsModuleViewHolder.pubDate != null)
                                    mNewsModuleViewHolder.pubDate.setVisibility(View.INVISIBLE);
                            } else {
                                // Relative text such as "in the last minutes" or "some hours ago",
                                // measured from now, with minute resolution and abbreviated units.
                                // The wording depends on the device locale.
                                CharSequence pubDate = DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
                                if (mNewsModuleViewHolder.pubDate != null) {
                                    mNewsModuleViewHolder.pubDate.setText(pubDate);
                                    // A null feed shows the date. A known feed shows it only when
                                    // its show-pub-date flag is set.
                                    if (feed == null || feed.getIsShowPubDate()) {
                                        mNewsModuleViewHolder.pubDate.setVisibility(View.VISIBLE);
                                    } else {
                                        mNewsModuleViewHolder.pubDate.setVisibility(View.GONE);
                                    }
                                }

                            }
                            // Both comment views are always hidden in this binding.
                            if (mNewsModuleViewHolder.comments != null && mNewsModuleViewHolder.commentsIcon != null) {
                                mNewsModuleViewHolder.comments.setVisibility(View.GONE);
                                mNewsModuleViewHolder.commentsIcon.setVisibility(View.GONE);

                            }
                            // DownloadState -2 means the state has not been looked up yet. The
                            // state is fetched from the ExoPlayer download tracker once, then
                            // cached on the item, so later binds skip the lookup until the field
                            // is set back to -2.
                            if (mNewsModuleViewHolder.downloadWrap != null) {
                                //check status
                                if (item.DownloadState == -2) {
                                    // The lookup is keyed by media URL. A missing URL or tracker
                                    // leaves download null, which records -1 below.
                                    Download download = null;
                                    DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
                                    if (item.getMediaUrl() != null && downloadTracker != null) {
                                        download = downloadTracker.getDownload(item.getMediaUrl());
                                    }
                                    if (download != null) {
                                        // Both the ExoPlayer state and the percentage are copied
                                        // onto the item for use by the branches below.
                                        item.DownloadState = download.state;
                                        item.PercentDownloaded = download.getPercentDownloaded();

                                    } else {
                                        // -1 marks an item checked with no download, so the
                                        // download controls are hidden without another lookup.
                                        item.DownloadState = -1;
                                    }
                                }
                                // Any real ExoPlayer state (0 or above) shows the download
                                // controls, and each state picks its own icon.
                                if (item.DownloadState >= 0) {
                                    // A finished download uses the secondary color and no progress
                                    // ring, which sets it apart from the accent-colored active
                                    // states.
                                    if (item.DownloadState == Download.STATE_COMPLETED) {
                                        mNewsModuleViewHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                        mNewsModuleViewHolder.downloadIcon.setColorFilter(context.themeManager.getSecondaryColor());
                                        mNewsModuleViewHolder.downloadProgress.setVisibility(View.GONE);

                                    } else if (item.DownloadState == Download.STATE_DOWNLOADING) {
                                        // The percentage is truncated, so 42.7 becomes 42.
                                        int progress = (int) item.PercentDownloaded;

                                        // If the ring shows more than the new value, it is set
                                        // without animation. This happens when a recycled holder
                                        // carries another item's progress or a download restarts.
                                        // A rise animates, and an equal value changes nothing.
                                        if (mNewsModuleViewHolder.downloadProgress.getProgress() > progress) {//reset
                                            mNewsModuleViewHolder.downloadProgress.setAnimationEnabled(false);
                                            mNewsModuleViewHolder.downloadProgress.setCurrentProgress(progress);
                                        } else {
                                            if (mNewsModuleViewHolder.downloadProgress.getProgress() < progress) {
                                                mNewsModuleViewHolder.downloadProgress.setAnimationEnabled(true);
                                                mNewsModuleViewHolder.downloadProgress.setCurrentProgress(progress);
                                            }
                                        }
                                        // At 0% or below the ring is hidden and the plain outline
                                        // icon is shown. Above 0% the ring appears, with its color
                                        // set only at the moment it becomes visible, and the
                                        // filled download icon is shown.
                                        if (progress <= 0) {
                                            if (mNewsModuleViewHolder.downloadProgress.getVisibility() != View.GONE) {
                                                mNewsModuleViewHolder.downloadProgress.setVisibility(View.GONE);
                                            }
                                            mNewsModuleViewHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                            mNewsModuleViewHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                        } else {
                                            if (mNewsModuleViewHolder.downloadProgress.getVisibility() != View.VISIBLE) {
                                                mNewsModuleViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                                                mNewsModuleViewHolder.downloadProgress.setProgressColor(context.themeManager.getAccentColor());
                                            }
                                            mNewsModuleViewHolder.downloadIcon.setImageResource(com.news.console.games.hitech.R.drawable.arrow_down_circle_outline_down);
                                            mNewsModuleViewHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                        }
                                    } else if (item.DownloadState == Download.STATE_QUEUED) {
                                        // A queued download shows a clock icon with no progress
                                        // ring.
                                        mNewsModuleViewHolder.downloadIcon.setImageResource(com.news.console.games.hitech.R.drawable.clock_check_outline);
                                        mNewsModuleViewHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                        mNewsModuleViewHolder.downloadProgress.setVisibility(View.GONE);
                                    } else {
                                        // Every other ExoPlayer state, such as stopped, failed,
                                        // removing or restarting, shows the plain download icon
                                        // with no ring.
                                        mNewsModuleViewHolder.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline);
                                        mNewsModuleViewHolder.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                        mNewsModuleViewHolder.downloadProgress.setVisibility(View.GONE);
                                    }
                                    mNewsModuleViewHolder.downloadIcon.setVisibility(View.VISIBLE);
                                    mNewsModuleViewHolder.downloadWrap.setVisibility(View.VISIBLE);
                                } else {
                                    // Negative states hide the wrap, the icon and the ring,
                                    // because a recycled holder may still show them from another
                                    // item.
                                    mNewsModuleViewHolder.downloadWrap.setVisibility(View.GONE);
                                    mNewsModuleViewHolder.downloadIcon.setVisibility(View.GONE);
                                    mNewsModuleViewHolder.downloadProgress.setVisibility(View.GONE);
                                }

                            }
                            // The duration label appears only for items with an enclosure. A
                            // missing duration clears the text so a recycled row does not keep
                            // another item's duration.
                            if (mNewsModuleViewHolder.podcastLayout != null && mNewsModuleViewHolder.podcastText != null) {
                                if (item.getEnclosureLink() != null) {
                                    mNewsModuleViewHolder.podcastLayout.setVisibility(View.VISIBLE);
                                    if (item.getEnclosureDuration() != null) {
                                        mNewsModuleViewHolder.podcastText.setText(DateFormatter.formatDuration(item.getEnclosureDuration()));
                                    } else {
                                        mNewsModuleViewHolder.podcastText.setText("");
                                    }

                                } else {
                                    mNewsModuleViewHolder.podcastLayout.setVisibility(View.GONE);
                                }

                            }
                            // Tablets scale every text size below by 1.2. For example, a 17 dp
                            // title becomes 20.4 dp.
                            float multi = context.getResources().getBoolean(R.bool.is_tablet) ? 1.2f : 1f;
                            if (mNewsModuleViewHolder.snippet != null) {
                                // ClassicSimple hides the snippet and ClassicRich shows it. Any
                                // other list style also ends with the snippet hidden.
                                if (context.preferences.getListStyle() == Constants.ListStyle.ClassicSimple) {
                                    mNewsModuleViewHolder.snippet.setVisibility(View.GONE);
                                } else if (context.preferences.getListStyle() == Constants.ListStyle.ClassicRich) {
                                    mNewsModuleViewHolder.snippet.setVisibility(View.VISIBLE);
                                } else {
                                    if (listItemLayout == com.news.console.games.hitech.R.layout.feeditem_list_item_classic_mg_card_light && (item.getThumbnailMD5() != null || mNewsModuleViewHolder.thumb.getVisibility() == View.VISIBLE)) {
                                        mNewsModuleViewHolder.snippet.setVisibility(View.GONE);
                                    } else {
                                        mNewsModuleViewHolder.snippet.setVisibility(View.GONE);
                                    }
                                }
                            }
                            // The article marker is shown only while the article download is
                            // pending. Completed and all other statuses hide it.
                            if (mNewsModuleViewHolder.articleIcon != null) {
                                if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted){
                                    mNewsModuleViewHolder.articleIcon.setVisibility(View.GONE);
                                }
                                else{
                                    if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
                                        mNewsModuleViewHolder.articleIcon.setImageResource(com.news.console.games.hitech.R.drawable.article_red);
                                        mNewsModuleViewHolder.articleIcon.setVisibility(View.VISIBLE);
                                    }
                                    else{
                                        mNewsModuleViewHolder.articleIcon.setVisibility(View.GONE);
                                    }
                                }

                            }
                            // Text sizes are set again on every bind, but only when the layout has
                            // a title. Each size is a base dp value times the tablet multiplier.
                            if (mNewsModuleViewHolder.title != null) {
                                mNewsModuleViewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, multi * 17);
                                if(mNewsModuleViewHolder.subtitle != null){
                                    mNewsModuleViewHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, multi * 11);
                                }
                                if(mNewsModuleViewHolder.snippet != null){
                                    mNewsModuleViewHolder.snippet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, multi * 14);
                                }
                                if(mNewsModuleViewHolder.pubDate != null) {
                                    mNewsModuleViewHolder.pubDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, multi * 12);
                                }
                                if(mNewsModuleViewHolder.podcastText != null) {
                                    mNewsModuleViewHolder.podcastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, multi * 14);
                                }
                            }
                            // The theme manager applies read or unread styling to the text views
                            // and to the card and frame containers, using viewStyle. A view
                            // missing from this layout is passed as null.
                            context.themeManager.applyItemStyle(item.getIsRead(), mNewsModuleViewHolder.title, mNewsModuleViewHolder.pubDate, mNewsModuleViewHolder.snippet, mNewsModuleViewHolder.podcastText, mNewsModuleViewHolder.subtitle, null, null, null, mNewsModuleViewHolder.cardView, mNewsModuleViewHolder.frame, viewStyle);
                        } else {
                            // Compact rows show only the title, colored with the dark theme's
                            // title color when unread and its footer color once read.
                            if(mNewsModuleViewHolder.title != null) {
                                mNewsModuleViewHolder.title.setText(item.getTitle());
                                mNewsModuleViewHolder.title.setVisibility(View.VISIBLE);
                                if (!item.getIsRead()) {
                                    mNewsModuleViewHolder.title.setTextColor(this.context.getResources().getColor(com.news.console.games.hitech.R.color.theme_dark_title));
                                } else {
                                    mNewsModuleViewHolder.title.setTextColor(this.context.getResources().getColor(com.news.console.games.hitech.R.color.theme_dark_footer));
                                }
                            }
                        }
                        // This runs in both compact and full modes, so compact rows also show the
                        // star.
                        if (mNewsModuleViewHolder.starIcon != null) {
                            if (item.getIsStar()) {
                                mNewsModuleViewHolder.starIcon.setVisibility(View.VISIBLE);
                                mNewsModuleViewHolder.starIcon.setColorFilter(context.themeManager.getAccentColor());
                            } else {
                                mNewsModuleViewHolder.starIcon.setVisibility(View.GONE);
                            }
                        }
                        // The media badge shows only for enclosures whose thumbnail is visible.
                        // The duration text inside it appears only for a positive duration.
                        if (mNewsModuleViewHolder.mediaInfo != null) {
                            if (item.getEnclosureLink() != null && mNewsModuleViewHolder.thumb.getVisibility() == View.VISIBLE) {
                                mNewsModuleViewHolder.mediaInfo.setVisibility(View.VISIBLE);
                                if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                    mNewsModuleViewHolder.mediaInfoText.setVisibility(View.VISIBLE);
                                    mNewsModuleViewHolder.mediaInfoText.setText(DateFormatter.formatDuration(item.getEnclosureDuration()));
                                } else {
                                    mNewsModuleViewHolder.mediaInfoText.setVisibility(View.GONE);
                                }
                            } else {
                                mNewsModuleViewHolder.mediaInfo.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions are logged and not rethrown, so one bad item cannot stop
                        // RecyclerView from laying out the other rows.
                        Logger.logException(ex);
                    }
                    break;
                }
            // Any type not listed above gets no binding.
            default: {
                break;
            }
        }
    }
    /**
     * Builds the view for a type from getItemViewType. Spacer types get a fixed height, type 0
     * gets an AdHelper ad view, list types inflate listItemLayout and card types inflate
     * cardLayout. Item holders get their progress bar tinted once here, rather than on every bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // extra height in dp when a header is shown
        int offset = 0;
        // For example, with a header and action bar mode 2 the spacer is 46 + 48 = 94 dp. Without
        // a header it is 48 dp.
        if(this.hasHeader){
            offset = 46;
        }
        switch (viewType){
            // action bar spacer
            case -2:{
                // The shorter spacer of 48 dp plus any header height, converted to pixels. The
                // layout height also adds topOffset pixels, while the minimum height leaves
                // topOffset out.
                offset += 48;
                int height = DisplayUtils.dpToPx(this.context, offset);
                View view = LayoutInflater.from(parent.getContext()).inflate(com.news.console.games.hitech.R.layout.actionbar_adapter_item, parent, false);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, height + topOffset);
                view.setLayoutParams(params);
                view.setMinimumHeight(height);
                return new ActionBarViewHolder(view);
            }
            case -1:{
                // The taller spacer of 56 dp plus any header height. For example, with a header it
                // is 102 dp, converted to pixels, with topOffset pixels added to the layout
                // height.
                offset += 56;
                int height = DisplayUtils.dpToPx(this.context, offset);
                View view = LayoutInflater.from(parent.getContext()).inflate(com.news.console.games.hitech.R.layout.actionbar_adapter_item, parent, false);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, height + topOffset);
                view.setLayoutParams(params);
                view.setMinimumHeight(height);
                return new ActionBarViewHolder(view);
            }
            case 0:{

                // The ad view comes from AdHelper, and the ad itself is placed into it later in
                // onBindViewHolder.
                return new AdViewHolder(AdHelper.createAdView(this.context));
            }
            case 17:
            case 1:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 31:
            {
                // List-family types all share listItemLayout. viewStyle only changes which type
                // number is chosen, not which layout is inflated.
                View view = LayoutInflater.from(parent.getContext()).inflate(listItemLayout, parent, false);
                FeedItemViewHolder holder = new FeedItemViewHolder(view);
                if(holder.progressBar != null){
                    // SRC_IN replaces the drawable's own color with the theme's progress color
                    // while keeping its shape.
                    holder.progressBar.getProgressDrawable().setColorFilter(
                            context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);

                }
                return holder;
            }
            case 30:
            case 5:
            case 16:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:{
                // Card-family types inflate cardLayout. This path is reached only when cardLayout
                // is not -1 and the item has all three thumbnails.
                View view = LayoutInflater.from(parent.getContext()).inflate(cardLayout, parent, false);
                FeedItemViewHolder holder = new FeedItemViewHolder(view);
                if(holder.progressBar != null){
                    holder.progressBar.getProgressDrawable().setColorFilter(
                            context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);

                }
                return holder;
            }

        }

        // Reached only for a type that none of the cases above cover.
        return null;
    }
}
