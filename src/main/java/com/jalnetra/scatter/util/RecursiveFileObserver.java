package com.jalnetra.scatter.util;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Watches a directory tree recursively, skipping hidden directories.
 */
public abstract class RecursiveFileObserver extends FileObserver {

    /** Only modification events */
    public static int CHANGES_ONLY = FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.DELETE | FileObserver.MODIFY | FileObserver.MOVE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVED_TO;

    private List<SingleDirectoryObserver> mObservers;
    private String mPath;
    private int mMask;

    public RecursiveFileObserver(String path) {
        this(path, FileObserver.ALL_EVENTS);
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        // CREATE is always added so that new subdirectories are noticed and watched.
        mMask = mask | FileObserver.CREATE;
    }

    @Override
    /** Starts watching for changes (recursively), yielding event notices to abstract onEvent() */
    public synchronized void startWatching() {
        // Repeated calls do nothing until stopWatching clears the list.
        if(mObservers != null) return;
        mObservers = new ArrayList<SingleDirectoryObserver>();
        Stack<String> stack = new Stack<String>();
        stack.push(mPath);

        while(!stack.isEmpty()) {
            // The tree is walked depth-first. Directories whose name starts with "." and their
            // subtrees are skipped. A directory whose listFiles returns null is still observed but
            // not descended into.
            String parent = stack.pop();
            mObservers.add(new SingleDirectoryObserver(parent, mMask));
            File path = new File(parent);
            File[] files = path.listFiles();
            if(files == null) continue;
            for(File f : files) {
                if(f.isDirectory() && !f.getName().startsWith(".")) {
                    stack.push(f.getPath());
                }
            }
        }

        // Start all observers once the whole tree has been walked
        for(SingleDirectoryObserver sfo : mObservers) {
            sfo.startWatching();
        }
    }

    @Override
    /** Stops watching for changes and forgets the observers */
    public synchronized void stopWatching() {
        if(mObservers != null) {
            for(SingleDirectoryObserver sfo : mObservers) {
                sfo.stopWatching();
            }

            // Cleared so that a later startWatching rebuilds the observers from the current tree.
            mObservers = null;
        }
    }

    private class SingleDirectoryObserver extends FileObserver {
        String mPath;

        public SingleDirectoryObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            String f = mPath + "/" + path;
            if((event & FileObserver.CREATE) != 0 && new File(f).isDirectory() && !new File(f).getName().startsWith(".")) {
                // A new directory was created, start watching it, too
                SingleDirectoryObserver sfo = new SingleDirectoryObserver(f, mMask);
                // Added to the shared list so that stopWatching stops it too. Once stopped, the
                // new directory is not watched.
                synchronized (RecursiveFileObserver.this) {
                    if (mObservers != null) {
                        mObservers.add(sfo);
                        sfo.startWatching();
                    }
                }
            }
            // The subclass receives the path joined to the watched directory, not the bare
            // relative name.
            RecursiveFileObserver.this.onEvent(event, f);
        }
    }
}
