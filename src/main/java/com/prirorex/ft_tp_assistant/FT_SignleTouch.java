/*
 * Runs a touch drawing test on a SlashLineTest view, turning touches into points in the view's
 * LinePoint array and stepping the view through its test items. A down accepted by IsStart begins
 * a stroke in DRAG mode and each move appends a point. An up checked by IsEnd either commits the
 * stroke, moving on once enough strokes are done, or rolls PointNum back so the stroke's points
 * get overwritten. PointNum, currpointNum and binrect on the view carry this state between events.
 * When the vertical strokes are done and IsComplete holds, a dialog appears and dismissing it ends
 * the activity.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class FT_SignleTouch extends Activity implements View.OnTouchListener
{
	/**
	 * Touch modes: only DRAG records points, while NONE and ZOOM let moves pass without effect.
	 */
	static final int DRAG = 1;
	static final int NONE = 0;
	static final int ZOOM = 2;
	SlashLineTest SlashLineView;
    int mode = NONE;
    PointF start = new PointF();
    PointF old = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
	AlertDialog.Builder Alertdlg;
	  @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	       
	        super.onCreate(savedInstanceState);
	        
	        Alertdlg=new AlertDialog.Builder(this);
	        
	        SlashLineView=new SlashLineTest(this);
	        
	        setContentView(SlashLineView);	
	        
	        // The activity itself handles the view's touches through onTouch below.
	        SlashLineView.setOnTouchListener(this);
	    
	    }
	@Override
	public boolean onTouch(View v, MotionEvent rawEvent) {
		WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
        // Masking strips the pointer index, so pointer down and up events match their cases for
        // any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY()); 
                
                if(SlashLineView.IsStart((int)start.x, (int)start.y))
                {
                	// The first point sits at PointNum and is flagged IsStart; PointNum then
                	// advances so the moves fill the next slots.
                	SlashLineView.LinePoint[SlashLineView.PointNum].point.x=event.getX();
                	SlashLineView.LinePoint[SlashLineView.PointNum].point.y=event.getY();
                	SlashLineView.LinePoint[SlashLineView.PointNum].IsStart=true;
                	SlashLineView.bdraw=true;   
                	SlashLineView.binrect=true;
                	SlashLineView.PointNum++;
                	SlashLineView.postInvalidate();
                	mode = DRAG;
                }
                else
                {
                	mode = NONE;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // A second finger lifting ends the stroke the same way as the last finger lifting.
            case MotionEvent.ACTION_UP:
            	if(SlashLineView.binrect)
            	{
            		// Checks old, the position of the last move, rather than the position of the
            		// up event.
            		if(SlashLineView.IsEnd((int)old.x,(int)old.y))
    				{
            			if(SlashLineView.TestItem == SlashLineTest.LEFT || SlashLineView.TestItem == SlashLineTest.RIGHT)
    					{
    						// LEFT and RIGHT keep no points between strokes, so PointNum restarts
    						// at 0.
    						SlashLineView.PointNum=0;
    						SlashLineView.ChangeTestItem();
    					}
            			else if(SlashLineView.TestItem == SlashLineTest.HORIZONTAL)
            			{
            				SlashLineView.completeHorizontal++;
            				// Flags the slot at PointNum, one past the last moved point, as the
            				// end of the stroke.
            				SlashLineView.LinePoint[SlashLineView.PointNum].IsEnd=true;	
            				
            				// currpointNum marks the committed length; failed strokes roll
            				// PointNum back to it so finished lines stay drawn.
            				SlashLineView.currpointNum=SlashLineView.PointNum;
            				// With Horizontal = 3, the third completed stroke moves the test on.
            				if(SlashLineView.completeHorizontal>=SlashLineView.Horizontal)
            					SlashLineView.ChangeTestItem();
            			}
            			else if(SlashLineView.TestItem == SlashLineTest.VERTICAL)
            			{
            				SlashLineView.completeVertical++;
            				SlashLineView.LinePoint[SlashLineView.PointNum].IsEnd=true;
            				
            				SlashLineView.currpointNum=SlashLineView.PointNum;
            				if(SlashLineView.completeVertical>=SlashLineView.Vertical)
            				{
        				        if(SlashLineView.IsComplete())
        				        {
        							Alertdlg.setTitle("FT_TP_Test_Platform"); 
        						    Alertdlg.setMessage("test Complete");  
        						    Alertdlg.setPositiveButton("OK",null);  
        						    // The test ends once the message is dismissed.
        						    Alertdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        						    	@Override
        						    	public void onDismiss(DialogInterface dialog) {
        						    		finish();
        						    	}
        						    });
        						    Alertdlg.show();
        				        }
            				}
            			}
    				
    					SlashLineView.ChangeStartandEndRect();
            			mode = NONE;
    				}
            		else
            		{
            			if(SlashLineView.TestItem == SlashLineTest.LEFT || SlashLineView.TestItem == SlashLineTest.RIGHT){
	    					SlashLineView.PointNum=0;
            			}
            			else
            			{
            				SlashLineView.PointNum=SlashLineView.currpointNum;
            			}
            		}
            	}
            	else
            	{
            		// binrect is false only after a move left IsInRect, so these points are
            		// dropped by rolling PointNum back.
            		SlashLineView.PointNum=SlashLineView.currpointNum;
            	}
            	mode = NONE;
            	SlashLineView.postInvalidate();
            	break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (oldDist > 10f){
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            	if(mode!=NONE)
            	{
            		if(mode == DRAG){
            			old.set(event.getX(), event.getY());
            			SlashLineView.LinePoint[SlashLineView.PointNum].point.x=event.getX();
        				SlashLineView.LinePoint[SlashLineView.PointNum].point.y=event.getY();
        				// Each move takes one new slot with no bound check here, so LinePoint must
        				// be long enough for the longest stroke.
        				SlashLineView.PointNum++;
        				if(!SlashLineView.IsInRect((int)event.getX(), (int)event.getY()))
        					SlashLineView.binrect=false;
        				SlashLineView.postInvalidate();
            		}
                     
                }
            	break;							
           
        }		
		
		// Returning true for the down event is what keeps the move and up events of the gesture
		// coming to this listener.
		return true;//事件被处理，不需要再继续处理了	
	}
}
