/*
 * Gives typed access to a recent-book row: a LinearLayout root holding TextViews for a book's
 * progress, title and URI. Both inflate overloads hand the inflated row to bind. bind looks up the
 * three children by id in a fixed order and builds the binding only when all exist, so the fields
 * can be used without null checks.
 */
package com.brivovex.txtreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivovex.txtreader.R;

public final class ItemRecentBookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBookProgress;

  @NonNull
  public final TextView tvBookTitle;

  /**
   * Required like the other two texts; a row layout without it cannot be bound.
   */
  @NonNull
  public final TextView tvBookUri;

  private ItemRecentBookBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvBookProgress, @NonNull TextView tvBookTitle,
      @NonNull TextView tvBookUri) {
    this.rootView = rootView;
    this.tvBookProgress = tvBookProgress;
    this.tvBookTitle = tvBookTitle;
    this.tvBookUri = tvBookUri;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecentBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecentBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false means the row gets layout params for that parent without being
    // attached; any attachment is done next.
    View root = inflater.inflate(R.layout.item_recent_book, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecentBookBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The search order is tv_book_progress, tv_book_title, tv_book_uri. For example, if only
    // tv_book_uri is missing, the first two lookups succeed and the exception names tv_book_uri.
    missingId: {
      id = R.id.tv_book_progress;
      // If the view found under this id is not a TextView, the assignment throws
      // ClassCastException instead of reporting a missing view.
      TextView tvBookProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvBookProgress == null) {
        break missingId;
      }

      id = R.id.tv_book_title;
      TextView tvBookTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBookTitle == null) {
        break missingId;
      }

      id = R.id.tv_book_uri;
      TextView tvBookUri = ViewBindings.findChildViewById(rootView, id);
      if (tvBookUri == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the row's top view is not a LinearLayout.
      return new ItemRecentBookBinding((LinearLayout) rootView, tvBookProgress, tvBookTitle,
          tvBookUri);
    }
    // id still holds the value set just before the failed lookup, which getResourceName turns into
    // a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
