/*
 * Holds typed references to the views of the activity_main layout. The inflate overloads inflate
 * the layout, optionally add it to a parent, and pass the root to bind. bind looks up each
 * required view by ID in a fixed order and builds the binding only if every lookup succeeds;
 * otherwise it throws with the resource name of the first missing ID. All references are final and
 * set once by the private constructor, so a built binding never holds a null view.
 */
package com.tormevio.messvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tormevio.messvpn.BrandView;
import com.tormevio.messvpn.MockupPowerButton;
import com.tormevio.messvpn.MotionTextView;
import com.tormevio.messvpn.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MockupPowerButton connectButton;

  @NonNull
  public final LinearLayout connectionInformation;

  @NonNull
  public final LinearLayout connectionPanel;

  @NonNull
  public final TextView connectionTime;

  @NonNull
  public final TextView connectionTimeHeading;

  @NonNull
  public final MaterialButton exclusionsButton;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final TextView metricsHeading;

  @NonNull
  public final MotionTextView powerCaption;

  @NonNull
  public final TextView protectionHeading;

  @NonNull
  public final MotionTextView protectionValue;

  @NonNull
  public final LinearLayout serversContainer;

  @NonNull
  public final TextView serversHeading;

  @NonNull
  public final ScrollView serversScroll;

  @NonNull
  public final MotionTextView statusValue;

  @NonNull
  public final BrandView titleText;

  /**
   * Private, so bind is the only way to obtain an instance, and it calls this only after all
   * sixteen lookups returned non-null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull MockupPowerButton connectButton, @NonNull LinearLayout connectionInformation,
      @NonNull LinearLayout connectionPanel, @NonNull TextView connectionTime,
      @NonNull TextView connectionTimeHeading, @NonNull MaterialButton exclusionsButton,
      @NonNull ImageButton menuButton, @NonNull TextView metricsHeading,
      @NonNull MotionTextView powerCaption, @NonNull TextView protectionHeading,
      @NonNull MotionTextView protectionValue, @NonNull LinearLayout serversContainer,
      @NonNull TextView serversHeading, @NonNull ScrollView serversScroll,
      @NonNull MotionTextView statusValue, @NonNull BrandView titleText) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.connectionInformation = connectionInformation;
    this.connectionPanel = connectionPanel;
    this.connectionTime = connectionTime;
    this.connectionTimeHeading = connectionTimeHeading;
    this.exclusionsButton = exclusionsButton;
    this.menuButton = menuButton;
    this.metricsHeading = metricsHeading;
    this.powerCaption = powerCaption;
    this.protectionHeading = protectionHeading;
    this.protectionValue = protectionValue;
    this.serversContainer = serversContainer;
    this.serversHeading = serversHeading;
    this.serversScroll = serversScroll;
    this.statusValue = statusValue;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root is inflated without layout parameters from a container and
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView keeps the returned root as the
    // layout itself rather than the parent; when attachToParent is true, parent must be non-null
    // or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break the error message can name the view
    // that was missing.
    int id;
    // Any break leaves this labeled block, skips the return and reaches the throw below.
    missingId: {
      id = R.id.connectButton;
      // findChildViewById returns null when nothing under rootView has the ID; a found view of a
      // different class fails the implicit cast with ClassCastException.
      MockupPowerButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.connectionInformation;
      LinearLayout connectionInformation = ViewBindings.findChildViewById(rootView, id);
      if (connectionInformation == null) {
        break missingId;
      }

      id = R.id.connectionPanel;
      LinearLayout connectionPanel = ViewBindings.findChildViewById(rootView, id);
      if (connectionPanel == null) {
        break missingId;
      }

      id = R.id.connectionTime;
      TextView connectionTime = ViewBindings.findChildViewById(rootView, id);
      if (connectionTime == null) {
        break missingId;
      }

      id = R.id.connectionTimeHeading;
      TextView connectionTimeHeading = ViewBindings.findChildViewById(rootView, id);
      if (connectionTimeHeading == null) {
        break missingId;
      }

      id = R.id.exclusionsButton;
      MaterialButton exclusionsButton = ViewBindings.findChildViewById(rootView, id);
      if (exclusionsButton == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.metricsHeading;
      TextView metricsHeading = ViewBindings.findChildViewById(rootView, id);
      if (metricsHeading == null) {
        break missingId;
      }

      id = R.id.powerCaption;
      MotionTextView powerCaption = ViewBindings.findChildViewById(rootView, id);
      if (powerCaption == null) {
        break missingId;
      }

      id = R.id.protectionHeading;
      TextView protectionHeading = ViewBindings.findChildViewById(rootView, id);
      if (protectionHeading == null) {
        break missingId;
      }

      id = R.id.protectionValue;
      MotionTextView protectionValue = ViewBindings.findChildViewById(rootView, id);
      if (protectionValue == null) {
        break missingId;
      }

      id = R.id.serversContainer;
      LinearLayout serversContainer = ViewBindings.findChildViewById(rootView, id);
      if (serversContainer == null) {
        break missingId;
      }

      id = R.id.serversHeading;
      TextView serversHeading = ViewBindings.findChildViewById(rootView, id);
      if (serversHeading == null) {
        break missingId;
      }

      id = R.id.serversScroll;
      ScrollView serversScroll = ViewBindings.findChildViewById(rootView, id);
      if (serversScroll == null) {
        break missingId;
      }

      id = R.id.statusValue;
      MotionTextView statusValue = ViewBindings.findChildViewById(rootView, id);
      if (statusValue == null) {
        break missingId;
      }

      id = R.id.titleText;
      // Last required lookup; reaching the return means all views exist.
      BrandView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here even though every child
      // was found.
      return new ActivityMainBinding((FrameLayout) rootView, connectButton, connectionInformation,
          connectionPanel, connectionTime, connectionTimeHeading, exclusionsButton, menuButton,
          metricsHeading, powerCaption, protectionHeading, protectionValue, serversContainer,
          serversHeading, serversScroll, statusValue, titleText);
    }
    // Converts the numeric ID into its resource name so the message identifies the view, e.g. an
    // entry named statusValue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
