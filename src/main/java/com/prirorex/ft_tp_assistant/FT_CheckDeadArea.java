/*
 * Activity for checking a touch panel for dead areas: it shows a 5 by 5 grid and blacks out each
 * cell in which a finger is lifted. onTouch passes the lift point to DeadAreaView.SetSelectRect,
 * which marks each FT_MYRect containing it, and onDraw then fills the marked cells. Marks are
 * never cleared, so the screen builds up the cells that have registered a touch. The drag and
 * pinch tracking only moves the view's midpoint.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class FT_CheckDeadArea extends Activity implements View.OnTouchListener {
	DeadAreaView DeadAreaview;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
   
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		DeadAreaview = new DeadAreaView(this);
		setContentView(DeadAreaview);
		DeadAreaview.setOnTouchListener(this);
	}


	@Override
	public boolean onTouch(View v, MotionEvent rawEvent) {
		 WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            start.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        	// The lifted finger's own position; for ACTION_UP that is pointer 0.
        	int index = rawEvent.getActionIndex();
        	DeadAreaview.SetSelectRect((int)event.getX(index), (int)event.getY(index));
        	DeadAreaview.bDraw=true;
        	DeadAreaview.postInvalidate();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger switches to ZOOM only when the two fingers are more than 10 px
            // apart, and the midpoint is then set between them.
            oldDist = spacing(event);
           if (oldDist > 10f) {
               midPoint(mid, event);
               DeadAreaview.midpoint.set(mid);
               DeadAreaview.postInvalidate();
               mode = ZOOM;
           }
           break;
        case MotionEvent.ACTION_MOVE:
        	if(mode==DRAG)
        	{
        		DeadAreaview.midpoint.x=event.getX();
        		DeadAreaview.midpoint.y=event.getY();
        	}
            break;
       }
     
        return true;
	}

	/**
	 * Distance between pointers 0 and 1; callers must ensure two pointers are down, as they are on
	 * ACTION_POINTER_DOWN.
	 */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point,WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
	}
	
	public static class FT_MYRect
	{
		public Rect rect = new Rect();  
		private boolean bselect=false;
		public boolean GetRectState()
		{
			return bselect;
		}	
		
		/**
		 * Selection is sticky: a point outside leaves bselect unchanged, and nothing resets it to
		 * false.
		 */
		public void IsInRect(int x,int y)
		{
			 if(rect.contains(x, y))
				bselect=true;
		}
	}
	public static class DeadAreaView extends View{
		final static int DeadAreaCnt=25;
		public DeadAreaView(Context context) {
			super(context);
		}
		private int selX;
		private int selY;
		
		private float avgwidth;
		private float avgheight;
		/**
		 * Cell x,y covers its grid slot inset by 1 px on each side; with avgwidth 100 and
		 * avgheight 200, cell 2,1 gives Rect(201, 201, 299, 399), so touches on grid lines hit no
		 * cell.
		 */
		private void getRect( int x, int y,Rect rect) 
		{
			rect.set(
					(int) (x * avgwidth )+1, 
					(int) (y * avgheight )+1,
					(int) (x * avgwidth + avgwidth )-1,
					(int) (y * avgheight + avgheight )-1
					);
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Cell bounds are recomputed on every size change, and selections are kept.
			// DeadAreaRect is only filled here, so selecting before the first layout would hit
			// null entries.
			avgwidth = w / 5f;
			avgheight = h / 5f;
			
			SetDeadAreaRect();
			
			getRect(selX, selY, selRect);
			super.onSizeChanged(w, h, oldw, oldh);
		}
		private Rect selRect = new Rect();
	
		PointF midpoint = new PointF();			
		boolean bDraw=false;
		FT_MYRect[] DeadAreaRect=new FT_MYRect[DeadAreaCnt];
		
	
		
		/**
		 * The index runs i * 5 + j, with i as the column and j as the row; existing entries are
		 * reused, so only their bounds change and their marks survive.
		 */
		public void SetDeadAreaRect() 
		{
			int index = 0;
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					if (DeadAreaRect[index] == null)
						DeadAreaRect[index] = new FT_MYRect();	
					getRect(i,j,DeadAreaRect[index].rect);
					index++;
				}
			}
		}
		/**
		 * Checks all 25 cells; the inset rects cannot overlap, so a point marks at most one cell.
		 */
		public void SetSelectRect(int x,int y)
		{
			for(int i=0;i<DeadAreaCnt;i++)
			{
				DeadAreaRect[i].IsInRect(x, y);
			}
				
		}
		/**
		 * Paints a white background and four blue lines each way at multiples of the cell size,
		 * then, once any lift has set bDraw, fills each marked cell black.
		 */
		protected void onDraw(Canvas canvas){
			Paint bg = new Paint();
			bg.setColor(0xffffffff);
			canvas.drawRect(0, 0, getWidth(), getHeight(), bg);
			
			Paint LinePaint = new Paint();
			LinePaint.setColor(0xff0000ff);				
		
			for (int i = 1; i < 5; i++) {
				canvas.drawLine(0, avgheight * i, getWidth(), avgheight * i,LinePaint);
			}
			
			for (int i = 1; i < 5; i++) {
				canvas.drawLine(avgwidth * i, 0, avgwidth * i, getHeight(),LinePaint);
			}
			
			if(bDraw)
			{
				Paint Selectpaint = new Paint();
				Selectpaint.setColor(0xff000000);	
				
				for(int i=0;i<DeadAreaCnt;i++)
				{
					if(DeadAreaRect[i].GetRectState())
						canvas.drawRect(DeadAreaRect[i].rect, Selectpaint);
				}
				
			}
		}
	}

}
