package com.belnerex.groceries;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * Balloon content for a store marker. It inflates map_store_row into an inner LinearLayout, and
 * setData can replace the title and snippet.
 */
public class StoreOverlayView<Item extends OverlayItem> extends FrameLayout {

	private TextView title;
	private TextView snippet;
	private TextView dealCount;
	private LinearLayout layout;

	/**
	 * Create a new StoreOverlayView.
	 *
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 * when rendering this view.
	 * @param storeTitle - The store name.
	 * @param storeAddress - The store address.
	 * @param numDeals - The deal count text.
	 */
	public StoreOverlayView(Context context, int balloonBottomOffset, String storeTitle, String storeAddress, String numDeals) {
		super(context);
		// 10 px of side padding. The bottom padding lifts the balloon's content that many pixels
		// above its anchor point.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a root given, inflate attaches the row to layout and returns layout, so the lookups
		// below search inside it.
		View v = inflater.inflate(R.layout.map_store_row, layout);

		title = (TextView) v.findViewById(R.id.store_name);
		snippet = (TextView) v.findViewById(R.id.store_address);
		dealCount = (TextView) v.findViewById(R.id.store_deal_count);
		title.setText(storeTitle);
		snippet.setText(storeAddress);
		dealCount.setText(numDeals);


		FrameLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(layout, params);
	}

	/**
	 * Sets the view data from a given overlay item.
	 *
	 * @param item - The overlay item containing the relevant view data
	 * (title and snippet).
	 */
	public void setData(Item item) {

		layout.setVisibility(VISIBLE);

		// A null title or snippet hides its view instead of showing stale text. The deal count is
		// never changed here.
		if (item.getTitle() != null) {
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(GONE);
		}

		if (item.getSnippet() != null) {
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setVisibility(GONE);
		}
	}
}
