package com.weldanor.potati.security.util.account;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.manager.ApplicationManager;

import org.joda.time.DateTime;

/**
 * Performs some tools methods
 * 
 */
public class AccountValidator {
	
	/**
	 * Check user license state base on its use and saved parameters
	 * 
	 * @param context Working context
	 * @param user Related user informations
	 * 
	 * @return TRUE if user has license OK, FALSE if not (not valid anymore)
	 */
	public static boolean checkUserLicense(Context context, PotatiUserVO user) {
		
		boolean result = true;
		
		// Non-freemium users always pass.
		if(user.licenceUseStatus.isFreemium) {
			
			long lockDate = ApplicationManager.getDbInfo().getDateLockUser(ApplicationManager.getDbInfo().getServerDelay());
			long now = new DateTime().getMillis();
			
			// Locking happens when the status forbids use or once the current time reaches the
			// lock date. Each failing call sets the lock again and sends another tracking event.
			if(!user.licenceUseStatus.canUse || now >= lockDate) {
								
				// PackageListAsyncTask reads the value 4 to show the black & white icon.
				ApplicationManager.setUserLocked(4);
			
				// Track event
				EasyTracker.getInstance(context).send(
						MapBuilder.createEvent("account",
								"locked-browser", 
								user.licenceUseStatus.whyCannot, 
								(long)user.id)
						.build());
				
				result = false;
			}			
		}
		
		return result;
	}
}
