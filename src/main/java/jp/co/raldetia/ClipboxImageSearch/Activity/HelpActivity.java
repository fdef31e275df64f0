package jp.co.raldetia.ClipboxImageSearch.Activity;

import android.os.Bundle;
import android.view.Menu;

import jp.co.raldetia.ClipboxImageSearch.R;

/**
 * The help page, shown in the in-app browser's WebView and action bar, without its extract item.
 */
public class HelpActivity extends BrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("key_request_url", getString(R.string.help_url));
        super.onCreate(savedInstanceState);
        setTitle(R.string.help);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
