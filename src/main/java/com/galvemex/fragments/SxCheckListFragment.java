/*
 * Shows a job's checklist questions in a ListView. onCreateView inflates the list layout and takes
 * the current job from SxSession. It then picks the question source from the fragment arguments.
 * With no arguments it shows all checklist questions. When ViewOnly is true it shows the completed
 * questions of checklist CheckListNo, using an adapter built with an extra true flag. Otherwise it
 * shows that checklist's open questions. A touch scroll clears focus from whichever view currently
 * holds it.
 */
package com.galvemex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galvemex.R;
import com.galvemex.SxSession;
import com.galvemex.adapters.CheckListAdapter;
import com.galvemex.dataobjects.SxChecklistQuestion;
import com.galvemex.dataobjects.SxJob;

import java.util.ArrayList;

public class SxCheckListFragment extends Fragment {

    private ListView checklistList;
    /**
     * Static, so every instance shares one adapter, and each onCreateView replaces it.
     */
    private static CheckListAdapter checklistAdapter;
    private View checklistView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        checklistView = inflater.inflate(R.layout.list_content,container,false);
        checklistList = (ListView)checklistView.findViewById(R.id.lst_SxList_Content);
        checklistList.setDividerHeight(20);
        // Clears any click listener on the list, so rows get no list-level click handling.
        checklistList.setOnItemClickListener(null);

        // Must be non-null, because every branch below calls a method on it.
        SxJob thisJob = SxSession.getCurrentJob();


        Bundle args = getArguments();

        // Replaced in every branch below before it is used.
        ArrayList questionList = new ArrayList<SxChecklistQuestion>();

        checklistList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only touch scrolling is handled; idle and fling states fall through and do
                // nothing. Focus is cleared only when SxSession.context is an Activity.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if (SxSession.context instanceof Activity) {
                            View focusView = ((Activity) SxSession.context).getCurrentFocus();

                            if (focusView != null) {
                                focusView.clearFocus();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        if (args == null) {
            questionList = thisJob.getChecklistQuestions();
            checklistAdapter = new CheckListAdapter(getActivity(),R.layout.checklist_row_template,questionList);
        }

        if (args != null) {
            // getBoolean returns false when ViewOnly is absent, so arguments without it take the
            // editable branch. getInt returns 0 when CheckListNo is missing.
            if (args.getBoolean("ViewOnly")) {
                questionList = thisJob.getCompletedChecklistQuestions(getArguments().getInt("CheckListNo"));
                checklistAdapter = new CheckListAdapter(getActivity(),R.layout.checklist_row_template,true,questionList);
            } else {
                questionList = thisJob.getChecklistQuestions(getArguments().getInt("CheckListNo"));
                checklistAdapter = new CheckListAdapter(getActivity(),R.layout.checklist_row_template,questionList);
            }
        }
        checklistList.setAdapter(checklistAdapter);

        // Pans the window instead of resizing it when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return checklistView;
    }
}
