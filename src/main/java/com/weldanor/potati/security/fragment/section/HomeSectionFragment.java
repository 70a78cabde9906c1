/*
 * Renders one home page. With a child argument it shows that child's avatar on that child's stored
 * background color. Without one it shows an add-child page with a default avatar and color.
 * Tapping the image shows a toast when ApplicationManager reports a time or time-plan lock, and
 * otherwise starts the child's session. On the add-child page it opens child account creation
 * directly when a parent is known, or through login otherwise. The child is re-read from the
 * arguments at click time rather than kept in a field. Every path sends an analytics event except
 * the direct AccountChildActivity start.
 */
package com.weldanor.potati.security.fragment.section;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.AccountChildActivity;
import com.weldanor.potati.security.ChildHomeActivity;
import com.weldanor.potati.security.LoginActivity;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.util.preference.PrefBackgroundUtil;

public class HomeSectionFragment extends Fragment {
	
	public static final String CHILD = "child";
	public static final String POSITION = "position";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		
		ChildUserVO child = (ChildUserVO) getArguments().getParcelable(CHILD);
		
		// Both layouts must contain section_home_image, since the lookup below is used without a
		// null check.
		if (child != null)
			rootView = inflater.inflate(R.layout.fragment_home_child, container, false);
		else
			rootView = inflater.inflate(R.layout.fragment_home_child_add, container, false);
		
		ImageButton button = (ImageButton) rootView.findViewById(R.id.section_home_image);
		button.setOnClickListener(buttonClickListener);
		
		if (child != null) {
			// Starts from the male body. A gender above 1 switches to the female body, and a set
			// avatar overrides both.
			int image = R.drawable.avatar_male;
			if (child.gender > 1)
				image = R.drawable.avatar_female;
			// An avatar id of 0 or less keeps the gender-based image.
			if (child.avatar != null && child.avatar.id > 0) {
				// The avatar id indexes avatars_bodies directly, so id 3 reads the fourth entry.
				// An id at or beyond the array's length throws.
				String drawable = getResources().getStringArray(R.array.avatars_bodies)[child.avatar.id];
				if (!TextUtils.isEmpty(drawable))
					image = getResources().getIdentifier(drawable, "drawable", container.getContext().getApplicationContext().getPackageName());
			}
			
			button.setImageResource(image);
		}
		else
			button.setImageResource(R.drawable.avatar_male);
		
		// The "add child" page has no child, so it keeps the default color
		if (child != null)
			rootView.setBackgroundColor(PrefBackgroundUtil.getBackgroundColor(getActivity(), child.id, getResources().getColor(R.color.bluePotati)));
		else
			rootView.setBackgroundColor(getResources().getColor(R.color.bluePotati));
		
		return rootView;
	}
	
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ChildUserVO child = (ChildUserVO) getArguments().getParcelable(CHILD);
			
			if (child != null) {
				// Only the two lock states block the session. Any other value from getChildLocked
				// starts it.
				switch (ApplicationManager.getChildLocked()) {
				case ApplicationManager.LOCK_TIME:
					// The event's value is the child's id, so locks can be counted per child.
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("home", "lock", "time", Long.valueOf(child.id)).build());
					ToastManager.makeText(getActivity(), R.string.toast_error_child_time_limit, Toast.LENGTH_LONG).show();
					break;
				case ApplicationManager.LOCK_TIME_PLAN:
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("home", "lock", "timeplan", Long.valueOf(child.id)).build());
					ToastManager.makeText(getActivity(), R.string.toast_error_child_time_plan, Toast.LENGTH_LONG).show();
					break;
				default:
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("home", "session", "child", Long.valueOf(child.id)).build());
					// The whole child object travels in EXTRA_CHILD to the session screen.
					Intent itChild = new Intent(getActivity(), ChildHomeActivity.class);
					itChild.putExtra(ChildHomeActivity.EXTRA_CHILD, child);
					getActivity().startActivity(itChild);
					break;
				}
			}
			else {
				// A known parent goes straight to child account creation without an analytics
				// event.
				if (ApplicationManager.getParent() != null)
					getActivity().startActivity(new Intent(getActivity(), AccountChildActivity.class));
				else {
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("home", "account", "child", null).build());
					
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					// The action extra asks the login screen to go on to child account creation
					// after sign-in.
					intent.putExtra("com.weldanor.potati.security.login.extra.ACTION", LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_CHILD);
					getActivity().startActivity(intent);
				}
			}
		}
	};
}
