/*
 * Gives typed access to the player screen's views: a ConstraintLayout root with title and progress
 * texts, playback buttons, a seek bar, time labels, a loading overlay, and chapter, theme and
 * timer controls. Each of those three controls is a FrameLayout paired with an inner ImageButton,
 * and the timer also has a TextView. The inflate overloads inflate the player layout and pass it
 * to bind. bind resolves all 24 child views by id in a fixed order and builds the binding only if
 * every one is found. Callers then reach each view through its public final field.
 */
package com.brivovex.txtreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brivovex.txtreader.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionsRow;

  @NonNull
  public final TextView bookProgress;

  @NonNull
  public final TextView bookTitle;

  /**
   * The outer frame of the chapters control; btnChaptersIcon is a separate required view, and both
   * are looked up on their own.
   */
  @NonNull
  public final FrameLayout btnChapters;

  @NonNull
  public final ImageButton btnChaptersIcon;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnMore;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPlay;

  @NonNull
  public final ImageButton btnPrev;

  @NonNull
  public final ImageButton btnRewind;

  @NonNull
  public final FrameLayout btnTheme;

  @NonNull
  public final ImageButton btnThemeIcon;

  /**
   * The timer control is made of three required views: this frame, btnTimerIcon and btnTimerText.
   */
  @NonNull
  public final FrameLayout btnTimer;

  @NonNull
  public final ImageButton btnTimerIcon;

  @NonNull
  public final TextView btnTimerText;

  @NonNull
  public final TextView chapterTitle;

  @NonNull
  public final ConstraintLayout controlsRow;

  @NonNull
  public final TextView currentParagraph;

  /**
   * Required like every other field, so the layout must always contain the overlay even when it is
   * not being shown.
   */
  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final SeekBar progressBar;

  @NonNull
  public final TextView timeCurrent;

  @NonNull
  public final TextView timeTotal;

  @NonNull
  public final TextView tvLoading;

  /**
   * Stores the views in the order bind finds them. Because bind passes only non-null references,
   * every field here is non-null for the binding's whole life.
   */
  private ActivityPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionsRow, @NonNull TextView bookProgress,
      @NonNull TextView bookTitle, @NonNull FrameLayout btnChapters,
      @NonNull ImageButton btnChaptersIcon, @NonNull ImageButton btnForward,
      @NonNull ImageButton btnMore, @NonNull ImageButton btnNext, @NonNull ImageButton btnPlay,
      @NonNull ImageButton btnPrev, @NonNull ImageButton btnRewind, @NonNull FrameLayout btnTheme,
      @NonNull ImageButton btnThemeIcon, @NonNull FrameLayout btnTimer,
      @NonNull ImageButton btnTimerIcon, @NonNull TextView btnTimerText,
      @NonNull TextView chapterTitle, @NonNull ConstraintLayout controlsRow,
      @NonNull TextView currentParagraph, @NonNull FrameLayout loadingOverlay,
      @NonNull SeekBar progressBar, @NonNull TextView timeCurrent, @NonNull TextView timeTotal,
      @NonNull TextView tvLoading) {
    this.rootView = rootView;
    this.actionsRow = actionsRow;
    this.bookProgress = bookProgress;
    this.bookTitle = bookTitle;
    this.btnChapters = btnChapters;
    this.btnChaptersIcon = btnChaptersIcon;
    this.btnForward = btnForward;
    this.btnMore = btnMore;
    this.btnNext = btnNext;
    this.btnPlay = btnPlay;
    this.btnPrev = btnPrev;
    this.btnRewind = btnRewind;
    this.btnTheme = btnTheme;
    this.btnThemeIcon = btnThemeIcon;
    this.btnTimer = btnTimer;
    this.btnTimerIcon = btnTimerIcon;
    this.btnTimerText = btnTimerText;
    this.chapterTitle = chapterTitle;
    this.controlsRow = controlsRow;
    this.currentParagraph = currentParagraph;
    this.loadingOverlay = loadingOverlay;
    this.progressBar = progressBar;
    this.timeCurrent = timeCurrent;
    this.timeTotal = timeTotal;
    this.tvLoading = tvLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The root is the view to pass to setContentView or add to a container; the fields below it
    // are its descendants.
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params come from the layout itself and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false; attachment to parent happens in the next step, so bind
    // sees the same root either way.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here, before any
      // lookup runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Views are checked in alphabetical order of their ids, from actions_row to tv_loading. Only
    // the first missing one is reported: if btn_play is absent, the eight lookups before it
    // succeed, id is left as btn_play, and the remaining fifteen are skipped.
    missingId: {
      id = R.id.actions_row;
      // findChildViewById searches below rootView. If a view with this id exists but has another
      // type, the assignment throws ClassCastException rather than breaking to the missing-id
      // path.
      LinearLayout actionsRow = ViewBindings.findChildViewById(rootView, id);
      if (actionsRow == null) {
        break missingId;
      }

      id = R.id.book_progress;
      TextView bookProgress = ViewBindings.findChildViewById(rootView, id);
      if (bookProgress == null) {
        break missingId;
      }

      id = R.id.book_title;
      TextView bookTitle = ViewBindings.findChildViewById(rootView, id);
      if (bookTitle == null) {
        break missingId;
      }

      id = R.id.btn_chapters;
      FrameLayout btnChapters = ViewBindings.findChildViewById(rootView, id);
      if (btnChapters == null) {
        break missingId;
      }

      id = R.id.btn_chapters_icon;
      ImageButton btnChaptersIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnChaptersIcon == null) {
        break missingId;
      }

      id = R.id.btn_forward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_next;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_play;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_prev;
      ImageButton btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btn_rewind;
      ImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btn_theme;
      FrameLayout btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      id = R.id.btn_theme_icon;
      ImageButton btnThemeIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeIcon == null) {
        break missingId;
      }

      id = R.id.btn_timer;
      FrameLayout btnTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnTimer == null) {
        break missingId;
      }

      id = R.id.btn_timer_icon;
      ImageButton btnTimerIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnTimerIcon == null) {
        break missingId;
      }

      id = R.id.btn_timer_text;
      TextView btnTimerText = ViewBindings.findChildViewById(rootView, id);
      if (btnTimerText == null) {
        break missingId;
      }

      id = R.id.chapter_title;
      TextView chapterTitle = ViewBindings.findChildViewById(rootView, id);
      if (chapterTitle == null) {
        break missingId;
      }

      id = R.id.controls_row;
      // controls_row is itself a ConstraintLayout inside the root. The lookup checks only that it
      // exists somewhere below the root, not which views it contains.
      ConstraintLayout controlsRow = ViewBindings.findChildViewById(rootView, id);
      if (controlsRow == null) {
        break missingId;
      }

      id = R.id.current_paragraph;
      TextView currentParagraph = ViewBindings.findChildViewById(rootView, id);
      if (currentParagraph == null) {
        break missingId;
      }

      id = R.id.loading_overlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      SeekBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.time_current;
      TextView timeCurrent = ViewBindings.findChildViewById(rootView, id);
      if (timeCurrent == null) {
        break missingId;
      }

      id = R.id.time_total;
      TextView timeTotal = ViewBindings.findChildViewById(rootView, id);
      if (timeTotal == null) {
        break missingId;
      }

      id = R.id.tv_loading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a
      // ConstraintLayout.
      return new ActivityPlayerBinding((ConstraintLayout) rootView, actionsRow, bookProgress,
          bookTitle, btnChapters, btnChaptersIcon, btnForward, btnMore, btnNext, btnPlay, btnPrev,
          btnRewind, btnTheme, btnThemeIcon, btnTimer, btnTimerIcon, btnTimerText, chapterTitle,
          controlsRow, currentParagraph, loadingOverlay, progressBar, timeCurrent, timeTotal,
          tvLoading);
    }
    // Reached only through a break, so id always holds the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
