/*
 * Binds media-store folders to a RecyclerView. Each MediaStoreItem's own viewType field picks a
 * header row (0) or a folder row (any other value). Folder rows show a name, an item count and a
 * cover image with rounded corners. Fresco loads that image from the first available of two or
 * three sources: the item's file path, an optional thumbnail URI, and a URI that the application
 * context builds from the name. Whenever Fresco reports a loaded image, the file URI is saved
 * through CacheUtils. The constructor fixes decode sizes at a 200 dp square.
 */
package app.feed.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.news.console.games.hitech.R;

import app.util.CacheUtils;
import app.util.DisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<MediaStoreItem> items;
    public final ApplicationContext context;
    public final ResizeOptions resizeOptions;
    public final Size thumbSize;
    public final int layoutResId;

    public MediaFolderAdapter(ApplicationContext context, List<MediaStoreItem> items, int layoutResId) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;

        // The same 200 dp edge, converted to pixels, sets both the shared decode bound and
        // thumbSize.
        int imageSize = DisplayUtils.dpToPx(context, 200.0F);
        this.resizeOptions = new ResizeOptions(imageSize, imageSize);
        this.thumbSize = new Size(imageSize, imageSize);
    }

    public MediaStoreItem getItem(int position) {
        // Returns null only when no list is set; an out-of-range position still throws from
        // List.get.
        if (this.items == null)
            return null;

        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        if (this.items == null)
            return 0;

        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes straight from the item, so items must carry 0 for headers and some
        // other value for folder rows to match onCreateViewHolder.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Header
        if (getItemViewType(position) == 0) {
            // Header rows show only the item's name, in the title view.
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            headerViewHolder.titleView.setText(items.get(position).name);
        } else { //Item
            MediaStoreItem item = items.get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            // When an entry is present the name and count are made visible again, because a
            // recycled holder may have hidden them. The count is shown as its decimal string, for
            // example 12 becomes "12".
            if (item != null) {
                itemViewHolder.nameView.setText(item.name);
                itemViewHolder.nameView.setVisibility(View.VISIBLE);
                itemViewHolder.countView.setText(String.valueOf(item.count));
                itemViewHolder.countView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.nameView.setVisibility(View.GONE);
                itemViewHolder.countView.setVisibility(View.GONE);
            }
            if (itemViewHolder.nameView != null) {
                // The name and the count take the same title color, chosen from the current theme
                // on every bind.
                if (context.themeManager.isDarkTheme()) {
                    itemViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    itemViewHolder.countView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    itemViewHolder.countView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requests = new ArrayList<>();

            // Requests in order: local file, thumbnail data URI, then the name-based URI
            final Uri uri = Uri.fromFile(new File(items.get(position).filePath));
            // The file request has no resize options, so it decodes without the 200 dp bound that
            // the other two requests carry.
            requests.add(ImageRequestBuilder.newBuilderWithSource(uri).build());
            if (!TextUtils.isEmpty(item.thumbnailUri)) {
                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri)).setResizeOptions(resizeOptions).build()); //ThumbDataUri
            }
            // The name-based URI comes from getImageDataUri and is always added last, so the array
            // holds two requests, or three when a thumbnail URI is present.
            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getImageDataUri(item.name))).setResizeOptions(resizeOptions).build());

            // Show the first available image
            ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requestArray, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(itemViewHolder.imageView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String id, int index, boolean isSuccess, String msg) {
                            // Cache the file URI if not already cached
                            if (!CacheUtils.isCached(uri))
                                CacheUtils.save(CacheUtils.getCacheKey(uri.toString()), uri.toString());
                        }
                    })
                    .build();

            itemViewHolder.imageView.setController(controller);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Header holders get the theme's primary color on their bar tag; folder holders get
        // rounded image corners, both applied once at creation.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_local_header, viewGroup, false);
            HeaderViewHolder vh = new HeaderViewHolder(v);
            v.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return vh;
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
            ItemViewHolder vh = new ItemViewHolder(v);

            // Corners are rounded to 10 dp. The overlay color paints the area outside the rounded
            // corners to match the dark or light background, and it is fixed when the holder is
            // created.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0.0F);
            roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 10.0F));

            if(context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            vh.imageView.getHierarchy().setRoundingParams(roundingParams);
            return vh;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View view) {
            super(view);
            // Reads the title view that header rows fill with the item name.
            titleView = (TextView) view.findViewById(R.id.group_ba_title);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView countView;
        public SimpleDraweeView imageView;

        /**
         * Looks up fixed ids, so the layout passed to the adapter must contain all three views.
         */
        public ItemViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.media_file_name);
            countView = (TextView) view.findViewById(R.id.media_folder_count);
            imageView = (SimpleDraweeView) view.findViewById(R.id.media_file_image);
        }
    }

}
