/*
 * Shows a list of File objects in a RecyclerView, with one row per file holding its name,
 * last-modified date, a readable size and an icon chosen from its MIME type. onCreateViewHolder
 * inflates the layout id given to the constructor into a FileViewHolder, and onBindViewHolder
 * fills that holder from getFile, picking text colours from the theme manager's dark flag. Images
 * and videos get a Fresco preview decoded from the file itself, while audio and other types get
 * fixed drawables. The constructor keeps the caller's list reference, and removeFile edits that
 * same list before notifying the RecyclerView, so the caller's list and the rows stay in step.
 */
package app.feed.adapter;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DateFormatter;
import app.util.DisplayUtils;
import app.util.Logger;
import app.feed.util.MimeTypes;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.news.console.games.hitech.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * Recycler adapter for a list of files.
 */
public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<File> files;
    public int layoutId;
    public ResizeOptions thumbSize;
    /**
     * Receives taps on a row's context button along with the position captured when the row was
     * bound. It may stay null, in which case taps are ignored.
     */
    public ItemClickListener listener;

    public interface ItemClickListener {
        public void onItemClick(int position, View v);
    }

    public FileListAdapter(ApplicationContext context, List<File> files, int layoutId) {
        this.context = context;
        this.files = files;
        this.layoutId = layoutId;

        // Square decode target of 150 dp converted to pixels by DisplayUtils.dpToPx.
        int thumbSizeInt = DisplayUtils.dpToPx(context, 150f);
        thumbSize = new ResizeOptions(thumbSizeInt, thumbSizeInt);
    }

    /**
     * Returns null only when no list was given. Otherwise List.get throws for a position outside
     * 0..size-1.
     */
    public File getFile(int pos) {
        if (this.files != null)
            return files.get(pos);
        else
            return null;
    }

    public void removeFile(File file) {
        if (this.files == null || file == null) {
            return;
        }
        // indexOf matches by File.equals, which compares path names, so a different File object
        // with the same path still removes the row.
        int i = this.files.indexOf(file);
        if (i >= 0) {
            this.files.remove(i);
            this.notifyItemRemoved(i);
            // Rows after the removed one shift up by one, and each row's click listener captured
            // its position at bind time. The rows from i onward are therefore rebound so the
            // captured positions are refreshed.
            this.notifyItemRangeChanged(i, files.size());
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the row's views once, at inflation. The ids come from two different R classes, and
     * all five must exist in the inflated layout for binding to reach its end.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, modifiedView, sizeView;
        public SimpleDraweeView iconView;
        public ImageView moreButton;

        public FileViewHolder(View v) {
            super(v);
            titleView = v.findViewById(com.just.agentweb.R.id.title);
            modifiedView = v.findViewById(R.id.modified);
            sizeView = v.findViewById(R.id.size);
            iconView = v.findViewById(com.just.agentweb.R.id.icon);
            moreButton = v.findViewById(R.id.context);
        }
    }

    @Override
    public int getItemCount() {
        return this.files != null ? this.files.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is copied into a final local so the anonymous click listener can capture
        // it. It stays fixed until the row is rebound.
        final int pos = position;
        // Any exception while binding, including a holder of another type, is logged and leaves
        // the row partly filled instead of crashing the list.
        try {
            FileViewHolder vh = (FileViewHolder) holder;
            vh.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(pos, v);
                    }
                }
            });

            File item = getFile(pos);

            if (context.themeManager.isDarkTheme()) {
                vh.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                vh.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                vh.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                vh.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                vh.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                vh.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            String title = item != null ? item.getName() : "";
            vh.titleView.setText(title);

            String modified = DateFormatter.formatDate(context, new Date(item.lastModified()), null);
            vh.modifiedView.setText(modified);

            DecimalFormat df = new DecimalFormat("#.#");
            String size;

            // Sizes strictly above 1 MiB show in megabytes, sizes above 1 KiB show in kilobytes,
            // and anything else shows in bytes, with at most one decimal from the #.# pattern. For
            // example, 1,536 bytes gives 1536 / 1024.0 = 1.5 plus the kilobyte suffix. Exactly
            // 1,048,576 bytes is not above the first limit, so it shows as 1024 kilobytes.
            if (item.length() > (1024 * 1024))
                size = String.format("%s", df.format(item.length() / (1024.0 * 1024.0))) + " " + context.getResources().getString(R.string.megabyte_short);
            else if (item.length() > 1024)
                size = String.format("%s", df.format(item.length() / 1024.0)) + " " + context.getResources().getString(R.string.kilobyte_short);
            else
                size = String.format("%s", df.format(item.length())) + " " + context.getResources().getString(R.string.bytes);

            vh.sizeView.setText(size);

            // The MIME type is matched by substring, so any type containing audio, image or video
            // picks that branch, and audio is checked first.
            String mime = MimeTypes.getMimeType(item.getPath());
            // A recycled holder may carry the generic icon's tint.
            vh.iconView.clearColorFilter();
            if (mime != null) {
                if (mime.contains("audio")) {
                    vh.iconView.setImageResource(R.drawable.ic_audio);
                } else if (mime.contains("image") || mime.contains("video")) {
                    // Previews for images and videos decode straight from the file URI, with
                    // progressive rendering and local thumbnail previews turned off.
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.fromFile(item))
                            .setLocalThumbnailPreviewsEnabled(false)
                            .setProgressiveRenderingEnabled(false)
                            .build();

                    AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                    // Passing in the recycled view's current controller lets Fresco reuse it
                    // instead of starting over on every bind.
                    controllerBuilder.setOldController(vh.iconView.getController());
                    controllerBuilder.setImageRequest(request);
                    // Animated images are not started automatically, so they show a still frame.
                    controllerBuilder.setAutoPlayAnimations(false);

                    controllerBuilder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);

                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {

                        }
                    });

                    AbstractDraweeController draweeController = controllerBuilder.build();
                    vh.iconView.setController(draweeController);
                } else {
                    vh.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    vh.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                // Files with no known MIME type get the same tinted generic icon as the unmatched
                // types above.
                vh.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                vh.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(this.layoutId, parent, false);

        return new FileViewHolder(v);
    }
}
