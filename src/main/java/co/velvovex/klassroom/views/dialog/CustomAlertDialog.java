/*
 * Builds a full-screen, translucent dialog from one inflated layout, filled with a title,
 * description, icon, horizontal and vertical buttons, option icons, custom views and text inputs.
 * The Builder gathers these pieces through chained setters and adders, and create turns each
 * non-empty list into views in its container and hides the empty sections. Every button and option
 * icon dismisses the dialog before running its own listener. Inputs and vertical buttons are
 * linked through view ids computed from hash codes: while any input is empty, the first vertical
 * button is disabled and dimmed.
 */
package co.velvovex.klassroom.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.DialogInput;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.edit_text.KREditText;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.util.ArrayList;

public class CustomAlertDialog extends Dialog {
  public CustomAlertDialog(Context context) {
    // The translucent, title-less theme leaves all visible content to the inflated layout.
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  public static class Builder {

    /**
     * Title and description may come from a string resource or a CharSequence; null or empty ones
     * hide their views in create.
     */
    private CharSequence title;
    private CharSequence description;
    /**
     * The list setters store the caller's list itself, and the add methods append to whatever list
     * is held, so adding after a setter changes the caller's list.
     */
    private ArrayList<DialogButton> buttonsVertical = new ArrayList<>();
    private ArrayList<DialogButton> buttonsHorizontal = new ArrayList<>(2);
    private ArrayList<DialogOptionsItem> optionButtonsHorizontal = new ArrayList<>(1);
    private ArrayList<DialogInput> inputsVertical = new ArrayList<>();
    private ArrayList<View> customViews = new ArrayList<>();
    private Drawable imgIconDrawable;
    /**
     * Drives three things in create: cancel on back press, cancel on outside touch, and dismiss on
     * tapping rlRoot.
     */
    private boolean isCancelable = true;

    private Context context;
    /**
     * The dialog from the latest create call, which show also sets.
     */
    private CustomAlertDialog alertDialog;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setTitle(int title) {
      this.title = context.getText(title);
      return this;
    }

    public Builder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public Builder setDescription(int description) {
      this.description = context.getText(description);
      return this;
    }

    public Builder setDescription(CharSequence description) {
      this.description = description;
      return this;
    }

    public Builder setIconImg(int imgIconId) {
      this.imgIconDrawable = context.getDrawable(imgIconId);
      return this;
    }

    public Builder setIconImg(Drawable imgIconDrawable) {
      this.imgIconDrawable = imgIconDrawable;
      return this;
    }

    public Builder setButtonsVertical(ArrayList<DialogButton> dialogButtons) {
      this.buttonsVertical = dialogButtons;
      return this;
    }

    public Builder setCustomViews(ArrayList<View> views) {
      this.customViews = views;
      return this;
    }

    public Builder setButtonsHorizontal(ArrayList<DialogButton> dialogButtons) {
      this.buttonsHorizontal = dialogButtons;
      return this;
    }

    public Builder setOptionButtonsHorizontal(ArrayList<DialogOptionsItem> dialogButtons) {
      this.optionButtonsHorizontal = dialogButtons;
      return this;
    }

    public Builder setInputsVertical(ArrayList<DialogInput> inputsVertical) {
      this.inputsVertical = inputsVertical;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.isCancelable = cancelable;
      return this;
    }

    /**
     * The positive and negative adders differ only in the boolean passed to DialogButton; buttons
     * keep the order in which they were added.
     */
    public Builder addPositiveButton(String buttonText, View.OnClickListener clickListener) {
      this.buttonsHorizontal.add(new DialogButton(buttonText, false, clickListener));
      return this;
    }

    public Builder addNegativeButton(String buttonText, View.OnClickListener clickListener) {
      this.buttonsHorizontal.add(new DialogButton(buttonText, true, clickListener));
      return this;
    }

    /**
     * Vertical buttons are stacked full width; the first one added is the one that the inputs
     * enable or disable.
     */
    public Builder addPositiveButtonVertical(String buttonText, View.OnClickListener clickListener) {
      this.buttonsVertical.add(new DialogButton(buttonText, false, clickListener));
      return this;
    }

    public Builder addNegativeButtonVertical(String buttonText, View.OnClickListener clickListener) {
      this.buttonsVertical.add(new DialogButton(buttonText, true, clickListener));
      return this;
    }

    /**
     * Every call builds a new dialog and stores it in alertDialog. The click handlers act on the
     * dialog from the create call that built them.
     */
    public CustomAlertDialog create() {
      LayoutInflater inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.dialog_custom, null);
      CustomAlertDialog alertDialog = new CustomAlertDialog(context);
      this.alertDialog = alertDialog;
      alertDialog.setCancelable(isCancelable);
      // Cancel on outside touch follows the same flag as cancel on back press.
      alertDialog.setCanceledOnTouchOutside(isCancelable);

      KRTitleTextView txtTitle = view.findViewById(R.id.txtTitle);
      TextView txtDescription = view.findViewById(R.id.txtDescription);
      LinearLayout llButtonsVertical = view.findViewById(R.id.llButtonsVertical);
      LinearLayout llButtonsHorizontal = view.findViewById(R.id.llButtonsHorizontal);
      LinearLayout llInputFields = view.findViewById(R.id.llInputFields);
      LinearLayout llCustomViewContainer = view.findViewById(R.id.llCustomViewContainer);
      LinearLayout llOptionButtons = view.findViewById(R.id.llOptionButtons);
      KRColorImageView imgIcon = view.findViewById(R.id.imgIcon);
      RelativeLayout rlRoot = view.findViewById(R.id.rlRoot);

      // Set the title and disable if it doesn't exist
      if (TextUtils.isEmpty(title)) {
        txtTitle.setVisibility(View.GONE);
      } else {
        txtTitle.setText(title);
      }

      // Set the buttons if they exist
      if (buttonsHorizontal.size() > 0) {
        llButtonsHorizontal.setVisibility(View.VISIBLE);
        // Clears whatever the layout put in the container before the generated buttons are added.
        llButtonsHorizontal.removeAllViews();
        // One params object is shared by every button in the row: wrap width, 30dp tall, 4dp
        // margin on each side.
        LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalLayoutParams.leftMargin = MetricsHelper.dpToPx(4);
        horizontalLayoutParams.rightMargin = MetricsHelper.dpToPx(4);
        horizontalLayoutParams.height = MetricsHelper.dpToPx(30);
        for (DialogButton dialogButton : buttonsHorizontal) {
          if (!dialogButton.isNegative()) {
            // Positive Button
            Button button = (Button) inflater.inflate(R.layout.view_button, null);
            button.setText(dialogButton.getButtonText());
            // Dismisses first, then runs the caller's listener with the clicked button; with a
            // null listener the click only closes the dialog.
            button.setOnClickListener(v -> {
              alertDialog.dismiss();
            if (dialogButton.getClickListener() != null) {
              dialogButton.getClickListener().onClick(v);
            }
          });
            llButtonsHorizontal.addView(button, horizontalLayoutParams);
        } else {
            // Negative Button
            Button button = new Button(new ContextThemeWrapper(context, R.style.NegativeButtonStyle), null, R.style.NegativeButtonStyle);
            button.setText(dialogButton.getButtonText());
            button.setOnClickListener(v -> {
              alertDialog.dismiss();
            if (dialogButton.getClickListener() != null) {
              dialogButton.getClickListener().onClick(v);
            }
          });
            llButtonsHorizontal.addView(button, horizontalLayoutParams);
        }
      }
      } else {
        llButtonsHorizontal.setVisibility(View.GONE);
      }

      // Set the Vertical buttons if they exist
      if (buttonsVertical.size() > 0) {
        llButtonsVertical.setVisibility(View.VISIBLE);
        llButtonsVertical.removeAllViews();
        // Vertical buttons fill the width, are 30dp tall and sit 8dp apart.
        LinearLayout.LayoutParams verticalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        verticalLayoutParams.topMargin = MetricsHelper.dpToPx(8);
        verticalLayoutParams.height = MetricsHelper.dpToPx(30);
        for (DialogButton dialogButton : buttonsVertical) {
          if (!dialogButton.isNegative()) {
            // Positive Button
            Button button = (Button) inflater.inflate(R.layout.view_button, null);
            button.setText(dialogButton.getButtonText());
            button.setOnClickListener(v -> {
              alertDialog.dismiss();
              if (dialogButton.getClickListener() != null) {
                dialogButton.getClickListener().onClick(v);
              }
            });
            // Id derived from the button so it can be looked up by the input fields
            button.setId(dialogButton.hashCode() + 2131362999);
            llButtonsVertical.addView(button, verticalLayoutParams);
          } else {
            // Negative Button
            Button button = new Button(new ContextThemeWrapper(context, R.style.NegativeButtonStyle), null, R.style.NegativeButtonStyle);
            button.setText(dialogButton.getButtonText());
            button.setOnClickListener(v -> {
              alertDialog.dismiss();
              if (dialogButton.getClickListener() != null) {
                dialogButton.getClickListener().onClick(v);
              }
            });
            // Same id rule as for positive buttons, so the first vertical button is found whatever
            // its style.
            button.setId(dialogButton.hashCode() + 2131362999);
            llButtonsVertical.addView(button, verticalLayoutParams);
          }
        }
      } else {
        llButtonsVertical.setVisibility(View.GONE);
      }

      // Set custom views if they exist
      if (customViews.size() > 0) {
        llCustomViewContainer.setVisibility(View.VISIBLE);
        llCustomViewContainer.removeAllViews();
        LinearLayout.LayoutParams verticalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        verticalLayoutParams.topMargin = MetricsHelper.dpToPx(8);
        for (View customView : customViews) {
          // Custom views get the same hash-based ids as buttons, but with a different fixed
          // offset. A view still held by an earlier dialog from this builder is moved over.
          customView.setId(customView.hashCode() + 2131363000);
          if (customView.getParent() != null) {
            ((ViewGroup) customView.getParent()).removeView(customView);
          }
          // Added in list order with an 8dp top margin.
          llCustomViewContainer.addView(customView, verticalLayoutParams);
        }
      } else {
        llCustomViewContainer.setVisibility(View.GONE);
      }

      if (imgIconDrawable != null) {
        imgIcon.setImageDrawable(imgIconDrawable);
        imgIcon.setVisibility(View.VISIBLE);
      } else {
        imgIcon.setVisibility(View.GONE);
      }

      // Without this listener a tap on rlRoot does nothing, so a non-cancelable dialog is not
      // closed by tapping there.
      if (isCancelable) {
        rlRoot.setOnClickListener(view1 -> {
          alertDialog.dismiss();
        });
      }

      // Set the input if it exists
      if (inputsVertical.size() > 0) {
        llInputFields.setVisibility(View.VISIBLE);
        llInputFields.removeAllViews();
        LinearLayout.LayoutParams verticalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        verticalLayoutParams.topMargin = MetricsHelper.dpToPx(8);
        for (DialogInput dialogInput : inputsVertical) {
          // Each input is a required KREditText that can take focus by touch, so it can be typed
          // into inside the dialog.
          KREditText edt = new KREditText(context);
          edt.setFocusable(true);
          edt.setFocusableInTouchMode(true);
          // getEdtHint must not be null, since toString is called on it.
          edt.setHint(dialogInput.getEdtHint().toString());
          edt.setRequired(true);
          if (dialogInput.getEdtText() != null) {
            edt.setText(dialogInput.getEdtText());
          }
          // An input that starts empty disables the first vertical button. Text set just above
          // does not reach the watcher, which is added later, so it is checked here.
          if (buttonsVertical.size() > 0 && edt.getText().toString().isEmpty()) {
            Button firstVerticalButton = (Button) llButtonsVertical.findViewById(buttonsVertical.get(0).hashCode() + 2131362999);
            if (firstVerticalButton != null) {
              firstVerticalButton.setEnabled(false);
              firstVerticalButton.setAlpha(0.5f);
            }
          }
          // Runs only on edits made after this point; it gives the new text to the input's own
          // listener and then rechecks the first vertical button.
          edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
              if (dialogInput.getListener() != null) {
                dialogInput.getListener().onTextChanged(editable.toString());
              }
              if (buttonsVertical.size() > 0) {
                boolean isEdtError = false;

                // Checks every input, not just this one: with two inputs where one is filled and
                // one is empty, the button stays disabled at half alpha until both have text.
                for (DialogInput verticalDialogInput : inputsVertical) {
                  // Inputs are found by the id set at the bottom of this loop; an input that is
                  // not found is skipped rather than counted as empty.
                  EditText edtInput = (EditText) llInputFields.findViewById(verticalDialogInput.hashCode() + 2131363001);
                  if (edtInput != null && edtInput.getText().toString().isEmpty()) {
                    isEdtError = true;
                    break;
                  }
                }

                Button firstVerticalButton = ((Button) llButtonsVertical.findViewById(buttonsVertical.get(0).hashCode() + 2131362999));
                if (firstVerticalButton != null) {
                  if (isEdtError) {
                    firstVerticalButton.setEnabled(false);
                    firstVerticalButton.setAlpha(0.5f);
                  } else {
                    firstVerticalButton.setEnabled(true);
                    firstVerticalButton.setAlpha(1.0f);
                  }
                }
              }
            }
          });

          // Reports the starting text once, since the watcher never sees the text set above.
          if (dialogInput.getListener() != null) {
            dialogInput.getListener().onTextChanged(edt.getText().toString());
          }
          // The id matches the lookup in the watcher: the input's hash code plus its own offset.
          edt.setId(dialogInput.hashCode() + 2131363001);
          // Inputs stack in list order with an 8dp top margin.
          llInputFields.addView(edt, verticalLayoutParams);
        }
      } else {
        llInputFields.setVisibility(View.GONE);
      }

      // Set the description if it exists
      if (description != null && description.length() > 0) {
        txtDescription.setText(description);
      } else {
        txtDescription.setVisibility(View.GONE);
      }

      // Set option buttons if they exist

      if (optionButtonsHorizontal.size() > 0) {
        llOptionButtons.setVisibility(View.VISIBLE);
        llOptionButtons.removeAllViews();
        // Option icons sit in a row, 20dp tall, with 4dp side margins.
        LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalLayoutParams.leftMargin = MetricsHelper.dpToPx(4);
        horizontalLayoutParams.rightMargin = MetricsHelper.dpToPx(4);
        horizontalLayoutParams.height = MetricsHelper.dpToPx(20);
        for (DialogOptionsItem dialogOptionsItem : optionButtonsHorizontal) {
          KRColorImageView imgButton = new KRColorImageView(context);
          // icon and color are resource ids, resolved through the context for each item.
          imgButton.setImageDrawable(context.getDrawable(dialogOptionsItem.icon));
          imgButton.setImgColor(context.getResources().getColor(dialogOptionsItem.color));
          // Closes the dialog, then calls the item's no-argument listener if one is set.
          imgButton.setOnClickListener(v -> {
            alertDialog.dismiss();
            if (dialogOptionsItem.clickListener != null) {
              dialogOptionsItem.clickListener.onClick();
            }
          });
          llOptionButtons.addView(imgButton, horizontalLayoutParams);
        }
      } else {
        llOptionButtons.setVisibility(View.GONE);
      }

      // All sections are filled before the view becomes the dialog's content.
      alertDialog.setContentView(view);


      return alertDialog;
    }

    private void setButtons(LinearLayout llButtonVertical, LinearLayout llButtonsHorizontal) {

    }

    /**
     * Builds a fresh dialog on each call, so calling show twice shows two dialogs; only the last
     * one is kept in alertDialog.
     */
    public CustomAlertDialog show() {
      alertDialog = create();
      alertDialog.show();
      return alertDialog;
    }
  }
}
