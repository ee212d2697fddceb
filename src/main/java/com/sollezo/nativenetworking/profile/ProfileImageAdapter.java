/*
 * Binds a list of ProfileImage entries to RecyclerView rows and tracks one selected entry, matched
 * by equals, whose row gets the primary colour as its background. The owner reads the selection
 * back through getSelectedImage.
 */
package com.sollezo.nativenetworking.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollezo.R;
import com.sollezo.detailview.sections.ProfileImage;
import com.sollezo.utils.ColorUtils;

import java.util.List;

/**
 * The profile header backgrounds to choose from; the selected one is framed in the primary
 * color. Selection follows taps made through the fragment's touch listener.
 */
public class ProfileImageAdapter extends RecyclerView.Adapter<ProfileImageAdapter.ViewHolder> {

    private final Context context;
    private final List<ProfileImage> profileImages;
    private ProfileImage selectedImage;

    public ProfileImageAdapter(Context context, List<ProfileImage> profileImages) {
        this.context = context;
        this.profileImages = profileImages;
    }

    public ProfileImage getSelectedImage() {
        return selectedImage;
    }

    public void setSelectedImage(ProfileImage selectedImage) {
        this.selectedImage = selectedImage;
        // Rebinds every row, since both the previous and the new selection change their frames.
        // Passing null clears the selection.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.profile_header_background_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProfileImage profileImage = profileImages.get(position);
        holder.image.setImageResource(profileImage.getDrawableResource());
        // A null selection matches no row, because equals(null) is false.
        boolean selected = profileImage.equals(selectedImage);
        // Zero is fully transparent. Setting it explicitly removes any frame left on a recycled
        // row view.
        holder.itemView.setBackgroundColor(selected ? ColorUtils.getPrimaryColor() : 0);
    }

    @Override
    public int getItemCount() {
        return profileImages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.profile_header_image);
        }
    }
}
