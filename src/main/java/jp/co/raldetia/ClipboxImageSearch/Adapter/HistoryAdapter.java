/*
 * Lists search-word strings, one text row per item, reusing row views through a holder stored in
 * each row's tag. The inflater is static and replaced by each new instance.
 */
package jp.co.raldetia.ClipboxImageSearch.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.R;

public class HistoryAdapter extends ArrayAdapter<String> {

	private static LayoutInflater sInflater;

	private static class ViewHolder {
		TextView searchWord;
	}

	public HistoryAdapter(Context context, List<String> data) {
		super(context, R.layout.list_history, data);

		sInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;
		// A row is inflated only when no recycled view is supplied; otherwise the cached holder is
		// reused.
		if (view == null) {
			view = sInflater.inflate(R.layout.list_history, parent, false);
			holder = new ViewHolder();
			holder.searchWord = (TextView) view.findViewById(R.id.search_word);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The row is overwritten on each bind, so a recycled row never keeps the previous word.
		holder.searchWord.setText(getItem(position));

		return view;
	}
}
