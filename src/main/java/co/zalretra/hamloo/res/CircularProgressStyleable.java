package co.zalretra.hamloo.res;

import co.zalretra.hamloo.R;

/**
 * The attribute set that widget.CircularProgress reads. It stands in for
 * R.styleable.CircularProgress, whose order aapt sorts by id, so the indices the widget uses are
 * fixed here instead.
 */
public class CircularProgressStyleable {

    /**
     * Index order: 0 color, 1 size (0 small, 1 normal, 2 large), 2 border width, 3 indeterminate,
     * 4 max, 5 duration.
     */
    public static final int[] CircularProgress = {
            R.attr.cp_color,
            R.attr.cp_size,
            R.attr.cp_border_width,
            R.attr.cp_indeterminate,
            R.attr.cp_max,
            R.attr.cp_duration
    };
}
