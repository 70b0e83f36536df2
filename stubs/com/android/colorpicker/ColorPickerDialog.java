/* Stand-in for the color picker library's ColorPickerDialog: a DialogFragment showing the given
 * colours as ColorPickerSwatch views in rows of the given number of columns, the selected colour
 * marked. A tap reports the colour to the listener and closes the dialog. The settings live in the
 * arguments Bundle; the listener is a field and is not restored after recreation. The size
 * argument is accepted and not used: all swatches have one size. */
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ColorPickerDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_COLORS = "colors";
    private static final String ARG_SELECTED = "selected";
    private static final String ARG_COLUMNS = "columns";

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerDialog() {
    }

    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putIntArray(ARG_COLORS, colors);
        args.putInt(ARG_SELECTED, selectedColor);
        args.putInt(ARG_COLUMNS, columns);
        setArguments(args);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        int[] colors = args.getIntArray(ARG_COLORS);
        int selectedColor = args.getInt(ARG_SELECTED);
        int columns = Math.max(1, args.getInt(ARG_COLUMNS));

        float dp = context.getResources().getDisplayMetrics().density;
        int swatchSize = Math.round(56 * dp);
        int margin = Math.round(4 * dp);

        ColorPickerSwatch.OnColorSelectedListener onTap = new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                if (listener != null) {
                    listener.onColorSelected(color);
                }
                dismiss();
            }
        };

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(context);
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(new ColorPickerSwatch(context, colors[i], colors[i] == selectedColor, onTap), params);
        }

        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        return new AlertDialog.Builder(context)
                .setTitle(args.getInt(ARG_TITLE))
                .setView(scroll)
                .create();
    }
}
