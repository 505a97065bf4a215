/*
 * Plain holder pairing a TextView with a check View, both public.
 */
package com.solvebex.lasosalon.activity;

import android.view.View;
import android.widget.TextView;

class ViewHolder {
    public TextView text;
    public View check;
}
