/*
 * Binds the views of the word_option_item2 layout, whose root is a LinearLayout, to typed final
 * fields. inflate builds the view tree from the layout resource and passes its root to bind. bind
 * looks up five children by ID and builds the holder, or throws naming the first ID it could not
 * find. Callers either inflate a new tree or bind an existing one, then read the fields directly,
 * and use getRoot to place the tree.
 */
package com.nordetor.dmyygjyb.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.nordetor.dmyygjyb.R;

public final class WordOptionItem2Binding {

  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView img;

  @NonNull
  public final LinearLayout ivLl;

  @NonNull
  public final LinearLayout ll;

  @NonNull
  public final TextView tv;

  @NonNull
  public final TextView tv2;

  private WordOptionItem2Binding(
      @NonNull LinearLayout rootView,
      @NonNull ImageView img,
      @NonNull LinearLayout ivLl,
      @NonNull LinearLayout ll,
      @NonNull TextView tv,
      @NonNull TextView tv2) {
    this.rootView = rootView;
    this.img = img;
    this.ivLl = ivLl;
    this.ll = ll;
    this.tv = tv;
    this.tv2 = tv2;
  }

  @NonNull
  public LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public static WordOptionItem2Binding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root's layout params from the XML are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WordOptionItem2Binding inflate(
    @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the call returns the layout root rather than
    // the parent; when attaching is requested, it is done afterwards with addView.
    View root = inflater.inflate(R.layout.word_option_item2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WordOptionItem2Binding bind(@NonNull View rootView) {
    // The labeled block sends every failed lookup to one shared error path. id always holds the ID
    // last tried, so the message names the exact view that is missing: a layout lacking tv2 fails
    // with id equal to R.id.tv2.
    int id;
    missingId: {
      id = R.id.img;
      ImageView img = ViewBindings.findChildViewById(rootView, id);
      if (img == null) {
        break missingId;
      }

      id = R.id.iv_ll;
      LinearLayout ivLl = ViewBindings.findChildViewById(rootView, id);
      if (ivLl == null) {
        break missingId;
      }

      id = R.id.ll;
      LinearLayout ll = ViewBindings.findChildViewById(rootView, id);
      if (ll == null) {
        break missingId;
      }

      id = R.id.tv;
      TextView tv = ViewBindings.findChildViewById(rootView, id);
      if (tv == null) {
        break missingId;
      }

      id = R.id.tv2;
      TextView tv2 = ViewBindings.findChildViewById(rootView, id);
      if (tv2 == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root view that is not a LinearLayout throws
      // ClassCastException here.
      return new WordOptionItem2Binding((LinearLayout) rootView, img, ivLl, ll, tv, tv2);
    }
    // The numeric ID is turned into its resource name only on failure, to give a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
