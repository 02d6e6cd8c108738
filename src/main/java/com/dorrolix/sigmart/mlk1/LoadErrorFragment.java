/*
 * Error screen with a retry button that calls back into the hosting activity. onCreateView casts
 * the activity to OnRetryLoadListener and throws a ClassCastException naming the activity if it
 * does not implement it. onActivityCreated then sets the fontawesome font from assets on the error
 * icon.
 */
package com.dorrolix.sigmart.mlk1;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class LoadErrorFragment extends Fragment {

	public interface OnRetryLoadListener {
		void retryLoad();
	}

	/**
	 * Taken from the host activity in onCreateView, not from a parent fragment.
	 */
	OnRetryLoadListener retryLoadListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_load_error, null);

		try {
			// The cast is checked on every view creation, so a host that lacks the interface fails
			// as soon as the error view is shown.
			retryLoadListener = (OnRetryLoadListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OnRetryLoadListener");
		}

		Button button = rootView.findViewById(R.id.load_error_retry_button);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					retryLoadListener.retryLoad();
				}
			});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here because getView() returns the inflated layout only after onCreateView has
		// returned.
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome.ttf");
		TextView txt = getView().findViewById(R.id.load_error_icon);
		txt.setTypeface(font);
	}

}
