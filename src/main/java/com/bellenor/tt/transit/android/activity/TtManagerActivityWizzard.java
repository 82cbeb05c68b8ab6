/*
 * First-run variant of the timetable manager screen: it adds a finish button, keeps the navigation
 * drawer locked shut, and offers to download again the timetables recorded as downloaded once the
 * catalogue arrives. The finish button ends the wizard only when some timetables are available and
 * no download is unfinished. Finishing marks the first run done, adapts the selected group id to
 * the available timetables and returns RESULT_OK to the caller. The restore prompt goes through
 * PromptDialog and is answered in onPromptDialogDone, which queues the downloads and records that
 * the question was asked so onTtCatalogueChange stops offering it.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CgtContext;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgKey;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsBaseNode;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTtCatalogue;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTtNode;
import com.google.common.collect.ImmutableList;

public class TtManagerActivityWizzard extends TtManagerActivity implements PromptDialog.OnPromptDialogDone {

    private static final String DIALOG_ID_COMPATIBILITY_MODE = "DIALOG_ID_COMPATIBILITY_MODE";
	private static final String DIALOG_ID_RESTORE_TTS = "DIALOG_ID_RESTORE_TTS";
    private CgtContext cgtContext;

    public static Intent createIntent(Context ctx, int start) {
        Intent i = new Intent(ctx, TtManagerActivityWizzard.class);
        return setupIntent(i, start);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any overridden method the parent calls during its own
        // setup already finds it set.
        cgtContext = CgtContext.get(this);
        super.onCreate(savedInstanceState);

        ViewGroup root = (ViewGroup) findViewById(R.id.root_layout);
        // Inflated with attachToRoot false so it gets layout params for root, then added
        // explicitly on the next line.
        View btnFinish = getLayoutInflater().inflate(R.layout.tt_manager_wizard_btn_finish, root, false);
        root.addView(btnFinish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                final AvailTtInfos availTtInfos = cgtContext.getCommonDb().getAvailTtInfos();
                // A null info object and an empty list both count as having nothing to finish
                // with.
                if(availTtInfos == null || availTtInfos.getTtInfosList().size() == 0) {
                    getSimpleDialogs().showMsgNoTitle(getString(R.string.tt_manager_download_some_tts_first));
                }
                else {
                    // Finishing is also refused while any download is unfinished; the user has to
                    // wait and press again.
                    if(cgtContext.getDownloadCgManager().getDownloadCgState().hasAnyUnfinishedDownloads()) {
                        getSimpleDialogs().showMsgNoTitle(getString(R.string.tt_manager_wizzard_wait_for_downloads));
                    }
                    else {
                        finishFirstRun();
                    }
                }
            }
        });
        
		// Locked closed so the drawer cannot be opened while the wizard runs.
		getNavDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onOverridePendingTransitionBack() {
        super.onOverridePendingTransitionBack();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected boolean canShowMenuItemOpenNewTab() {
        return false;
    }

    @Override
    protected void onTtCatalogueChange(CgwsTtCatalogue ttCatalogue) {
        super.onTtCatalogueChange(ttCatalogue);
        
        // The prompt appears on each catalogue change until it has been answered once, and only if
        // something had been downloaded before.
        if(cgtContext.getCommonDb().getDownloadedTtsSortedIdents().size() > 0
        		&& !cgtContext.getLocalDb().getWasAskedToRestoreTts())
        {
        	StringBuilder sb = new StringBuilder(getString(R.string.tt_manager_wizzard_prompt_restore_tts));
        	sb.append("\n");
        	
        	// list names of downloaded timetables in the prompt
	        for(String downIdent : cgtContext.getCommonDb().getDownloadedTtsSortedIdents())
	        {
	    		CgwsBaseNode node = ttCatalogue.getNode(downIdent);
	    		// Idents that are missing from the catalogue or are not timetable nodes are left
	    		// out of the listed names.
	    		if(node instanceof CgwsTtNode)
	    		{
	    			CgwsTtNode ttNode = (CgwsTtNode)node;
	    	        sb.append('\n');
	    	        sb.append(ttNode.getName());
	    		}
	        }
    		
    		// The dialog id routes the user's answer to the restore branch of onPromptDialogDone.
    		PromptDialog.show(getSupportFragmentManager(), null, DIALOG_ID_RESTORE_TTS, DIALOG_ID_RESTORE_TTS, null, sb.toString(), true, true, true, null);        		
        }
    }

    @Override
    public void onPromptDialogDone(String dialogId, boolean cancelled, Bundle args) {
        // Confirming this dialog finishes the first run; cancelling leaves the wizard open.
        if(dialogId.equals(DIALOG_ID_COMPATIBILITY_MODE)) {
            if (!cancelled) {
                finishFirstRun();
            }
        }
        else if(dialogId.equals(DIALOG_ID_RESTORE_TTS)) {
        	if(!cancelled)
        	{
	        	ImmutableList<String> downloadedTtIdents = cgtContext.getCommonDb().getDownloadedTtsSortedIdents();
	        	// The catalogue is loaded from the database again because the callback does not
	        	// carry it; nothing is queued if it is null.
	        	CgwsTtCatalogue ttCatalogue = cgtContext.loadTtCatalogueDb().getTtCatalogue();
	        	
	        	if(!downloadedTtIdents.isEmpty() && ttCatalogue != null)
	        	{
	                final ImmutableList.Builder<DownloadCgInfo> downloadCgInfoBuilder = ImmutableList.builder();

		        	for(String downIdent : downloadedTtIdents)
			        {
			    		CgwsBaseNode node = ttCatalogue.getNode(downIdent);
			    		if(node instanceof CgwsTtNode)
			    		{
			    			CgwsTtNode ttNode = (CgwsTtNode)node;
                            final DownloadCgKey downloadCgKey = new DownloadCgKey(downIdent);
                            // Each download is keyed by the ident, named by the node and sized by
                            // the timetable node's file size.
                            downloadCgInfoBuilder.add(new DownloadCgInfo(downloadCgKey, node.getName(), ttNode.getFileSize()));
			    		}
			        }

                    cgtContext.getDownloadCgManager().addDownloads(downloadCgInfoBuilder.build(), false);
	        	}
        	}
        	
        	// Set whether the prompt was accepted or cancelled, so it is not offered again.
        	cgtContext.getLocalDb().setWasAskedToRestoreTts(true);
        }
        else {
            // Any other dialog id is rejected with an exception.
            throw new RuntimeException("Not implemented exception");
        }
    }

    @Override
    public boolean canCheckLicenseExpirationAndShowProductsDialog() {
        return false;
    }

    @Override
    public boolean canCheckTtVersionsOnCreate() {
        return false;
    }

    private void finishFirstRun() {
        cgtContext.getLocalDb().setFirstRunFinished(true);

        // update the selected group id if the available timetables affect it
        final IGroupId selectedGroupId = cgtContext.getCommonDb().getSelectedGroupId();
        final AvailTtInfos availTtInfos = cgtContext.getCommonDb().getAvailTtInfos();
        // The group id is replaced only when timetable info exists and the current selection is
        // affected by the available idents.
        if(availTtInfos != null && selectedGroupId.affectedByAvailTtsChange(availTtInfos.getSortedTtIdents(), availTtInfos.getTtInfos())) {
            final IGroupId newGroupId = selectedGroupId.cloneForNewAvailTts(availTtInfos.getSortedTtIdents(), availTtInfos.getTtInfos());
            cgtContext.getCommonDb().setSelectedGroupId(newGroupId);
        }

        // WelcomeActivity treats RESULT_OK as the signal to close itself and open MainActivity.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

    }
}
