/*
 * Shows a single-choice grid of the avatars passed in the arguments, with the current avatar
 * scrolled to and checked. Tapping a different avatar logs an analytics event, writes the choice
 * onto the hosting activity's intent under ChildAvatarActivity.EXTRA_AVATAR, then calls the
 * activity's onOptionsItemSelected with null. Both the array and the selection must be in the
 * arguments, or the grid stays empty. The click handler compares against the selection in the
 * arguments, which this code never updates.
 */
package com.weldanor.potati.security.fragment.section;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.ChildAvatarActivity;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.adapter.array.ChildAvatarAdapter;
import com.weldanor.potati.security.data.model.AvatarVO;

public class ChildAvatarSectionFragment extends Fragment {
	
	public static final int ACTION_CHANGE = 1001001;
	public static final String ARG_AVATARS = "avatars";
	public static final String ARG_SELECTION = "selection";
	
	/**
	 * Created only when both arguments are present. The click listener is attached in that same
	 * branch, so it never runs with a null adapter.
	 */
	private ChildAvatarAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_child_avatar, container, false);
		
		AvatarVO[] avatars = null;
		AvatarVO selection = null;
		
		try {
			avatars = (AvatarVO[]) getArguments().getParcelableArray(ARG_AVATARS);
			selection = (AvatarVO) getArguments().getParcelable(ARG_SELECTION);
			// This early return still runs the finally block, whose null check then skips the
			// grid, so the bare layout is returned.
			if (avatars == null || selection == null)
				return rootView;
		}
		catch (Exception e) {
			// If reading or casting the arguments throws, the activity's back action runs. The
			// finally block builds the grid only if both values were read before the failure.
			getActivity().onBackPressed();
		}
		finally {
			if (avatars != null && selection != null) {
				adapter = new ChildAvatarAdapter(rootView.getContext(), R.layout.fragment_child_avatar_grid_content, avatars);
				
				// A single position serves both to scroll to the current avatar and to mark it
				// checked.
				int position = adapter.getPosition(selection);
				
				GridView grid = (GridView) rootView.findViewById(R.id.section_child_avatar);
				grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
				grid.setAdapter(adapter);
				grid.setOnItemClickListener(gridListener);
				grid.setSelection(position);
				grid.setItemChecked(position, true);
				// A transparent selector hides the press highlight, so only the checked state
				// marks the chosen avatar.
				grid.setSelector(android.R.color.transparent);
			}
		}
		
		return rootView;
	}
	
	private AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, final int pos, final long id) {
			
			// Re-read on each tap because only the adapter is kept in a field.
			AvatarVO selection = (AvatarVO) getArguments().getParcelable(ARG_SELECTION);
			
			// Tapping the avatar the fragment was opened with does nothing.
			if (pos != adapter.getPosition(selection)) {
				selection = adapter.getItem(pos);
				
				// The event label is the avatar's name and its value is the avatar's id.
				EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("child", "avatar", selection.name, Long.valueOf(selection.id)).build());
				
				// Written before the call below, so the extra is already on the intent when
				// onOptionsItemSelected runs.
				getActivity().getIntent().putExtra(ChildAvatarActivity.EXTRA_AVATAR, selection);
				
				getActivity().onOptionsItemSelected(null);
			}
		}
	};
}
