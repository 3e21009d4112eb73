/*
 * Sets up the home screen: a four-page ViewPager whose pages each hold a ListView menu, four tab
 * labels that jump to a page, and a cursor image under the tabs that slides to the selected page.
 * Each list row opens another activity or shows a dialog through a click listener keyed on row
 * position, so the row order in InitViewPager and the switch cases in the listeners must agree.
 * onCreate runs InitImageView before InitViewPager because the page-change listener built there
 * reads m_offset and m_bmpWidth once, when it is created. Settings are initialised first, then the
 * IC type and work mode are applied through m_IC.
 */
package com.prirorex.ft_tp_assistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ft.ui.FTActivity;

import fts.jni.bridge.FT_ConstData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity  extends FTActivity{
	/**
	 * Set to this in onCreate and used by the About dialog in OnSettingItemClick, where a plain
	 * this would refer to the listener.
	 */
	Context context;
	private ViewPager m_Pager;
	/**
	 * The four inflated page views in tab order 0 to 3; the pager adapter serves these same
	 * instances by index and never inflates new ones.
	 */
	private List<View> m_ListViews;
	
	private boolean m_bClbFinish = false;
	/**
	 * One instance for the activity's life, configured once in InitWorkMode.
	 */
	private FT_IC m_IC = new FT_IC();
	
	//滑动图片1
	private ImageView m_Cursor;
	/**
	 * Left margin in pixels that centres the cursor bitmap inside one quarter of the screen width;
	 * set in InitImageView.
	 */
	private int m_offset = 0;//图片偏移量
	private int m_bmpWidth;//图片宽度
	/**
	 * Page the cursor currently sits under; onPageSelected uses it as the animation start and then
	 * overwrites it with the new page.
	 */
	private int m_icurrIndex = 0;//当前页卡编号
	private String TAG = this.getClass().getName();
	/**
	 * Built once in InitTabText and shown by the About row on the settings page.
	 */
	private String AboutMsg = null;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        context = this;
        
        // Runs before any step below reads FT_Settings static fields, such as m_iICType in
        // InitWorkMode.
        FT_Settings.Init(this);
	        
        InitTabText();
        // Must come before InitViewPager: MyOnPageChangeListener copies m_offset and m_bmpWidth
        // into its own fields when it is constructed, so calling this later would leave it with
        // zeros.
        InitImageView();
        InitViewPager();
        
        InitWorkMode();
        SetScreenTimeout(FT_ConstData.MAX_TIME_OUT); //ms
    }
	
	/**
	 * The IC type from settings is selected before the work-mode switch and device init are
	 * requested.
	 */
	private void InitWorkMode(){
		m_IC.SwitchIC(FT_Settings.m_iICType);
		m_IC.SwitchWorkModeAndinitDev();
	}
	
	private void InitTabText(){
		TextView t1 = (TextView) findViewById(R.id.tab_datatest);
        TextView t2 = (TextView) findViewById(R.id.tab_touchtest);
        TextView t3 = (TextView) findViewById(R.id.tab_upgrade);
        TextView t4 = (TextView) findViewById(R.id.tab_settings);
        // Each label carries the page index it selects, matching the order the pages are added in
        // InitViewPager.
        t1.setOnClickListener(new OnTabTextClickListener(0));
        t2.setOnClickListener(new OnTabTextClickListener(1));
        t3.setOnClickListener(new OnTabTextClickListener(2));
        t4.setOnClickListener(new OnTabTextClickListener(3));
        
    	//关于内容
    	AboutMsg = (String) getResources().getText(R.string.app_about);
    	// Resulting text is the about string, a tab, the release date, a newline, then "Version:",
    	// a tab and the version name.
    	AboutMsg += "\t" + getResources().getText(R.string.app_releasedate);
    	AboutMsg += "\n" + "Version:\t";
    	AboutMsg += getResources().getText(R.string.app_versionName);
	}
	
	/**
	 * Inflates the four page layouts, fills each page's ListView through a SimpleAdapter that maps
	 * the keys item_icon and item_title onto the row's ImageView and TextView, and gives each list
	 * its own position-based click listener.
	 */
	private void InitViewPager() {
        m_Pager = (ViewPager) findViewById(R.id.vPager);
        m_ListViews = new ArrayList<View> ();
        LayoutInflater mInflater = getLayoutInflater();
        View view1 = mInflater.inflate(R.layout.listview1, null);
        View view2 = mInflater.inflate(R.layout.listview2, null);
        View view3 = mInflater.inflate(R.layout.listview3, null);
    	View view4 = mInflater.inflate(R.layout.listview4, null);
        m_ListViews.add(view1);
        m_ListViews.add(view2);
        m_ListViews.add(view3);
        m_ListViews.add(view4);
        //获取listview1里面的内容Listview
    	//定义一个List对象，List对象类型为HashMap<String, Object> 
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	    HashMap<String, Object> map1 = new HashMap<String, Object>();
	    HashMap<String, Object> map2 = new HashMap<String, Object>();
	    HashMap<String, Object> map3 = new HashMap<String, Object>();
	    HashMap<String, Object> map4 = new HashMap<String, Object>();
	    HashMap<String, Object> map5 = new HashMap<String, Object>();
	    map1.put("item_icon", R.drawable.item_rawdata);
	    map1.put("item_title", " Raw Data");
	    map2.put("item_icon", R.drawable.item_differ);
	    map2.put("item_title", " Differ Data");
	    map3.put("item_icon", R.drawable.item_noise);
	    map3.put("item_title", " Noise Data");
	    map4.put("item_icon", R.drawable.item_snr);
	    map4.put("item_title", " SNR Show");
	    map5.put("item_icon", R.drawable.item_rw_reg);
	    map5.put("item_title", " RW Register");
	    // The row order must match the switch positions in OnDataTestItemClick.
	    list.add(map1);
	    list.add(map2);
	    list.add(map3);
	    list.add(map4);
	    list.add(map5);
	    //新建一个适配器
	    SimpleAdapter listAdapter = new SimpleAdapter(this, list, R.layout.list_item,
	        new String[]{"item_icon", "item_title"},
	        new int[]{R.id.item_icon, R.id.item_title});
	    // 获取ListView组件
	    ListView lv = (ListView) view1.findViewById(R.id.listview1);
	    lv.setAdapter(listAdapter);
	    lv.setOnItemClickListener(new OnDataTestItemClick());
        //获取listview2里面的内容
        ArrayList<HashMap<String, Object>> list2 = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map11 = new HashMap<String, Object>();
        HashMap<String, Object> map21 = new HashMap<String, Object>();
        HashMap<String, Object> map31 = new HashMap<String, Object>();
	    map11.put("item_icon", R.drawable.touch_linearity);
	    map11.put("item_title", " Linearity");
        map21.put("item_icon", R.drawable.touch_accuracy);
        map21.put("item_title", " Accuracy");
        map31.put("item_icon", R.drawable.touch_deadarea);
        map31.put("item_title", " Check Dead Area");
        list2.add(map11);
        list2.add(map21);
        list2.add(map31);
	    //新建一个适配器
        SimpleAdapter listAdapter1 = new SimpleAdapter(this, list2, R.layout.list_item,
	        new String[]{"item_icon", "item_title"},
	        new int[]{R.id.item_icon, R.id.item_title});
	    // 获取ListView组件
	    ListView lv1 = (ListView) view2.findViewById(R.id.listview2);
	    lv1.setAdapter(listAdapter1);
	    // Positions 0 to 2 follow the order of list2: Linearity, Accuracy, Check Dead Area.
	    lv1.setOnItemClickListener(new OnTouchTestItemClick());
        //获取listview3里面的内容Listview
        ArrayList<HashMap<String, Object>> list3 = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map12 = new HashMap<String, Object>();
        HashMap<String, Object> map22 = new HashMap<String, Object>();
        map12.put("item_icon", R.drawable.upgrade_upgrade);
        map12.put("item_title", " Upgrade Tool");
        map22.put("item_icon", R.drawable.item_cb_test);
        map22.put("item_title", " Calibration");
        list3.add(map12);
        list3.add(map22);
	    //新建一个适配器
        SimpleAdapter listAdapter2 = new SimpleAdapter(this, list3, R.layout.list_item,
	        new String[]{"item_icon", "item_title"},
	        new int[]{R.id.item_icon, R.id.item_title});
	    // 获取ListView组件
	    ListView lv2 = (ListView) view3.findViewById(R.id.listview3);
	    lv2.setAdapter(listAdapter2);
	    // Positions 0 and 1 follow list3: Upgrade Tool, then Calibration.
	    lv2.setOnItemClickListener(new OnUpgradeItemClick());
	    //获取listview4里面的内容
	    ArrayList<HashMap<String, Object>> list4 = new ArrayList<HashMap<String, Object>>();
	    HashMap<String, Object> map13 = new HashMap<String, Object>();
	    HashMap<String, Object> map23 = new HashMap<String, Object>();
	    map13.put("item_icon", R.drawable.ic_setting);
	    map13.put("item_title", "Settings");
	    map23.put("item_icon", R.drawable.hand);
	    map23.put("item_title", "About");
	    list4.add(map13);
	    list4.add(map23);
	    //新建一个适配器
	    SimpleAdapter listAdapter3 = new SimpleAdapter(this, list4, R.layout.list_item,
	        new String[]{"item_icon", "item_title"},
	        new int[]{R.id.item_icon, R.id.item_title});
	    // 获取ListView组件
	    ListView lv3 = (ListView) view4.findViewById(R.id.listview4);
	    lv3.setAdapter(listAdapter3);
	    // Position 0 opens settings and position 1 shows the About dialog, following list4.
	    lv3.setOnItemClickListener(new OnSettingItemClick());

        m_Pager.setAdapter(new MyPagerAdapter(m_ListViews));
        // The change listener is attached only afterwards, so this call starts no cursor
        // animation; page 0 also matches m_icurrIndex's starting value.
        m_Pager.setCurrentItem(0);
        m_Pager.setOnPageChangeListener(new MyOnPageChangeListener());
    }
    
	/**
	 * Worked example: on a 480 px wide screen with a 60 px bitmap, m_offset = (480/4 - 60)/2 = 30,
	 * so the line sits centred in the first 120 px quarter with 30 px on each side.
	 */
	private void InitImageView() {
		m_Cursor = (ImageView) findViewById(R.id.cursor);
		//获取图片宽度
		m_bmpWidth = BitmapFactory.decodeResource(getResources(), R.drawable.green_line).getWidth();
		//获取屏幕分辨率宽度
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		//计算偏移量
		m_offset = (screenW/4 - m_bmpWidth)/2;
		Matrix matrix = new Matrix();
		// Shifts the image right by m_offset so the cursor starts centred under tab 0.
		matrix.postTranslate(m_offset, 0);
		//将动画和图片对象关联
		m_Cursor.setImageMatrix(matrix);
	}
	
    /** 
     * 头标点击监听
     */
    public class OnTabTextClickListener implements View.OnClickListener{
        /**
         * Page this tab selects, 0 to 3.
         */
        private int index=0;
        public OnTabTextClickListener(int i){
        	index=i;
        }
    	public void onClick(View v){
    		// Changing the page fires onPageSelected in MyOnPageChangeListener, so tab clicks and
    		// swipes move the cursor through the same code.
    		m_Pager.setCurrentItem(index);
    	}
    }
    
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
	    /**
	     * Distance between neighbouring cursor positions: margin on both sides plus the bitmap,
	     * i.e. one tab width; with the example values 30*2 + 60 = 120, so two is 240 and three is
	     * 360.
	     */
	    int one = m_offset * 2 + m_bmpWidth;//页卡1 -> 页卡2 偏移量
	    int two = one * 2;//页卡1 -> 页卡3 偏移量
	    int three = one * 3;//页卡1 -> 页卡4 偏移量
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			// Cursor x positions for pages 0 to 3 are 0, one, two and three, relative to where the
			// view is laid out; each case animates from the position of m_icurrIndex to the new
			// page's. Example: going from page 3 to page 1 takes the last branch of case 1 and
			// slides from 360 to 120.
			switch (arg0) {
				case 0://页卡1
					if (m_icurrIndex == 3){
						animation = new TranslateAnimation(three, 0, 0, 0);
					} else if(m_icurrIndex == 1){
						animation = new TranslateAnimation(one, 0, 0, 0);
					} else {
						animation = new TranslateAnimation(two, 0, 0, 0);
					}
					break;
				case 1://页卡2
					if (m_icurrIndex == 0){
						animation = new TranslateAnimation(0, one, 0, 0);
					} else if(m_icurrIndex == 2){
						animation = new TranslateAnimation(two, one, 0, 0);
					} else {
						animation = new TranslateAnimation(three, one, 0, 0);
					}
					break;
				case 2://页卡3
					if (m_icurrIndex == 1){
						animation = new TranslateAnimation(one, two, 0, 0);
					} else if(m_icurrIndex == 3){
						animation = new TranslateAnimation(three, two, 0, 0);
					} else {
						animation = new TranslateAnimation(0, two, 0, 0);
					}
					break;
				case 3://页卡4
					if (m_icurrIndex == 2){
						animation = new TranslateAnimation(two, three, 0, 0);
					} else if(m_icurrIndex == 0){
						animation = new TranslateAnimation(0, three, 0, 0);
					} else{
						animation = new TranslateAnimation(one, three, 0, 0);
					}
					break;
				default :
					break;
			}
			// Updated before the animation starts so the next selection begins from this page.
			m_icurrIndex = arg0;
			animation.setFillAfter(true);//动画终止时停留在最后一帧，不然会回到没有执行前的状态
			animation.setDuration(200);//动画持续时间0.2秒
			m_Cursor.startAnimation(animation);//是用ImageView来显示动画的
		}
    }   
    
	/**
	 * 页卡适配器
	 */
	public class MyPagerAdapter extends PagerAdapter{
        /**
         * Same list instance as m_ListViews, so the pages live as long as the activity.
         */
        public List<View> mListViews;
		//构造方法，参数是我们的页卡，这样比较方便
		public MyPagerAdapter(List<View> mListViews) {  
            this.mListViews = mListViews;
        }
 
		/**
		 * Removes the view from the pager but keeps it in the list, so instantiateItem can add the
		 * same instance again later.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Adds the stored view to the pager and returns that view as its own key, which is why
		 * isViewFromObject only compares references.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager)arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		/**
		 * Returns null and restoreState ignores its input, so the adapter keeps no page state
		 * across saves.
		 */
		@Override
		public Parcelable saveState() { return null;}

		@Override
		public void startUpdate(View arg0) {}
	}
    
