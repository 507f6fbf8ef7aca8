/*
 * Drives an info panel that slides up when a clip is set and slides down when closed.
 * setCurrentLink looks up the clip's parent show in the database, fills the panel through
 * DetailsViewUtil and starts the slide-in. close, called from the close button or a click anywhere
 * on the panel, starts the slide-out, and the end of that animation hides the container.
 */
package com.qualara.android.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.R;
import com.qualara.tvdotcom.TVDotComApp;
import com.qualara.tvdotcom.ui.DetailsViewUtil;

public class ClipInfoController implements Animation.AnimationListener, View.OnTouchListener
{
	private final View container;
	private DetailsViewUtil.DetailsVideoCallback callback;

	private final Animation slideInAnimation, slideOutAnimation;
	    
	public ClipInfoController(View vg, DetailsViewUtil.DetailsVideoCallback callback)
	{
		this.container = vg;
		// The touch listener returns false, so touches are not consumed and the click listeners
		// below still receive them.
		this.container.setOnTouchListener(this);
		
		this.callback = callback;
	
		slideInAnimation = AnimationUtils.loadAnimation(vg.getContext(), R.anim.slide_up_in);
		slideOutAnimation = AnimationUtils.loadAnimation(vg.getContext(), R.anim.slide_down_out);
		slideOutAnimation.setAnimationListener(this);		
		
		View close = vg.findViewById(R.id.close);
		close.setVisibility(View.VISIBLE);
		
		View.OnClickListener clickLisetner = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				ClipInfoController.this.close();
			}
		};
		close.setOnClickListener(clickLisetner);
		
		// A click anywhere on the info box closes it as well
		vg.setOnClickListener(clickLisetner);
	}
	
	public void close()
	{
		container.startAnimation(slideOutAnimation);
	}
	
	public boolean isDisplayed()
	{
		return container.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * getHitRect is in the parent's coordinates, so the event must use that same coordinate space
	 * for the check to match.
	 */
	public boolean isHit(MotionEvent ev)
	{
		Rect frame = new Rect();
		container.getHitRect(frame);
		return frame.contains((int) ev.getX(),(int)  ev.getY());
	}
	
   /**
    * Registered only on the slide-out animation, so only closing sets the container GONE.
    */
   public void onAnimationEnd(Animation animation) 
   {
    	container.setVisibility(View.GONE);
   }

   public void onAnimationRepeat(Animation animation) 
   {
   }
   
   public void onAnimationStart(Animation animation) 
   {
   }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public void setCurrentLink(VideoClipBean l) {
		TVDotComApp app = (TVDotComApp) container.getContext().getApplicationContext();
		VideoClipBean link = l;
		// A content-type clip is looked up through its parent's element id; other clips use their
		// own id.
		if (!l.isContentType()) {
			link = l;
		} else {
			link = l.getParent();
		}
		CursorWrapperDataElement parentShow = app.getDatabase().getShowCursorFromChildVideo(
				link.getElementId());
		VideoClipBean parentShowBean = null;
		// The parent show is used only when the query returns exactly one row; otherwise null goes
		// to populateDetails. The cursor is closed either way, and the panel displays the original
		// l, not link.
		if (parentShow.getCount() == 1 && parentShow.moveToFirst()) {
			parentShowBean = VideoClipBean.populateFromCursor(parentShow);
		}
		parentShow.close();
		DetailsViewUtil.populateDetails(container, l, parentShowBean, false, callback);
		container.setVisibility(View.VISIBLE);
		container.startAnimation(slideInAnimation);
	}

	
	public View getContainer()
	{
		return container;
	}
}
