/*
 * Shows a web page in a WebView and, when extraction is asked for, reads that page's HTML again on
 * a worker thread. It pulls the title and the img tags out with regular expressions and turns them
 * into ImageData in extractImages. The finished list goes to the UI thread, which is the only
 * thread that touches mImageList, mTitle and the adapter. Tapping a grid cell sends the whole
 * list, the tapped position and the page title to the image viewer.
 */
package jp.co.raldetia.ClipboxImageSearch.Activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.raldetia.ClipboxImageSearch.Adapter.ExtractAdapter;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageData;
import jp.co.raldetia.ClipboxImageSearch.R;
import jp.co.raldetia.ClipboxImageSearch.Util.Logger;

/**
 * In-app browser. The extract item fetches the shown page's HTML off the main thread and lays its
 * images out in a grid over the page; Back hides the grid again.
 */
public class BrowserActivity extends Activity {
    /**
     * Matches one whole opening img tag in any letter case; \b keeps longer tag names such as imgx
     * out.
     */
    private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the text between the first pair of title tags; DOTALL lets a title span lines, and
     * the lazy .*? stops at the first closing tag.
     */
    private static final Pattern TITLE_TAG = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private WebView mWebView;
    private GridView mGridView;
    private ExtractAdapter mAdapter;
    /**
     * Held by the adapter, so it is cleared and refilled in place rather than replaced; it is also
     * the list handed to the viewer.
     */
    private final ArrayList<ImageData> mImageList = new ArrayList<ImageData>();
    /**
     * Title from the last extraction, sent to the viewer as its search word; empty before any
     * extraction or when the page has no title.
     */
    private String mTitle = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // タイトルバーの色設定
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.main_blue));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Clears only the show-home flag, which hides the app icon while the up arrow set just
        // above stays.
        getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        // ページの表示
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // The address comes from the starting Intent; HelpActivity puts its own address there
        // before this runs.
        mWebView.loadUrl(getIntent().getStringExtra("key_request_url"));
        // 抽出した画像のグリッド
        mAdapter = new ExtractAdapter(this, mImageList);
        mAdapter.selectedPositions = new ArrayList<Integer>();
        mGridView = (GridView) findViewById(R.id.grid_view);
        // The column count is the thumbnail-size preference, stored as a string, with 4 used when
        // it is unset.
        mGridView.setNumColumns(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("key_preference_thumbnail_size", "4")));
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), SearchViewerActivity.class);
                // The whole list travels as a Serializable extra, so the viewer can page through
                // every extracted image starting at position.
                intent.putExtra("key_image_list", mImageList);
                intent.putExtra("key_selected_position", position);
                intent.putExtra("key_search_word", mTitle);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_extract:
                onClickExtract();
                break;
            case android.R.id.home:
                onClickHome();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the extracted grid, and only a second Back leaves the page.
        if (mGridView.getVisibility() == View.VISIBLE) {
            mGridView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    public void onClickHome() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP returns to the main screen already in the task, finishing the activities above
        // it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void onClickExtract() {
        // Read on the UI thread before the worker starts, because WebView must be used from the UI
        // thread. It is the page shown now, which can differ from the starting address after link
        // taps.
        final String pageUrl = mWebView.getUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays empty if the fetch fails, so the matchers below find nothing and an empty
                // grid is shown instead of the extraction stopping.
                String html = "";
                try {
                    InputStream is = new URL(pageUrl).openStream();
                    // The \A delimiter makes next() return the whole stream as one token. An empty
                    // body makes next() throw, which the catch turns into an empty page. Bytes are
                    // decoded as UTF-8 whatever the page declares.
                    html = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
                    is.close();
                } catch (Exception e) {
                    Logger.d("extract: " + e);
                }
                Matcher title = TITLE_TAG.matcher(html);
                // fromHtml decodes entities, so a title of 'Cats &amp; dogs' becomes 'Cats &
                // dogs'; a page with no title gives an empty string.
                final String pageTitle = title.find() ? Html.fromHtml(title.group(1)).toString().trim() : "";
                final List<ImageData> images = extractImages(pageUrl, html, pageTitle);
                // グリッドの更新はUIスレッドで
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Title and list are swapped in the same UI step, so a tap always sends
                        // the title of the page the shown images came from.
                        mTitle = pageTitle;
                        mImageList.clear();
                        mImageList.addAll(images);
                        mAdapter.notifyDataSetChanged();
                        // The grid is shown even when no image was found.
                        mGridView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Each img tag with a src becomes an ImageData. Its id comes from the absolute image address,
     * so the same image always gets the same id, and it is hex only, so a file name can hold it.
     */
    private static List<ImageData> extractImages(String pageUrl, String html, String pageTitle) {
        List<ImageData> list = new ArrayList<ImageData>();
        Matcher tag = IMG_TAG.matcher(html);
        while (tag.find()) {
            String src = attribute(tag.group(), "src");
            // Tags with no src, or an empty one, are skipped.
            if (src.isEmpty()) {
                continue;
            }
            ImageData imageData = new ImageData();
            try {
                // Resolves src against the page address. On a page at /dir/page.html, '/img/a.png'
                // becomes the host plus /img/a.png, 'b.png' becomes /dir/b.png, and an absolute
                // address is kept. A src that cannot form a URL drops the tag.
                imageData.unescapedUrl = new URL(new URL(pageUrl), src).toString();
            } catch (Exception e) {
                continue;
            }
            // The full image address doubles as the thumbnail address.
            imageData.tbUrl = imageData.unescapedUrl;
            // nameUUIDFromBytes gives a version-3 (MD5) UUID of the address bytes in the default
            // charset; removing the dashes leaves 32 lower-case hex digits.
            imageData.imageId = UUID.nameUUIDFromBytes(imageData.unescapedUrl.getBytes()).toString().replace("-", "");
            imageData.originalContextUrl = pageUrl;
            String alt = attribute(tag.group(), "alt");
            // An image with no alt text is labelled with the page title.
            imageData.contentNoFormatting = alt.isEmpty() ? pageTitle : alt;
            // Width and height are the attribute text as written, empty when absent, not measured
            // sizes.
            imageData.width = attribute(tag.group(), "width");
            imageData.height = attribute(tag.group(), "height");
            list.add(imageData);
        }
        return list;
    }

    private static String attribute(String tag, String name) {
        // Whitespace must come before the name, so 'data-src' is not taken for 'src'. The value
        // can be double-quoted, single-quoted or a bare run up to whitespace or '>'. The first
        // match in the tag wins.
        Matcher value = Pattern.compile("\\s" + name + "\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!value.find()) {
            return "";
        }
        // Strips one leading and one trailing quote, then decodes entities, so alt="A &amp; B"
        // yields 'A & B'.
        return Html.fromHtml(value.group(1).replaceAll("^[\"']|[\"']$", "")).toString().trim();
    }
}
