/*
 * Wraps the main screen's layout, R.layout.activity_main, in one object with a typed final field
 * for each of its twelve required views, plus the ConstraintLayout root. An instance comes only
 * from inflate or bind. inflate builds the view tree and hands it to bind, which looks up every
 * view by ID in a fixed order and then either builds the object or throws, so a partly filled
 * binding is never returned. The fields are set once in the constructor, so a binding stays tied
 * to the one tree it was built from.
 */
package com.evtezo.srilankaradio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.evtezo.srilankaradio.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * bind casts the view it receives to ConstraintLayout, so the layout's root must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AdView adView;

  @NonNull
  public final ImageView imageViewPlayerLogo;

  @NonNull
  public final ConstraintLayout layoutPlayer;

  @NonNull
  public final LottieAnimationView lottieHeart;

  @NonNull
  public final LottieAnimationView lottieLoader;

  @NonNull
  public final LottieAnimationView lottieNoInternet;

  @NonNull
  public final LottieAnimationView lottiePlay;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final LinearLayout progressBar;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView textViewMeta;

  @NonNull
  public final TextView textViewName;

  /**
   * Private, so the only way to get an instance is through bind, after every view has been found
   * non-null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull AdView adView,
      @NonNull ImageView imageViewPlayerLogo, @NonNull ConstraintLayout layoutPlayer,
      @NonNull LottieAnimationView lottieHeart, @NonNull LottieAnimationView lottieLoader,
      @NonNull LottieAnimationView lottieNoInternet, @NonNull LottieAnimationView lottiePlay,
      @NonNull ViewPager pager, @NonNull LinearLayout progressBar, @NonNull TabLayout tabLayout,
      @NonNull TextView textViewMeta, @NonNull TextView textViewName) {
    this.rootView = rootView;
    this.adView = adView;
    this.imageViewPlayerLogo = imageViewPlayerLogo;
    this.layoutPlayer = layoutPlayer;
    this.lottieHeart = lottieHeart;
    this.lottieLoader = lottieLoader;
    this.lottieNoInternet = lottieNoInternet;
    this.lottiePlay = lottiePlay;
    this.pager = pager;
    this.progressBar = progressBar;
    this.tabLayout = tabLayout;
    this.textViewMeta = textViewMeta;
    this.textViewName = textViewName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view object bind received, which is the view a caller attaches or displays.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a tree with no parent: the root gets no parent-derived layout params and is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build layout params for the root; attaching is
    // always false here and is left to the next step, under this method's own flag.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag needs a non-null parent, because a null parent makes addView throw
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception comes after the root has
    // already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing.
    int id;
    missingId: {
      // Each lookup writes its ID into id before it searches, so the first lookup that fails
      // decides which ID is reported. If both the pager and the tab layout were missing, the pager
      // is named, because it is checked first.
      id = R.id.adView;
      // Searches below rootView for this ID and returns null when nothing matches. If the matching
      // view has another class, the generic result's implicit cast throws ClassCastException
      // instead of the missing-view error.
      AdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.image_view_player_logo;
      ImageView imageViewPlayerLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPlayerLogo == null) {
        break missingId;
      }

      id = R.id.layout_player;
      ConstraintLayout layoutPlayer = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlayer == null) {
        break missingId;
      }

      id = R.id.lottie_heart;
      LottieAnimationView lottieHeart = ViewBindings.findChildViewById(rootView, id);
      if (lottieHeart == null) {
        break missingId;
      }

      id = R.id.lottie_loader;
      LottieAnimationView lottieLoader = ViewBindings.findChildViewById(rootView, id);
      if (lottieLoader == null) {
        break missingId;
      }

      id = R.id.lottie_no_internet;
      LottieAnimationView lottieNoInternet = ViewBindings.findChildViewById(rootView, id);
      if (lottieNoInternet == null) {
        break missingId;
      }

      id = R.id.lottie_play;
      LottieAnimationView lottiePlay = ViewBindings.findChildViewById(rootView, id);
      if (lottiePlay == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.text_view_meta;
      TextView textViewMeta = ViewBindings.findChildViewById(rootView, id);
      if (textViewMeta == null) {
        break missingId;
      }

      id = R.id.text_view_name;
      TextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed. The root cast is checked last, so a
      // non-ConstraintLayout root throws ClassCastException only after every ID was found.
      return new ActivityMainBinding((ConstraintLayout) rootView, adView, imageViewPlayerLogo,
          layoutPlayer, lottieHeart, lottieLoader, lottieNoInternet, lottiePlay, pager, progressBar,
          tabLayout, textViewMeta, textViewName);
    }
    // id still holds the view that was not found, so the message reads like "Missing required view
    // with ID: com.evtezo.srilankaradio:id/pager".
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as a NullPointerException that carries the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
