/*
 * Lets the user pick a license class in one of two paired spinners and checks the pick against the
 * partner spinner's choice. A touch records the current selection and marks the change as
 * user-made. The next onItemSelected then runs the dialog checks: containing_lc first, and if that
 * shows nothing, second_lc. Each dialog offers to keep the pick or restore the recorded one. Every
 * selection, user-made or not, then refreshes the partner's dropdown and notifies the
 * SettingsFragment.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.lorvotro.theo2.Core.LicenseClass;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.Core.TheoCore;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Alert;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Dialog;
import com.lorvotro.theo2.presentation.Dialogs.DLG_Listener;

import java.util.Collections;
import java.util.List;

public class LicenseClassSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

  /**
   * Set in onTouch and cleared at the end of every onItemSelected, so only a selection that
   * follows a touch runs the dialogs; a programmatic setSelection, such as a reset, passes through
   * without any.
   */
  boolean isUserAction = false;
  List<LicenseClass> lcList;
  LicenseClassAdapter adapter;
  /**
   * Selection captured at touch time, before the user's new pick lands; the reset buttons of both
   * dialogs restore it.
   */
  LicenseClass previous;

  /**
   * Partner spinner whose selection containing_lc compares against and whose adapter hides this
   * spinner's choice via update().
   */
  LicenseClassSpinner corresponding;
  SettingsFragment parent;

  public LicenseClassSpinner(Context context) {
    super(context);
  }

  public LicenseClassSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LicenseClassSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "" + v.getTag());

    previous = getSelected();
    isUserAction = true;

    return false;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "" + parent.getTag());
    if (isUserAction) {
      // containing_lc shows its own dialog and returns true when one class contains the other, so
      // second_lc is asked directly only when neither does.
      if (!containing_lc()) {
        second_lc();
      }
    }

    // Runs for every selection, so the partner's hidden row and the settings stay in step even
    // after a reset.
    corresponding.update();
    this.parent.onUpdate();

    isUserAction = false;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  protected void second_lc() {

    // In DEMO no dialog appears and the new selection simply stands.
    if (Theo.Activation != TheoCore.ActivationState.DEMO) {

      String message = getResources().getString(R.string.fsk_second, getSelected().getName() + " - " + getSelected().getInfo());

      new Custom_Alert(new DLG_Listener() {
        @Override
        public void on_Click(Custom_Dialog customDialog, View dialogView) {

          switch (dialogView.getId()) {
            case R.id.dlg_alert_btn3:
              break;

            case R.id.dlg_alert_btn1:
              // Restoring previous goes through setSelection while isUserAction is already false,
              // so the resulting onItemSelected shows no dialog.
              setSelection(previous);
              break;
          }

        }
      }, getContext()).set_Title(R.string.fsk_second_header).set_Message(message).
                           set_Icon(R.drawable.fragzeichen).set_Button(R.id.dlg_alert_btn3, "Übernehmen").
                           set_Button(R.id.dlg_alert_btn1, "Zurücksetzen").show();

    }

  }

  /**
   * update() runs before the partner is set, so on a first call corresponding is still null and
   * nothing is hidden yet; the hidden row arrives when the partner's onItemSelected calls update()
   * on this spinner.
   */
  public void init(boolean add_Empty, LicenseClassSpinner corresponding, SettingsFragment parent) {

    TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "" + getTag());

    update();

    setCorresponding(corresponding);

    this.parent = parent;
    setOnTouchListener(this);
    setOnItemSelectedListener(this);

    // We get the list of license classes
    lcList = LicenseClass.getLicenseclasses();

    // EMPTY is added before sorting, so it lands wherever LicenseClass ordering puts it rather
    // than at the end.
    if (add_Empty) {
      lcList.add(LicenseClass.EMPTY);
    }

    Collections.sort(lcList);

    adapter = new LicenseClassAdapter(getContext());
    adapter.addAll(lcList);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.setAdapter(adapter);

  }

  public void update() {

    // Example: if the partner shows class B, B's row in this spinner's dropdown is hidden the next
    // time the dropdown builds its rows.
    if (corresponding != null) {adapter.supressed = corresponding.getSelected();}

    TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "" + getTag());
  }

  public void setCorresponding(LicenseClassSpinner corresponding) {
    this.corresponding = corresponding;
  }

  public LicenseClass getSelected() {
    TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "" + getTag());
    TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "" + getSelectedItem());

    // Null when no item is selected.
    return (LicenseClass) this.getSelectedItem();
  }

  public void setSelection(LicenseClass license_class) {
    TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "" + getTag());

    // ArrayAdapter.getPosition finds the entry by equals; the class must be one of the adapter's
    // entries.
    setSelection(adapter.getPosition(license_class));
  }

  private boolean containing_lc() {
    TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "" + getTag());

    LicenseClass selected = getSelected();
    LicenseClass corresponding_lc = corresponding.getSelected();
    String message = "";

    // If either side is EMPTY, no check is made and false is returned, so onItemSelected goes on
    // to second_lc.
    if (!corresponding_lc.equals(LicenseClass.EMPTY) && !selected.equals(LicenseClass.EMPTY)) {
      if (selected.contains(corresponding_lc)) {
        message = getResources().getString(R.string.fsk_contains, selected.getName(), corresponding_lc.getName());
      }
      // If each class contains the other, this second message replaces the first.
      if (corresponding_lc.contains(selected)) {
        message = getResources().getString(R.string.fsk_contains, corresponding_lc.getName(), selected.getName());
      }

      if (!message.isEmpty()) {
        new Custom_Alert(new DLG_Listener() {
          @Override
          public void on_Click(Custom_Dialog customDialog, View dialogView) {

            switch (dialogView.getId()) {
              case R.id.dlg_alert_btn3:
                // Accepting leads straight into the second_lc check, so the two dialogs can appear
                // one after the other.
                second_lc();
                break;

              case R.id.dlg_alert_btn1:
                setSelection(previous);
                break;
            }

          }
        }, getContext()).set_Title(R.string.fsk_contains_header).set_Message(message).
                             set_Icon(R.drawable.fragzeichen).set_Button(R.id.dlg_alert_btn3, "Übernehmen").
                             set_Button(R.id.dlg_alert_btn1, "Zurücksetzen").show();

        // Returning true keeps onItemSelected from also calling second_lc while this dialog is
        // open.
        return true;
      }

    }

    return false;
  }

  /***
   * Adapter that hides the license class selected in the corresponding spinner from the dropdown list.
   */

  private class LicenseClassAdapter extends ArrayAdapter<LicenseClass> {

    /**
     * Set only by update() from the partner's selection; null until then, which equals no item, so
     * nothing is hidden.
     */
    public LicenseClass supressed;

    public LicenseClassAdapter(Context context) {
      super(context, R.layout.theo_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

      if (convertView == null) {
        // Layout params are set by hand because inflating with a null parent gives the view none.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.ctrl_dropdown_item, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          convertView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
      }

      if (convertView.findViewById(R.id.dropdown_text) instanceof TextView) {

        TheoLog.debug(Log_Channel.LICENSECLASSSPINNER, "parent = " + parent);

        // The row stays in the list and only its text is hidden, so dropdown positions still match
        // adapter indexes.
        if (getItem(position).equals(supressed)) {
          ((TextView) convertView.findViewById(R.id.dropdown_text)).setVisibility(GONE);
        }

        else {
          ((TextView) convertView.findViewById(R.id.dropdown_text)).setVisibility(View.VISIBLE);
        }

        ((TextView) convertView.findViewById(R.id.dropdown_text)).setText(getItem(position).getName() + " - " + getItem(position).getInfo());
      }

      return convertView;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.theo_spinner_item, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          convertView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
      }

      if (convertView instanceof TextView) {
        TextView tv = (TextView) convertView;
        tv.setText(getItem(position).getName() + " - " + getItem(position).getInfo());

        // With FULL or PROVISIONAL activation, the closed spinner's text is drawn disabled; with
        // any other state it is enabled.
        if (Theo.Activation == TheoCore.ActivationState.FULL || Theo.Activation == TheoCore.ActivationState.PROVISIONAL) {
          tv.setEnabled(false);
        }

        else {
          tv.setEnabled(true);
        }

      }

      return convertView;
    }

  }

}
