/*
 * Shows a spinner whose one displayed entry summarizes the checked items and that opens a
 * multi-choice dialog when clicked. The caller's checkedStates array is kept by reference and
 * written in place as rows are tapped, so the caller sees the changes directly. The OK button
 * cancels the dialog, and onCancel then rebuilds the summary and notifies the dismiss listener.
 * setItems has to run before performClick or updateSelectionText, since both read items without a
 * null check, and checkedStates is indexed as if it had the same length as items.
 */
package multiselect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import br.newm.afvconsorcio.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSpinner<T> extends Spinner implements DialogInterface.OnCancelListener {

    private List<T> items;
    private boolean[] checkedStates;
    private OnDismissListener<T> dismissListener = null;

    private String emptyText = null;
    private String allText = null;

    private String title = null;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With items A, B, C and states true, false, true the text is "A, C". Note that allText wins
     * over emptyText even when the list is empty, because a checked count of 0 then equals the
     * size.
     */
    private void updateSelectionText() {
        StringBuilder customText = new StringBuilder();
        int checkedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            if (checkedStates[i]) {
                customText.append(items.get(i)).append(", ");
                checkedCount++;
            }
        }

        String text;
        if (checkedCount == items.size() && allText != null) {
            text = allText;
        } else if (checkedCount == 0 && emptyText != null) {
            text = emptyText;
        } else {
            text = customText.toString();
            // Strips the trailing ", " left by the loop; an empty builder is left as an empty
            // string.
            if (text.length() > 2) {
                text = text.substring(0, text.length() - 2);
            }
        }

        // A fresh single-entry adapter replaces the old one, which is how the spinner shows custom
        // text and not one of the items.
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item,
                new String[]{text});
        setAdapter(adapter);
    }

    public void setItems(List<T> items, boolean[] checkedStates) {
        this.items = items;
        this.checkedStates = checkedStates;
        Arrays.fill(new boolean[items.size()], false);
        updateSelectionText();
    }

    public List<T> getSelectedItems() {
        List<T> selection = new ArrayList<T>();
        // Returns an empty list before setItems has been called; its loop bound is the states
        // array, which is used to index items.
        if (checkedStates != null) {
            for (int i = 0; i < checkedStates.length; i++) {
                if (checkedStates[i]) {
                    selection.add(items.get(i));
                }
            }
        }
        return selection;
    }

    /**
     * Runs only when the OK button cancels the dialog, because setCancelable(false) blocks
     * back-press and outside-touch cancels.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        updateSelectionText();
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        String[] itemsArray = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemsArray[i] = items.get(i).toString();
        }

        if (title != null) {
            builder.setTitle(title);
        }

        // Item clicks are handled by the list view's own listener set below.
        builder.setAdapter(new CheckedItemAdapter(getContext(), itemsArray), null);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setOnCancelListener(this);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        ListView listView = dialog.getListView();
        listView.setSelector(android.R.color.transparent);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // In multiple-choice mode the row's check has already flipped when this runs, so its state
        // is copied straight into the shared array.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                CheckedTextView checkedView = (CheckedTextView) view;
                checkedStates[which] = checkedView.isChecked();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final int positivePaddingLeftRight = 20;

                btn.setBackgroundResource(R.drawable.shape_btn_azul);
                btn.setTextColor(ContextCompat.getColor(getContext(),R.color.font_white_color));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().
                        getDimensionPixelSize(R.dimen.font_size_default));
                btn.setTypeface(null, Typeface.BOLD);


                LinearLayout.LayoutParams
                        params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                // Each side margin is a quarter of the dialog width, so a width of 800 px gives
                // 200 px on each side and leaves 400 px for the button.
                int leftRightMargin = (dialog.getWindow().getDecorView().getWidth()) / 4;
                params.setMargins(leftRightMargin,
                        positivePaddingLeftRight, leftRightMargin,
                        positivePaddingLeftRight);
                params.gravity = Gravity.CENTER;

                btn.setLayoutParams(params);
                btn.invalidate();

                // Check marks are restored only after the dialog is shown, so each new dialog
                // opens with the selection currently held in checkedStates.
                for (int i = 0; i < checkedStates.length; i++) {
                    boolean isChecked = checkedStates[i];
                    listView.setItemChecked(i, isChecked);
                }
            }
        });
        dialog.show();
        return true;
    }

    public void setAllText(String allText) {
        this.allText = allText;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public void setOnDismissListener(OnDismissListener<T> dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public interface OnDismissListener<T> {
        void onDismiss(final MultiSpinner<T> multiSpinner);
    }

    /**
     * Builds rows from the built-in multiple-choice layout; a text-view id of 0 makes the whole
     * row the text view, which is why getView can cast it to CheckedTextView.
     */
    private static class CheckedItemAdapter extends ArrayAdapter<String> {
        public CheckedItemAdapter(Context context, String[] items) {
            super(context, android.R.layout.simple_list_item_multiple_choice, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView checkedTextView
                    = (CheckedTextView) super.getView(position, convertView, parent);
            checkedTextView.setCheckMarkDrawable(R.drawable.shape_checkbox_small);

            final int heightNewPixels = 60;
            ViewGroup.LayoutParams params = checkedTextView.getLayoutParams();
            // Treats 60 as density-independent pixels, so on a display with density 2.0 each row
            // is 120 px tall.
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    heightNewPixels, getContext().getResources().getDisplayMetrics());
            checkedTextView.setLayoutParams(params);

            return checkedTextView;
        }
    }

}
