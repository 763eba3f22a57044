/*
 * Hosts child activities inside one window. onCreate stores this instance in a static field,
 * starts Pow through the local activity manager and shows that activity's decor view. Later calls
 * to replaceView swap the shown view, animating only when a view was already shown.
 */
package com.belnerex.groceries;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ActivitySwitcher extends ActivityGroup
{
	/**
	 * Set in onCreate, so it stays null until the first instance is created.
	 */
	public static ActivitySwitcher viewSwitcher;
	View curView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewSwitcher = this;
		View view = getLocalActivityManager().startActivity(
				"LoadItemList",
				new Intent(this, Pow.class)).getDecorView();

		replaceView(view);
	}

	public void replaceView(View v) 
	{
		// The first view shown has no view to push out, so it appears without animation.
		if(curView != null)
		{
			Animation outAni = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
			curView.startAnimation(outAni);

			Animation InAni = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
			v.startAnimation(InAni);
		}

		curView = v;
		setContentView(v);
	}

}
