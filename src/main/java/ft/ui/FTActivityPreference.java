/*
 * Preference screen base that installs the same custom title bar as FTActivity, here always with a
 * back arrow that finishes the activity and with the ictype label hidden.
 */
package ft.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorex.ft_tp_assistant.R;

public class FTActivityPreference extends PreferenceActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The title feature is requested before super.onCreate and the layout is set after it; the
		// views looked up below come from that title_bar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		ImageView iv = (ImageView)findViewById(R.id.title_bar_setting);
		iv.setImageResource(android.R.drawable.ic_menu_revert);
		iv.setOnClickListener(new OnClickBack());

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
		
	class OnClickBack implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			FTActivityPreference.this.finish();
		}
	}
}
