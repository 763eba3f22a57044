/*
 * A Toast with a custom tooltip layout that shows the message at the given gravity and x/y offset
 * for the long duration. Touching the tooltip's view cancels it.
 */
package com.belnerex.groceries.business;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnerex.groceries.R;

public class Tooltip extends Toast {
	Tooltip toast;

	public Tooltip(Context context, String message, int location, int x, int y) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		final View view = inflater.inflate( R.layout.tooltip, null );
		TextView msg = (TextView) view.findViewById( R.id.tip );

		msg.setText( message );
		setView( view );
		setGravity( location, x, y );
		setDuration( Toast.LENGTH_LONG );

		toast = this;

		view.setOnTouchListener( new View.OnTouchListener() {
			public boolean onTouch( View v, MotionEvent event ) {

				if ( toast != null )
					toast.cancel();
				// Returning false leaves the touch unconsumed after cancelling.
				return false;
			}
		} );
    }
}
