/*
 * Paints guide shapes for one of four line-drawing modes (two diagonals, then horizontal rows,
 * then vertical columns) and redraws, as a blue polyline, the points a caller stores in LinePoint
 * and counts in PointNum. onSizeChanged fixes the corner points of the diagonal band edges and
 * calls ChangeStartandEndRect, which places the start and end target rectangles for the current
 * mode. IsStart, IsEnd and IsInRect then test a coordinate against those shapes. ChangeTestItem
 * steps the mode forward and clears the points, and IsComplete reports reaching the last mode.
 */
package com.prirorex.ft_tp_assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

public class SlashLineTest extends View {
	boolean complete = false;
	/**
	 * Current mode, one of LEFT, RIGHT, HORIZONTAL or VERTICAL; it selects both the guides drawn
	 * and the hit tests used.
	 */
	int TestItem = LEFT;
	static final int LEFT = 1;
	static final int RIGHT = 2;
	static final int HORIZONTAL = 3;
	static final int VERTICAL = 4;
	/**
	 * Half-width of each band and the size unit for the targets: with 20, the diagonal edges start
	 * 20 px from a corner and horizontal guides sit 40 px apart.
	 */
	int maxdis = 20;
	private static final int MaxPointNum = 1000;
	/**
	 * The constructor fills every slot, so no element is null; only the first PointNum are drawn.
	 */
	MyPoint[] LinePoint = new MyPoint[MaxPointNum];
	Rect startrect = new Rect();
	Rect endrect = new Rect();
	boolean bdraw = true;
	boolean binrect = true;
	int PointNum = 0;
	int currpointNum = 0;
	int Itemnum = 0;
	PointF ChangePoint = new PointF();
	/**
	 * End points of the two dashed diagonal edges for each diagonal mode, set in onSizeChanged;
	 * suffixes 1 and 2 pick the two edges.
	 */
	PointF lefttop1 = new PointF();
	PointF lefttop2 = new PointF();
	PointF rightbottom1 = new PointF();
	PointF rightbottom2 = new PointF();
	PointF righttop1 = new PointF();
	PointF righttop2 = new PointF();
	PointF leftbottom1 = new PointF();
	PointF leftbottom2 = new PointF();
	Rect HorizontalRect = new Rect();
	/**
	 * Horizontal and Vertical hold the guide counts from the last draw; the complete counters
	 * choose which row or column band ChangeStartandEndRect targets.
	 */
	int Horizontal = 0;
	int completeHorizontal = 0;
	Rect VerticalRect = new Rect();
	int Vertical = 0;
	int completeVertical = 0;

