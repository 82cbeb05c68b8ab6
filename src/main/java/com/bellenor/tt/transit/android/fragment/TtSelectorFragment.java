/*
 * Shows the action-bar selector: text1 holds a title set from outside and text2 a label describing
 * the selected group taken from CommonDb. While resumed, two CommonDb receivers refresh the label,
 * and each resume starts a background task that loads the available infos for the current location
 * and stores them through commonDb.setTtInfos. Tapping the button opens TtSelectorDialog once
 * infos exist. Label updates and title changes wait until the fragment is ready to commit
 * fragments.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.dialog.TtSelectorDialog;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;

public class TtSelectorFragment extends BaseFragment implements TaskInterfaces.ITaskResultListener
{
    public static final String FRAGMENT_TAG = TtSelectorFragment.class.getName();

    /**
     * The same tag is used to skip a duplicate launch in executeGetTtInfos and to recognise the
     * result in onTaskCompleted.
     */
    private final static String TASK_GET_TT_INFOS = "TASK_GET_TT_INFOS";

    public static TtSelectorFragment newInstance()
    {
        return new TtSelectorFragment();
    }

    private String fragmentTag;
    private GlobalContext gct;
    private CommonDb commonDb;
    private TaskHandler taskHandler;

    private View btnTtSelector;
    private TextView text1, text2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.fragmentTag = FragmentUtils.getNestedTagNotNull(this);
        this.gct = GlobalContext.get(getActivity());
        this.commonDb = gct.getCommonDb();
        this.taskHandler = BaseViewModel.loadFor(this).getTaskHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tt_selector_actionbar_view, container, false);

        this.btnTtSelector = view.findViewById(R.id.btn_tt_selector);
        this.text1 = (TextView)view.findViewById(R.id.text1);
        this.text2 = (TextView)view.findViewById(R.id.text2);

        // Stays empty until refreshLabel first succeeds.
        this.text2.setText("");

        btnTtSelector.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the infos are still null (loading) or the list is empty, the tap does
                // nothing.
                TtClasses.AvailTtInfos availTtInfos = commonDb.getAvailTtInfos();
                if(availTtInfos != null && availTtInfos.getTtInfosList().size() > 0)
                {
                    TtSelectorDialog.newInstance()
                            .show(getFragmentManager(), TtSelectorDialog.FRAGMENT_TAG);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Receivers are live only between onResume and onPause; the refreshLabel(false) call below
        // catches changes missed while paused without showing the hint.
        onSelectedGroupChangedReceiver.register(getActivity(), false);
        onAvailTtInfosChangedReceiver.register(getActivity(), false);
        refreshLabel(false);
        executeGetTtInfos();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        onSelectedGroupChangedReceiver.unregister(getActivity());
        onAvailTtInfosChangedReceiver.unregister(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        // Drops the view references so the fragment does not keep the destroyed hierarchy.
        btnTtSelector = null;
        text1 = null;
        text2 = null;
        super.onDestroyView();
    }

    @Override
    public void onTaskCompleted(String taskTag, TaskInterfaces.ITaskResult taskResult, Bundle bundle)
    {
        if(taskTag.equals(TASK_GET_TT_INFOS))
        {
            CmnGroupFunc.GetTtInfosResult res = (CmnGroupFunc.GetTtInfosResult)taskResult;
            if(res.isValidResult())
            {
                // A valid result is written into CommonDb; an invalid one shows the task's error
                // as a toast and leaves CommonDb untouched.
                commonDb.setTtInfos(res.ttInfos, res.currLocWithinTts, true);
            }
            else TaskErrors.TaskError.showToast(gct, taskResult.getError());
        }
    }

    /**
     * Change-driven refreshes pass showHint true, so only these receivers can trigger the
     * selection hint toast.
     */
    private final CommonDb.OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new CommonDb.OnSelectedGroupChangedReceiver()
    {
        @Override
        public void onSelectedGroupChanged(CmnClasses.IGroupId mergedGroupId)
        {
            refreshLabel(true);
        }
    };

    private final CommonDb.OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new CommonDb.OnAvailTtInfosChangedReceiver()
    {
        @Override
        public void onAvailTtInfosChanged()
        {
            refreshLabel(true);
        }
    };

    /**
     * Before the fragment is ready, the call is queued as a pending task that calls setTitle
     * again, and that call rechecks readiness before touching text1.
     */
    public void setTitle(final CharSequence title)
    {
        if(!isReadyToCommitFragments())
        {
            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    setTitle(title);
                }
            });
        }
        else {
            text1.setText(title);
            refreshLabel(false);
        }
    }

    private void executeGetTtInfos()
    {
        // A task already running under this tag makes the call a no-op, so repeated resumes do not
        // start parallel loads.
        if(taskHandler.containsTask(TASK_GET_TT_INFOS)) return;
        CmnGroupFunc.GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(getActivity()), true);
        taskHandler.executeTask(TASK_GET_TT_INFOS, param, null, false);
    }

    private void refreshLabel(boolean showHint)
    {
        // When not ready, nothing is updated and the label keeps its previous text.
        if(!isReadyToCommitFragments()) return;

        final TtClasses.AvailTtInfos availTtInfos = commonDb.getAvailTtInfos();
        CharSequence label;
        // There are three outcomes: null infos show the loading text, an empty list shows the
        // no-timetables text, and otherwise the selected group's title is shown.
        if(availTtInfos == null) label = getString(R.string.loading);
        else if(availTtInfos.getTtInfos().size() == 0) label = getString(R.string.tt_selector_no_tts);
        else {
            final CmnClasses.IGroupId ttGroupId = gct.getCommonDb().getSelectedGroupId();
            label = ttGroupId.getTitle(gct, availTtInfos.getTtInfos(), false);
            // The hint appears only when no group is selected, the refresh came from a change, and
            // the main menu has already been shown; it is posted 300 ms later on the button view.
            if(ttGroupId.isEmpty() && showHint && gct.getUsageDb().getAppDidShowMainMenu()) {
                btnTtSelector.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // aktivita mohla byt mezitim znicena
                        if(getActivity() != null) ToastUtils.showToastFirstSelectTts(getActivity());
                    }
                }, 300);
            }
        }
        this.text2.setText(label);
    }
}
