/*
 * Base activity that puts a custom title bar on every screen built through setContentView: the
 * main layout gets a settings button opening the options menu, and any other layout gets a back
 * arrow that finishes the activity. SetRevert swaps between the two buttons later, and
 * SetTitleName replaces the title text.
 */
package ft.ui;

import android.app.Activity;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorex.ft_tp_assistant.R;

public class FTActivity extends Activity
{
	public static final int REVERT = 0, SETTING = 1;	
	
	@Override
	public void setContentView(int layoutResID)
	{
		// requestWindowFeature must come before super.setContentView and setFeatureInt after it,
		// or the custom title cannot be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.setContentView(layoutResID);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		ImageView iv = (ImageView)findViewById(R.id.title_bar_setting);
		
		if (R.layout.main != layoutResID) 
		{
			iv.setImageResource(android.R.drawable.ic_menu_revert);
			iv.setOnClickListener(new OnClickBack());
		}
		else
		{
			iv.setOnClickListener(new OnClickMenu());
		}
				
		TextView ictypetextview = (TextView)findViewById(R.id.title_bar_ictype);
		ictypetextview.setVisibility(View.INVISIBLE);
		
		TextView mytextview = (TextView)findViewById(R.id.title_bar_appName);
		mytextview.setText(this.getTitle());
	}
	
	public void SetTitleName(int strID)
	{
		TextView mytextview = (TextView)findViewById(R.id.title_bar_appName); 
		mytextview.setText(strID);
	} 
	public void SetRevert(boolean bRevert)
	{
		ImageView iv = (ImageView)findViewById(R.id.title_bar_setting);
		
		if ( bRevert )
		{
			iv.setImageResource(android.R.drawable.ic_menu_revert);
			iv.setOnClickListener(new OnClickBack());
		}
		else
		{
			// Unlike the main-layout branch of setContentView, this path also sets the settings
			// icon, so the button no longer shows the revert arrow.
			iv.setImageResource(R.drawable.ic_setting);
			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openOptionsMenu();
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.main_menu, menu);
		
		return true;
	}
	
	class OnClickMenu implements View.OnClickListener
	{
		@Override 
		public void onClick(View v) 
		{
			openOptionsMenu();
		}
	}
	
	class OnClickBack implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			FTActivity.this.finish();
		}
	}
	
	public void SetScreenTimeout(int iTimeout)
	{
		try
		{  
			// Writing this system setting can throw, for example when the app lacks permission;
			// the exception is swallowed, so callers get no sign the timeout stayed unchanged.
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, iTimeout);
		} catch (Exception e)
		{  
		}
	}
}
