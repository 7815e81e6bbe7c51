/*
 * Binds the chapter row layout, whose root is itself the single TextView. No child lookup is
 * needed: bind casts the root, and both the root and tvChapterTitle refer to that same view.
 */
package com.brivovex.txtreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.brivovex.txtreader.R;

public final class ItemChapterBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvChapterTitle;

  /**
   * rootView and tvChapterTitle receive the same object from bind, so changing one changes what
   * the other shows.
   */
  private ItemChapterBinding(@NonNull TextView rootView, @NonNull TextView tvChapterTitle) {
    this.rootView = rootView;
    this.tvChapterTitle = tvChapterTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chapter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChapterBinding bind(@NonNull View rootView) {
    // Fails fast with a NullPointerException naming the argument, since there are no child lookups
    // that could report a missing view.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the row layout's root is not a TextView.
    TextView tvChapterTitle = (TextView) rootView;

    return new ItemChapterBinding((TextView) rootView, tvChapterTitle);
  }
}
