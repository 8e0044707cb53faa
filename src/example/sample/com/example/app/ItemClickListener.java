/*
 * Sample app input: a list item listener, whose onItemClick the transform hooks.
 */
package com.example.app;

import android.view.View;
import android.widget.AdapterView;

public class ItemClickListener implements AdapterView.OnItemClickListener {

    int clicks;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clicks++;
    }
}
