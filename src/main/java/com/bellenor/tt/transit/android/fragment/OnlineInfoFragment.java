/*
 * Fragment that shows a web page, whose link comes from the common database, inside a WebView with
 * zoom controls and JavaScript enabled. A progress bar follows page loading, load errors appear as
 * short toasts, a menu item reloads the page, and back first walks the web history. A loading
 * toast is shown immediately or after a short delay depending on whether the task handler pauses
 * new tasks.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class OnlineInfoFragment extends BaseFragment {
    public static final String FRAGMENT_TAG = "com.bellenor.tt.transit.android.fragment.OnlineInfoFragment";
    public static final String GA_SCREEN_NAME = "OnlineInfo";

    private GlobalContext gct;
    private TaskHandler taskHandler;

    private ProgressBar progressBar;
    private WebView webview;


    public OnlineInfoFragment() {
    }

    public static OnlineInfoFragment newInstance() {
        return new OnlineInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are kept in fields because onActivityCreated configures them later.
        View rootLayout = inflater.inflate(R.layout.online_info_fragment, container, false);

        progressBar = (ProgressBar) rootLayout.findViewById(R.id.progress_bar);

        webview = (WebView) rootLayout.findViewById(R.id.web_view);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both helpers are fetched here, after the view exists, and used by the callbacks below.
        gct = GlobalContext.get(getActivity());
        taskHandler = BaseViewModel.loadFor(this).getTaskHandler();


        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error description from the WebView is shown as-is in a short toast.
                Toast.makeText(gct.getAndroidContext(), description, Toast.LENGTH_SHORT).show();
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100 percent and otherwise shown with the current progress
                // value.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });


        // The page is loaded each time onActivityCreated runs.
        webview.loadUrl(gct.getCommonDb().getOnlineInfoLink());

        final Toast toast = Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT);
        // While new tasks are paused, the toast is delayed by 400 ms through the WebView's message
        // queue.
        if (!taskHandler.isPauseNewTasks()) {
            toast.show();
        } else {
            // new tasks are paused - show the toast a bit later
            webview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.show();
                }
            }, 400);
        }

        // Without this, the refresh menu would not be created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is reported on every resume.
        gct.getAnalytics().sendScreenNameIfAny(GA_SCREEN_NAME);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.online_info_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is consumed even when the WebView is absent.
        if (item.getItemId() ==  R.id.refresh) {
            if (webview != null) {
                webview.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onBackPressed() {
        // Back steps through web history first; only with no history left does the base class
        // handle it.
        if ((webview != null) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onBackPressed();
    }
}
