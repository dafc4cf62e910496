/*
 * Deletes the mirrored counterpart of anything removed from, or moved out of, the video-edit root
 * directories. The first call to startAll or stopAll creates the shared instance. It resolves each
 * non-empty root path to a real path, makes sure that directory exists, and creates one
 * WatchObserver for each directory that is present. Each observer maps the affected child path
 * back through PathMapper.fromRealPath and deletes the resulting file.
 */
package com.zensavan.media;

import android.os.FileObserver;
import android.text.TextUtils;

import com.zensavan.util.FileUtils;
import com.zensavan.j.storage.RecordSpace;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.PathMapper;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectoryWatcher {

    /**
     * Built once in the constructor, so the list of root paths is read only at that point and
     * later changes to the roots are not picked up.
     */
    private Set<FileObserver> observers;

    private static DirectoryWatcher instance;
    private static DirectoryWatcher getInstance(){
        if(instance == null){
            synchronized (DirectoryWatcher.class){
                if(instance == null){
                    instance = new DirectoryWatcher();
                }
            }
        }
        return instance;
    }
    private DirectoryWatcher(){
        List<String> paths = RecordSpace.VideoEditSpace.getRootPaths();
        observers = new HashSet<>(paths.size());
        for(String path:paths){
            if(!TextUtils.isEmpty(path)){
                String realPath = PathMapper.toRealPath(path);
                File dir = new File(realPath);
                FileUtils.ensureDirectory(dir.getAbsolutePath());
                // A root that is still not a directory after ensureDirectory gets no observer.
                if(dir.exists() && dir.isDirectory()){
                    observers.add(new WatchObserver(realPath));
                }
            }
        }
    }

    public static void startAll(){
        for(FileObserver observer:getInstance().observers){
            observer.startWatching();
        }
    }

    public static void stopAll(){
        for(FileObserver observer:getInstance().observers){
            observer.stopWatching();
        }
    }

    private class WatchObserver extends FileObserver{

        String path;

        WatchObserver(String path) {
            // Listens only for children moved out or deleted and for the watched directory itself
            // being deleted or moved.
            super(path,
                    FileObserver.MOVED_FROM |
                            FileObserver.DELETE |
                            FileObserver.DELETE_SELF |
                            FileObserver.MOVE_SELF);
            this.path = path;
        }


        @Override
        public void onEvent(int event, String path) {
            Logger.log("rfdo", "event:" + (event & FileObserver.ALL_EVENTS) + " path:" + path);
            // FileObserver can report a null path, for example for the self events on the watched
            // directory, and then there is no child to delete.
            if(path == null){
                return;
            }
            FileUtils.deleteFile(new File( PathMapper.fromRealPath(this.path+File.separator+path)), false);
        }
    }
}
