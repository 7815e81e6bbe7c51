// Stand-in for androidx.databinding:viewbinding, which no registry here serves: the one member
// that the generated bindings in com.brivovex.txtreader.databinding call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: it holds the views of one layout under its root view. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