/**
 * Handles settings, About and Exit, then still returns the superclass result for every item,
 * handled or not.
 */
public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
			//when select the setting, create the setting activity
			case R.id.action_settings:
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), FT_Settings.class);
				startActivity(intent);
				break;
				//when select the about, show the about text
			case R.id.action_about:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_about);
				// Shows only the app_about string, without the release date and version that
				// AboutMsg adds.
				builder.setMessage(R.string.app_about);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty handler; pressing the button still closes the dialog by default.
						;
					}
				});
				builder.show();
				break;
				//when select the exit, ask before quitting
			case R.id.action_exit:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle("Hint");
				builder1.setMessage("Are you sure exit?");
				builder1.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog is dismissed before the activity finishes.
						finish();
					}
				});
				// A null listener makes No simply close the dialog.
				builder1.setNegativeButton(R.string.No, null);
				builder1.show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * The superclass runs first for its default key handling; volume-up is a shortcut to the
     * raw-data screen, and every key is reported as handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	super.onKeyDown(keyCode, event);
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
    		Intent RawData = new Intent(getApplicationContext(), FT_RawData.class);
    		startActivity(RawData);
    	}
    	return true;
    }
	
    /**
     * Positions 0 to 4 follow the row order of list in InitViewPager.
     */
    class OnDataTestItemClick implements AdapterView.OnItemClickListener{
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    		switch(position){
    			case 0: // raw data
    				Intent RawData = new Intent(getApplicationContext(), FT_RawData.class);
    	    		startActivity(RawData);
    				break;
    			case 1: // differ data
    				Intent DifferData = new Intent(getApplicationContext(), FT_DifferData.class);
    	    		startActivity(DifferData);
    				break;
    			case 2: // noise test
    				Intent NoiseTest = new Intent(getApplicationContext(), FT_NoiseData.class);
    	    		startActivity(NoiseTest);
    				break;
    			case 3: // snr show
    				Intent snrshow = new Intent(MainActivity.this, FT_SNR_Show.class);
    	    		startActivity(snrshow);
    				break;
    			case 4: // RW Register
    				Intent RWRegister = new Intent(getApplicationContext(), FT_RWRegister.class);
    	    		startActivity(RWRegister);
    				break;
    		}
    	}
    }
    
    class OnTouchTestItemClick implements AdapterView.OnItemClickListener{
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    		switch(position){
    			case 0: // linearity
    				Intent SignleTouch = new Intent(getApplicationContext(), FT_SignleTouch.class);
	    			startActivity(SignleTouch);
    				break;
    			case 1: // accuracy
    				Intent TestAccuracy = new Intent(getApplicationContext(), FT_TestAccuracy.class);
	    			startActivity(TestAccuracy);
    				break;
    			case 2: // check dead area
    				Intent CheckDeadArea = new Intent(getApplicationContext(), FT_CheckDeadArea.class);
	    			startActivity(CheckDeadArea);
    				break;
    		}
    	}
    }
    
    class OnUpgradeItemClick implements AdapterView.OnItemClickListener{
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    		switch(position){
    			case 0: // upgrade tool
    		    	Intent Upgrader = new Intent(getApplicationContext(), FT_Upgrader.class);
	    			startActivity(Upgrader);
    				break;
    			case 1: // calibration
    				Intent Calibration = new Intent(getApplicationContext(), FT_Calibration.class);
	    			startActivity(Calibration);
	    			break;
    		}
    	}
    }
    
    class OnSettingItemClick implements AdapterView.OnItemClickListener{
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    		switch(position){
    			case 0: // settings
	    			Intent intent = new Intent();
					intent.setClass(getApplicationContext(), FT_Settings.class);
					startActivity(intent);
    				break;
    			case 1: // about
    				// Uses the context field because this code runs inside the listener.
    				AlertDialog.Builder builder0 = new AlertDialog.Builder(context);
    				builder0.setTitle(R.string.menu_about);
    				// Shows the longer AboutMsg built in InitTabText, with release date and
    				// version.
    				builder0.setMessage(AboutMsg);
    				builder0.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    				@Override
    					public void onClick(DialogInterface dialog, int which) {
    						;
    					}
    				});
    				builder0.show();
	    			break;
    		}
    	}
    }
}
