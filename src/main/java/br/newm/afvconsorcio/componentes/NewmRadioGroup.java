/*
 * Linear layout that makes RadioButtons anywhere in its subtree, including inside nested layouts,
 * act as one single-choice group. After each layout pass it walks the subtree, registers itself as
 * the checked-change listener on each RadioButton and records the checked one. When a button gets
 * checked, the previous one is unchecked and the optional listener is told. checkedButton is the
 * shared state, read by getButtonChecked and changed by both the callback and setButtonChecked.
 */
package br.newm.afvconsorcio.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

public class NewmRadioGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    public interface OnButtonCheckedListener {
        public void onButtonChecked(RadioButton radioButton);
    }

    RadioButton checkedButton = null;

    OnButtonCheckedListener changeListener = null;

    public NewmRadioGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Flattens the subtree depth-first. A leaf yields itself, and a group yields itself before
     * each child's list, so groups repeat; initCheckedState keeps only RadioButtons, so the
     * repeats do no harm.
     */
    private ArrayList<View> collectViews(View view) {
        if (!(view instanceof ViewGroup)) {
            ArrayList<View> array = new ArrayList<View>();

            array.add(view);

            return array;
        }

        ArrayList<View> array = new ArrayList<View>();
        ViewGroup group = (ViewGroup) view;

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);

            ArrayList<View> array2 = new ArrayList<View>();

            array2.add(view);
            array2.addAll(collectViews(child));

            array.addAll(array2);
        }

        return array;
    }

    private void initCheckedState() {
        final ArrayList<View> array = collectViews(this);

        for (View view : array) {
            if (view instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) view;

                radioButton.setOnCheckedChangeListener(this);

                if (radioButton.isChecked()) {
                    checkedButton = radioButton;
                }
            }
        }
    }

    public RadioButton getButtonChecked() {
        return checkedButton;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Runs for unchecks too. Unchecking the previous button calls back here with checked
        // false, which changes nothing further and notifies no one.
        if (checkedButton != null) {
            checkedButton.setChecked(false);
        }

        if ((compoundButton != null) && checked) {
            checkedButton = (RadioButton) compoundButton;

            if (changeListener != null) {
                changeListener.onButtonChecked(checkedButton);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Rescans on every layout so buttons added since the last pass join the group.
        initCheckedState();
    }

    /**
     * Passing null clears the selection by unchecking the recorded button.
     */
    public void setButtonChecked(RadioButton radioButton) {
        if (radioButton != null) {
            radioButton.setChecked(true);
        } else if (checkedButton != null) {
            checkedButton.setChecked(false);
        }

        checkedButton = radioButton;
    }

    public void setChangeListener(OnButtonCheckedListener changeListener) {
        this.changeListener = changeListener;
    }
}
