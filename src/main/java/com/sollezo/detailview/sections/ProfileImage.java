/*
 * Value type for a profile image: a name, a drawable resource id and an optional URL, which
 * Android can pass between components as a Parcel. Equality and hashing ignore the case of the
 * name, so images whose names differ only in case are treated as the same image, for example in a
 * set. The Parcel constructor reads the fields in the same order that writeToParcel writes them.
 */
package com.sollezo.detailview.sections;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class ProfileImage implements Parcelable {

    public String name;
    public int drawableResource;
    /**
     * The name constructor leaves this null; it is set only through the field itself or by reading
     * a Parcel.
     */
    public String url;

    public ProfileImage(String name, int drawableResource) {
        this.name = name;
        this.drawableResource = drawableResource;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if ( !(o instanceof ProfileImage) ) {
            return false;
        }

        ProfileImage profileImage = (ProfileImage)o;

        // An image whose name is null never equals a different object, even one that also has a
        // null name.
        if (profileImage.getName() == null) {
            return false;
        }

        return profileImage.getName().equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        if (name == null) {
            return 0;
        }
        int hash = 0;
        for (int i = 0; i < name.length(); i++) {
            // Folding each character through upper case and then lower case matches
            // equalsIgnoreCase, so "Avatar" and "AVATAR" produce the same hash, as equals
            // requires.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDrawableResource() {
        return drawableResource;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @NotNull
    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeInt(drawableResource);
        parcel.writeString(url);
    }

    /**
     * Reads name, resource and url in exactly the order writeToParcel writes them. Changing one
     * order without the other would shift every field.
     */
    public ProfileImage(Parcel source) {
        name = source.readString();
        drawableResource = source.readInt();
        url = source.readString();
    }

    public static final Creator<ProfileImage> CREATOR = new Creator<ProfileImage>() {
        @Override
        public ProfileImage createFromParcel(Parcel source) {
            return new ProfileImage(source);
        }

        @Override
        public ProfileImage[] newArray(int size) {
            return new ProfileImage[size];
        }
    };
}
