/*
 * Every state call first clears the state frame, removing its views and any LoadErrorFragment in
 * it. It then fills the frame and sets the visibility of both frames; setContentView instead hides
 * the state frame. The fragment manager is the activity's own manager or the host fragment's child
 * manager, so the error fragment belongs to that host. The host's views must already exist when
 * the helper is built.
 */
package com.dorrolix.sigmart.mlk1;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Switches a screen between its content frame and, in its state frame, a progress indicator, the
 * empty message or LoadErrorFragment. For a Fragment host it works inside that fragment's view.
 */
public class UIStateHelper {

    private final View contentFrame;
    private final ViewGroup stateFrame;
    private final int stateFrameId;
    private final FragmentManager fragmentManager;
    /**
     * Starts as the empty_view_text string. setEmptyMessage changes it only for later setEmptyView
     * calls.
     */
    private String emptyMessage;

    public UIStateHelper(FragmentActivity host, int contentFrameId, int stateFrameId) {
        this(host.findViewById(contentFrameId), host.findViewById(stateFrameId), stateFrameId,
                host.getSupportFragmentManager());
    }

    public UIStateHelper(Fragment host, int contentFrameId, int stateFrameId) {
        // requireView throws while the fragment has no view, so build this helper once the view
        // has been created.
        this(host.requireView().findViewById(contentFrameId), host.requireView().findViewById(stateFrameId),
                stateFrameId, host.getChildFragmentManager());
    }

    private UIStateHelper(View contentFrame, ViewGroup stateFrame, int stateFrameId, FragmentManager fragmentManager) {
        this.contentFrame = contentFrame;
        this.stateFrame = stateFrame;
        this.stateFrameId = stateFrameId;
        this.fragmentManager = fragmentManager;
        // Read through the state frame's context, so the helper keeps no reference to its host.
        emptyMessage = stateFrame.getContext().getString(R.string.empty_view_text);
    }

    public void setEmptyMessage(String message) {
        emptyMessage = message;
    }

    public void setContentView() {
        // Clears the frame first, so a hidden error fragment is not left behind in it.
        clearState();
        stateFrame.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
    }

    public void setProgressView() {
        showState(new ProgressBar(stateFrame.getContext()), false);
    }

    public void setEmptyView() {
        setEmptyView(false);
    }

    /**
     * keepContent leaves the content frame shown under the state (its pull to refresh stays usable).
     */
    public void setEmptyView(boolean keepContent) {
        TextView message = new TextView(stateFrame.getContext());
        message.setText(emptyMessage);
        showState(message, keepContent);
    }

    public void setErrorView() {
        setErrorView(false);
    }

    public void setErrorView(boolean keepContent) {
        // A null view means the frame is only cleared and shown; LoadErrorFragment then fills it.
        showState(null, keepContent);
        // commitNow puts the fragment in place before returning, so the next clearState finds it
        // by id. Allowing state loss lets this run from a network callback after the host has
        // saved its state.
        fragmentManager.beginTransaction().replace(stateFrameId, new LoadErrorFragment()).commitNowAllowingStateLoss();
    }

    private void showState(View view, boolean keepContent) {
        clearState();
        if (view != null) {
            // A ProgressBar or message TextView is centred in the frame at its own size.
            stateFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        contentFrame.setVisibility(keepContent ? View.VISIBLE : View.GONE);
        stateFrame.setVisibility(View.VISIBLE);
    }

    private void clearState() {
        // Only the state frame's id is searched, so fragments in other frames are left alone.
        Fragment error = fragmentManager.findFragmentById(stateFrameId);
        if (error != null) {
            fragmentManager.beginTransaction().remove(error).commitNowAllowingStateLoss();
        }
        // Removes the progress bar or message; the error fragment's view already went with the
        // fragment above.
        stateFrame.removeAllViews();
    }
}
