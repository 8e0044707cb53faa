/*
 * Sample app input of the host example: an Activity subclass (superclass swap) that listens for
 * clicks (hook), handles a menu item (hook with the return value) and makes the framework calls
 * that the transform replaces.
 */
package com.example.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.Toast;

public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        Toast.makeText(this, "clicked", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        new WebView(this).loadUrl("https://example.com/");
        return super.onOptionsItemSelected(item);
    }

    void showDialogs() {
        new AlertDialog.Builder(this).setTitle("sample").show();
        new SampleDialog(this).show();
    }

    void addTab(TabHost host) {
        host.addTab(host.newTabSpec("tab").setIndicator("Tab").setContent(android.R.id.content));
    }
}
