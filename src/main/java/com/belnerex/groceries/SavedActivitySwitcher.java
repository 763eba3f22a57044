/*
 * Hosts the Saved activity inside an ActivityGroup and shows that activity's decor view as this
 * group's content. replaceView swaps the displayed view. The group and the current view are kept
 * in static fields that other code can reach.
 */
package com.belnerex.groceries;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

@SuppressWarnings("deprecation")
public class SavedActivitySwitcher extends ActivityGroup {

    public static SavedActivitySwitcher viewSwitcher;
    public static View curView;
    public static boolean animate = false;

	@Override
    protected void onCreate(Bundle savedState) {
		
        super.onCreate(savedState);

        viewSwitcher = this;

        final Intent loadList = new Intent(this, Saved.class);

        View view = getLocalActivityManager().startActivity("LoadSavedList", loadList).getDecorView();
        	
        replaceView(view);

    }
    
    public void replaceView(View v) {
      	
       	// The first call finds no current view and only turns animation on, so the first view
       	// appears without a transition. Later calls slide the old view out and the new one in.
       	if (curView != null) {
       		
       		if (animate) {
            	
       			Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
       			curView.startAnimation(anim);
            	
       			Animation animIn = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
       			v.startAnimation(animIn);
       			
       		}
      	} else {

       		animate = true;
       		
       	}

        curView = v;
            
        setContentView(v);
  		
    }
	
}
