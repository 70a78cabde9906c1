/*
 * Lets the user choose a per-child background color, previewing each choice as the window
 * background before saving it to preferences. onPostCreate reads the stored color, falling back to
 * the bluePotati resource, and fills the ColorPicker and its SVBar. Submit writes
 * picker.getColor() through PrefBackgroundUtil and sets RESULT_OK only when that write succeeds.
 * Cancel and home set RESULT_CANCELED. onBackPressed just finishes, so the result set before it is
 * what the caller receives.
 */
package com.weldanor.potati.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.weldanor.potati.security.activity.LoadingActivity;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.util.preference.PrefBackgroundUtil;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Activity for background color choice
 */
public class ChildBackgroundColorActivity extends LoadingActivity {
	
	/**
	 * Shares its extra key string with ChildAvatarActivity, so the same child extra works for both
	 * screens.
	 */
	public static final int REQUEST_BACKGROUND_COLOR = 42;
	public static final String EXTRA_CHILD = "com.weldanor.potati.security.child.extra.CHILD";
	
	/**
	 * Child to edit.
	 */
	private ChildUserVO child;
	/**
	 * ColorPicker to color choice.
	 */
	private ColorPicker picker;
	/**
	 * SVBar attached to the color picker.
	 */
	private SVBar svBar;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_background_color);
		
		// A missing child finishes the screen, but onCreate still goes on to set up the action
		// bar.
		if(getIntent().hasExtra(EXTRA_CHILD))
			this.child = getIntent().getParcelableExtra(EXTRA_CHILD);
		else onBackPressed();

		setupActionBar();
	}
	
	
	
	/**
     * Setup ActionBar for Android API 14 and above.
     */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null){
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    		getActionBar().setIcon(null);
    		getActionBar().setSubtitle(R.string.subtitle_activity_child_background_color);
    	}
	}
	
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Recupero il colore inziale
		int oldColor = getResources().getColor(R.color.bluePotati);
		// The stored color is looked up per child. If none is stored, the default is returned and
		// matches the old center color.
		int color = PrefBackgroundUtil.getBackgroundColor(getApplicationContext(), child, oldColor);

		// Imposto come colore di sfondo quello associato all'utente
		getWindow().getDecorView().setBackgroundColor(color);
		
		// Istanzio e setto i listeners del color picker
		svBar = (SVBar) findViewById(R.id.svbar);
        picker = (ColorPicker) findViewById(R.id.picker);
        // The SVBar is attached before the colors are set, so it starts from the current color.
        picker.addSVBar(svBar);
        picker.setOnColorChangedListener(colorPickerListener);
        
        // Setto i colori di partenza
        picker.setOldCenterColor(oldColor);
        picker.setNewCenterColor(color);
        picker.setColor(color);
        
        // Nascondo la barra di progresso
        showProgress(false);
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.child_background_color, menu);
		return true;
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so every handled item reports consumption; only the default branch defers
		// to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.action_child_background_color_cancel:
				this.setResult(Activity.RESULT_CANCELED);
				onBackPressed();
				break;

			case R.id.action_child_background_color_submit:
				editProgress(R.string.status_child_background_color_save);
				// The save is synchronous and the screen closes right after, so the progress is
				// shown only briefly.
				showProgress(true);
				// Controllo se l'impostazione del colore di sfondo abbia avuto
				// successo
				if (PrefBackgroundUtil.setBackgroundColor(getApplicationContext(), child, picker.getColor())) {
					this.setResult(Activity.RESULT_OK);
					ToastManager.makeText(getApplicationContext(), R.string.toast_child_background_color_succes,Toast.LENGTH_SHORT).show();
				} else
					ToastManager.makeText(getApplicationContext(), R.string.toast_child_background_color_error,Toast.LENGTH_LONG).show();
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	
	
	@Override
	public void onBackPressed() {
		// Finishes without setting a result, so any result already set stays. A plain back press
		// returns RESULT_CANCELED.
		finish();
	}
	
	
	
	/**
	 * Initialized during construction, so it is non-null by the time onPostCreate attaches it.
	 */
	private ColorPicker.OnColorChangedListener colorPickerListener = new ColorPicker.OnColorChangedListener() {
		
		@Override
		public void onColorChanged(int color) {
			// A value of 0 is fully transparent. Instead of previewing it, the default color is
			// restored on the window and in the picker.
			if(color != 0)
				getWindow().getDecorView().setBackgroundColor(color);
			else{
				int oldColor = getResources().getColor(R.color.bluePotati);
				getWindow().getDecorView().setBackgroundColor(oldColor);
				picker.setNewCenterColor(oldColor);
				picker.setColor(oldColor);
			}
		}
	};

}
