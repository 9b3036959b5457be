/*
 * Wraps the settings fragment's layout, R.layout.fragment_settings, under a LinearLayout root. It
 * holds typed references to the countdown clock, the volume slider and its container, two Lottie
 * animation views and six text views. inflate creates the tree and passes it to bind. bind
 * resolves the eleven IDs in a fixed order and either builds the binding or throws, naming the
 * first ID that is missing. Every field is final and set once, so each binding refers to exactly
 * one inflated tree.
 */
package com.evtezo.srilankaradio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.asp.fliptimerviewlibrary.CountDownClock;
import com.evtezo.srilankaradio.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the incoming view to LinearLayout, so the
   * layout's root must be that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as CountDownClock, so the view at R.id.countdown_timer must be that class or a subclass,
   * or the lookup in bind throws ClassCastException.
   */
  @NonNull
  public final CountDownClock countdownTimer;

  @NonNull
  public final ConstraintLayout layoutVolume;

  @NonNull
  public final LottieAnimationView lottieSpeakerMode;

  @NonNull
  public final LottieAnimationView lottieSwitch;

  @NonNull
  public final SeekBar seekBarVolume;

  @NonNull
  public final TextView textViewShowFavoriteTitle;

  @NonNull
  public final TextView textViewSpeakerModeTitle;

  @NonNull
  public final TextView textViewStopTime;

  @NonNull
  public final TextView textViewTime;

  @NonNull
  public final TextView textViewTimerTitle;

  @NonNull
  public final TextView textViewVolumeTitle;

  /**
   * Private: only bind calls it, and only once all eleven views are known to be non-null.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull CountDownClock countdownTimer, @NonNull ConstraintLayout layoutVolume,
      @NonNull LottieAnimationView lottieSpeakerMode, @NonNull LottieAnimationView lottieSwitch,
      @NonNull SeekBar seekBarVolume, @NonNull TextView textViewShowFavoriteTitle,
      @NonNull TextView textViewSpeakerModeTitle, @NonNull TextView textViewStopTime,
      @NonNull TextView textViewTime, @NonNull TextView textViewTimerTitle,
      @NonNull TextView textViewVolumeTitle) {
    this.rootView = rootView;
    this.countdownTimer = countdownTimer;
    this.layoutVolume = layoutVolume;
    this.lottieSpeakerMode = lottieSpeakerMode;
    this.lottieSwitch = lottieSwitch;
    this.seekBarVolume = seekBarVolume;
    this.textViewShowFavoriteTitle = textViewShowFavoriteTitle;
    this.textViewSpeakerModeTitle = textViewSpeakerModeTitle;
    this.textViewStopTime = textViewStopTime;
    this.textViewTime = textViewTime;
    this.textViewTimerTitle = textViewTimerTitle;
    this.textViewVolumeTitle = textViewVolumeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout handed to bind, which is the view a fragment would give back as its
    // content.
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root's layout params are not taken from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attachment is never done by the inflater and is
    // handled just below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // When this flag is true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the attach, so a missing view throws even though the root is already
    // inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing.
    int id;
    missingId: {
      // The order of these assignments is the reporting order. With both the clock and the seek
      // bar missing, the clock's ID is the one reported, because its lookup fails first and leaves
      // the block.
      id = R.id.countdown_timer;
      // The generic lookup casts its result to the declared type, so a view of the wrong class at
      // this ID throws ClassCastException rather than reaching the null check.
      CountDownClock countdownTimer = ViewBindings.findChildViewById(rootView, id);
      if (countdownTimer == null) {
        break missingId;
      }

      id = R.id.layout_volume;
      ConstraintLayout layoutVolume = ViewBindings.findChildViewById(rootView, id);
      if (layoutVolume == null) {
        break missingId;
      }

      id = R.id.lottie_speaker_mode;
      LottieAnimationView lottieSpeakerMode = ViewBindings.findChildViewById(rootView, id);
      if (lottieSpeakerMode == null) {
        break missingId;
      }

      id = R.id.lottie_switch;
      LottieAnimationView lottieSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lottieSwitch == null) {
        break missingId;
      }

      id = R.id.seek_bar_volume;
      SeekBar seekBarVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVolume == null) {
        break missingId;
      }

      id = R.id.text_view_show_favorite_title;
      TextView textViewShowFavoriteTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewShowFavoriteTitle == null) {
        break missingId;
      }

      id = R.id.text_view_speaker_mode_title;
      TextView textViewSpeakerModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewSpeakerModeTitle == null) {
        break missingId;
      }

      id = R.id.text_view_stop_time;
      TextView textViewStopTime = ViewBindings.findChildViewById(rootView, id);
      if (textViewStopTime == null) {
        break missingId;
      }

      id = R.id.text_view_time;
      TextView textViewTime = ViewBindings.findChildViewById(rootView, id);
      if (textViewTime == null) {
        break missingId;
      }

      id = R.id.text_view_timer_title;
      TextView textViewTimerTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTimerTitle == null) {
        break missingId;
      }

      id = R.id.text_view_volume_title;
      TextView textViewVolumeTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewVolumeTitle == null) {
        break missingId;
      }

      // Reached only after every lookup returned a view. The root cast runs last and throws
      // ClassCastException for a non-LinearLayout root.
      return new FragmentSettingsBinding((LinearLayout) rootView, countdownTimer, layoutVolume,
          lottieSpeakerMode, lottieSwitch, seekBarVolume, textViewShowFavoriteTitle,
          textViewSpeakerModeTitle, textViewStopTime, textViewTime, textViewTimerTitle,
          textViewVolumeTitle);
    }
    // getResourceName turns the ID left in id by the failed lookup into its full package-qualified
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the missing view as a NullPointerException whose message ends with that resource
    // name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
