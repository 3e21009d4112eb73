/*
 * Runs a full-screen, portrait touch-accuracy test that draws thirteen target circles, sized and
 * placed in panel units, and turns each one green once a touch lands inside it. The activity
 * passes up, pointer-up and move events to AccuracyView. The view finds the nearest target centre,
 * stores the distance and x/y offsets in panel units, and latches hits in FT_MYCircle objects
 * before redrawing. Circle positions and radii come from FT_Settings and the view size, so
 * InitTestPoint, run from onSizeChanged, must fill the circle array before any touch is handled.
 */
package com.prirorex.ft_tp_assistant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class FT_TestAccuracy extends Activity implements View.OnTouchListener
{
    /**
     * Static sizes in panel units, overwritten from FT_Settings each time InitTestPoint runs;
     * Copper_dia ends up holding half the copper diameter plus a small margin, so it is used as a
     * radius.
     */
    static float Copper_dia = 7.0f, Area_thr = 1.0f, Edge_thr = 1.5f, Edge_dis = 0.5f;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, which is why this comes ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 去掉 title bar
        accuracyView = new AccuracyView(this);
        // A DownPoint of (0,0) keeps the result text hidden in onDraw until the first measured
        // touch.
        DownPoint.x = 0;
        DownPoint.y = 0;
        setContentView(accuracyView);
        accuracyView.setOnTouchListener(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }

     /**
      * Down events only set the mode; the position is measured on up, pointer-up and every move,
      * so one drag across the screen can select several circles. Returning true keeps the rest of
      * the gesture coming to this listener.
      */
     public boolean onTouch(View v, MotionEvent rawEvent)
     {
         WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
     // 分析处理多点触摸功能
         switch (event.getAction() & MotionEvent.ACTION_MASK)
         {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_POINTER_DOWN:
             mode = DRAG;
             break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_POINTER_UP:
         case MotionEvent.ACTION_MOVE: {
             DownPoint.set(event.getX(), event.getY());
             // The view receives this same PointF object, so later set() calls here also change
             // the view's point.
             accuracyView.DownPoint = DownPoint;
             // SearchPoint fills the error values that onDraw prints, IsInCircle latches any hits,
             // and postInvalidate then shows both.
             accuracyView.SearchPoint();
             // Coordinates are truncated to whole pixels for the hit test only; SearchPoint used
             // the float values.
             accuracyView.IsInCircle((int) DownPoint.x, (int) DownPoint.y);
             accuracyView.postInvalidate();
             mode = NONE;
             break;
         }
     }
     return true;
    }

    int mode = NONE;
    PointF DownPoint = new PointF();
    AccuracyView accuracyView;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    public static class AccuracyView extends View
    {
        /**
         * Indices 0 to 8 hold a 3x3 grid and 9 to 12 a 2x2 grid placed between its points.
         */
        int CircleNum = 13;
        /**
         * fscaleX and fscaleY are pixels per panel unit; fdistance, fdisX and fdisY keep the last
         * measured error in panel units.
         */
        private float fscaleX = 1.0f, fscaleY = 1.0f, fdistance = 0, fdisX = 0, fdisY = 0;
        /**
         * Panel size is read once, when the view is built, while SearchPoint reads FT_Settings
         * directly for its starting distance.
         */
        private float tpwidth = FT_Settings.TP_Width, tplength = FT_Settings.TP_Length;
        float radius = 6;
        float avgwidth, avgheight;
        float edgeradius = 9;
        float radius1 = 24;
        float radius2 = 19;
        float edgedisx = 0, edgedisy = 0;
        float add = 0.1f;

        PointF TargetPoint = new PointF();
        FT_MYCircle[] TestCircle = new FT_MYCircle[CircleNum];
        PointF CoordTextPoint = new PointF();
        PointF DownPoint = new PointF();
        boolean testover = false;

        public AccuracyView(Context context)
        {
            super(context);
        }

        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            // Layout is rebuilt here because getWidth and getHeight are zero until the view has a
            // size.
            InitTestPoint();

            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Divides each pixel delta by that axis's scale, so the distance is in panel units, and
         * keeps the nearest centre. Example with both scales 10: a touch 12 px right and 5 px
         * below a centre gives dx 1.2, dy 0.5, d 1.3. If no centre is nearer than the larger panel
         * dimension, circle 0 is kept with that dimension as the distance.
         */
        public void SearchPoint()
        {
            int i;
            // error calculation ,auto find the target point coordinate
            float maxX = FT_Settings.TP_Length > FT_Settings.TP_Width ? FT_Settings.TP_Length : FT_Settings.TP_Width;
            float mindis = maxX;
            float tmpdis;
            int circleindex = 0;

            for (i = 0; i < CircleNum; i++)
            {
                tmpdis = (float) Math.sqrt((DownPoint.x - TestCircle[i].Center.x) * (DownPoint.x - TestCircle[i].Center.x) / (fscaleX * fscaleX)
                        + (DownPoint.y - TestCircle[i].Center.y) * (DownPoint.y - TestCircle[i].Center.y) / (fscaleY * fscaleY));
                if (tmpdis < mindis)
                {
                    mindis = tmpdis;
                    circleindex = i;
                }
            }
            fdistance = mindis;
            fdisX = (DownPoint.x - TestCircle[circleindex].Center.x) / fscaleX;
            fdisY = (DownPoint.y - TestCircle[circleindex].Center.y) / fscaleY;
            TargetPoint.x = TestCircle[circleindex].Center.x;
            TargetPoint.y = TestCircle[circleindex].Center.y;
        }

        public void InitTestPoint()
        {
            int i, j;
            // Example: a 720 px wide view over a 72-unit panel gives fscaleX 10.
            fscaleX = getWidth() / tpwidth;
            fscaleY = getHeight() / tplength;
            Copper_dia = FT_Settings.copper_dia / 2.0f  + add;
            Area_thr = FT_Settings.area_thr;
            Edge_thr = FT_Settings.edge_thr;
            Edge_dis = FT_Settings.edge_dis;
            // Every radius scales by fscaleX alone, so circles stay round in pixels even when
            // fscaleY differs.
            radius2 = Copper_dia * fscaleX;
            radius1 = Copper_dia * fscaleX;
            radius = Area_thr * fscaleX;
            edgeradius = Edge_thr * fscaleX;

            edgedisx = Edge_dis * fscaleX;
            edgedisy = Edge_dis * fscaleY;
            // The space left after a pad radius at each side is split into four steps. With width
            // 720, fscaleX 10, copper_dia 7 and add 0.1: Copper_dia 3.6, radius2 36, avgwidth 162,
            // so grid columns sit at 36, 198, 360, 522 and 684 px. An edge distance of 0.5 moves
            // the outer ones to 41 and 679.
            avgwidth = (getWidth() - radius2 * 2) / 4;
            avgheight = (getHeight() - radius2 * 2) / 4;
            // 3x3 grid; all but the center circle are edge points
            for (i = 0; i < 3; i++)
            {
                for (j = 0; j < 3; j++)
                {
                    TestCircle[i * 3 + j] = new FT_MYCircle();
                    // Row 0 moves down, row 2 up, column 0 right and column 2 left by the edge
                    // distance, pulling the outer ring inward; the middle row and column stay on
                    // the grid.
                    if (i == 0)
                    {
                        if (j == 0)
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2) + edgedisx, radius2 + avgheight * (i * 2) + edgedisy);
                        else if (j == 1)
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2), radius2 + avgheight * (i * 2) + edgedisy);
                        else
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2) - edgedisx, radius2 + avgheight * (i * 2) + edgedisy);
                    } else if (i == 1)
                    {
                        if (j == 0)
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2) + edgedisx, radius2 + avgheight * (i * 2));
                        else if (j == 1)
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2), radius2 + avgheight * (i * 2));
                        else if (j == 2)
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2) - edgedisx, radius2 + avgheight * (i * 2));
                    } else
                    {
                        if (j == 0)
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2) + edgedisx, radius2 + avgheight * (i * 2) - edgedisy);
                        else if (j == 1)
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2), radius2 + avgheight * (i * 2) - edgedisy);
                        else
                            TestCircle[i * 3 + j].SetCenter(radius2 + avgwidth * (j * 2) - edgedisx, radius2 + avgheight * (i * 2) - edgedisy);
                    }
                    

                    // Index 4 is the centre point and uses the area threshold; the other eight are
                    // flagged as edge points and use the edge threshold.
                    if ((i * 3 + j) == 4)
                        TestCircle[i * 3 + j].SetRadius(radius);
                    else
                    {
                        TestCircle[i * 3 + j].SetRadius(edgeradius);
                        TestCircle[i * 3 + j].bedge = true;
                    }
                    
                }
            }
            for (i = 0; i < 2; i++)
            {
                for (j = 0; j < 2; j++)
                {
                    TestCircle[i * 2 + 9 + j] = new FT_MYCircle();
                    // These four sit at grid steps 1 and 3, midway between the 3x3 points, and are
                    // never shifted by the edge distance.
                    TestCircle[i * 2 + 9 + j].SetCenter(radius2 + avgwidth * (j * 2 + 1), radius2 + avgheight * (i * 2 + 1));
                    TestCircle[i * 2 + 9 + j].SetRadius(radius);
                }
            }
            // Result text is anchored a few pad radii in from the top-left corner.
            CoordTextPoint.set(radius2 * 2, radius2 * 3);
        }

        /**
         * Each circle is filled green once selected and red otherwise, with a count of green ones
         * kept to detect the end of the test.
         */
        protected void onDraw(Canvas canvas)
        {
            // 设置背景色
            Paint background = new Paint();
            background.setColor(Color.GRAY);
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), background);
            int i, j;
            
            // 画笔1
            Paint RedPaint = new Paint();
            float tmpradius;
            RedPaint.setColor(Color.RED);
            RedPaint.setStyle(Paint.Style.FILL);
            // 画笔2
            Paint GreenPaint = new Paint();
            GreenPaint.setColor(Color.GREEN);
            GreenPaint.setStyle(Paint.Style.FILL);
            Paint GreenPaint1 = new Paint();
            GreenPaint1.setColor(Color.GREEN);
            GreenPaint1.setStyle(Paint.Style.STROKE);
            Paint textpaint = new Paint();
            textpaint.setColor(Color.RED);
            
            int testpointnum = 0;
            for (i = 0; i < CircleNum; i++)
            {
                tmpradius = TestCircle[i].GetRadius();
                if (TestCircle[i].GetCircleState())
                {
                    canvas.drawCircle(TestCircle[i].Center.x, TestCircle[i].Center.y, tmpradius, GreenPaint);
                    testpointnum++;
                }
                else
                    canvas.drawCircle(TestCircle[i].Center.x, TestCircle[i].Center.y, tmpradius, RedPaint);

                // The outline has the copper pad radius, so the filled area shows the allowed
                // error inside the pad size.
                canvas.drawCircle(TestCircle[i].Center.x, TestCircle[i].Center.y, radius1, GreenPaint1);
            }
            Paint dashline = new Paint();
            dashline.setColor(Color.BLUE);
            dashline.setStyle(Paint.Style.STROKE);
            // 绘制路径
            Path path = new Path();
            PathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1); /* 虚线效果 */

            // Dashed lines run along the same five grid positions, with the same edge shifts, so
            // they cross at the circle centres.
            for (j = 0; j < 5; j++)
            {
                if (j == 0)
                {
                    path.moveTo(0, radius2 + avgheight * j + edgedisy);
                    path.lineTo(getWidth(), radius2 + avgheight * j + edgedisy);
                } else if (j == 4)
                {
                    path.moveTo(0, radius2 + avgheight * j - edgedisy);
                    path.lineTo(getWidth(), radius2 + avgheight * j - edgedisy);
                } else
                {
                    path.moveTo(0, radius2 + avgheight * j);
                    path.lineTo(getWidth(), radius2 + avgheight * j);
                }

                dashline.setPathEffect(effects);
                canvas.drawPath(path, dashline);
            }
            for (j = 0; j < 5; j++)
            {
                if (j == 0)
                {
                    path.moveTo(radius2 + avgwidth * j + edgedisx, 0);
                    path.lineTo(radius2 + avgwidth * j + edgedisx, getHeight());
                } else if (j == 4)
                {
                    path.moveTo(radius2 + avgwidth * j - edgedisx, 0);
                    path.lineTo(radius2 + avgwidth * j - edgedisx, getHeight());
                } else
                {
                    path.moveTo(radius2 + avgwidth * j, 0);
                    path.lineTo(radius2 + avgwidth * j, getHeight());
                }
                dashline.setPathEffect(effects);
                canvas.drawPath(path, dashline);
            }
            
            // Text appears only after a touch has set a positive coordinate.
            if (DownPoint.x > 0 || DownPoint.y > 0)
            {
                StringBuilder sb = new StringBuilder();
                // Distance and offsets are in panel units; the next line shows target and touch in
                // pixels.
                sb.append("d=").append(fdistance).append(" dx=").append(fdisX).append(" dy=").append(fdisY);
                canvas.drawText(sb.toString(), CoordTextPoint.x, CoordTextPoint.y, textpaint);
                canvas.drawText(
                        "Target:(" + (int) TargetPoint.x + "," + (int) TargetPoint.y + ")" + " Actual:(" + (int) DownPoint.x + ","
                                + (int) DownPoint.y + ")", CoordTextPoint.x, CoordTextPoint.y + 20, textpaint);
            }
            
            // Once set, testover stays true until Init clears it.
            if (testpointnum == CircleNum)
                testover = true;
            
        }

        /**
         * Clears every selection and the finished flag and redraws; circle positions and radii are
         * kept.
         */
        public void Init()
        {
            int i;
            for (i = 0; i < CircleNum; i++)
            {
                TestCircle[i].bselect = false;
            }
            testover = false;
            postInvalidate();
        }

        /**
         * Every circle is tested, so one touch inside overlapping circles selects all of them.
         */
        public void IsInCircle(int x, int y)
        {
            int i;
            for (i = 0; i < CircleNum; i++)
                TestCircle[i].IsInCircle(x, y);
        }
    }

    /**
     * Holds a centre and radius in pixels and a selection flag that only IsInCircle sets and only
     * Init clears.
     */
    public static class FT_MYCircle
    {
        public PointF Center = new PointF();
        float radius = 6;
        private boolean bselect = false;
        public boolean bedge = false;

        public boolean GetCircleState()
        {
            return bselect;
        }

        public void SetCenter(float x, float y)
        {
            Center.x = x;
            Center.y = y;
        }

        public void SetRadius(float r)
        {
            radius = r;
        }

        public float GetRadius()
        {
            return radius;
        }

        /**
         * Pixel distance to the centre must be below the radius by more than 0.00001, so a touch
         * exactly on the rim does not count. Example: centre (360,640), radius 10, touch (368,646)
         * gives distance 10, not selected. A miss never clears an earlier hit.
         */
        public void IsInCircle(int x, int y)
        {
            double dis = Math.sqrt((Center.x - x) * (Center.x - x) + (Center.y - y) * (Center.y - y));
            if (0.00001 + dis < radius)
                bselect = true;
        }
    }
}
