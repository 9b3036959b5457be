/*
 * Wraps one station cell layout, R.layout.station_cell. Its ConstraintLayout root is exposed
 * twice, as rootView and as container, next to the error and logo images, the image holder, the
 * heart animation and the name text. inflate creates a fresh tree on each call and passes it to
 * bind. bind takes container from the root itself, then looks up five child IDs in order, throwing
 * with the first missing one's name.
 */
package com.evtezo.srilankaradio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.evtezo.srilankaradio.R;

public final class StationCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView: bind assigns it from the root itself, with no ID lookup.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageViewError;

  @NonNull
  public final ImageView imageViewLogo;

  @NonNull
  public final LinearLayout layoutImage;

  @NonNull
  public final LottieAnimationView lottieHeart;

  @NonNull
  public final AppCompatTextView textViewName;

  private StationCellBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout container,
      @NonNull ImageView imageViewError, @NonNull ImageView imageViewLogo,
      @NonNull LinearLayout layoutImage, @NonNull LottieAnimationView lottieHeart,
      @NonNull AppCompatTextView textViewName) {
    this.rootView = rootView;
    this.container = container;
    this.imageViewError = imageViewError;
    this.imageViewLogo = imageViewLogo;
    this.layoutImage = layoutImage;
    this.lottieHeart = lottieHeart;
    this.textViewName = textViewName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StationCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StationCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attaching is decided by the flag below.
    View root = inflater.inflate(R.layout.station_cell, parent, false);
    // Requires a non-null parent when true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StationCellBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of another type throws ClassCastException at
      // once instead of producing a missing-view error.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // Lookups run in this order, so with both images missing the error image's ID is the one
      // reported.
      id = R.id.image_view_error;
      ImageView imageViewError = ViewBindings.findChildViewById(rootView, id);
      if (imageViewError == null) {
        break missingId;
      }

      id = R.id.image_view_logo;
      ImageView imageViewLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewLogo == null) {
        break missingId;
      }

      id = R.id.layout_image;
      LinearLayout layoutImage = ViewBindings.findChildViewById(rootView, id);
      if (layoutImage == null) {
        break missingId;
      }

      id = R.id.lottie_heart;
      LottieAnimationView lottieHeart = ViewBindings.findChildViewById(rootView, id);
      if (lottieHeart == null) {
        break missingId;
      }

      // Checked last: when only this view is missing, every earlier lookup has already succeeded
      // and this ID is the one named.
      id = R.id.textViewName;
      AppCompatTextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      // rootView is cast again here; both casts refer to the same view, so container and getRoot()
      // return one object.
      return new StationCellBinding((ConstraintLayout) rootView, container, imageViewError,
          imageViewLogo, layoutImage, lottieHeart, textViewName);
    }
    // Resolves the ID of the failed lookup to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
