/*
 * Shows the data items visible under the current label filter beside a drawer or side panel of
 * labels, and passes user actions on them to the shared DataModel singleton. onCreate starts the
 * foreground service and initialises DataModel. It then picks a phone or tablet layout by screen
 * width, builds both lists, restores the label filter and registers the activity as a change
 * listener. DataModel calls back into the onVisible…, onSelection… and onLabel… methods, which
 * patch the adapters, title, footer and selection action mode. Item selection lives in the model:
 * clicks and checkboxes change it, and onSelectionChanged starts, refreshes or finishes the action
 * mode, or a floating context menu serves on Gingerbread and older. Two inner adapters draw labels
 * in groups and items with cached previews; after quit shuts the model down, onDestroy ends the
 * process.
 */
package com.jalnetra.scatter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.scatter.preferences.PreferencesActivity;
import com.jalnetra.scatter.util.FileSystem;
import com.jalnetra.scatter.util.MessageBox;
import com.jalnetra.scatter.util.StringUtil;
import com.jalnetra.scatter.util.WifiApManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MainActivity extends ActionBarActivity implements DataModel.OnVisibleDataItemsChangedListener {
	/**
	 * Intent extra key under which getViewIntent stores a label path and onCreate reads it back.
	 */
	private static String EXTRA_LABEL = "EXTRA_LABEL";
	private long backtime;
	/**
	 * Footer row added below the item list in initMainListView; updateFooter rewrites its text
	 * after filter, search and item changes.
	 */
	private View footerView;
	/**
	 * Stays null with the tablet layout, which has no drawer; every use below checks for null.
	 */
	private DrawerLayout drawerLayout;
	/**
	 * Null on tablets like drawerLayout; onOptionsItemSelected only offers menu items to it when
	 * it exists.
	 */
	private ActionBarDrawerToggle drawerToggle;
	private Toolbar toolbar;
	/**
	 * Top margin of the drawer layout saved by hideToolbar and restored by showToolbar; it is 0
	 * until the toolbar has been hidden once.
	 */
	private int toolBarHeight;
	/**
	 * Running selection action mode, or null when none is shown; onSelectionChanged uses null to
	 * choose between starting a new mode and refreshing the current one.
	 */
	private ActionMode actionMode;
	private ActionMode.Callback actionModeCallback;
	/**
	 * Share provider from the running action mode's menu, set in onCreateActionMode and cleared in
	 * onDestroyActionMode; onSelectionChanged only updates its intent while it is non-null.
	 */
	private ShareActionProvider shareActionProvider;
	/**
	 * Blank bitmap at the maximum preview size, shown for pending items and while a preview is
	 * still loading.
	 */
	private Bitmap emptyPreview;
	
	/**
	 * Gets the intent for a user to view the given label
	 * 
	 * @param context Context to create intent with
	 * @param label Label to show
	 * 
	 * @return Intent
	 */
	public static Intent getViewIntent(Context context, DataLabel label) {
		Intent i = new Intent(context, MainActivity.class);
		// The label travels as its path string; onCreate rebuilds it with DataLabel.create and
		// filters by it.
		i.putExtra(EXTRA_LABEL, label.getPath());
		
		return i;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ForegroundService.start(this);
        // DataModel.init must run before any DataModel.instance use below, including list setup
        // and listener registration.
        DataModel.init(this);
        // The selection's action mode is the framework's, as its menu holds a framework ShareActionProvider.
        getDelegate().setHandleNativeActionModesEnabled(false);

        // Screens at least 800 dp wide get the tablet layout, which has no drawer, so drawerLayout
        // and drawerToggle are only set in the other branch.
        if (useTabletUI())
        {
        	setContentView(R.layout.main_tablet);
        	
        	toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        	setSupportActionBar(toolbar);
        }
        else
        {
            setContentView(R.layout.main);

        	toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        	setSupportActionBar(toolbar);
            

            this.drawerLayout = (DrawerLayout) findViewById(R.id.mainDrawerLayout);
            // The toggle connects the toolbar's navigation button to the drawer; on open and close
            // the options menu is rebuilt so it can match the drawer state.
            this.drawerToggle = new ActionBarDrawerToggle(
            		this,
            		drawerLayout,
            		toolbar, R.string.open, R.string.close) {
            	public void onDrawerClosed(View view) {
            		super.onDrawerClosed(view);
            		invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            		syncState();
            	}
            	public void onDrawerOpened(View drawerView) {
            		super.onDrawerOpened(drawerView);
            		invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            		syncState();
            	}            	
            };
            this.drawerLayout.setDrawerListener(drawerToggle);

            // enable ActionBar app icon to behave as action to toggle nav drawer
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // syncState makes the toggle icon match whether the drawer starts open or closed.
            this.drawerToggle.syncState();
        }

        
        // The placeholder takes right and bottom of the maximum preview rectangle as its width and
        // height.
        Rect r = DataItem.getPreviewImageMaxDimension(this);
        emptyPreview = Bitmap.createBitmap(r.right, r.bottom, Bitmap.Config.ARGB_8888);

        // Both lists must exist before updateTitle and updateFooter, since updateFooter writes
        // into the footer view that initMainListView inflates.
        initMainListView();
        initLabelListView();

        updateTitle();
        updateFooter();
        
        // From here on DataModel change callbacks reach this activity until onDestroy removes it.
        DataModel.instance.addChangeListener(this);
        
        // A label passed by getViewIntent wins over the one setLabel remembered in the activity's
        // private preferences under Label.
        if (getIntent() != null && getIntent().getStringExtra(EXTRA_LABEL) != null)
        {
	        DataLabel label = DataLabel.create(getIntent().getStringExtra(EXTRA_LABEL));
	        DataModel.instance.filterByLabel(label);        	
        }
        else
        {
	        String label = getPreferences(MODE_PRIVATE).getString("Label", null);        	
	        if (label != null)
	        	DataModel.instance.filterByLabel(DataLabel.create(label));
        }
        
        // Shared files are imported first; only when this launch brought none and no account email
        // is stored does the sign-in or sign-up flow open.
        if (!addDataItemsFromIntent(getIntent()))
        {
	        String user = AppPreferences.accountEmail();
	        if (user.length() == 0)
	        	showConnectDialog();
        }
        
        // A missing configured directory warns with both the configured and the storage directory;
        // otherwise free space below 100000000, as getFreeDiskSpace reports it, gives a low-space
        // warning with the size string.
        if (!new File(AppPreferences.configuredStorageDir()).exists())
        	Toast.makeText(this, getResources().getString(R.string.no_disk_warning, AppPreferences.configuredStorageDir(), AppPreferences.storageDir() ), Toast.LENGTH_LONG).show();
        else if (FileSystem.getFreeDiskSpace(AppPreferences.storageDir()) < 100000000)
        	Toast.makeText(this, getResources().getString(R.string.low_disk_space_warning, StringUtil.getFileSizeString(FileSystem.getFreeDiskSpace(AppPreferences.storageDir())), AppPreferences.storageDir()), Toast.LENGTH_LONG).show();
    }

	/**
	 * Example: a display 1600 px wide at density 2.0 is 800 dp and gets the tablet layout; 1280 px
	 * at 2.0 is 640 dp and does not.
	 */
	private boolean useTabletUI() 
	{
		return getScreenWidthDip(this) >= 800;
	}

	@SuppressWarnings("deprecation")
	private static float getScreenWidthDip(Context context)
	{
		// Divides the default display's pixel width by the display density to get dp; the width is
		// that of the current orientation.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		float density = context.getResources().getDisplayMetrics().density;
		int screenWidth = wm.getDefaultDisplay().getWidth();
		return screenWidth / density;
	}

	private void initLabelListView()
	{
		// Builds the label list: a clickable add-label footer, a context menu for long presses,
		// child clicks that either tag the selected items or change the filter, and the adapter
		// fed from the label hierarchy.
		final ExpandableListView listView = getLabelListView();
		
		LayoutInflater li = LayoutInflater.from(this);
		final View addCommandView =  li.inflate(R.layout.labellist_header, null);		
		((TextView)addCommandView.findViewById(R.id.labelCommandText)).setText(R.string.add_label);
		((ImageView)addCommandView.findViewById(R.id.labelCommandIcon)).setImageResource(R.drawable.ic_add_light);
		listView.addFooterView(addCommandView, null, true);
		
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the footer reacts to plain item clicks; label rows are handled by the child
				// click listener below.
				if (view == addCommandView)
				{
					String defaultLabelName = getResources().getString(R.string.default_label);
					showCreateLabelDialog(defaultLabelName);
				}
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) 
			{
				DataLabel label = (DataLabel)listView.getExpandableListAdapter().getChild(groupPosition, childPosition);				
				// With items selected, a tap toggles the row's checkbox instead of filtering; the
				// checkbox listener set in getChildView then adds or removes the label on the
				// selected items.
				if (DataModel.instance.isItemSelected())
				{
					String msg;
					CheckBox cb = (CheckBox) view.findViewById(R.id.labelCheckBox);
					// The message is chosen before the toggle: a box that is checked now means the
					// label is about to be removed.
					if (cb.isChecked())
						msg = getResources().getString(R.string.removed_from, label.getDescription());
					else
						msg = getResources().getString(R.string.moved_to, label.getDescription());
					Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
					
					cb.setChecked(!cb.isChecked());
					// A tap on a folder label ends the selection right after the checkbox change
					// has been applied.
					if (label.getGroup().equals(DataLabel.GROUP_FOLDER))
						DataModel.instance.unselectAllItems();
				}
				else
					setLabel(label);

				// Returning true marks the click as consumed.
				return true;
			}
		});
		listView.setAdapter(new LabelListEntryAdapter(this, DataModel.instance.getLabelHierachy()));
	}

	/**
	 * Filters by the label and stores its path under Label, which onCreate reads on a later start
	 * without an explicit label; commit writes synchronously.
	 */
	private void setLabel(DataLabel label) {
		DataModel.instance.filterByLabel(label);		
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = p.edit();
		ed.putString("Label", label.getPath());
        ed.commit();
	}

	private void initMainListView()
	{
		// Adds the footer and then one of two interaction models by API level: a floating context
		// menu on Gingerbread and older, a selection driving an ActionMode later. The adapter is
		// set after addFooterView, so the ListView wraps it in the HeaderViewListAdapter that
		// getMainListAdpater expects.
		final ListView listView = getMainListView();
		
		LayoutInflater li = LayoutInflater.from(this);
		
		footerView = li.inflate(R.layout.mainlist_footer, null);
		listView.addFooterView(footerView, null, true);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {

			//Context Menu on Item click
			registerForContextMenu(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// When the model has no visible item at the position, as past the last item
					// where the footer sits, preferences page 1 opens.
					DataItem item = DataModel.instance.getVisibleItemAt(position);
					if (item == null)
						showPreferences(1);
					else
						tryOpenItem(item);
				}
			});		
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					DataItem item = DataModel.instance.getVisibleItemAt(position);
					if (item != null)
					{
						// Selecting first lets prepareContextMenu, reached through
						// onCreateContextMenu, see this item in the selected set.
						item.setSelected(true);
						openContextMenu(parent);
					}
					
					return true;
				}
			});
		} else {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Once anything is selected, taps toggle selection instead of opening, so the
					// selection can grow or shrink; the first one comes from a long press or a
					// checkbox.
					DataItem item = DataModel.instance.getVisibleItemAt(position);
					if (item == null)
						showPreferences(1);
					else if (DataModel.instance.isItemSelected())
						item.toggleSelected();
					else
						tryOpenItem(item);

				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					DataItem item = DataModel.instance.getVisibleItemAt(position);
					// Only selects; onSelectionChanged then starts the action mode.
					if (item != null)
						item.setSelected(true);

					return true;
				}
			});

			//Contextual Menu (with retained selection indicator)
			actionModeCallback = new ActionMode.Callback(){
				// Hides the toolbar while the mode is shown, inflates the same menu the old
				// context menu uses and attaches the share intent of the selected items.
				@SuppressWarnings("deprecation")
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					hideToolbar();
						
					mode.getMenuInflater().inflate(R.menu.main_context_menu, menu);

					shareActionProvider = (ShareActionProvider)menu.findItem(R.id.mainContextMenuShare).getActionProvider();
					
					//special treatment for small resolutions
			        float density = MainActivity.this.getResources().getDisplayMetrics().density;
			        WindowManager wm = (WindowManager) MainActivity.this.getSystemService(Context.WINDOW_SERVICE);
			        // Shortest screen side in dp; 320 or less counts as small. Example: 480x800 px
			        // at density 1.5 is 320 dp.
			        int dip = (int)(Math.min(wm.getDefaultDisplay().getHeight(), wm.getDefaultDisplay().getWidth()) / density);
			        if (dip <= 320)
			        {

						// On small screens no share history file is kept and the listener starts
						// the chosen target intent itself.
						shareActionProvider.setShareHistoryFileName(null);						
						shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener()
						{                                                                                               
							@Override
							public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) 
							{
								startActivity(intent);
								return true;
							}
						});
			        	
			        }
				
					// This intent is refreshed by onSelectionChanged while the mode lives.
					shareActionProvider.setShareIntent(DataModel.instance.getShareIntentForSelectedItems(MainActivity.this));
					
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Runs again on each invalidate from onSelectionChanged, so menu items follow
					// the current selection.
					prepareContextMenu(menu);
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					onContextMenuItemSelected(item);
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// However the mode ends, the whole selection is cleared and both fields reset,
					// so the next selection starts a fresh mode.
					showToolbar();
					DataModel.instance.unselectAllItems();
					actionMode = null;
					shareActionProvider = null;
				}};
		}
					
		listView.setAdapter(new MainListEntryAdapter(this, DataModel.instance.getVisibleItems()));
	}
	
	private void showToolbar()
	{
		// Restores the toolbar and the drawer's saved top margin; the visibility check makes a
		// repeated call do nothing.
		if (toolbar.getVisibility() != View.VISIBLE)
		{
			toolbar.setVisibility(View.VISIBLE);
			
			if (drawerLayout != null)
			{
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)drawerLayout.getLayoutParams();
				lp.topMargin = toolBarHeight;
				drawerLayout.setLayoutParams(lp);
			}			
		}
	}
	
	private void hideToolbar()
	{
		// The margin is saved before zeroing so showToolbar can restore it, and the visibility
		// check keeps a second call from overwriting it with 0. Example: a margin of 56 is saved
		// and set to 0, later showToolbar sets 56 again. Without a drawer only visibility changes.
		if (toolbar.getVisibility() != View.GONE)
		{
			toolbar.setVisibility(View.GONE);
			
			if (drawerLayout != null)
			{
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)drawerLayout.getLayoutParams();
				
				toolBarHeight = lp.topMargin;
				lp.topMargin = 0;
				drawerLayout.setLayoutParams(lp);
			}			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading picks up changes made while the activity was not in front, and the network
		// layer is told a user action happened.
		DataModel.instance.reloadVisibleItems();
        DataModel.instance.getNetInterface().onUserActionOccured();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Files shared to an activity that is already running are imported here; the return value
		// is not needed.
		addDataItemsFromIntent(intent);
	}
	
	private boolean addDataItemsFromIntent(Intent intent) 
	{
        boolean addedItems = false;
        
        // Intents replayed from the recent-apps history are skipped so the same shared files are
        // not imported again.
        if (intent != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0))
        {
	        String action = intent.getAction();
	        	
			// Only send and send-multiple actions import; any other action leaves addedItems
			// false.
			if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) 
			{
				DataModel.instance.addFilesFromIntent(this, intent);
				addedItems = true;
			}
        }
        
        return addedItems;
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
		// The listener is removed on each destroy, including configuration changes, since onCreate
		// adds it again.
		DataModel.instance.removeChangeListener(this);
		
		// After quit has shut the model down, the whole process is ended.
		if (DataModel.isShutdown())
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Override
	public void onBackPressed() {
        // Back acts in this order: close an open drawer, clear the selection, return a non-inbox
        // filter to the inbox, and only then leave the activity. The inbox test compares
        // references.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
        	drawerLayout.closeDrawer(Gravity.START);
        else if (DataModel.instance.isItemSelected())
        	DataModel.instance.unselectAllItems();
        else if (DataModel.instance.getCurrentFilterLabel() != DataLabel.FOLDER_INBOX)
	        setLabel(DataLabel.FOLDER_INBOX);
        else
        	super.onBackPressed();
	}

	private ExpandableListView getLabelListView() {
		return (ExpandableListView) findViewById(R.id.mainLabelList);
	}

	private View getFooterView() {
		return footerView;
	}
	
	private ListView getMainListView()
	{
		return (ListView) findViewById(R.id.mainList);
	}
	
	private void updateFooter()
	{
		final String link = "http://www.app.example";
		TextView tv = (TextView) getFooterView().findViewById(R.id.footerText);
		
		String search = DataModel.instance.getCurrentSearchPattern();
		DataLabel label = DataModel.instance.getCurrentFilterLabel();
		
		// Footer priority: overflow notice first, then storage usage while no search is active,
		// otherwise a note naming the current label and the search pattern.
		if (DataModel.instance.hasOverflow())
		{
			tv.setText(R.string.overflow_info);
		}
		else if (search == null)
		{
			String s = getResources().getString(
								R.string.size_usage_info, 
								StringUtil.getFileSizeString(DataModel.instance.getOverallSize()),
								StringUtil.getFileSizeString(FileSystem.getFreeDiskSpace(AppPreferences.storageDir())),
								AppPreferences.storageDirName(),
								link
								);
			// The usage string is formatted HTML, so it is rendered through Html.fromHtml.
			tv.setText(Html.fromHtml(s));
		}
		else
		{
			tv.setText(getResources().getString(R.string.filtering_searching_info, label.getDescription(), search));
		}
	}
	
	private void updateTitle()
	{
		// The title is the filter label's full name; the subtitle shows the group for non-folder
		// labels and is cleared for folders.
		setTitle(DataModel.instance.getCurrentFilterLabel().getFullName());
		
		ActionBar a = getSupportActionBar();
		
		if (a != null)
		{
			if (DataModel.instance.getCurrentFilterLabel().getGroup().equals(DataLabel.GROUP_FOLDER))
				a.setSubtitle(null);
			else
				a.setSubtitle(DataModel.instance.getCurrentFilterLabel().getGroup());
		}
	}
	
	/**
	 * Shared by the floating context menu and the action mode. Copy is enabled only for exactly
	 * one copyable item, rename for exactly one item. Delete shows in folders other than trash,
	 * remove in non-folder labels, archive in folders other than archive, download and unload per
	 * canLoad and canUnload, share when a share intent exists.
	 */
	private void prepareContextMenu(Menu menu) {
		
		if (menu.findItem(R.id.mainContextMenuCopy) != null) // only when the context menu items are present
		{
			Set<DataItem> items = DataModel.instance.getSelectedItems();
			// The size test comes first, so toArray()[0] is only read when there is exactly one
			// item.
			menu.findItem(R.id.mainContextMenuCopy).setEnabled(items.size() == 1 && ExportActions.canCopyItem((DataItem) items.toArray()[0]));
			menu.findItem(R.id.mainContextMenuRename).setEnabled(items.size() == 1);
			menu.findItem(R.id.mainContextMenuDelete).setVisible(!DataModel.instance.getCurrentFilterLabel().equals(DataLabel.FOLDER_TRASH) && DataModel.instance.getCurrentFilterLabel().getGroup().equals(DataLabel.GROUP_FOLDER));
			menu.findItem(R.id.mainContextMenuRemove).setVisible(!DataModel.instance.getCurrentFilterLabel().getGroup().equals(DataLabel.GROUP_FOLDER));
			menu.findItem(R.id.mainContextMenuArchive).setVisible(DataModel.instance.getCurrentFilterLabel().getGroup().equals(DataLabel.GROUP_FOLDER) && !DataModel.instance.getCurrentFilterLabel().equals(DataLabel.FOLDER_ARCHIVE));
			menu.findItem(R.id.mainContextMenuDownload).setVisible(canLoad(items));
			menu.findItem(R.id.mainContextMenuUnload).setVisible(canUnload(items));
			menu.findItem(R.id.mainContextMenuShare).setVisible(DataModel.instance.getShareIntentForSelectedItems(this) != null);
		}
	}

	/**
	 * True at the first item that is not pending and whose size exceeds 100000; an empty set gives
	 * false. Example: two non-pending items of 50000 and 200000 give true from the second.
	 */
	private boolean canUnload(Set<DataItem> items) {
		for (DataItem item : items)
		{
			if (!item.isPending() && item.getFileSize() > 100000L)
				return true;
		}
		
		return false;
	}

	/**
	 * True when at least one item is still pending; an empty set gives false.
	 */
	private boolean canLoad(Set<DataItem> items) {
		for (DataItem item : items)
		{
			if (item.isPending())
				return true;
		}
		
		return false;
	}

	/**
	 * Handles items from both the context menu and the action mode, matched by id; ids not listed
	 * do nothing.
	 */
	private void onContextMenuItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.mainContextMenuDelete)
        {
        	// Delete and remove call the same model method; prepareContextMenu shows only one of
        	// them, depending on whether the filter label is a folder.
        	DataModel.instance.removeSelectedItemsFromCurrentLabel();
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuRemove)
        {
        	DataModel.instance.removeSelectedItemsFromCurrentLabel();
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuArchive)
        {
        	DataModel.instance.archiveSelectedItems();
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuCopy)
        {
        	DataModel.instance.copySelectedItem();
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuShare)
        {
        	// From API 14 the share item is an action provider that shares on its own, so only
        	// older versions share here.
        	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
        		DataModel.instance.shareSelectedItems(this);
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuRename) 
        {
        	// The rename prompt starts with the selected item's simple name, and canRun accepts
        	// any text, even empty.
        	MessageBox.queryText(this, R.string.rename, R.string.ask_new_name, DataModel.instance.getSelectedItem().getSimpleName(), new MessageBox.TextRunnable() {
				@Override
				public void run(String text) {
					DataModel.instance.renameSelectedItem(text);	
				}

				@Override
				public boolean canRun(String text) {
					return true;
				}
        	});
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuRedate)
        {
        	// The first element of the selected set supplies the dialog's start time; the chosen
        	// time then goes to redateSelectedItems.
        	final DataItem item = (DataItem)DataModel.instance.getSelectedItems().toArray()[0];
        	
            MessageBox.queryDateTime(this, item.getTime(), new MessageBox.TimeRunnable() {
				@Override
				public void run(long when) {
					DataModel.instance.redateSelectedItems(when);
				}
			});
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuLabel)
        {
        	// Labels are assigned through the drawer's checkboxes; on tablets, without a drawer,
        	// this item does nothing.
        	if (drawerLayout != null)
        		drawerLayout.openDrawer(Gravity.START);
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuDownload) 
        {
        	// Downloads need at least one connection; without one an info box explains the
        	// failure.
        	if (DataModel.instance.getNetInterface().getConnections().size() > 0)
        	{
	        	MessageBox.queryYesNo(this, R.string.download, R.string.ask_downloads, new Runnable() {
	    			@Override
	    			public void run() {
	            		DataModel.instance.loadSelectedItems();
	    			}
	        	});
        	}
        	else
        		MessageBox.showInfo(this, R.string.download, R.string.error_downloads);
        }
        else if (menuItem.getItemId() == R.id.mainContextMenuUnload) 
        {
        	MessageBox.queryYesNo(this, R.string.unload, R.string.ask_unload, new Runnable() {
    			@Override
    			public void run() {
            		DataModel.instance.unloadSelectedItems();
    			}
        	});
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The main list gets the item menu; for the label list only ExpandableListView menu info
		// is handled.
		if (v == getMainListView())
		{
		    getMenuInflater().inflate(R.menu.main_context_menu, menu);
		    prepareContextMenu(menu);
		}
		else if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)
		{
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			// Long press on a label row opens its label menu; on a group header it opens the
			// create dialog prefilled with group name, slash and default name, taking the group
			// name from the group's first label.
			if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			{
				int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition); 
				int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition); 
				// getPackedPositionChild gives -1 when the position is not a child, so only real
				// children reach the menu.
				if (childPosition >= 0)
				{
					final DataLabel label = (DataLabel) getLabelListView().getExpandableListAdapter().getChild(groupPosition, childPosition);
					showLabelContextMenu(label);				
				}    
			}
			else if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
			{
				int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition); 
				final DataLabel label = (DataLabel) getLabelListView().getExpandableListAdapter().getChild(groupPosition, 0);
				showCreateLabelDialog(label.getVisibleGroupName() + "/" + getResources().getString(R.string.default_label_name));
			}
		}
	}

	/**
	 * canRun accepts text that is not empty, whose first slash lies past index 0, and that differs
	 * from the prefilled value. Example: Tags/Trip passes, Trip and /Trip fail, and the unchanged
	 * default fails.
	 */
	private void showCreateLabelDialog(String defaultLabelName) {
		final String defLabel = defaultLabelName;
		MessageBox.queryText(this, R.string.add_label, R.string.ask_label, defaultLabelName, new MessageBox.TextRunnable() {

			@Override
			public void run(String text) {
				// DataLabel.fromUserText parses the typed path before createLabel receives it.
				DataModel.instance.createLabel(DataLabel.fromUserText(text));
			}

			@Override
			public boolean canRun(String text) {
				return (text.length() > 0 && text.indexOf('/') > 0 && !text.equals(defLabel)); 
			}
		});
	}
	
	private void showLabelContextMenu(final DataLabel label) {
		// Inbox gets no menu, trash offers emptying after a yes/no confirm, and any other label
		// gets a three-way choice.
		if (DataLabel.FOLDER_INBOX.equals(label))
			return;
		if (DataLabel.FOLDER_TRASH.equals(label))
		{
			MessageBox.queryYesNo(this, R.string.emptytrash, R.string.ask_emptytrash, new Runnable() {
				@Override
				public void run() {
					DataModel.instance.emptyTrash(MainActivity.this);	
				}
			});
		}
		else
		{
			// The three runnables rename, delete and add a sublabel; rename and delete report
			// canRun false for built-in labels, add always true.
			MessageBox.query3Buttons(this, R.string.change_label, -1, R.string.delete, R.string.rename, R.string.add, new MessageBox.VoidRunnable() {
				
				@Override
				public void run() 
				{
					MessageBox.queryText(MainActivity.this, R.string.rename, R.string.ask_label_name, label.getFullName(), new MessageBox.TextRunnable() {

						@Override
						public void run(String fullnameAfter) {
							// Renaming keeps the group: the new label is built from the old group
							// and the typed full name, and moveLabel moves the old label to it.
							DataLabel labelAfter = DataLabel.create(label.getGroup(), fullnameAfter);
							DataModel.instance.moveLabel(MainActivity.this, label, labelAfter);
						}
	
						@Override
						public boolean canRun(String text) {
							// Rejects empty text and an unchanged full name.
							return (text.length() > 0 && !text.equals(label.getFullName()));
						}					
					});
				}
				
				@Override
				public boolean canRun() {
					return !label.isBuiltIn();
				}
			}, new MessageBox.VoidRunnable() {
				
				@Override
				public void run() {
					MessageBox.queryYesNo(MainActivity.this, R.string.delete, R.string.ask_delete_label, new Runnable() {
						@Override
						public void run() {
							DataModel.instance.deleteLabel(MainActivity.this, label);	
						}
					});
				}
				
				@Override
				public boolean canRun() {
					return !label.isBuiltIn();
				}
			}, new MessageBox.VoidRunnable() {
				
				@Override
				public void run() {
					// The prefill is this label's visible path, a slash and the default name;
					// showCreateLabelDialog rejects it until it is edited.
					showCreateLabelDialog(label.getVisiblePath() + "/" + getResources().getString(R.string.default_label_name));
				}
				
				@Override
				public boolean canRun() {
					return true;
				}
			});
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The floating context menu shares one handler with the action mode; the item always
		// counts as handled.
		onContextMenuItemSelected(menuItem);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_options_menu, menu);
		
		MenuItem searchMenuItem = menu.findItem(R.id.mainMenuSearch);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		
		// Submit runs the search; blanking the field, closing the view and collapsing the item
		// each call clearSearch, so every way out of search restores the unsearched list.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				DataModel.instance.search(query);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				if (newText.trim().length() == 0)
					DataModel.instance.clearSearch();
				
				// Returning false leaves the SearchView's own default handling of text changes in
				// place.
				return false;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				DataModel.instance.clearSearch();
				return false;
			}
		});
		
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Returning true lets the search item expand.
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) 
			{
				DataModel.instance.clearSearch();
				return true;
			}
		});
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each result goes to the camera handler with its request and result codes; the data
		// intent is not passed.
		DataModel.instance.onCameraResult(this, requestCode, resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) 
	{
		// The drawer toggle gets first pick so a home button tap opens or closes the drawer; it is
		// null on tablets.
		if (this.drawerToggle != null)
			if (this.drawerToggle.onOptionsItemSelected(menuItem)) {
				return true;
			}

		// Without an account the connect item starts sign-in; with one it opens preferences page
		// 0.
		if (menuItem.getItemId() == R.id.mainMenuConnect) {
			String user = AppPreferences.accountEmail();
	        if (user.length() == 0)
	        	showConnectDialog();
	        else
	        	showPreferences(0);
		}
		else if (menuItem.getItemId() == R.id.mainMenuSelectAll) {
			DataModel.instance.selectAllItems();
		}
		else if (menuItem.getItemId() == R.id.mainMenuAddFile) {
			MessageBox.showDialog(this, new FileChooserBox());
		}
		else if (menuItem.getItemId() == R.id.mainMenuTakePhoto) {
			DataModel.instance.startCamera(this);
		}
		else if (menuItem.getItemId() == R.id.mainMenuAddNote) {
			MessageBox.queryMultilineText(this, R.string.add_note, -1, "", new MessageBox.TextRunnable() {
				
				@Override
				public void run(String text) {
					DataModel.instance.addNote(text, DataLabel.SOURCE_USER);
				}
				
				@Override
				public boolean canRun(String text) {
					// Notes made only of whitespace are rejected.
					return text.trim().length() > 0;
				}
			});
		}
		else if (menuItem.getItemId() == R.id.mainMenuSync) {
			// Sync checks in order: account, any connection, a mobile connection, then whether a
			// Wi-Fi hotspot can be turned on. With hotspot support the user picks between plain
			// sync and enabling the hotspot; otherwise a yes/no confirm starts forceSync.
			String user = AppPreferences.accountEmail();
	        if (user.length() == 0)
	        {
	        	showConnectDialog();
	        }
	        else if (!DataModel.instance.getNetInterface().hasConnections())
        	{
        		MessageBox.showError(this, R.string.sync, R.string.error_sync_no_connections);
        	}
        	else if (!DataModel.instance.getNetInterface().hasMobileConnections())
        	{
        		MessageBox.showError(this, R.string.sync, R.string.error_sync_no_mobile_connections);
        	}
        	else if (new WifiApManager(this).canEnableWifiAp())
	        {
	        	MessageBox.query3Buttons(this, R.string.sync, R.string.ask_sync_with_hotspot, R.string.wifi_hotspot, R.string.sync, R.string.cancel, new MessageBox.VoidRunnable()
	        	{

					@Override
					public void run() {
						DataModel.instance.forceSync();
					}
		
					@Override
					public boolean canRun() {
						return true;
					}
				},  new MessageBox.VoidRunnable()
	        	{

					@Override
					public void run() {
						// When enabling succeeds, the info box shows the SSID and pre-shared key
						// read from the hotspot configuration.
						final WifiApManager wifiApManager = new WifiApManager(MainActivity.this);
			            WifiConfiguration config = wifiApManager.getWifiApConfiguration();
			            
			            if (wifiApManager.setWifiApEnabled(true)) 
			            	MessageBox.showInfo(MainActivity.this, R.string.wifi_hotspot, getResources().getString(R.string.confirm_open_hotspot, config.SSID , config.preSharedKey));
					}
		
					@Override
					public boolean canRun() {
						return true;
					}
				},
				null);
	        }
	        else
	        {
	        	MessageBox.queryYesNo(this, R.string.sync, R.string.ask_sync, new Runnable() {
					@Override
					public void run() {
						DataModel.instance.forceSync();
					}
	        	});
	        }
		}
		else if (menuItem.getItemId() == R.id.mainMenuSettings) {
			showPreferences(-1);
		}
		else if (menuItem.getItemId() == R.id.mainMenuSearch) {
			// The search item expands its action view itself, so nothing happens here.
			;
		}
		else if (menuItem.getItemId() == R.id.mainMenuQuit) {
			// After confirmation the model shuts down and the service stops before finish;
			// onDestroy then sees the shutdown and ends the process.
			MessageBox.queryYesNo(this, R.string.quit, R.string.ask_quit, new Runnable() {
				@Override
				public void run() {
					DataModel.instance.shutdown();
					ForegroundService.stop(MainActivity.this);
					finish();
				}
			});
		}
		else if (menuItem.getItemId() == R.id.mainMenuAbout) {
			showAboutDialog();
		}
		
		// Always reports the item as handled, also for ids not matched above.
		return true;
	}
	
	private void showAboutDialog() 
	{
		CommunityActivity.show(this);
	}

	private void showConnectDialog()
	{
		QueryCredentials.startSignInOrSignUp(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// MessageBox creates the dialog for each id it shows through this deprecated callback.
		return MessageBox.onCreateDialog(this, id);
	}
	
	private void showPreferences(int showPage)
	{
		PreferencesActivity.show(this, showPage);
	}

	@Override
	public void onSyncStatusChanged() 
	{
        // The indeterminate progress indicator stays visible while pending files sync.
        setProgressBarIndeterminateVisibility(DataModel.instance.isSyncingPendingFiles()); 		
	}
	
	@Override
	public void onVisibleItemsChanged() 
	{
		// Refills the item adapter from the model's visible items, then updates title and footer;
		// when no item adapter is found only those two updates run.
		MainListEntryAdapter adapter = getMainListAdpater();
		
		if (adapter != null)
		{
			adapter.clear();
			for (DataItem item : DataModel.instance.getVisibleItems())
				adapter.add(item);
		}
		updateTitle();
		updateFooter();
	}
	
	@Override
	public void onLabelHierachyChanged() 
	{
		// The first group is expanded only when the list goes from no groups to some, so later
		// hierarchy updates do not expand it again.
		boolean wasEmpty = getLabelListAdapter().getGroupCount() == 0;
		
		getLabelListAdapter().setLabels(DataModel.instance.getLabelHierachy());
		
		if (wasEmpty && getLabelListAdapter().getGroupCount() > 0)
			getLabelListView().expandGroup(0);
	}
	
	@Override
	public void onSelectedLabelsChanged() 
	{
		getLabelListView().invalidateViews(); // may change check-state of labels
	}
	
	@Override
	public void onSelectionChanged()
	{
		// Checkbox states depend on the selection, so both lists are redrawn.
		getMainListView().invalidateViews(); // may change check-state of items
		getLabelListView().invalidateViews(); // may change check-state of labels
		
		// Action modes are used only after Gingerbread; older versions rely on the context menu.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			if (DataModel.instance.isItemSelected())
			{
				// Without a mode one is started; an existing one is invalidated so
				// prepareContextMenu runs again for the new selection.
				if (actionMode == null)
				{
					actionMode = startActionMode(actionModeCallback);
				}
				else
					actionMode.invalidate();
			}
			else if (actionMode != null)
			{				
				// Finishing leads to onDestroyActionMode, which resets actionMode and shows the
				// toolbar again.
				actionMode.finish();
			}
			
			if (shareActionProvider != null)
				shareActionProvider.setShareIntent(DataModel.instance.getShareIntentForSelectedItems(this));
		}
	}

	@Override
	public void onVisibleItemWasInsertedAt(DataItem item, int i) 
	{
		// Inserting at the model's index keeps the adapter order in step without a full rebuild.
		MainListEntryAdapter adapter = getMainListAdpater();
		if (adapter != null)
			adapter.insert(item, i);
		updateFooter();
	}

	@Override
	public void onVisibleItemWasRemovedAt(DataItem item, int i) 
	{
		MainListEntryAdapter adapter =  getMainListAdpater();
		// Removal goes by item, not by the given index.
		if (adapter != null)
			adapter.remove(item);
		updateFooter();
	}

	private LabelListEntryAdapter getLabelListAdapter() {
		return (LabelListEntryAdapter) getLabelListView().getExpandableListAdapter();
	}
	
	private MainListEntryAdapter getMainListAdpater()
	{
		ListView view = getMainListView();
		
		// Since a footer was added, the ListView holds a HeaderViewListAdapter around the item
		// adapter, which is unwrapped here; any other adapter gives null.
		if (view.getAdapter() instanceof HeaderViewListAdapter && ((HeaderViewListAdapter)view.getAdapter()).getWrappedAdapter() instanceof MainListEntryAdapter)
		{
			return (MainListEntryAdapter) ((HeaderViewListAdapter)view.getAdapter()).getWrappedAdapter();
		}
		else
			return null;
	}

	/**
	 * Pending items are downloaded, not opened. With a connection, a file at or above the max
	 * download size, or hasMobileConnections being true, asks first and names the source device
	 * when its labels have one; otherwise a toast shows and the download starts at once. Without
	 * connections an info box explains. Other items open in the image viewer or through
	 * ExportActions.
	 */
	private void tryOpenItem(final DataItem item)
	{
		if (item.isPending())
		{
			if (DataModel.instance.getNetInterface().getConnections().size() > 0)
			{
				if (item.getFileSize() >= AppPreferences.maxFileDownloadSize() || DataModel.instance.getNetInterface().hasMobileConnections())
				{
					DataModel.instance.getLabels(item, new DataModel.DataLabelsRunnable() {
						
						@Override
						public void run(List<DataLabel> labels) 
						{
							String d = DataLabel.getDeviceName(labels);
							String title;
							if (d == null)
								title = getResources().getString(R.string.ask_download);
							else
								title = getResources().getString(R.string.ask_download_from, d);				
							
							MessageBox.queryYesNo(MainActivity.this, R.string.download, title , new Runnable() {
								@Override
								public void run() {
				                    DataModel.instance.forceDownload(item);
								}
							});
						}
					});
				}
				else
				{
					Toast.makeText(this, R.string.toast_download, Toast.LENGTH_SHORT).show();
					DataModel.instance.forceDownload(item);
				}
			}
			else
			{
				DataModel.instance.getLabels(item, new DataModel.DataLabelsRunnable() {
					
					@Override
					public void run(List<DataLabel> labels) 
					{
						String d = DataLabel.getDeviceName(labels);
						String title;
						if (d == null)
							title = getResources().getString(R.string.error_download);
						else
							title = getResources().getString(R.string.error_download_from, d);				

						MessageBox.showInfo(MainActivity.this, R.string.download, title);
					}
				});
			}
		}
		else
		{
			if (item.isImage())
				DataModel.instance.showImageViewer(this, item.getFileId());
			else
				ExportActions.openItem(this, item);
		}
    }
	
	/**
	 * Adapter over a list of label groups, each a list of labels; a group header is drawn from its
	 * group's first label.
	 */
	private class LabelListEntryAdapter extends BaseExpandableListAdapter
	{
		private Context context;
		private List<List<DataLabel>> labels;
		
		public LabelListEntryAdapter(Context context, List<List<DataLabel>> labels)
		{
			this.context = context; 
			this.labels = labels;
		}
		
		/**
		 * Replaces the whole hierarchy and redraws; onLabelHierachyChanged calls it.
		 */
		public void setLabels(List<List<DataLabel>> labels)
		{
			this.labels = labels;
			notifyDataSetChanged();
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
		{
			if (convertView == null) {
		        LayoutInflater inflater = LayoutInflater.from(context);
		        convertView = inflater.inflate(R.layout.labellist_group, parent, false);
			}
			
			// The header takes its name and group from the group's first label.
			final DataLabel label = (DataLabel) getChild(groupPosition, 0);
			final String group = label.getGroup();
			
			TextView tv = (TextView) convertView.findViewById(R.id.labelGroupName);
			tv.setText(label.getVisibleGroupName());
			
			ImageView iv = (ImageView) convertView.findViewById(R.id.labelGroupAdd);
			// The add icon shows only while nothing is selected and never for device, source or
			// type groups.
			boolean show = !DataModel.instance.isItemSelected() && !DataLabel.GROUP_DEVICE.equals(group) && !DataLabel.GROUP_SOURCE.equals(group) && !DataLabel.GROUP_TYPE.equals(group);  
			iv.setVisibility(show ? View.VISIBLE : View.GONE);
			// The listener is set on every bind because a recycled view may have shown another
			// group.
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showCreateLabelDialog(label.getVisibleGroupName() + "/" + getResources().getString(R.string.default_label_name));
				}
			});
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{
			if (convertView == null) {
		        LayoutInflater inflater = LayoutInflater.from(context);
		        convertView = inflater.inflate(R.layout.labellist_entry, parent, false);
			}

			final DataLabel label = (DataLabel) getChild(groupPosition, childPosition);
			
			TextView tv = (TextView) convertView.findViewById(R.id.labelName);
			String name = label.getVisibleName();
			tv.setText(name);
			
			ImageView iv = (ImageView) convertView.findViewById(R.id.labelImage);
			iv.setImageResource(label.getIconId());
			
			ImageView iv2 = (ImageView) convertView.findViewById(R.id.labelMore);
			// The more icon shows only while nothing is selected, for trash or labels that are
			// neither built-in nor device; trash gets a delete icon instead.
			boolean show = !DataModel.instance.isItemSelected() && (DataLabel.FOLDER_TRASH.equals(label) || !label.isBuiltInOrDevice());  
			iv2.setVisibility(show ? View.VISIBLE : View.GONE);
			if (DataLabel.FOLDER_TRASH.equals(label))
				iv2.setImageResource(R.drawable.ic_delete_light);
			else
				iv2.setImageResource(R.drawable.ic_more_light);
			iv2.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					showLabelContextMenu(label);
				}
			});
			View layout = convertView.findViewById(R.id.labelLayout);

			float density = context.getResources().getDisplayMetrics().density;
			// Indent is (40 + 20 * depth) dp. Example: depth 2 at density 1.5 gives 80 dp, 120 px.
			layout.setPadding((int)((40 + 20 * label.getDepth()) * density), 0, 0, 0);

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.labelCheckBox);
			if (DataModel.instance.isItemSelected())
			{
				cb.setVisibility(View.VISIBLE);
				
				// The old listener is detached before setChecked, so binding a recycled row does
				// not add or remove a label on the selected items.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(DataModel.instance.doSelectedItemsBelongToLabel(label));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						if (isChecked)
							DataModel.instance.addLabelToSelectedItems(label);
						else
							DataModel.instance.removeLabelFromSelectedItems(label);
					}
				});
			}
			else			
				cb.setVisibility(View.GONE);
			
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return labels.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return labels.get(groupPosition).get(childPosition);
		}

		@Override
		public int getGroupCount() {
			return labels.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return labels.get(groupPosition).size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		
	}
	
	/**
	 * Item adapter that also receives finished preview loads; cache and cacheUsage keep at most 10
	 * preview bitmaps in least-recently-used order.
	 */
	private class MainListEntryAdapter extends ArrayAdapter<DataItem> implements DataItem.OnImageLoadListener
	{
		/**
		 * Preview bitmaps by item, bounded to 10 by cacheBitmap.
		 */
		private HashMap<DataItem, Bitmap> cache = new HashMap<DataItem, Bitmap>();
		/**
		 * Cached items, ordered from least to most recently used.
		 */
		private List<DataItem> cacheUsage = new ArrayList<DataItem>();

        public MainListEntryAdapter(Context context, List<DataItem> entries) {
            super(context, R.layout.mainlist_entry, entries);
        }
         
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            if (convertView == null) {
		        LayoutInflater inflater = LayoutInflater.from(getContext());
		        convertView = inflater.inflate(R.layout.mainlist_entry, parent, false);
            }
            
	        Context context = MainActivity.this;
	        float density = context.getResources().getDisplayMetrics().density;
	        
	        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	        // Shortest screen side in dp, which picks padding and icon size below.
	        int dip = (int)(Math.min(wm.getDefaultDisplay().getHeight(), wm.getDefaultDisplay().getWidth()) / density);
            
            
            final DataItem item = getItem(position);

            CheckBox cb = (CheckBox) convertView.findViewById(R.id.itemCheckbox);
            
            
            // Detaching first keeps the state restored on a recycled checkbox from changing the
            // previous item's selection.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(item.isSelected());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					item.setSelected(isChecked);
				}
			});
            
            //-----------------------------------------------------------------
            
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
            LinearLayout labelLayout = (LinearLayout) convertView.findViewById(R.id.itemLabelLayout);
            TextView textContent = (TextView) convertView.findViewById(R.id.textContent);
            TextView urlContent = (TextView) convertView.findViewById(R.id.urlContent);
            ImageView imageContent = (ImageView) convertView.findViewById(R.id.imageContent);
            ImageView iconContent = (ImageView) convertView.findViewById(R.id.iconContent);
            TextView label = (TextView) convertView.findViewById(R.id.label);
            
            View stateIndicator = convertView.findViewById(R.id.itemStateIndicator);
            // Pending items show the state indicator.
            stateIndicator.setVisibility(item.isPending() ? View.VISIBLE : View.GONE);
            
            // alternate alignment by day of month
            boolean alignLeft = new Date(item.getTime()).getDate()%2 == 0;
	        // Example: an item from the 14th is aligned left, one from the 15th right; getDate
	        // gives the day of month in local time.
	        layout.setGravity(alignLeft ?  Gravity.LEFT : Gravity.RIGHT);
	        labelLayout.setGravity(alignLeft ?  Gravity.LEFT : Gravity.RIGHT);
            
            // Padding tiers by shortest side are over 600 dp, over 320 dp and the rest; icon sizes
            // are 80, 70 or 60 dp with tiers at 400 and 320. Example: a 360 dp phone gets 10, 8
            // and 15 dp padding and a 70 dp icon.
            if (dip > 600)
            	layout.setPadding((int)(40 * density), (int)(10 * density), (int)(40 * density), 0);
            else if (dip > 320)
            	layout.setPadding((int)(10 * density), (int)(8 * density), (int)(15 * density), 0);
            else
            	layout.setPadding((int)(2  * density), (int)(8 * density), (int)(2 * density), 0);
            
            if (dip > 400)
            	iconContent.setLayoutParams(new LinearLayout.LayoutParams((int)(80 * density), (int)(80 * density)));
            else if (dip > 320)
            	iconContent.setLayoutParams(new LinearLayout.LayoutParams((int)(70 * density), (int)(70 * density)));
            else
            	iconContent.setLayoutParams(new LinearLayout.LayoutParams((int)(60 * density), (int)(60 * density)));

            //-----------------------------------------------------------------
            
            String labelTxt = "";
            // The label is an optional file name plus a blank line, then date and time, then a
            // dash and the size when there is a name or the size exceeds 512. Example: a.pdf of
            // 2048 gives the name, an empty line, the date, then the size string.
            String fileTitle = item.getVisibleFileName();
            
            if (fileTitle.length() > 0)
            	labelTxt += fileTitle + "\n\n";
            
            labelTxt += DateFormat.getDateTimeInstance().format(new Date(item.getTime()));
            
            if (fileTitle.length() > 0 || item.getFileSize() > 512)
            {
            	labelTxt += " - " + StringUtil.getFileSizeString(item.getFileSize());
            }
            
            SpannableString labelCtnt = new SpannableString(labelTxt);
            
            // Only the file name part is painted opaque black; the rest keeps the view's color.
            if (fileTitle.length() > 0)
            	labelCtnt.setSpan(new ForegroundColorSpan(0xFF000000), 0, fileTitle.length(), 0);
            
            label.setText(labelCtnt);
            label.setGravity( alignLeft ? Gravity.LEFT : Gravity.RIGHT );
            
            //-----------------------------------------------------------------
            
            imageContent.setVisibility(View.GONE);
            textContent.setVisibility(View.GONE); 
            urlContent.setVisibility(View.GONE); 
            iconContent.setVisibility(View.GONE);
            
            // Welcome messages show up to 100 lines of text, other texts 5.
            textContent.setMaxLines(item.isWelcomeMessage() ? 100 : 5);
            
            // Checks run as url, email, text, image, previewable video, then icon, and only the
            // first match is shown; all content views were hidden just above because a recycled
            // row may still show the previous item's kind.
            try
            {
		        if (item.isUrl())
		        {
		        	urlContent.setVisibility(View.VISIBLE);
		        	
		        	SpannableString url = new SpannableString(item.getUrlContent()); 
					url.setSpan(new UnderlineSpan(), 0, url.length(), 0 );
	
					url.setSpan(new ForegroundColorSpan(0xFF0645AC), 0, url.length(), 0);
					urlContent.setText(url);
		        } 
		        else if (item.isEmail())
		        {
		        	urlContent.setVisibility(View.VISIBLE);
		        	
		        	SpannableString url = new SpannableString(item.getEmailContent()); 
					url.setSpan(new UnderlineSpan(), 0, url.length(), 0 );
					url.setSpan(new ForegroundColorSpan(0xFF0645AC), 0, url.length(), 0);
					
					urlContent.setText(url);
		        } 
		        else if (item.isText())
		        {
		        	textContent.setVisibility(View.VISIBLE);
		        	CharSequence text = item.getPreviewText();
		        	textContent.setText(text); 
		        }
		        else if (item.isImage())
		        {
		            imageContent.setVisibility(View.VISIBLE);
		            // getPreviewBitmap gives the cached bitmap or the placeholder, in which case
		            // the real one arrives through onImageLoaded.
		            imageContent.setImageBitmap(getPreviewBitmap(item, position));
		        }
		        else if (item.isPreviewableVideo())
		        {
		            imageContent.setVisibility(View.VISIBLE);
		            imageContent.setImageBitmap(getPreviewBitmap(item,  position));
		        }
		        else
		        {
		        	iconContent.setVisibility(View.VISIBLE);
		        	iconContent.setImageResource(item.getIconId());
		        }
            }
            catch (IOException e)
            {
            	// An IOException is logged and the row is returned with whatever was set before
            	// it.
            	AppLog.e(e);
            }

            return convertView;
        }
        
		/**
		 * The position from request time may be stale after inserts or removals, so the item is
		 * looked up again and only a non-negative position is used. Example: requested at 5, two
		 * inserts above give 7; with first visible position 4 the row is child 3. Rows off screen
		 * give no child, and then the bitmap is not cached.
		 */
		@Override
		public void onImageLoaded(DataItem item, int i, Bitmap bitmap) 
		{
			if (!item.equals(DataModel.instance.getVisibleItemAt(i)))
				i = DataModel.instance.getVisibleItemPos(item);
			
			if (i >= 0)
			{
				ListView listView = getMainListView();
				View v = listView.getChildAt(i - listView.getFirstVisiblePosition());
				
				if (v != null)
				{
					ImageView iv = (ImageView) v.findViewById(R.id.imageContent);
					
					if (iv != null)
					{
						iv.setImageBitmap(bitmap);
						cacheBitmap(item, bitmap);
					}
				}
			}
		}

		private Bitmap getPreviewBitmap(DataItem item, int i)
		{
			Bitmap bitmap;
			// Pending items always get the placeholder and start no load.
			if (item.isPending())
			{
				bitmap = emptyPreview;
			}
			else
			{
				bitmap = cache.get(item); 
				if (bitmap == null)
				{
					// A miss starts a load reporting to onImageLoaded with this adapter as
					// listener, and the placeholder shows meanwhile.
					item.loadPreviewImage(MainActivity.this, i, this);
					bitmap = emptyPreview;
				}
				else
				{
					// Moving a cached item to the end keeps cacheUsage ordered from least to most
					// recently shown, so index 0 is the one evicted first.
					cacheUsage.remove(item);
					cacheUsage.add(item);
				}
			}
			
			return bitmap;
		}
		
		private void cacheBitmap(DataItem item, Bitmap bitmap)
		{
			// At most 10 preview bitmaps are kept. When the map is full, the entry at the front of
			// cacheUsage is dropped before the new one is added. cacheUsage holds each cached item
			// once.
			if (cache.size() >= 10)
			{
				// Example: with 10 entries, adding an eleventh first drops cacheUsage[0] from both
				// structures, so 10 remain.
				final DataItem oldest = cacheUsage.get(0);
				cacheUsage.remove(oldest);
				cache.remove(oldest);
			}
			
			cacheUsage.remove(item);
			cacheUsage.add(item);
			cache.put(item, bitmap);
		}
	}
}
