/*
 * Lists local media in a RecyclerView as header rows and file rows, and each MediaStoreItem's own
 * viewType picks its layout. File rows show a name, a formatted duration and a thumbnail. Fresco
 * takes the thumbnail from the first source it can load, among the file itself, an optional
 * thumbnail URI and an image URI that the context derives from the name. When a thumbnail load
 * reports its origin, the file URI is recorded with CacheUtils if it is not cached yet.
 */
package app.feed.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import app.util.CacheUtils;
import app.util.DateFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayoutRes;
    /**
     * Decode size for every thumbnail request, a fixed 200 by 200 pixels. It is not converted from
     * dp, so it is the same on all screen densities.
     */
    public final ResizeOptions thumbSize;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutRes) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        int dimen = 200;
        this.thumbSize = new ResizeOptions(dimen, dimen);

    }

    /**
     * Returns null when no list is set; otherwise position must be in range.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each item decides its own type: 0 is a header and any other value is a file row,
        // matching onCreateViewHolder.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is read through getItemViewType, so the cast below matches the holder that
        // onCreateViewHolder made for this type.
        int type = getItemViewType(position);
        if (type == 0) {
            MediaHeaderHolder headerHolder = (MediaHeaderHolder) holder;
            headerHolder.titleView.setText(items.get(position).name);
        } else {
            MediaItemHolder itemHolder = (MediaItemHolder) holder;

            MediaStoreItem item = items.get(position);

            // A null item hides the name and duration, so a recycled holder shows no stale text.
            if (item != null) {
                itemHolder.nameView.setText(item.name);
                itemHolder.nameView.setVisibility(View.VISIBLE);
                itemHolder.durationView.setText(DateFormatter.formatDuration(item.duration));
                itemHolder.durationView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.nameView.setVisibility(View.GONE);
                itemHolder.durationView.setVisibility(View.GONE);
            }

            // Both labels take the theme's title color on each bind.
            if (itemHolder.nameView != null) {
                if (context.themeManager.isDarkTheme()) {
                    itemHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    itemHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    itemHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // The requests are added in a fixed order: the local file first, then thumbnailUri
            // when it is non-empty, then the thumbnail URL that context builds from the name. The
            // array keeps this order.
            List<ImageRequest> requests = new ArrayList<>();
            // filePath is wrapped as a file URI; the origin listener below later records this same
            // uri in the cache.
            File file = new File(items.get(position).filePath);
            Uri uri = Uri.fromFile(file);

            ImageRequest fileRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(thumbSize)
                    .build();

            requests.add(fileRequest);


            // thumbnailUri is optional. An empty or null value adds no request.
            if (!TextUtils.isEmpty(item.thumbnailUri)) {

                ImageRequest videoThumbRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUri))
                        .setResizeOptions(thumbSize)
                        .build();

                requests.add(videoThumbRequest);
            }

            // context.getImageDataUri turns the item name into the URI of the last fallback
            // source.
            ImageRequest nameRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getImageDataUri(item.name)))
                    .setResizeOptions(thumbSize)
                    .build();

            requests.add(nameRequest);

            ImageRequest[] finalRequests = requests.toArray(new ImageRequest[requests.size()]);
            // With false, Fresco does not first try a cache-only lookup for every request; it
            // tries the requests in order and shows the first that loads. The holder's current
            // controller is handed over for reuse.
            DraweeController controller = Fresco
                    .newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(finalRequests, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(itemHolder.thumbView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        // Runs when Fresco reports where the image came from. It stores the file
                        // URI string under CacheUtils' key for that URI, unless CacheUtils already
                        // reports the URI as cached.
                        @Override
                        public void onImageLoaded(String id, int origin, boolean successful, String producer) {
                            if (!CacheUtils.isCached(uri))
                                CacheUtils.save(CacheUtils.getCacheKey(uri.toString()), uri.toString());
                        }
                    })
                    .build();

            itemHolder.thumbView.setController(controller);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers get a fixed layout whose tag bar is tinted with the primary color once, at
        // creation; all other types inflate itemLayoutRes.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);
            RecyclerView.ViewHolder vh = new MediaHeaderHolder(itemView);

            View groupTitleTagView = itemView.findViewById(R.id.group_bar_tag);
            groupTitleTagView.setBackgroundColor(context.themeManager.getPrimaryColor());

            return vh;
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayoutRes, parent, false);

            return new MediaItemHolder(itemView);
        }
    }


    /**
     * Holds the name, duration and thumbnail views of a file row, found by id in itemLayoutRes.
     */
    public static class MediaItemHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView durationView;
        public SimpleDraweeView thumbView;

        public MediaItemHolder(View view) {
            super(view);
            nameView = itemView.findViewById(R.id.media_file_name);
            thumbView = itemView.findViewById(R.id.media_file_image);
            durationView = itemView.findViewById(R.id.media_folder_duration);
        }
    }

    public static class MediaHeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public MediaHeaderHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.group_ba_title);
        }
    }
}
