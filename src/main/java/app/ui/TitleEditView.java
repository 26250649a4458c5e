/*
 * Vertical, semi-transparent panel holding the title_edit layout's name field. The field's input
 * passes through a single TextInputFilter object, and getText uses that same object to cut the
 * returned string down by bytes. Typing and read-back therefore go through one filter.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenmeno.cycling.R;

import app.trip.TextInputFilter;
import app.res.ResourceUtil;
import input.FocusChangeHandler;

public final class TitleEditView extends LinearLayout {
   public final TextInputFilter filter = new TextInputFilter();
   public final InputFilter[] filters = {this.filter};

   public TitleEditView(Context context) {
      super(context);
      this.setup(context);
   }

   private void setup(Context context) {
      inflate(context, R.layout.title_edit, this);
      this.setOrientation(1);
      this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.semitransparent));
      EditText editText = (EditText)this.findViewById(R.id.edit_name);
      editText.setFilters(this.filters);
      // Requests the editor's extras bundle, created if absent, so the keyboard can be told not to
      // offer emoji; a null return is skipped.
      Bundle extra = editText.getInputExtras(true);
      if(extra != null) {
         extra.putBoolean("allowEmoji", false);
      }

      editText.setOnFocusChangeListener(new FocusChangeHandler(context, 2));
   }

   public final EditText getEditText() {
      return (EditText)this.findViewById(R.id.edit_name);
   }

   public final String getText() {
      return this.filter.truncateToBytes(this.getEditText().getText().toString());
   }
}
