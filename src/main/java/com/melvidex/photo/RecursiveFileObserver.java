/*
 * Watches a folder tree by keeping one SingleFileObserver per directory. Each child forwards its
 * events, with its own directory path prefixed, to this class's onEvent, which runs
 * processFileChange. That method adds observers for new folders, drops them for vanished ones, and
 * queues affected folders in Globals.mListOfFoldersToRescan. recursivelyAddAllSubfolders should
 * run before startWatching, because startWatching only starts the children already in mObservers
 * and does not start this instance's own watch. Every method that reads or changes mObservers is
 * synchronized on this instance.
 */
package com.melvidex.photo;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class RecursiveFileObserver extends FileObserver {
    /**
     * A flag bit that is OR'd into base events to form the FOLDER_ constants below.
     */
    public static int FOLDER_MARKER = 0x40000000;
    public static int CHANGES_ONLY = CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE
            | MOVE_SELF;

    /**
     * Events are compared with ==, so CREATE|FOLDER_MARKER matches FOLDER_CREATE and not CREATE,
     * and any extra bit matches nothing.
     */
    public static final int FOLDER_CREATE = CREATE | FOLDER_MARKER;
    public static final int FOLDER_DELETE = DELETE | FOLDER_MARKER;
    public static final int FOLDER_MOVED_FROM = MOVED_FROM | FOLDER_MARKER;
    public static final int FOLDER_MOVED_TO = MOVED_TO | FOLDER_MARKER;

    List<SingleFileObserver> mObservers;
    String mPath;
    /**
     * This mask is passed to every child observer.
     */
    int mMask;

    public RecursiveFileObserver(String path) {
        this(path, ALL_EVENTS);
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
        mObservers = new ArrayList<SingleFileObserver>();
    }

    /**
     * Walks the tree depth first with an explicit stack and registers one observer for each
     * directory, root included. Entries already in mObservers are not checked, so a second call
     * adds a second observer per folder. The observers are created without being started.
     */
    public synchronized void recursivelyAddAllSubfolders() {
		Stack<String> pathStack = new Stack<String>();
		pathStack.push(mPath);
		
		while(!pathStack.isEmpty()) {
			String parentDirPath = pathStack.pop();
			mObservers.add(new SingleFileObserver(parentDirPath, mMask));
	        File parentDirJavaFile = new File(parentDirPath);
	        // listFiles returns null for a path that is not a readable directory; such a folder
	        // keeps its observer but contributes no children.
	        File[] subfolders = parentDirJavaFile.listFiles();
	        if (subfolders != null ) {
		        for (int i = 0; i < subfolders.length; ++i) {
		            File file = subfolders[i];
		            // if it's a folder other than "." or ".."
		        	if (file.isDirectory() && !(file.getName().equals("."))
		        			&& !(file.getName().equals("..")))
		        		pathStack.push(file.getPath());
		        }
	        }
		}
    }

	/**
	 * A linear search with an exact string match, so "/sd/a" and "/sd/a/" count as different
	 * paths. Returns null when no match is found.
	 */
	public synchronized SingleFileObserver getSingleFileObserverByPath(String aPath) {
    	for (SingleFileObserver singleFileObserver : mObservers) {
			if(singleFileObserver.mPath.equals(aPath))
				return singleFileObserver;
		}
    	return null;
    }

	public synchronized void removeSingleFileObserverByPath(String aPath) {
    	SingleFileObserver singleFileObserver = getSingleFileObserverByPath(aPath);
    	if(singleFileObserver != null) {
    		// The observer is stopped before removal so that it sends no further events for that
    		// folder.
    		singleFileObserver.stopWatching();
    		mObservers.remove(singleFileObserver);
    	}
    }

    /**
     * Does nothing if the path is already watched. With aStartObserver false, the observer is
     * added but stays idle until startWatching.
     */
    public synchronized void addSingleFileObserverByPath(String aPath, boolean aStartObserver) {
    	SingleFileObserver singleFileObserver = getSingleFileObserverByPath(aPath);
    	if(singleFileObserver == null) {
    		singleFileObserver = new SingleFileObserver(aPath, mMask);
    		mObservers.add(singleFileObserver);
    		if(aStartObserver)
    			singleFileObserver.startWatching();
    	}
    }

    public synchronized void startWatching() {
    	for (SingleFileObserver singleFileObserver : mObservers) {
    		singleFileObserver.startWatching();
		}
    }

    public synchronized void stopWatching() {
		// Clearing the list means a later startWatching starts nothing until folders are added
		// again.
		if(mObservers != null){
			for (SingleFileObserver singleFileObserver : mObservers) {
				singleFileObserver.stopWatching();
			}
			mObservers.clear();
		}
    }

    @Override
    public void onEvent(int event, String path) {
        // Child observers call this with full paths.
        processFileChange(event, path);
    }

	/**
	 * Example: FOLDER_CREATE for /sd/a/new pushes that path, starts an observer on it, queues it
	 * for rescan, then pushes and handles each of its subdirectories in the same way.
	 */
	public synchronized void processFileChange(int aEvent, String aPath) {
		if((aEvent == FOLDER_CREATE)
				|| (aEvent == FOLDER_MOVED_TO)) {
			// Watch the new folder and the subfolders it came with, and rescan each of them
			Log.d("RecursiveFileObserver", "Folder CREATED or RENAMED TO: " + aPath);
			Stack<String> pathStack = new Stack<String>();
			pathStack.push(aPath);
			while(!pathStack.isEmpty()) {
				String folderPath = pathStack.pop();
		        addSingleFileObserverByPath(folderPath, true);
			
		        // This branch does not check for duplicates, unlike the parent-rescan branch
		        // below.
		        Globals.mListOfFoldersToRescan.add(folderPath);
		        File[] subfolders = new File(folderPath).listFiles();
		        if (subfolders != null) {
		        	for (File subfolder : subfolders) {
		        		if (subfolder.isDirectory())
		        			pathStack.push(subfolder.getPath());
		        	}
		        }
			}
		}
		else if((aEvent == FOLDER_DELETE)
				|| (aEvent == FOLDER_MOVED_FROM)) {
			File file = new File(aPath);
			Log.d("RecursiveFileObserver", "Folder DELETED or RENAMED FROM: " + aPath);
			// The observer is removed only when the path no longer exists on disk; the folder is
			// queued for rescan either way.
			if(!file.exists()) {
		        removeSingleFileObserverByPath(aPath);
			}
	        Globals.mListOfFoldersToRescan.add(aPath);
		}
		else if(aEvent == DELETE
				|| aEvent == MOVE_SELF
				|| aEvent == MOVED_FROM
				|| aEvent == MOVED_TO
				|| aEvent == CREATE) {
	        // Rescan parent folder
			File file = new File(aPath);
	    	// For plain file events the parent folder is queued once. For example, CREATE for
	    	// /sd/a/pic.jpg queues /sd/a unless it is already listed.
	    	File parentFolder = new File(file.getParent());
			if(Globals.mListOfFoldersToRescan.indexOf(parentFolder.getAbsolutePath()) == -1)
				Globals.mListOfFoldersToRescan.add(parentFolder.getAbsolutePath());
		}
	}

    /**
     * Monitor single folder and pass events up to RecursiveFileObserver
     */
    class SingleFileObserver extends FileObserver {
        /**
         * Full path of the watched folder, used both as the lookup key and as the prefix for
         * reported paths.
         */
        String mPath;

        public SingleFileObserver(String path) {
            this(path, ALL_EVENTS);
            mPath = path;
        }

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }
        @Override
        public void onEvent(int event, String path) {
            // A null path is used for the full folder path itself; otherwise, /sd/a with pic.jpg
            // becomes /sd/a/pic.jpg.
            String newPath = path == null ? mPath : mPath + '/' + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
        }
    }
}
