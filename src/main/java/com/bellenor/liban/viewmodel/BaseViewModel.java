package com.bellenor.liban.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskHandler;

/**
 * What an activity or a fragment keeps across its recreation: its running tasks and location
 * tasks, whose results go to the current instance of the owner. loadFor binds the model to the
 * given instance, so call it from each onCreate.
 */
public class BaseViewModel extends ViewModel {
	private final TaskHandler taskHandler = new TaskHandler();
	private final LocationHandler locationHandler = new LocationHandler();
	private SimpleDialogs simpleDialogs;

	public static <T extends ViewModelStoreOwner & LifecycleOwner & SimpleDialogs.ISimpleDialogsOwner> BaseViewModel loadFor(T owner) {
		BaseViewModel ret = new ViewModelProvider(owner).get(BaseViewModel.class);
		ret.taskHandler.setOwner(owner);
		ret.locationHandler.setOwner(owner);
		ret.simpleDialogs = new SimpleDialogs(owner);
		return ret;
	}

	public TaskHandler getTaskHandler() {
		return taskHandler;
	}

	public LocationHandler getLocationHandler() {
		return locationHandler;
	}

	public SimpleDialogs getSimpleDialogs() {
		return simpleDialogs;
	}

	@Override
	protected void onCleared() {
		taskHandler.cancelAllTasks();
	}
}