	public SlashLineTest(Context context) {
		super(context);
		for(int i = 0; i < MaxPointNum; i++){
			LinePoint[i] = new MyPoint();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each edge is offset maxdis from a corner along one axis, e.g. for LEFT the lines
		// (0,20)-(w-20,h) and (20,0)-(w,h-20) enclose the main diagonal.
		lefttop1.set(0, maxdis);
		lefttop2.set(maxdis, 0);
		rightbottom1.set(getWidth() - maxdis, getHeight());
		rightbottom2.set(getWidth(), getHeight() - maxdis);
		righttop1.set(getWidth() - maxdis, 0);
		righttop2.set(getWidth(), maxdis);
		leftbottom1.set(0, getHeight() - maxdis);
		leftbottom2.set(maxdis, getHeight());
		// The target rectangles depend on the view size, so they are rebuilt here too.
		ChangeStartandEndRect();
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Positions startrect and endrect for TestItem and, in the line modes, the band they sit in.
	 * For HORIZONTAL with maxdis 20 and completeHorizontal 0, the band spans y 20..60, centred on
	 * the first guide at y 40, with 20 px start and end strips at the left and right edges.
	 * VERTICAL mirrors this, but its bottom end strip is 40 px tall.
	 */
	public void ChangeStartandEndRect(){
		switch (TestItem) {
		case LEFT:
			// 2*maxdis squares at opposite corners, each containing a red dot DrawLeft paints.
			startrect.set(0, 0, maxdis*2, maxdis*2);
			endrect.set(getWidth()-maxdis*2, getHeight()-maxdis*2, getWidth(), getHeight());
			break;
		case RIGHT:
			startrect.set(getWidth()-maxdis*2, 0, getWidth(), maxdis*2);
			endrect.set(0, getHeight()-maxdis*2, maxdis*2, getHeight());
			break;
		case HORIZONTAL:
			HorizontalRect.set(0, 2*(completeHorizontal+1)*maxdis - maxdis, getWidth(), 2*(completeHorizontal+1)*maxdis + maxdis);
			startrect.set(HorizontalRect.left, HorizontalRect.top, HorizontalRect.left+maxdis, HorizontalRect.bottom);
			endrect.set(HorizontalRect.right-maxdis, HorizontalRect.top,  HorizontalRect.right, HorizontalRect.bottom);
			break;
		case VERTICAL:
			VerticalRect.set(2*(completeVertical+1)*maxdis - maxdis,0,2*(completeVertical+1)*maxdis + maxdis, getHeight());
			startrect.set(VerticalRect.left,VerticalRect.top, VerticalRect.right, VerticalRect.top+maxdis);
			endrect.set(VerticalRect.left, VerticalRect.bottom - maxdis*2, VerticalRect.right, VerticalRect.bottom);
			break;
		default:
			break;
	    }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint background = new Paint();
		background.setColor(Color.GRAY);
		canvas.drawRect(0, 0, getWidth(), getHeight(), background);
		switch (TestItem) {
		case LEFT:
			DrawLeft(canvas);
			break;
		case RIGHT:
			DrawRight(canvas);
			break;
		case HORIZONTAL:
			DrawHorizontal(canvas);
			break;
		case VERTICAL:
			DrawVertical(canvas);
			break;
		default:
			break;
		}
		if(PointNum > 1){
			Paint LinePaint = new Paint();
			LinePaint.setColor(Color.BLUE);
			LinePaint.setStrokeWidth(2);
			if (LEFT == TestItem || RIGHT == TestItem) {
				for(int i = 0; i < PointNum - 1; i++){
					canvas.drawLine(LinePoint[i].point.x, LinePoint[i].point.y, LinePoint[i+1].point.x, LinePoint[i+1].point.y, LinePaint);
				}
			} else {
				for(int i = 0; i < PointNum - 1; i++){
					// A point flagged IsStart opens a new stroke, so segments touching it are
					// skipped to keep separate row or column strokes apart.
					if(!LinePoint[i].IsStart && !LinePoint[i+1].IsStart){
						canvas.drawLine(LinePoint[i].point.x, LinePoint[i].point.y, LinePoint[i+1].point.x, LinePoint[i+1].point.y, LinePaint);
					}
				}
			}
		}
	}

	/**
	 * Distance from point to the line through lineP1 and lineP2, written as A*x - y + C = 0 with
	 * slope A. With (0,20) and (980,1000), A is 1 and C is 20, so point (100,100) gives |100 - 100
	 * + 20| / sqrt(2), about 14.14. The equality checks compare object identity, not coordinates.
	 */
	public double DistanceToLine(PointF lineP1, PointF lineP2, PointF point){ 
		double dDistance;
		if(lineP1== lineP2||lineP1== point||lineP2== point){
			dDistance= 0;
		}
		else {
			double LineA=(double)(lineP2.y-lineP1.y)/(lineP2.x-lineP1.x);
			double LineC= lineP2.y-lineP2.x*LineA;
			double LineB = -1; 
			double dtemp = (point.x*LineA+point.y*LineB+LineC);
			// treat points within a tiny tolerance of the line as lying on it
			if(dtemp < 0.0001f && dtemp > -0.0001f){
				dDistance = 0;
			}else{
				dDistance = Math.abs(point.x*LineA+point.y*LineB+LineC)/Math.sqrt(LineA*LineA+LineB*LineB);
			}
		}
		 return dDistance;
	}
	
	public boolean IsInRect(int x, int y){
		boolean bIsin = true;
		// With maxdis 20 this is about 28.28, the perpendicular gap between the two edges on a
		// square view. A point passes only between them, since beyond one edge its distance to the
		// other exceeds the gap.
		double dis = maxdis*Math.sqrt(2);
		if(LEFT == TestItem){ 
			ChangePoint.set(x, y);
			double dis1 = DistanceToLine(lefttop1, rightbottom1, ChangePoint);
			double dis2 = DistanceToLine(lefttop2, rightbottom2, ChangePoint);
			if(dis1 > dis || dis2 > dis){
				bIsin = false;
			}
		} else if(RIGHT == TestItem){
			ChangePoint.set(x, y);
			double dis1 = DistanceToLine(righttop1, leftbottom1, ChangePoint);
			double dis2 = DistanceToLine(righttop2, leftbottom2, ChangePoint);
			if(dis1 > dis || dis2 > dis){
				bIsin = false;
			}
		}else if(HORIZONTAL == TestItem){
			if(y > HorizontalRect.bottom || y < HorizontalRect.top){
				bIsin = false;
			}
		}else{
			if(x > VerticalRect.right || x < VerticalRect.left){
				bIsin = false;
			}
		}
		return bIsin;
	}
	
	protected void DrawHorizontal(Canvas canvas){
	    Paint dashline = new Paint();
	    dashline.setColor(Color.GREEN);
	    dashline.setStyle(Style.STROKE);
		Horizontal = 0;
		// Guides every 2*maxdis from 2*maxdis while below the height: height 1000 with maxdis 20
		// draws y 40 to 980, so Horizontal ends at 24.
		for(int i = 2*maxdis; ; i+=2*maxdis){
			if(i < getHeight()){
				Horizontal ++;
				canvas.drawLine(0, i, getWidth(), i, dashline);
				// Two 8 px strokes form an arrowhead at the right edge.
				canvas.drawLine(getWidth(), i, getWidth()-8, i+8, dashline);
				canvas.drawLine(getWidth(), i, getWidth()-8, i-8, dashline);
			}else{
				break;
			}
		}
	}
	
    protected void DrawVertical(Canvas canvas){
	    Paint dashline = new Paint();
	    dashline.setColor(Color.GREEN);
	    dashline.setStyle(Style.STROKE);
		Vertical = 0;
		for(int i = 2*maxdis; ; i+=2*maxdis){
			if(i < getWidth()){
				Vertical ++;
				canvas.drawLine(i, 0, i, getHeight(), dashline);
				canvas.drawLine(i, getHeight(), i-8, getHeight()-8, dashline);
				canvas.drawLine(i, getHeight(), i+8, getHeight()-8, dashline);
			}else{
				break;
			}
		}
	}
    
	protected void DrawLeft(Canvas canvas){
	    Paint dashline = new Paint();
	    dashline.setColor(Color.RED);
	    dashline.setStyle(Style.STROKE);
	    Path path = new Path();
	    PathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);
		path.moveTo(0, maxdis);
		path.lineTo(getWidth() - maxdis, getHeight());
		dashline.setPathEffect(effects);
		canvas.drawPath(path, dashline);
		// The path is not reset, so the second drawPath strokes both edges.
		path.moveTo(maxdis, 0);
		path.lineTo(getWidth(), getHeight() - maxdis);
		dashline.setPathEffect(effects);
		canvas.drawPath(path, dashline); 
		
		Paint CirclePaint = new Paint();
		CirclePaint.setColor(Color.RED);
		CirclePaint.setStyle(Style.FILL);
		float f = maxdis/2.0f;
		canvas.drawCircle(maxdis, maxdis, f, CirclePaint);
		canvas.drawCircle(getWidth() - maxdis, getHeight() - maxdis, f, CirclePaint);
		
		Paint StandardLine = new Paint();
		StandardLine.setColor(Color.GREEN);
		canvas.drawLine(maxdis, maxdis, getWidth() - maxdis, getHeight() - maxdis, StandardLine);
		canvas.drawLine(getWidth() - maxdis, getHeight() - maxdis, getWidth() - maxdis, getHeight() - maxdis-8, StandardLine);
		canvas.drawLine(getWidth() - maxdis, getHeight() - maxdis, getWidth() - maxdis-8, getHeight() - maxdis, StandardLine);
	}
	
	/**
	 * Mirror of DrawLeft for the diagonal from top right to bottom left, using the same offsets as
	 * righttop and leftbottom.
	 */
	protected void DrawRight(Canvas canvas){
	    Paint dashline = new Paint();
	    dashline.setColor(Color.RED);
	    dashline.setStyle(Style.STROKE);
	    Path path = new Path();
	    PathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);
		path.moveTo(getWidth() - maxdis, 0);
		path.lineTo(0, getHeight() - maxdis);
		dashline.setPathEffect(effects);
		canvas.drawPath(path, dashline);
		path.moveTo(getWidth(), maxdis);
		path.lineTo(maxdis, getHeight());
		dashline.setPathEffect(effects);
		canvas.drawPath(path, dashline); 
		
		Paint CirclePaint = new Paint();
		CirclePaint.setColor(Color.RED);
		CirclePaint.setStyle(Style.FILL);
		float f = maxdis/2.0f;
		canvas.drawCircle(getWidth() - maxdis, maxdis, f, CirclePaint);
		canvas.drawCircle(maxdis, getHeight() - maxdis, f, CirclePaint); 
		
		Paint StandardLine = new Paint();
		StandardLine.setColor(Color.GREEN);
		canvas.drawLine(getWidth() - maxdis, maxdis, maxdis, getHeight() - maxdis, StandardLine);
		canvas.drawLine(maxdis, getHeight() - maxdis, maxdis, getHeight() - maxdis-8, StandardLine);
		canvas.drawLine(maxdis, getHeight() - maxdis, maxdis+8, getHeight() - maxdis, StandardLine);
	}
	
	/**
	 * Advances LEFT, RIGHT, HORIZONTAL, VERTICAL, then stays on VERTICAL. Recorded points are
	 * discarded, but startrect and endrect keep their old values until ChangeStartandEndRect runs.
	 */
	public void ChangeTestItem(){
		if(LEFT == TestItem){
			TestItem = RIGHT;
		}else if(RIGHT == TestItem){
			TestItem = HORIZONTAL;
		} else if(HORIZONTAL == TestItem){
			TestItem = VERTICAL;
		}
		PointNum = 0; 
		currpointNum = 0;
	}
	
	public boolean IsStart(int x, int y){
		return startrect.contains(x, y);
	}
	
	public boolean IsEnd(int x, int y){
		return endrect.contains(x, y);
	}
	
	/**
	 * True once the last mode is reached, whether or not its lines were drawn.
	 */
	public boolean IsComplete(){
		if(VERTICAL == TestItem){
			return true;
		}
		return false;
	}
	
	class MyPoint{
		PointF point;
		boolean IsStart;
		boolean IsEnd;
		
		public MyPoint(){
			point = new PointF();
			IsStart = false;
			IsEnd = false;
		}
	}
}
