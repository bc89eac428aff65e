/*
 * Keeps the UI's view of stored content: which items are visible under the current label and
 * search pattern, which are selected, the grouped label lists, the sync flag and the overall size.
 * Public methods run on the calling thread (normally the UI thread) and queue Runnables for one
 * worker thread, which calls DataLayer and the _BG helpers. Those helpers build new lists and post
 * them through the Handler, where fields are swapped and listeners told. init must run first: it
 * creates the single instance and calls setup, which makes the Handler and queues the initial
 * load. A selection holds back visible-list refreshes until it is cleared, through the
 * updateAfterUnselect flag.
 */
package com.jalnetra.scatter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.jalnetra.scatter.util.RecursiveFileObserver;
import com.jalnetra.scatter.widget.WidgetProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class DataModel {
    /**
     * Row limit passed to listContentItemsMatching; hasOverflow reports true once the visible list
     * reaches it, meaning more matches may exist.
     */
    private static final int MAX_ITEMS = 5000;
    /**
     * Key in the default shared preferences for the last clipboard text inserted, so a repeat is
     * skipped even after a restart.
     */
    private static final String PREF_CLIP_TEXT = "LAST_CLIP_TEXT";

    /**
     * Single instance, created by init; isShutdown() treats a null instance as shut down.
     */
    public static DataModel instance;

    
    /**
     * Context from the most recent setup call; used for widget updates, resources, the content
     * resolver and preferences.
     */
    private Context context;
    
    /**
     * FIFO of background tasks, guarded by its own monitor; runInBackgorund adds and notifies, the
     * worker waits and polls.
     */
    private Queue<Runnable> queue = new LinkedList<Runnable>();

    /**
     * Registered observers. The _BG helpers notify them through posted runnables, while
     * selectionChanged and removeItem call them directly; with none registered, the visible-list
     * and label-selection refreshes do no work.
     */
    private List<OnVisibleDataItemsChangedListener> listeners = new ArrayList<OnVisibleDataItemsChangedListener>();
    // Changed on the UI thread and read by the worker, which locks it while iterating.
    private Set<DataItem> selectedItems = Collections.synchronizedSet(new HashSet<DataItem>());
    /**
     * Replaced as a whole by updateVisibleItems_BG and edited in place by removeItem and
     * afterAddingFile_BG; getVisibleItems hands out a copy.
     */
    private List<DataItem> visibleItems = new ArrayList<DataItem>();

    /**
     * Labels reported for the current selection by getSelectedLabelsFor; addLabelToSelectedItems
     * and removeLabelFromSelectedItems change it at once, before the worker recomputes it.
     */
    private Set<DataLabel> selectedLabels = new HashSet<DataLabel>();
    /**
     * One inner list per visible group name, with groups in the order they first appear among the
     * sorted labels.
     */
    private List<List<DataLabel>> labelHierachy = new ArrayList<List<DataLabel>>();
    /**
     * Filter label whose path selects the visible items; several actions reset it to FOLDER_INBOX.
     */
    private DataLabel currentLabel;

    /**
     * Null means no search filter.
     */
    private String currentSearchPattern;
    private NetInterface netInterface = new NetInterface();
    private ContentImporter contentImporter = new ContentImporter();
    /**
     * Last sync state read from DataLayer; listeners are told only when it changes.
     */
    private boolean isSyncingPendingFiles;
    private boolean isShutdown;
	/**
	 * Cached by updateOverallSize_BG on the worker and returned by getOverallSize without touching
	 * DataLayer.
	 */
	private long overallSize;
	/**
	 * Made in setup, so it posts to the thread that called init.
	 */
	private Handler handler;
    private RecursiveFileObserver fileobserver;
    
    private DataLayer dataLayer = new DataLayer();
	/**
	 * Set when a visible-list refresh was skipped because items were selected, or after labels
	 * changed on selected items; the next refresh with an empty selection clears it.
	 */
	private boolean updateAfterUnselect;
	/**
	 * Last clipboard text inserted, loaded from preferences in setup and updated by
	 * shouldInsertClipText.
	 */
	private String lastClipText;
    
    /**
     * Preferences are set up before the instance exists, because the constructor queues a task
     * that reconfigures the data layer and watches AppPreferences.dataDir(). Later calls reuse the
     * same instance and only rerun setup with the new context.
     */
    public static void init(Context context) {
        AppPreferences.init(context);
        if (DataModel.instance == null) {
            DataModel.instance = new DataModel();
        }
        DataModel.instance.setup(context);
    }

    /**
     * The reconfigure task is queued before the worker starts; it waits in the queue and becomes
     * the first task run. The worker loops for the life of the process, and nothing in this class
     * stops it.
     */
    private DataModel() {
    	reconfigureDatalayer();
    	new Thread(new Runnable() {
			
			public void run() {
				// This worker thread is the only consumer of the queue, so background tasks run
				// one at a time in the order they were queued. A task that throws is logged, and
				// the tasks queued after it still run.
				while (true) {
					Runnable runnable = null;
					synchronized (queue) {
						// Emptiness is checked again after each wake-up, so a spurious wake-up or
						// an interrupt just waits again.
						while (queue.isEmpty()) {
							try {
								queue.wait();
							} catch (InterruptedException e) {
								// loop around
							}
						}
						// The task is taken under the lock but run outside it, so callers can keep
						// queuing while a long task runs.
						runnable = queue.poll();
					}
					if (runnable != null) {
						try {
							runnable.run();
						} catch (RuntimeException e) {
							AppLog.e(e);
						}
					}
					}
			}
		}).start();
    }

    private void setup(Context context) {
        this.context = context;

        // new Handler() binds to the Looper of the calling thread, so init has to be called from a
        // thread with a Looper for the posted UI updates to run there.
        handler = new Handler();

        // Clears the flag a previous shutdown set, so a reinitialised model reports itself live
        // again.
        isShutdown = false;

        WidgetProvider.updateAll(context);

		// Restores the dedupe state for clipboard text, so the text last inserted before a restart
		// is not added a second time.
		lastClipText = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CLIP_TEXT, null);
		
        // Queued before the load task; since the worker runs tasks in order, the welcome items
        // exist before the first lists are built.
        addWelcomeMessage(context);
        
        getNetInterface().init(context);
        getContentImporter().init(context);

        // Emptied here; the load task refills it through updateVisibleItems_BG.
        visibleItems = new ArrayList<DataItem>();
        // A later init, such as the service's right after MainActivity's, keeps the chosen label.
        if (currentLabel == null) {
            currentLabel = DataLabel.FOLDER_INBOX;
        }
        labelHierachy = new ArrayList<List<DataLabel>>();
        
        // Checks for outside changes and makes sure the device label exists before building the
        // label groups, size and visible list, so all three reflect them.
        Runnable load = new Runnable() {
			
			public void run() {
		    	dataLayer.checkIfExternallyModified();
		    	dataLayer.createLabel(DataLabel.getDeviceLabel());

		    	updateLabelHierachy_BG();
		    	updateOverallSize_BG();
		    	updateVisibleItems_BG();
			}
		};
        
        // With an Activity a modal progress dialog covers the load; other contexts load without
        // any UI.
        if (context instanceof Activity) {
        	runInBackgorund((Activity) context, R.string.loading, load);
        } else {
        	runInBackgorund(load);
        }
    }

    /**
     * Runs on the worker; adds the welcome text file and welcome URL only when DataLayer reports
     * an overall size of zero.
     */
    private void addWelcomeMessage(final Context context) {
    	runInBackgorund(new Runnable() {
			public void run() {
		        // add welcome text file and welcome URL if there is no content yet
		        if (dataLayer.getOverallSize() == 0) {
		            try {
		            	// Each new item goes through afterAddingFile_BG, which may shrink storage,
		            	// updates the size and inserts the item into the visible list.
		            	DataItem item = dataLayer.addTextFile(context.getResources().getString(R.string.welcome), DataItem.WELCOME_TO_SCATTER_TXT, null);
		            	afterAddingFile_BG(item);

		            	item = dataLayer.addTextContent(context.getResources().getString(R.string.welcome_url), null);
		            	afterAddingFile_BG(item);
		            } catch (IOException e) {
		                AppLog.e(e);
		            }
		        }				
			}
		});
	}
    
    /**
     * Posts to the Handler made in setup; used by every _BG helper to hand results to the UI side.
     */
    private void runInUIThread(Runnable runnable) {
    	handler.post(runnable);
	}

	/**
	 * The dialog is shown straight away on the calling thread, indeterminate and not cancelable.
	 * Dismissal is posted from a finally block, so it closes even if bg throws; the exception
	 * still reaches the worker's catch.
	 */
	private void runInBackgorund(final Activity activity, final int messageId, final Runnable bg) {
        final ProgressDialog pd = ProgressDialog.show(activity, null, activity.getResources().getString(messageId), true, false);
        // Keeps the screen on while the dialog is up, so long imports or deletes are not cut short
        // by the display sleeping.
        pd.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        runInBackgorund(new Runnable() {

			public void run() {
				try {
					bg.run();
				} finally {
					runInUIThread(new Runnable() {
						public void run() {
							pd.dismiss();
						}
					});
				}
			}
        });
	}
	
    /**
     * Appends under the queue lock and wakes the worker; tasks run strictly in the order they were
     * added.
     */
    private void runInBackgorund(Runnable runnable) {
		synchronized (queue) {
			queue.add(runnable);
			queue.notifyAll();
		}
	}

	public static boolean isShutdown() {
    	// True before init has run, as well as after shutdown.
    	return instance == null || instance.isShutdown ;
    }

    /**
     * Sets the flag first, then updates widgets and stops the network, importer and file observer.
     * The task queue and worker are left as they are, and a later init clears the flag.
     */
    public void shutdown() {
        isShutdown = true;
        
        WidgetProvider.updateAll(context);
        
        netInterface.shutdown();
        contentImporter.shutdown();
        
        if (fileobserver != null) {
        	fileobserver.stopWatching();
        	fileobserver = null;
        }
    }

    public ContentImporter getContentImporter() {
        return contentImporter;
    }

    public NetInterface getNetInterface() {
        return netInterface;
    }

    public String createIncomingCacheDir() {
        return dataLayer.createIncomingCacheDir();
	}

    /**
     * True when the last listing hit MAX_ITEMS, e.g. 5000 returned rows, so the list may be cut
     * short.
     */
    public boolean hasOverflow() {
        return visibleItems.size() >= MAX_ITEMS;
    }

    /**
     * Resets the filter to the inbox and queues the reloads after the reconfigure task, so they
     * read from the newly configured data layer.
     */
    public void reconfigureDataDir() {
    	reconfigureDatalayer();
    	
        getNetInterface().reconfigureIncomingCacheDir();
        currentLabel = DataLabel.FOLDER_INBOX;
        reloadVisibleItems();
        reloadLabelHierachy();
    }

	/**
	 * On the worker: reconfigures DataLayer, refreshes the sync flag and points the file observer
	 * at the current data directory.
	 */
	public void reconfigureDatalayer() {
		runInBackgorund(new Runnable() {
			
			
			public void run() {
				dataLayer.reconfigure();
				updateSyncState_BG();
				
				setupFileObserver();
			}

			
		});
	}

	/**
	 * Any old observer is stopped before being replaced, so only one directory tree is watched.
	 */
	private void setupFileObserver() {
	    if (fileobserver != null) {
	    	fileobserver.stopWatching();
	    }

		fileobserver =  new RecursiveFileObserver(AppPreferences.dataDir(), RecursiveFileObserver.CHANGES_ONLY) {

	        public void onEvent(int event, String pathName) {
	            // Only modify, delete and create events count; each queues a
	            // checkIfExternallyModified task rather than working on the observer's own thread.
	            if ((event & FileObserver.MODIFY) != 0 || (event & FileObserver.DELETE) != 0 || (event & FileObserver.CREATE) != 0) {
	                // Names starting with a dot are ignored.
	                if (!new File(pathName).getName().startsWith(".")) {
	                    AppLog.d("Modified? " + pathName);
	                    checkIfExternallyModified(pathName);
	                }
	            }
	        }
	    };
	    fileobserver.startWatching();
	}

    public boolean isSyncingPendingFiles() {
        return isSyncingPendingFiles;
    }

    /**
     * DataLayer.continueSync returns changed file ids or a "METADATA" marker. The marker stops the
     * scan and reloads labels and items: ["a","METADATA","b"] reloads both. Without it, the
     * visible list reloads only when a visible item's id is listed: ["a","b"] with "b" visible
     * reloads, and an empty array only refreshes the sync flag.
     */
    public void continueSync() {
    	runInBackgorund(new Runnable() {
			public void run() {
		    	String[] updateContent = dataLayer.continueSync();
		    	
		    	if (updateContent.length > 0) {
					updateOverallSize_BG();
		    		boolean metadataUpdated = false;
		    		Set<String> updatedFiles = new HashSet<String>();
		    		for (int i = 0; i < updateContent.length; i++) {
		    			if (updateContent[i].equals("METADATA")) {
		    				metadataUpdated = true;
		    				break;
		    			}
		    			updatedFiles.add(updateContent[i]);	
		    		}
		    		
		    		boolean visibleFilesUpdated = false;
		    		if (metadataUpdated) {
		    			updateLabelHierachy_BG();
		    			updateVisibleItems_BG();
		    		} else {
		    			for (DataItem item : visibleItems) {
		    				if (updatedFiles.contains(item.getFileId())) {
		    					visibleFilesUpdated = true;
		    					break;
		    				}
		    			}
		    			
		    			if (visibleFilesUpdated) {
		    				updateVisibleItems_BG();
		    			}
		    		}
		    	}
		    	
		        updateSyncState_BG();

			}

		});
	}
    
    /**
     * Queued per file event; size and visible list are refreshed only when DataLayer reports the
     * path as changed.
     */
    public void checkIfExternallyModified(final String path) {
    	runInBackgorund(new Runnable() {
			public void run() {
				if (dataLayer.checkIfExternallyModified(path)) {
					updateOverallSize_BG();
			        updateVisibleItems_BG();
				}
			}

			
		});
	}

    /**
     * Refreshes size and list only when unshrink reports a change, but updates the sync flag every
     * time.
     */
    public void unshrink()  {
    	runInBackgorund(new Runnable() {
			public void run() {
				if (dataLayer.unshrink()) {
					updateOverallSize_BG();
			        updateVisibleItems_BG();
				}
				updateSyncState_BG();
			}
		});
	}

    /**
     * Size and list are refreshed only when shrink reports a change.
     */
    public void shrink()  {
    	runInBackgorund(new Runnable() {
			public void run() {
				if (dataLayer.shrink()) {
					updateOverallSize_BG();
			        updateVisibleItems_BG();
				}
			}

			
		});
    }

    /**
     * Reads labels on the worker and hands them to the callback through the Handler, so
     * actionWithLabels runs on the UI thread.
     */
    public void getLabels(final DataItem item, final DataLabelsRunnable actionWithLabels) {
    	runInBackgorund(new Runnable() {
			public void run() {
		    	final List<DataLabel> labels = dataLayer.getLabels(item.getFileId());
		    	handler.post(new Runnable() {
					public void run() {
				    	actionWithLabels.run(labels);
					}
				});
			}
		});
    }
    
    /**
     * The selection is copied before it is cleared; clearing first also keeps
     * updateVisibleItems_BG from deferring its refresh.
     */
    public void unloadSelectedItems() {
    	final Set<DataItem> items =  new HashSet<DataItem>(selectedItems);
        unselectAllItems();
        runInBackgorund(new Runnable() {
			
			public void run() {
		    	dataLayer.unloadFiles(getFileIds(items));
		    	updateVisibleItems_BG();
		    	updateSyncState_BG();
				updateOverallSize_BG();
			}
		});
    }

    /**
     * Same copy-then-clear order as unloadSelectedItems, so the load task works on the items that
     * were selected.
     */
    public void loadSelectedItems() {
        final Set<DataItem> items = new HashSet<DataItem>(selectedItems);
        unselectAllItems();
        loadItems(items);
    }

	private void loadItems(final Set<DataItem> items) {
		runInBackgorund(new Runnable() {
			public void run() {
		    	dataLayer.loadFiles(getFileIds(items));
		    	updateVisibleItems_BG();
		    	updateSyncState_BG();
				updateOverallSize_BG();
			}
		});
	}

	/**
	 * Loads a single item through the same path without touching the selection.
	 */
	public void forceDownload(DataItem item) {
		loadItems(Collections.singleton(item));
	}

	/**
	 * Refreshes the sync flag and size afterwards, but not the visible list.
	 */
	public void forceSync() {
		 runInBackgorund(new Runnable() {
				public void run() {
			    	dataLayer.forceSync();
					updateSyncState_BG();
					updateOverallSize_BG();
				}
			});
	}
	
    /**
     * Shows a progress dialog; the list and size are refreshed only when emptyTrash reports a
     * change.
     */
    public void emptyTrash(Activity activity) {
    	runInBackgorund(activity, R.string.emptytrash, new Runnable() {
			public void run() {
		        if (dataLayer.emptyTrash()) {
			        updateOverallSize_BG();
			        updateVisibleItems_BG();
		        }
			}
		});
	}

    /**
     * Size first, then the visible list, both on the worker.
     */
    public void reloadVisibleItems() {
    	runInBackgorund(new Runnable() {
			public void run() {
		        updateOverallSize_BG();
		        updateVisibleItems_BG();
			}
		});
	}


    public void reloadLabelHierachy() {
		runInBackgorund(new Runnable() {
			public void run() {
				updateLabelHierachy_BG();
				}
			});
	}

    /**
     * When the current filter isChildOf the moved label it is switched to the inbox on the calling
     * thread before the move is queued, so the refresh after the move lists the inbox.
     */
    public void moveLabel(Activity activity, final DataLabel label, final DataLabel destLabel) {
        if (currentLabel.isChildOf(label)) {
            currentLabel = DataLabel.FOLDER_INBOX;
        }
        
        runInBackgorund(activity, R.string.renaming, new Runnable() {
			public void run() {
		        dataLayer.moveLabel(label, destLabel);
		        updateLabelHierachy_BG();
		        updateVisibleItems_BG();				
			}
		});
    }

	/**
	 * Same filter reset as moveLabel, so the view does not stay on a label that is being deleted.
	 */
	public void deleteLabel(Activity activity, final DataLabel label) {
        if (currentLabel.isChildOf(label)) {
            currentLabel = DataLabel.FOLDER_INBOX;
        }
        
        runInBackgorund(activity, R.string.deleting, new Runnable() {
			public void run() {
		        dataLayer.deleteLabel(label);
		        updateLabelHierachy_BG();
		        updateVisibleItems_BG();				
			}
		});
	}

    public void createLabel(final DataLabel label) {
    	runInBackgorund(new Runnable() {
			public void run() {
		        dataLayer.createLabel(label);
		        updateLabelHierachy_BG();
			}
		});
	}

	/**
	 * selectedLabels changes at once so doSelectedItemsBelongToLabel answers straight away; the
	 * items are copied because callers may clear the selection right after.
	 */
	public void removeLabelFromSelectedItems(final DataLabel label) {
		selectedLabels.remove(label);
        final Set<DataItem> items = new HashSet<DataItem>(getSelectedItems());
		
        runInBackgorund(new Runnable() {
			public void run() {
				// Forces a visible-list reload once the selection is next cleared, since removing
				// the label can change which items match.
				updateAfterUnselect = true;
				
	    		final String[] fileIds = getFileIds(items);
				dataLayer.removeLabel(fileIds, label);
				// Recomputes selected labels from whatever is selected when this task runs.
				updateLabelSelectionsState_BG();
			}
		});
	}

	/**
	 * Mirror of removeLabelFromSelectedItems: cached labels updated at once, items copied, and a
	 * reload deferred until the selection clears.
	 */
	public void addLabelToSelectedItems(final DataLabel label) {
		selectedLabels.add(label);
        final Set<DataItem> items = new HashSet<DataItem>(getSelectedItems());

        runInBackgorund(new Runnable() {
			public void run() {
				updateAfterUnselect = true;
				
				final String[] fileIds = getFileIds(items);

				dataLayer.addLabel(fileIds, label);
				updateLabelSelectionsState_BG();
			}
		});
	}

	/**
	 * Answers from the cached selectedLabels without asking DataLayer.
	 */
	public boolean doSelectedItemsBelongToLabel(DataLabel label) {
		return selectedLabels.contains(label);
	}

	public String getCurrentSearchPattern() {
		return currentSearchPattern;
	}
	
    public DataLabel getCurrentFilterLabel() {
        return currentLabel;
    }
    
    /**
     * Passes the current filter, a copy of the visible items and the file id to
     * ImageViewerActivity.show.
     */
    public void showImageViewer(Context context, String fileId) {
    	ImageViewerActivity.show(context, getCurrentFilterLabel(), getVisibleItems(), fileId);
    }

    public void clearSearch() {
    	currentSearchPattern = null;
    	reloadVisibleItems();
    }
    
    /**
     * A pattern equal to the current one returns early; any other value, null included, replaces
     * it and reloads.
     */
    public void search(String pattern) {
    	if (currentSearchPattern != null && currentSearchPattern.equals(pattern)) {
    		return;
    	}
    	currentSearchPattern = pattern;
    	reloadVisibleItems();
    }

    /**
     * The selection is cleared before switching, since selected items may not be in the new list
     * and a selection would defer the reload.
     */
    public void filterByLabel(final DataLabel label) {
        if (!currentLabel.equals(label)) {
            unselectAllItems();
            currentLabel = label;
        	reloadVisibleItems();
        }
    }


    /**
     * Returns the live list; updateLabelHierachy_BG replaces it rather than editing it.
     */
    public List<List<DataLabel>> getLabelHierachy() {
        return labelHierachy;
    }

    public Intent getShareIntentForSelectedItems(Activity context) {
    	return ExportActions.getShareIntent(context, getSelectedItems());
    }

    public void shareSelectedItems(Activity context) {
    	ExportActions.shareItems(context, getSelectedItems());
    }

    /**
     * Acts only when exactly one item is selected, then clears the selection.
     */
    public void copySelectedItem() {
        DataItem item = getSelectedItem();
        if (item != null) {
        	ExportActions.copyItemToClipboard(context, item);
        	unselectAllItems();
        }
    }

    /**
     * Notifies listeners even if every visible item was already selected.
     */
    public void selectAllItems() {
        selectedItems.addAll(visibleItems);
        selectionChanged();
    }

    /**
     * Listeners are told only when there was something to clear.
     */
    public void unselectAllItems() {
        if (!selectedItems.isEmpty()) {
            selectedItems.clear();
            selectionChanged();
        }
    }

    /**
     * Listeners are told only when the set actually changed, e.g. selecting an already selected
     * item does nothing.
     */
    public void setSelected(DataItem item, boolean value) {
        boolean modifed;

        if (value) {
            modifed = selectedItems.add(item);
        } else {
            modifed = selectedItems.remove(item);
        }

        if (modifed) {
            selectionChanged();
        }
    }

    /**
     * Listeners run at once on the calling thread. When the selection is now empty, a refresh held
     * back by updateAfterUnselect is queued; the label-selection recompute is queued every time,
     * after it.
     */
    private void selectionChanged() {
        for (OnVisibleDataItemsChangedListener l : listeners) {
            l.onSelectionChanged();
        }
    	if (selectedItems.isEmpty()) {
			runInBackgorund(new Runnable() {
				public void run() {
			        if (updateAfterUnselect) {
			        	updateVisibleItems_BG();
	        		}					
				}
			});
    	}
        runInBackgorund(new Runnable() {
			public void run() {
				updateLabelSelectionsState_BG();				
			}
		});
    }


    public boolean isSelected(DataItem item) {
        return selectedItems.contains(item);
    }

    public DataItem getSelectedItem() {
        // Null for an empty selection or for more than one item.
        return selectedItems.size() != 1 ? null : (DataItem) selectedItems.toArray()[0];
    }

    /**
     * Only acts when label is the current filter and the file is visible; the selection is
     * replaced by that one item so removeSelectedItemsFromCurrentLabel can handle it.
     */
    public void removeItemFromLabel(DataLabel label, String fileId) {
        if (label.equals(currentLabel)) {
            DataItem item = null;
            for (DataItem it : visibleItems) {
                if (it.getFileId().equals(fileId)) {
                    item = it;
                    break;
                }
            }
            if (item != null) {
                unselectAllItems();
                setSelected(item, true);
                removeSelectedItemsFromCurrentLabel();
            }
        }
    }

    /**
     * For a non-folder label the items leave the view and lose the label. For a folder they are
     * moved to the trash by adding FOLDER_TRASH, and they stay visible when the trash itself is
     * being viewed.
     */
    public void removeSelectedItemsFromCurrentLabel() {
        if (!currentLabel.getGroup().equals(DataLabel.GROUP_FOLDER)) {
            for (DataItem item : getSelectedItems()) {
                removeItem(item);
            }

            // removeLabelFromSelectedItems copies the selection before unselectAllItems clears it.
            removeLabelFromSelectedItems(currentLabel);
            unselectAllItems();
            return;
        }
        if (currentLabel != DataLabel.FOLDER_TRASH) {
            for (DataItem item : getSelectedItems()) {
                removeItem(item);
            }
        }

        addLabelToSelectedItems(DataLabel.FOLDER_TRASH);

        unselectAllItems();
    }

    /**
     * Items leave the view unless the archive is what is being viewed, then get the FOLDER_ARCHIVE
     * label.
     */
    public void archiveSelectedItems() {
        if (currentLabel != DataLabel.FOLDER_ARCHIVE) {
            for (DataItem item : getSelectedItems()) {
                removeItem(item);
            }
        }
        addLabelToSelectedItems(DataLabel.FOLDER_ARCHIVE);
        unselectAllItems();
    }

    /**
     * Returns the live synchronized set, not a copy.
     */
    public Set<DataItem> getSelectedItems() {
        return selectedItems;
    }

    public boolean isItemSelected() {
        return !selectedItems.isEmpty();
    }

    public void addChangeListener(OnVisibleDataItemsChangedListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(OnVisibleDataItemsChangedListener l) {
        listeners.remove(l);
    }

    /**
     * Removes by position and passes that position to listeners; an item that is not visible is
     * ignored.
     */
    private void removeItem(DataItem item) {
        int i = visibleItems.indexOf(item);
        if (i >= 0) {
            visibleItems.remove(i);
            for (OnVisibleDataItemsChangedListener l : listeners) {
                l.onVisibleItemWasRemovedAt(item, i);
            }
        }
    }

    /**
     * A copy, so callers can keep it while the model replaces or edits its own list.
     */
    public List<DataItem> getVisibleItems() {
        return new ArrayList<DataItem>(visibleItems);
    }
    
    /**
     * Returns null for an index outside the list.
     */
    public DataItem getVisibleItemAt(int location) {
        return (location < visibleItems.size() && location >= 0) ? visibleItems.get(location) : null;
    }

    public int getVisibleItemPos(DataItem item) {
        return visibleItems.indexOf(item);
    }
    
    public long getOverallSize()  {
    	return overallSize;
    }

    /**
     * Keeps the item's extension: with extension "jpg", "beach" becomes "beach.jpg". An empty name
     * passes "" to DataLayer.rename.
     */
    public void renameSelectedItem(String newSimpleName) {
        final DataItem item = getSelectedItem();
        if (item != null) {
            final String extension = item.getExtension();
            final String newName = (newSimpleName.length() == 0) ? "" : newSimpleName + "." + extension;
            unselectAllItems();
            
            runInBackgorund(new Runnable() {
        		public void run() {
                    dataLayer.rename(item.getFileId(), newName, extension);
                    updateVisibleItems_BG();
         		}
        	});
        }
    }

    /**
     * File ids are taken before the selection is cleared.
     */
    public void redateSelectedItems(final long time) {
    	final String[] fileIds = getFileIds(getSelectedItems());
    	unselectAllItems();
    	
        runInBackgorund(new Runnable() {
    		public void run() {
                dataLayer.redate(fileIds, time);
                updateVisibleItems_BG();
     		}
    	});
    }


   
    /**
     * The filter is set to the inbox first. For ACTION_SEND the stream, text extra and data URI
     * are each imported separately, and a failure is logged without stopping the others.
     * ACTION_SEND_MULTIPLE looks up each URI's type through the content resolver.
     */
    public void addFilesFromIntent(Activity activity, final Intent intent) {
        currentLabel = DataLabel.FOLDER_INBOX;
        runInBackgorund(activity, R.string.importing_files, new Runnable() {
    		public void run() {
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Object o = extras.get(Intent.EXTRA_STREAM);
                        if (o instanceof Uri) {
                            try {
                                dataLayer.addUriContent(context, (Uri) o, intent.getType(), DataLabel.SOURCE_USER);
                            } catch (IOException e) {
                                AppLog.e(e);
                            }
                        }

                        final String text = extras.getString(Intent.EXTRA_TEXT);
                        if (text != null) {
                            try {
                                dataLayer.addTextContent(text, DataLabel.SOURCE_USER);
                            } catch (IOException e) {
                                AppLog.e(e);
                            }
                        }
                    }

                    if (intent.getData() != null) {
                        try {
                            dataLayer.addUriContent(context, intent.getData(), intent.getType(), DataLabel.SOURCE_USER);
                        } catch (IOException e) {
                            AppLog.e(e);
                        }
                    }
                }

                if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {

                        // Read only when the extras bundle is non-null.
                        List<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (imageUris != null) {

                            ContentResolver cr = context.getContentResolver();
                            for (Uri resource : imageUris) {
                                try {
                                    dataLayer.addUriContent(context, resource, cr.getType(resource), DataLabel.SOURCE_USER);
                                } catch (IOException e) {
                                    AppLog.e(e);
                                }
                            }
                        }
                    }
                }

                // One full refresh after all imports rather than one per item.
                updateOverallSize_BG();
                updateVisibleItems_BG();
     		}
    	});
    }
 
    /**
     * currentLabel is read when the task runs, not when it is queued.
     */
    public void addPhoto(Activity activity, final String filepath, final DataLabel sourceLabel) {
        runInBackgorund(activity, R.string.importing_files, new Runnable() {
    		public void run() {
		        dataLayer.addTempFile(filepath, "jpg", sourceLabel, currentLabel);
		        updateOverallSize_BG();
		        updateVisibleItems_BG();
     		}
    	});
	}


    /**
     * Like addPhoto, reads currentLabel on the worker; a failed write is logged, and the size and
     * list are refreshed anyway.
     */
    public void addNote(final CharSequence text, final DataLabel sourceLabel) {
        runInBackgorund(new Runnable() {
    		public void run() {
    			try {
    				dataLayer.addTextContent(text, sourceLabel, currentLabel);
                } catch (IOException e) {
                    AppLog.e(e);
                }

		        updateOverallSize_BG();
		        updateVisibleItems_BG();
     		}
    	});
	}

    public void startCamera(Activity context) {
    	contentImporter.startCamera(context);
	}
	
    public void onCameraResult(Activity context, int requestCode, int resultCode) {
		contentImporter.onCameraResult(context, requestCode, resultCode);
		
	}

    
    /**
     * A file that fails is logged and the rest are still imported; one refresh at the end.
     */
    public void addFiles(Activity activity, final List<String> filepaths, final DataLabel sourceLabel) {
        runInBackgorund(activity, R.string.importing_files, new Runnable() {
    		public void run() {
    			for (String filepath : filepaths) {
                    try {
				        dataLayer.addExternalFile(filepath, sourceLabel, currentLabel);
                    } catch (IOException e) {
                        AppLog.e(e);
                    }
                }
		        updateOverallSize_BG();
		        updateVisibleItems_BG();
     		}
    	});
    }

    /**
     * Unlike addFiles, passes no current label and goes through afterAddingFile_BG, which may
     * insert the item without a full reload.
     */
    public void addExternalFile(final File sourceFile, final DataLabel sourceLabel) {
        runInBackgorund(new Runnable() {
			public void run() {
				try {
					DataItem item = dataLayer.addExternalFile(sourceFile.getAbsolutePath(), sourceLabel);
					afterAddingFile_BG(item);
				} catch (IOException e) {
					AppLog.e(e);
				}
     		}
    	});

    }

    /**
     * Text items are trimmed, prefixed if needed and skipped when equal to the last clipboard
     * text; other items are imported by URI. A failing item is logged and the rest continue.
     */
    public void addClipData(final ClipData data) {
        runInBackgorund(new Runnable() {
    		public void run() {
    			 for (int i= 0; i < data.getItemCount(); i++) {
                     try {
                         ClipData.Item clipItem = data.getItemAt(i);
                         CharSequence text = clipItem.getText();
                         if (text != null) {
                        	 text = cleanClipText(text.toString());
                        	 if (shouldInsertClipText(text)) {
                        		 dataLayer.addTextContent(text, DataLabel.SOURCE_CLIPBOARD);
                        	 }
                         } else {
                             Uri uri = clipItem.getUri();
                             if (uri != null) {
                                 ContentResolver cr = context.getContentResolver();
                                 dataLayer.addUriContent(context, uri, cr.getType(uri), DataLabel.SOURCE_CLIPBOARD);
                                     
                             }
                         }
                     } catch (IOException e) {
                         AppLog.e(e);
                     }
                 }

		         updateOverallSize_BG();
		        updateVisibleItems_BG();
     		}
    	});
	}
    
	/**
	 * Only the last text is remembered: "abc" then "abc" inserts once, while "abc", "def", "abc"
	 * inserts all three. commit() writes the preference synchronously on the worker.
	 */
	private boolean shouldInsertClipText(final CharSequence clipText) {
		final String text = clipText.toString();
		if (lastClipText == null || ! lastClipText.equals(text)) {
			lastClipText = text;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_CLIP_TEXT, lastClipText);
			editor.commit();

			return true;
		}
		return false;
	}

	private CharSequence cleanClipText(String text) {
		String s = text.trim();
		if (s.startsWith("www.")) {
			return "http://" + s;
		} 
		return s;
	}

    /**
     * Unlike the ClipData overload, the text is not cleaned before the duplicate check or the
     * insert.
     */
    public void addClipData(final CharSequence text) {
        runInBackgorund(new Runnable() {
    		public void run() {
    	        try {
    	        	if (shouldInsertClipText(text)) {
    	        		DataItem item = dataLayer.addTextContent(text, DataLabel.SOURCE_CLIPBOARD);
		                afterAddingFile_BG(item);
    				 }
    	        } catch (IOException e) {
     	                AppLog.e(e);
     	            }	
     		}
    	});
    }

	/**
	 * Shrinks storage and updates the size, then does nothing more if no listener is registered. A
	 * full reload is needed when shrinking changed anything, when the new item is older than the
	 * first visible one, or when it does not match the filter and search. E.g. top item time 2000,
	 * new item 1500 reloads; a matching item at 2500 is inserted at position 0.
	 */
	private void afterAddingFile_BG(final DataItem item) {
		 boolean shrinked = dataLayer.shrink();
		updateOverallSize_BG();

        if (listeners.size() == 0) {
        	return;
        }
        
        if (shrinked || (visibleItems.size() > 0 && visibleItems.get(0).getTime() > item.getTime())
        		|| ! dataLayer.isContentFileMatching(item.getFileId(), currentLabel.getPath(), currentSearchPattern)) {
            updateVisibleItems_BG();
            return;
		} 

		runInUIThread(new Runnable() {
			public void run() {
				visibleItems.add(0, item);
				for (OnVisibleDataItemsChangedListener l : listeners) {
					l.onVisibleItemWasInsertedAt(item, 0);
				}
				
			}
		});
	}
    
    /**
     * Stored and built-in labels are merged in a set, so duplicates collapse, then sorted and
     * grouped by visible group name. Sorted [A(g1), B(g2), C(g1)] gives [[A, C], [B]].
     */
    private void updateLabelHierachy_BG() {
    	final List<List<DataLabel>> newLabelHierachy = new ArrayList<List<DataLabel>>();
        Map<String, List<DataLabel>> listsByGroupName = new HashMap<String, List<DataLabel>>();

        Set<DataLabel> allLabels = new HashSet<DataLabel>();
        allLabels.addAll(dataLayer.getAllLabels());
        for (DataLabel l : DataLabel.BUILT_IN_LABELS) {
            allLabels.add(l);
        }
        
        ArrayList<DataLabel> sortedLabels = new ArrayList<DataLabel>(allLabels);
        Collections.sort(sortedLabels);
        
        for (DataLabel label : sortedLabels) {
            if (!listsByGroupName.containsKey(label.getVisibleGroupName())) {
                List<DataLabel> list = new ArrayList<DataLabel>();
                listsByGroupName.put(label.getVisibleGroupName(), list);                
                newLabelHierachy.add(list);
            }
            listsByGroupName.get(label.getVisibleGroupName()).add(label);
        }

        // The finished lists are swapped in on the UI thread, so listeners never see a half-built
        // hierarchy.
        runInUIThread(new Runnable() {
			public void run() {
				labelHierachy = newLabelHierachy;
				for (OnVisibleDataItemsChangedListener l : listeners) {
					l.onLabelHierachyChanged();
				}
			}
		});
    }

    /**
     * Skipped when no listener is registered. The set is locked while getFileIds iterates it,
     * since the UI thread may change it at the same time.
     */
    private void updateLabelSelectionsState_BG() {
        if (listeners.size() == 0) {
            return;
        }

        final String[] contentFilePaths;
        synchronized (selectedItems) {
            contentFilePaths = getFileIds(selectedItems);
        }

        final Set<DataLabel> newSelectedLabels = new HashSet<DataLabel>(dataLayer.getSelectedLabelsFor(contentFilePaths));
        
        runInUIThread(new Runnable() {
			public void run() {
				selectedLabels = newSelectedLabels;
	            for (OnVisibleDataItemsChangedListener l : listeners) {
	                l.onSelectedLabelsChanged();
	            }
			}
		});
    }

	/**
	 * Ids come in the set's iteration order; an empty set gives an empty array.
	 */
	private String[] getFileIds(Set<DataItem> items) {
		final List<String> selectedFiles = new ArrayList<String>();
		for (DataItem item : items) {
			selectedFiles.add(item.getFileId());
		}
		return selectedFiles.toArray(new String[0]);
	}

	/**
	 * Skipped without listeners. With a non-empty selection it only sets updateAfterUnselect, so
	 * the list does not change under a selection; selectionChanged runs it later. The query is
	 * capped at MAX_ITEMS.
	 */
	private void updateVisibleItems_BG() {
        if (listeners.size() == 0) {
            return;
        }

        if (!selectedItems.isEmpty()) {
            updateAfterUnselect = true;
            return;
        }
        updateAfterUnselect = false;

        final List<DataItem> newVisibleItems = dataLayer.listContentItemsMatching(currentLabel.getPath(), currentSearchPattern, MAX_ITEMS);
        
        runInUIThread(new Runnable() {
			public void run() {
				visibleItems = newVisibleItems;
				for (OnVisibleDataItemsChangedListener l : listeners) {
					l.onVisibleItemsChanged();
				}	
			}
		});
    }

    /**
     * Listeners are told only when the value read from DataLayer differs from the cached one.
     */
    private void updateSyncState_BG() {
        final boolean newIsSyncingPendingFiles = dataLayer.isSyncingPendingFiles();
        if (isSyncingPendingFiles != newIsSyncingPendingFiles) {
            isSyncingPendingFiles = newIsSyncingPendingFiles;

            runInUIThread(new Runnable() {
				public void run() {
					for (OnVisibleDataItemsChangedListener l : listeners) {
						l.onSyncStatusChanged();
					}
				}
			});
        }
    }

	/**
	 * Runs on the worker; getOverallSize returns whatever was last cached here.
	 */
	private void updateOverallSize_BG() {
		overallSize = dataLayer.getOverallSize();
	}
    

    /**
     * Model events. Sync, label hierarchy, selected labels, full-list and single-insert callbacks
     * arrive through the Handler, while selection and removal callbacks come straight from the
     * calling thread.
     */
    public interface OnVisibleDataItemsChangedListener {

        void onSyncStatusChanged();

        void onLabelHierachyChanged();

        void onSelectedLabelsChanged();

        void onSelectionChanged();

        /**
         * location is the index the item had before it was removed.
         */
        void onVisibleItemWasRemovedAt(DataItem item, int location);

        void onVisibleItemWasInsertedAt(DataItem item, int location);

        void onVisibleItemsChanged();
    }

    /**
     * Callback for getLabels; run on the Handler's thread with the labels read on the worker.
     */
    public interface DataLabelsRunnable {
    	public void run(List<DataLabel> labels);
    }
}
