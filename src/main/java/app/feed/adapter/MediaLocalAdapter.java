/*
 * Binds local media files to a RecyclerView. Each item's viewType field picks a header row (0),
 * which shows a title, or a file row, which shows an image and, for videos, a duration strip.
 * Fresco loads each file row's image from the first available of the file itself, an optional
 * thumbnail URI and a URI built from the name. All three requests are decoded within a 200 by 200
 * pixel bound. After a successful load, the file URI is saved through CacheUtils.
 */
package app.feed.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.news.console.games.hitech.R;

import app.util.DateFormatter;
import app.util.CacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaLocalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<MediaStoreItem> items;
    public final ApplicationContext context;
    public final ResizeOptions resizeOptions;
    public final int layoutResId;

    public MediaLocalAdapter(ApplicationContext context, List<MediaStoreItem> items, int layoutResId) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;

        // 200 is used directly as pixels here, while MediaFolderAdapter converts 200 dp first.
        int imageSize = 200;
        this.resizeOptions = new ResizeOptions(imageSize, imageSize);
    }

    public MediaStoreItem getItem(int position) {
        // Returns null only when no list is set; an out-of-range position still throws.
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
        // onCreateViewHolder and onBindViewHolder both read this per-item value, so headers must
        // carry 0 and file rows any other value.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Header
        if (getItemViewType(position) == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            // Header rows show only the item's name.
            headerViewHolder.titleView.setText(items.get(position).name);
        } else { //Item
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            MediaStoreItem item = items.get(position);
            // The name is set but kept hidden. The info strip is shown only for items whose
            // mediaType is "Local.Video", where it carries the duration formatted by
            // DateFormatter.formatDuration. Every branch sets visibility explicitly, so a recycled
            // holder never keeps the previous row's strip.
            if (item != null) {
                itemViewHolder.nameView.setText(item.name);
                itemViewHolder.nameView.setVisibility(View.GONE);
                if (item.mediaType.equals("Local.Video")) {
                    itemViewHolder.infoView.setText(DateFormatter.formatDuration(item.duration));
                    itemViewHolder.infoView.setVisibility(View.VISIBLE);
                    itemViewHolder.infoContainer.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.infoView.setVisibility(View.GONE);
                    itemViewHolder.infoContainer.setVisibility(View.GONE);
                }
            } else {
                itemViewHolder.nameView.setVisibility(View.GONE);
                itemViewHolder.infoView.setVisibility(View.GONE);
                itemViewHolder.infoContainer.setVisibility(View.GONE);
            }
            if (itemViewHolder.nameView != null) {
                // The name color is chosen from the current theme on every bind.
                if (context.themeManager.isDarkTheme()) {
                    itemViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemViewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requests = new ArrayList<>();

            // Requests in order: local file, thumbnail data URI, then the name-based URI
            final Uri uri = Uri.fromFile(new File(items.get(position).filePath));
            // Unlike the folder adapter, the file request also carries the resize bound, so all
            // requests decode within 200 by 200 pixels.
            requests.add(ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(resizeOptions).build());
            if (!TextUtils.isEmpty(item.thumbnailUri)) {
                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri)).setResizeOptions(resizeOptions).build()); //ThumbDataUri
            }
            // The name-based request is always last, giving two requests, or three when a
            // thumbnail URI is present.
            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getImageDataUri(item.name))).setResizeOptions(resizeOptions).build());

            // Show the first available image
            ImageRequest[] requestArray = requests.toArray(new ImageRequest[requests.size()]);
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requestArray, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(itemViewHolder.imageView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        // Saves the file URI only after a successful load, and only when
                        // CacheUtils.isCached does not already report it.
                        @Override
                        public void onImageLoaded(String id, int index, boolean isSuccess, String msg) {
                            // Cache the file URI if an image loaded and it is not already cached
                            if (isSuccess && !CacheUtils.isCached(uri))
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
        // Header holders get the theme's primary color on their bar tag at creation; file holders
        // need no extra setup.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_local_header, viewGroup, false);
            HeaderViewHolder vh = new HeaderViewHolder(v);
            v.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return vh;
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
            return new ItemViewHolder(v);
        }
    }



    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.group_ba_title);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView infoView;
        public SimpleDraweeView imageView;
        public LinearLayout infoContainer;

        /**
         * infoContainer wraps infoView, and onBindViewHolder always shows or hides the two
         * together.
         */
        public ItemViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.media_file_name);
            imageView = (SimpleDraweeView) view.findViewById(R.id.media_file_image);
            infoView = (TextView) view.findViewById(R.id.media_info_text);
            infoContainer = (LinearLayout) view.findViewById(R.id.media_info);
        }

    }

}
