/*
 * Reads the stored search history as one string, splits it into words and shows them in a ListView
 * built in code rather than from a layout. A tapped word opens the in-app browser on the image
 * search results for that word, then stores the word again through HistoryDataManager. The delete
 * item erases the stored history and empties the shown list at once.
 */
package jp.co.raldetia.ClipboxImageSearch.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Adapter.HistoryAdapter;
import jp.co.raldetia.ClipboxImageSearch.Entity.HistoryDataManager;
import jp.co.raldetia.ClipboxImageSearch.R;

/**
 * Past search words, newest first as HistoryDataManager stores them. A tap searches the word
 * again as the main screen's Enter does.
 */
public class HistoryActivity extends Activity {
    /**
     * Held by the adapter; cleared in place when the history is deleted.
     */
    private final List<String> mHistoryList = new ArrayList<String>();
    private HistoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーの色設定
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        setTitle(R.string.history);
        // 履歴の一覧
        for (String word : HistoryDataManager.getHistoryData(this).split("#&@@&#")) {
            if (!word.isEmpty()) {
                mHistoryList.add(word);
            }
        }
        mAdapter = new HistoryAdapter(this, mHistoryList);
        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String searchWord = mHistoryList.get(position);
                Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
                // Uri.encode percent-encodes the word, so 'red car' is sent as 'red%20car'.
                intent.putExtra("key_request_url", "http://image.search.yahoo.co.jp/search?p=" + Uri.encode(searchWord));
                startActivity(intent);
                // Stored after the browser is started; the list on this screen is not rebuilt
                // here.
                HistoryDataManager.setHistoryData(getApplicationContext(), searchWord);
            }
        });
        setContentView(listView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Storage and the shown list are cleared together, so the screen matches the
                // emptied history.
                HistoryDataManager.deleteHistoryData(getApplicationContext());
                mHistoryList.clear();
                mAdapter.notifyDataSetChanged();
                break;
            case android.R.id.home:
                onClickHome();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickHome() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
