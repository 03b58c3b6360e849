/*
 * Keeps one shared update manager per process that works out which resources are out of date and
 * then writes them into the app directory. sync() clears the shared outdated list and starts a
 * background task in which the update handler fills it from a server, a bootstrap URL or the
 * bundled assets; the result goes to the callback given to setOnCheckUpdateServerCb. download(),
 * install() and update() then walk that same list: engine resources go to external storage,
 * archives are unpacked into their target folders, and other files are fetched straight into
 * place. Each apply method then renames the bootstrap and rewrites the archive script, resource
 * info and ArchiveInfo.xml, sending PROCESS events at 0, 10, 30, 60 and 100 to the registered
 * listeners. So the callback must be set first, then sync() must finish, and only then should an
 * apply method run.
 */
package com.talrifen;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talrifen.util.Constant;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenUpdateManager {
    
	/**
	 * Records where the first-run engine sync in SyncTask found its resources; inside this class
	 * it is set only there.
	 */
	public enum UpdatedType {
        Asset, Server
    }
	
	private static final String LOG_TAG = "TalrifenUpdateManager";
	
	/**
     * OS type
     */
    private String osType;
    /**
     * Device type
     */
    private String deviceType;
    
    /**
     * whether the update runs automatically
    */
    private boolean autoUpdate;
    /**
     * Mode string tested against "update", "local" and "server", starting as "update". SyncTask
     * matches it ignoring case, but the apply methods and onPostExecute compare with equals, so
     * there only the exact lowercase "server" skips archive and plain-file downloads.
     */
    private String updateType;
    /**
     * 첫 최초 실행인지 판단하는 기준
     */
    private boolean firstExe;
    
    /**
     * 첫 최초 실행인지 판단하기 위한 값(업데이트 런타임엔진용)
     */
    private boolean firstExe_updateEngine;
    
    /**
     * Set by SyncTask when the handler throws, with a leading newline. Only the setter changes it,
     * so a later good sync leaves the old message in place.
     */
    private String errorMsg;
    
    /**
     * Always an application context, because both factory methods pass getApplicationContext() to
     * the constructor.
     */
    private Context context;
    /**
     * the confirmation data
     */
    private String confirmationMessage;
    /**
     * the update handler
     */
    private TalrifenUpdateHandler updateHandler;
    
    /**
     * Called on the main thread from onPostExecute with no null check, so it must be set before
     * sync() is called.
     */
    private OnCheckUpdateResourceFromServerCb syncCallback;
    
    /**
     * Gets true when the sync returned a non-empty list, or any non-null list in "server" mode,
     * and false otherwise.
     */
    interface OnCheckUpdateResourceFromServerCb {
    	public void onCheckUpdateResourceFromServer( boolean result );
    }
    
    /**
     * Stays null until SyncTask runs its first-run engine branch.
     */
    private UpdatedType updatedType;

	/** the updating list */
    private List<TalrifenUpdateStateListener> updateStateListeners;
    /** the resource list */
    private List<TalrifenUpdateResource> outdatedResoures;
    /** the instance */
    private static TalrifenUpdateManager INSTANCE;

    /**
     * private constructor for creating instance of {@link TalrifenUpdateManager}
     * 
     * @param context the context
     */
    private TalrifenUpdateManager(Context context) {
        // Only the first caller's context is kept, since the constructor runs once per process.
        this.context = context;
        // osType and deviceType are the keys passed to item.lookup in getResources and
        // updateFromLocal, which picks the resources for this platform and model.
        this.osType = "Android " + Build.VERSION.RELEASE;
        this.deviceType = Build.MODEL;
        // These defaults hold until setters, getResources (autoUpdate) or the apply methods change
        // them.
        this.autoUpdate = true;
        this.updateType = "update";
        this.firstExe = false;
        this.firstExe_updateEngine = false;
        this.errorMsg = null;
        this.confirmationMessage = null;

        // Every sync and download call goes through this handler, so setUpdateHandler must be
        // called before sync() for another handler to take effect.
        this.updateHandler = new TalrifenDefaultUpdateHandler2();

        // listener
        this.updateStateListeners = Collections.synchronizedList(new ArrayList<TalrifenUpdateStateListener>());
        // A plain list shared across threads: the handler fills it during sync on the background
        // thread, and the apply methods read it later under this object's lock.
        this.outdatedResoures = new ArrayList<TalrifenUpdateResource>();
    }
    
    /**
     * Must be set before sync(), because onPostExecute calls the callback without checking for
     * null.
     */
    public void setOnCheckUpdateServerCb( OnCheckUpdateResourceFromServerCb callback ) {
    	this.syncCallback = callback;
    }

    /**
     * get instance of {@link TalrifenUpdateManager}
     * 
     * @param context the context
     * @return the TalrifenUpdateManager instance
     */
    public synchronized static TalrifenUpdateManager createInstance(Context context) {
        // Creates the instance lazily; once it exists, later calls ignore their context argument.
        if (INSTANCE == null) {
            INSTANCE = new TalrifenUpdateManager(context.getApplicationContext());
        }

        return INSTANCE;
    }

    /**
     * Returns null until createInstance or getInstance(Context) has run once.
     */
    public synchronized static TalrifenUpdateManager getInstance() {
        return INSTANCE;
    }
    
    public static TalrifenUpdateManager getInstance(Context context) {
        // Locks the same class monitor as the synchronized static methods, so it and
        // createInstance cannot both create an instance at once.
        synchronized (TalrifenUpdateManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new TalrifenUpdateManager(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    /**
     * accessor method for the property
     * 
     * @return the updateHandler
     */
    public TalrifenUpdateHandler getUpdateHandler() {
        return updateHandler;
    }

    /**
     * accessor method for the property
     * 
     * @return the osType
     */
    public String getOsType() {
        return osType;
    }

    /**
     * accessor method for the property
     * 
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

	/**
	 * @return the autoUpdate
	 */
	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	/**
	 * @param autoUpdate the autoUpdate to set
	 */
	public void setAutoUpdate(boolean autoUpdate) {
		// getResources overwrites this from the update item's autoupdate value each time it runs.
		this.autoUpdate = autoUpdate;
	}
	
	/**
	 * @param updateType the updateType to set
	 */
	public void setUpdateType(String updateType) {
		// download() replaces this value with the update item's own type for its run only; the
		// field itself keeps what was set here.
		this.updateType = updateType;
	}
	
	public String getUpdateType() {
		return updateType;
	}

    /**
     * accessor method for the property
     * 
     * @param updateHandler the updateHandler to set
     */
    public void setUpdateHandler(TalrifenUpdateHandler updateHandler) {
        // Takes effect for the next sync or apply call, because each method reads the field when
        // it runs.
        this.updateHandler = updateHandler;
    }

	/**
	 * @return firstExe
	 */
	public boolean isFirstExe() {
		return firstExe;
	}

	/**
	 * @param firstExe setting
	 */
	public void setFirstExe(boolean firstExe) {
		this.firstExe = firstExe;
	}
	
	public boolean isFirstExe_updateEngine() {
		return firstExe_updateEngine;
	}

	public void setFirstExe_updateEngine(boolean firstExe_updateEngine) {
		this.firstExe_updateEngine = firstExe_updateEngine;
	}
	
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
    
    public TalrifenUpdateManager.UpdatedType getUpdatedType() {
    	return this.updatedType;
    }
    
    public void setUpdatedType( TalrifenUpdateManager.UpdatedType type ) {
    	this.updatedType = type;
    }

    
    /**
     * set the confirmation message 
     * @param message the confirmation message
     */
    public void setConfirmationMessage(String message) {
    	confirmationMessage = message;
    }
    
    /**
     * get the confirmation message 
     * @return the confirmation message
     */
    public String getConfirmationMessage() {
    	return confirmationMessage;
    }

    /**
     * get the resource list for the {@link #osType} and the {@link #deviceType}
     * 
     * @return the list of {@link TalrifenUpdateResource}
     */
    public List<TalrifenUpdateResource> getResources() {
        // Begins with an empty list, so any parse failure below returns an empty list rather than
        // null.
        List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
        
        TalrifenTypeDefinition currentTypeDefinition = new TalrifenTypeDefinition();
        try {
			// Parses the ArchiveInfo file again on every call instead of using the resource
			// manager's in-memory type definition.
			currentTypeDefinition.load(new File(TalrifenResourceManager.getInstance().getArchiveInfoPath()));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			// Each of the three parse errors is printed and gives the empty list.
			return resources;
		} catch (SAXException e) {
			e.printStackTrace();
			return resources;
		} catch (IOException e) {
			e.printStackTrace();
			return resources;
		}
        
        TalrifenUpdateItem item = currentTypeDefinition.getUpdateItem();
        // A definition with no update item gives null, not an empty list, so callers must handle
        // both results.
        if (item == null) { return null; }

        // The empty list is handed to lookup, and lookup's return value becomes the result.
        resources = item.lookup(this.osType, this.deviceType, resources);
        // As a side effect, autoUpdate is true only when the item's value equals "auto" ignoring
        // case; for example "AUTO" gives true and "manual" gives false.
        setAutoUpdate((item.getAutoupdate()).equalsIgnoreCase("auto"));
        return resources;
        
    }

    /**
     * get the resource list for update 
     * 
     * @return the collection of {@link TalrifenUpdateResource}
     */
    public List<TalrifenUpdateResource> getOutdatedResources() {
        // Returns the live list rather than a copy, so any change a caller makes is what the next
        // apply method will process.
        return outdatedResoures;
    }

    /**
     * accessor method for the property
     * 
     * @return the updateStateListeners
     */
    public List<TalrifenUpdateStateListener> getUpdateStateListeners() {
        // Returns the live synchronized list, so callers see listeners added later.
        return updateStateListeners;
    }

    /**
     * Add the update state listener to the {@link #updateStateListeners}
     * 
     * @param listener the {@link TalrifenUpdateStateListener}
     */
    public synchronized void addUpdateStateListener(TalrifenUpdateStateListener listener) {
        // Duplicates are allowed: a listener added twice gets each event twice.
        this.updateStateListeners.add(listener);
    }

    /**
     * Remove the update state listener from the {@link #updateStateListeners}
     * 
     * @param listener the {@link TalrifenUpdateStateListener}
     */
    public synchronized void removeUpdateStateListener(TalrifenUpdateStateListener listener) {
        // Removes only the first occurrence of a listener that was added more than once.
        this.updateStateListeners.remove(listener);
    }

    /**
     * Notify the update state to listeners
     * 
     * @param evt the {@link TalrifenUpdateStateEvent}
     */
    public synchronized void fireUpdateState(TalrifenUpdateStateEvent evt) {
        // Calls listeners in the order they were added, on the calling thread and while this
        // manager's monitor is held, so progress reaches them on whatever thread runs the apply
        // method.
        for(int i = 0; i < updateStateListeners.size(); i++){
        	updateStateListeners.get(i).update(evt);
        }
    }

    /**
     * Download the resource from url, uncompress and update the {@link TalrifenResourceManager#getArchiveInfoPath()} a.k.a. ArchiveInfo.xml file.
     * If error occurs when the update is progress then catch and rethrow the exception.
     * 
     * @throws TalrifenUpdateException
     */
    public synchronized void download() throws TalrifenUpdateException {
    	
    	 // appPath receives the final files, tmpPath holds downloaded archives until they are
    	 // unpacked, and extPath receives engine files.
    	 TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
         String appPath = rm.getAppPath();
         String tmpPath = rm.getTmpPath();
         String extPath = rm.getExternalStoragePath();

         TalrifenResourceManager.Resource resourceInfo = null;

         // If the resource info file is missing or fails to parse, an empty record is used, and
         // writing it at the 30% step replaces the old file.
         File resourceInfoFile = new File(appPath, Constant.RESOURCE_INFO_FILE);

         if (resourceInfoFile.exists()) {
             try {
                 resourceInfo = rm.parseResource(resourceInfoFile);
             } catch (Exception e) {
                 e.printStackTrace();
                 resourceInfo = rm.newResource();
             }
         } else {
             resourceInfo = rm.newResource();
         }

         TalrifenUpdateResource resourceEngine = null;

         try {
         	
         	// When the type definition has an update item, its update type overrides the manager's
         	// mode for this run only.
         	TalrifenUpdateItem updateItem = rm.getTypeDefinition().getUpdateItem();
         	
         	String updateType = getUpdateType();
         		
         	if (updateItem != null ) {
         		updateType = updateItem.getUpdatetype();
         	}
    		
             // Resources are handled in list order, and any exception stops the loop before the
             // final files are written.
             for (int i = 0; i < outdatedResoures.size(); i++) {
                 TalrifenUpdateResource resource = outdatedResoures.get(i);

                 if (resource.isEngine()) {
                     // An engine is remembered only when the handler returns true; if several
                     // engines download, the last one is the one installed.
                     if (updateHandler.download(resource, extPath)) {
                         try {
                             resourceEngine = resource;
                         } catch (Exception e) {
                             e.printStackTrace();
                             throw new TalrifenUpdateException(e);
                         }
                     }
                 } else if (resource.isArchived() && (!updateType.equals("server"))) {
                     if (updateHandler.download(resource, tmpPath)) {
                         try {
                         	extractZipFile(resourceInfo, resource, tmpPath);
                         } catch (Exception e) {
                             e.printStackTrace();
                             throw new TalrifenUpdateException(e);
                         }
                     }
                 }else {
                     if (!updateType.equals("server")) {
                    	 // A plain file downloads straight to its target folder under appPath, and
                    	 // the handler's return value is ignored.
                    	 updateHandler.download(resource, TalrifenUtils.completePath(appPath, resource.getTargetPath()));
					}
                 }
                 // success is reported for every resource, including those skipped in "server"
                 // mode and those whose download returned false.
                 updateHandler.success(resource);
             }

             try {
                 fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
                 // apply the downloaded bootstrap information
                 File bootstrap = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
                 if (bootstrap.exists()) {
                 	// The renameTo result is ignored, so if the rename fails the previous
                 	// bootstrap stays in use.
                 	bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
                 }
                 
                 fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
                 // build the archive files script
                 resourceInfo.buildJavaScript2(new File(appPath, Constant.ARCHIVEFILES_JAVASCTIPT_FILE));
                 fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
                 // write the resource information file to the disk
                 resourceInfo.writeTo(new File(appPath, Constant.RESOURCE_INFO_FILE));
                 fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
                 // write the ArchiveInfo.xml
                 TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
                 fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));

			     // With an engine, cleanup runs here before the runtime hand-off because the
			     // finally block skips it. updateRuntimeEngine receives extPath and the engine's
			     // file name.
			     if (resourceEngine != null) {
					TalrifenUtils.removeFile(tmpPath);
					TalrifenUtils.changeFilePermission(appPath);
					TalrifenAppHelper.getInstance().getUpdatorActivity().updateRuntimeEngine(extPath, resourceEngine.getFile());
			     }

             } catch (IOException e) {
                 e.printStackTrace();
                 // An IOException from any write step is wrapped, and the finally block still
                 // runs.
                 throw new TalrifenUpdateException(e);
             }
         } finally {
             // tmpPath is removed and permissions are fixed on every exit unless an engine was
             // downloaded, in which case the block above has already done this.
             if (resourceEngine == null) {
                 TalrifenUtils.removeFile(tmpPath);
                 TalrifenUtils.changeFilePermission(appPath);
             }
         }
     }

    /**
     * Install the resources bundled in the assets, uncompress and update the {@link TalrifenResourceManager#getArchiveInfoPath()} a.k.a. ArchiveInfo.xml file.
     * On first execution without a bundled archive the resources are downloaded instead.
     * If error occurs when the update is progress then catch and rethrow the exception.
     * 
     * @throws TalrifenUpdateException
     */
    public synchronized void install() throws TalrifenUpdateException {
        // Same three locations as download(); here archives are read from the assets instead of
        // tmpPath.
        TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
        String appPath = rm.getAppPath();
        String tmpPath = rm.getTmpPath();
        String extPath = rm.getExternalStoragePath();

        // On a first run with no bundled archive, the whole job goes to download(), which reads
        // the resource info again itself; the lock is re-entrant, so the nested call does not
        // block.
        if ((isFirstExe()) && (!rm.isExistArchive())) {
        	download();
        	return ;
        }
        
        TalrifenResourceManager.Resource resourceInfo = null;

        File resourceInfoFile = new File(appPath, Constant.RESOURCE_INFO_FILE);

        if (resourceInfoFile.exists()) {
            try {
                resourceInfo = rm.parseResource(resourceInfoFile);
            } catch (Exception e) {
                e.printStackTrace();
                resourceInfo = rm.newResource();
            }
        } else {
            resourceInfo = rm.newResource();
        }

        TalrifenUpdateResource resourceEngine = null;
        
        try {

        	// Unlike download(), the manager's own mode is used here with no override from the
        	// update item.
        	String updateType = getUpdateType();
        	
            for (int i = 0; i < outdatedResoures.size(); i++) {
                TalrifenUpdateResource resource = outdatedResoures.get(i);

                if (resource.isEngine()) {
                    // Engines are still downloaded to external storage even when installing from
                    // the assets.
                    if (updateHandler.download(resource, extPath)) {
                        try {
                            resourceEngine = resource;
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new TalrifenUpdateException(e);
                        }
                    }
                } else if (resource.isArchived() && (!updateType.equals("server"))) {
                    try {
						// The archive is unpacked straight from the assets folder, so nothing is
						// downloaded or stored in tmpPath.
						extractFromAssets(resourceInfo, resource);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new TalrifenUpdateException(e);
                    }
                }else {
                    if (!updateType.equals("server")) {
                    	 updateHandler.download(resource, TalrifenUtils.completePath(appPath, resource.getTargetPath()));
					}
                }
                // Reported for each resource, whichever branch handled it.
                updateHandler.success(resource);
            }

            try {
                // The same finishing steps as download() follow, with the same progress values.
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
                // apply the downloaded bootstrap information
                File bootstrap = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
                if (bootstrap.exists()) {
                	bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
                }
                
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
                // build the archive files script
                resourceInfo.buildJavaScript2(new File(appPath, Constant.ARCHIVEFILES_JAVASCTIPT_FILE));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
                // write the resource information file to the disk
                resourceInfo.writeTo(new File(appPath, Constant.RESOURCE_INFO_FILE));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
                // write the ArchiveInfo.xml
                TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));

			     if (resourceEngine != null) {
					TalrifenUtils.removeFile(tmpPath);
					TalrifenUtils.changeFilePermission(appPath);
					TalrifenAppHelper.getInstance().getUpdatorActivity().updateRuntimeEngine(extPath, resourceEngine.getFile());
			     }

            } catch (IOException e) {
                e.printStackTrace();
                throw new TalrifenUpdateException(e);
            }
        } finally {
            // As in download(), cleanup is skipped here only when an engine was downloaded.
            if (resourceEngine == null) {
                TalrifenUtils.removeFile(tmpPath);
                TalrifenUtils.changeFilePermission(appPath);
            }
        }
    }

    /**
     *    asynchronous sync method
     * @throws TalrifenUpdateException
     */
    public synchronized void sync() throws TalrifenUpdateException {
        // Cleared on the caller's thread before the task starts, so an apply method called before
        // the callback sees an empty or partly filled list.
        outdatedResoures.clear();
    	// Returns right away; the result comes later through syncCallback.
    	new SyncTask().execute();
    }

    /**
     * synchronize the resources between server and client.
     */
    private class SyncTask  extends AsyncTask<Void, Void, List<TalrifenUpdateResource> > {

		/**
		 * Runs on a worker thread; the handler fills outdatedResoures, and the list it returns
		 * goes to onPostExecute.
		 */
		protected List<TalrifenUpdateResource> doInBackground( Void... params ) {
			try {
				TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
				String bootstrapURL = rm.getBootstrapURL();
				List<TalrifenUpdateResource> updateResource = null;
				// Without a bootstrap URL the update URL is used, whatever the update type, except
				// on a first run with a bundled archive, which reads the assets alone.
				if (bootstrapURL != null) {
					
					String updateType = getUpdateType();
					if ( updateType.equalsIgnoreCase("update") ) {
						
						// A first run with a bundled archive reads only the assets for its
						// resource list.
						if ( (isFirstExe()) && (rm.isExistArchive()) ) {
							return updateHandler.syncFromAsset(bootstrapURL, outdatedResoures);
						}
						else if ( (isFirstExe_updateEngine()) && (rm.isExistArchive()) ) {

							updateResource = updateHandler.syncFromAsset(bootstrapURL, outdatedResoures);
							// Marked as an asset update first, and changed to Server only if the
							// assets list nothing.
							setUpdatedType( UpdatedType.Asset );
							
							if ( updateResource.size() == 0 ) {
		            			updateResource = updateHandler.sync(bootstrapURL, outdatedResoures);
		            			setUpdatedType( UpdatedType.Server );
							}
							return updateResource;
						}
						
						// Every other "update" run asks the server through the bootstrap URL.
						return updateHandler.sync(bootstrapURL, outdatedResoures);
						
					} else if ( updateType.equalsIgnoreCase("local") ) {
						// In "local" mode with no bundled archive, no branch returns, so the
						// method reaches the final null.
						if ( rm.isExistArchive() ) {
							return updateHandler.syncFromAsset(bootstrapURL, outdatedResoures);
						}
					} else if ( updateType.equalsIgnoreCase("server") ) {
						return updateHandler.sync(bootstrapURL, outdatedResoures);
					} else {
						// An unknown mode returns null, so the callback gets false.
						return null;
					}
				} else if ( (isFirstExe()) && (rm.isExistArchive()) ) {
					// Without a bootstrap URL, the bundled bootstrap file name is given to the
					// asset sync.
					return updateHandler.syncFromAsset(Constant.BOOTSTRAP_ANDROID_FILENAME, outdatedResoures);
				} else {
					return updateHandler.sync(rm.getUpdateURL(), outdatedResoures);
				}
			} catch (TalrifenUpdateException e) {
				e.printStackTrace();
				// The error is kept for getErrorMsg and the task returns null, so the callback
				// gets false.
				setErrorMsg("\n" + e.getMessage());
				return null;
			}
			
			// Reached only in "local" mode when no archive is bundled.
			return null;
		}
		
		 /**
		  * Runs on the main thread once doInBackground has finished.
		  */
		 protected void onPostExecute(List<TalrifenUpdateResource> result) {
		     	/* Run 중 최신 버전 여부를 활용하기 위해 BootStrap의 임시파일 rename */
		     	if (result != null) {
		        	File bootstrap = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
		            if (bootstrap.exists()) {
		            	bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
		            }
		        }
				
				// For example, an empty list gives true in "server" mode, false in "update" mode,
				// and null always gives false.
				if ((result != null) && getUpdateType().equals("server")) {
					syncCallback.onCheckUpdateResourceFromServer(true);
				} else if ((result != null) && (result.size() > 0)) {
					syncCallback.onCheckUpdateResourceFromServer(true);
				} else {
					syncCallback.onCheckUpdateResourceFromServer(false);
				}
		 }
	}
    
    /**
     * Update the changed resources.
     * 
     * @throws TalrifenUpdateException
     */
    public synchronized void update() throws TalrifenUpdateException {
    	
        // Same flow as download(), but the mode always comes from the manager.
        TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
        String appPath = rm.getAppPath();
        String tmpPath = rm.getTmpPath();
        String extPath = rm.getExternalStoragePath();

        TalrifenResourceManager.Resource resourceInfo = null;

        File resourceInfoFile = new File(appPath, Constant.RESOURCE_INFO_FILE);

        if (resourceInfoFile.exists()) {
            try {
                resourceInfo = rm.parseResource(resourceInfoFile);
            } catch (Exception e) {
                e.printStackTrace();
                resourceInfo = rm.newResource();
            }
        } else {
            resourceInfo = rm.newResource();
        }

        // The update item is fetched but not used, so the update type here is always the manager's
        // own.
        rm.getTypeDefinition().getUpdateItem();
        String updateType = getUpdateType();
        // Both values logged are the same, since updateType was just read from getUpdateType().
        Log.d(LOG_TAG, "update :: updateType="+updateType+", getUpdateType()="+getUpdateType());
        
        TalrifenUpdateResource resourceEngine = null;

        try {
            for (int i = 0; i < outdatedResoures.size(); i++) {
                TalrifenUpdateResource resource = outdatedResoures.get(i);

				if (resource.isEngine()) {
					// The last engine whose download returns true is handed to the runtime after
					// the files are written.
					if (updateHandler.download(resource, extPath)) {
						try {
							resourceEngine = resource;
						} catch (Exception e) {
							e.printStackTrace();
							throw new TalrifenUpdateException(e);
						}
					}
				} else if (resource.isArchived() && (!updateType.equals("server"))) {
					// In "server" mode archives fall to the else branch and are skipped as well.
					if (updateHandler.download(resource, tmpPath)) {
						try {
							extractZipFile(resourceInfo, resource, tmpPath);
						} catch (Exception e) {
							e.printStackTrace();
							throw new TalrifenUpdateException(e);
						}
					}
				} else {
					if (!updateType.equals("server")) {
						updateHandler.download(resource, TalrifenUtils.completePath(appPath, resource.getTargetPath()));
					}
				}
				// Reported for every resource, whether or not anything was fetched.
				updateHandler.success(resource);
            }

            try {
                // Same progress steps and writes as in download().
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
                // apply the downloaded bootstrap information
                File bootstrap = new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
                if (bootstrap.exists()) {
                	bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
                }
                
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
                // build the archive files script
                resourceInfo.buildJavaScript2(new File(appPath, Constant.ARCHIVEFILES_JAVASCTIPT_FILE));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
                // write the resource information file to the disk
                resourceInfo.writeTo(new File(appPath, Constant.RESOURCE_INFO_FILE));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
                // write the ArchiveInfo.xml
                TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));

			     if (resourceEngine != null) {
					TalrifenUtils.removeFile(tmpPath);
					TalrifenUtils.changeFilePermission(appPath);
					TalrifenAppHelper.getInstance().getUpdatorActivity().updateRuntimeEngine(extPath, resourceEngine.getFile());
			     }

            } catch (IOException e) {
                e.printStackTrace();
                throw new TalrifenUpdateException(e);
            }
        } finally {
            // As in download(), tmpPath is kept only when an engine is being handed off.
            if (resourceEngine == null) {
                TalrifenUtils.removeFile(tmpPath);
                TalrifenUtils.changeFilePermission(appPath);
            }
        }
    }

    /**
     * Synchronize or Update resource from local directory
     * 
     * @param localPath the path of local directory
     * @param newBootstrap the path of the new bootstrap file
     * @param sync when has bootstrap, true is synchronize, otherwise update
     * @throws TalrifenUpdateException
     */
    public synchronized void updateFromLocal(String localPath, String newBootstrap, boolean sync) throws TalrifenUpdateException {
        // Works like update(), but the sources are files already in localPath, and nothing is
        // downloaded.
        TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
        String appPath = rm.getAppPath();
        rm.getTmpPath();

        TalrifenResourceManager.Resource resourceInfo = null;

        File resourceInfoFile = new File(appPath, Constant.RESOURCE_INFO_FILE);

        if (resourceInfoFile.exists()) {
            try {
                resourceInfo = rm.parseResource(resourceInfoFile);
            } catch (Exception e) {
                e.printStackTrace();
                resourceInfo = rm.newResource();
            }
        } else {
            resourceInfo = rm.newResource();
        }

        // With sync, the handler fills the list from the new bootstrap file; the list is not
        // cleared here first.
        if (sync) {
            updateHandler.syncFromLocal(newBootstrap, outdatedResoures);
        } else {
            // Otherwise the list is rebuilt from the new bootstrap, so any earlier sync result is
            // lost even if parsing fails.
            outdatedResoures.clear();
            TalrifenTypeDefinition newTypeDefinition = new TalrifenTypeDefinition();
            try {
				newTypeDefinition.fromBootstrap(new File(newBootstrap));
			} catch (JSONException e) {
				e.printStackTrace();
				// JSON and IO errors are wrapped, and the list stays empty.
				throw new TalrifenUpdateException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
    		
            List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();
            TalrifenUpdateItem item = newTypeDefinition.getUpdateItem();
            // This return comes before the try block, so localPath is not removed and nothing is
            // written.
            if (item == null) { return ; }

            resources = item.lookup(osType, deviceType, resources);

            for (int i = 0; i < resources.size(); i++) {
                TalrifenUpdateResource resource = resources.get(i);

                // Only resources whose file is in localPath are kept; for example, if the
                // bootstrap lists a.zip and b.js and only a.zip is there, the list holds a.zip
                // alone.
                if (new File(localPath, resource.getFile()).exists()) {
                    outdatedResoures.add(resource);
                }
            }

        }

        try {
            for (int i = 0; i < outdatedResoures.size(); i++) {
                TalrifenUpdateResource resource = outdatedResoures.get(i);

                try {
                    // Archives are unpacked from localPath, and other files are moved by copy();
                    // engine resources get no special handling here.
                    if (resource.isArchived()) {
                    	extractZipFile(resourceInfo, resource, localPath);
                    } else {
                        copy(resourceInfo, resource, localPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new TalrifenUpdateException(e);
                }

                // Reported only after each resource's extract or move has succeeded.
                updateHandler.success(resource);
            }

            try {
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
                // apply the new bootstrap information
                File bootstrap = new File(newBootstrap);
                // The new bootstrap is moved into appPath before the finally block deletes
                // localPath.
                if (bootstrap.exists()) {
                	bootstrap.renameTo(new File(TalrifenResourceManager.getInstance().getAppPath(), Constant.BOOTSTRAP_FILENAME));
                }

                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
                // build the archive files script
                resourceInfo.buildJavaScript2(new File(appPath, Constant.ARCHIVEFILES_JAVASCTIPT_FILE));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
                // write the resource information file to the disk
                resourceInfo.writeTo(new File(appPath, Constant.RESOURCE_INFO_FILE));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
                // write the ArchiveInfo.xml
                TalrifenResourceManager.getInstance().getTypeDefinition().writeTo(new File(TalrifenResourceManager.getInstance().getAppPath(), "ArchiveInfo.xml"));
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));

            } catch (IOException e) {
                e.printStackTrace();
                throw new TalrifenUpdateException(e);
            }

        } finally {
            // localPath is deleted on every exit from the try, success or failure, so the local
            // source files are used up.
            TalrifenUtils.removeFile(localPath);
            TalrifenUtils.changeFilePermission(appPath);
        }
    }

    /**
     * Copy the file
     * 
     * @param resourceInfo
     * @param resource
     * @param path
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void copy(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) throws FileNotFoundException, IOException {
        // Computes the target folder the same way as the extract methods, then moves the single
        // file into it.
        TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
        String appPath = rm.getAppPath();
        rm.getTmpPath();

        String targetPath = null;
        // A theme gets a further subfolder named after its file name under its target path; other
        // resources use the target path alone.
        if (resource.isTheme()) {
            targetPath = TalrifenUtils.completePath(appPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()));
        } else {
            targetPath = TalrifenUtils.completePath(appPath, resource.getTargetPath());
        }

        // The folder is created and its permissions are fixed before the move, so the rename has
        // somewhere to go.
        TalrifenUtils.createDirectory(targetPath);
        TalrifenUtils.changeFilePermission(targetPath);

        File fromFile = new File(path, resource.getFile());

        if (fromFile.exists()) {
            // renameTo moves rather than copies, so the source is gone afterwards; a missing
            // source is skipped silently, and a failed rename is ignored.
            fromFile.renameTo(new File(targetPath, resource.getFile()));
        }
    }

    /**
     * Extract the compressed resource
     * 
     * @param resourceInfo the {@link TalrifenResourceManager.Resource}
     * @param resource the {@link TalrifenUpdateResource}
     * @param path the directory containing the archive
     * @throws FileNotFoundException when the archive is not found in the path 
     * @throws IOException if error occurs when the archive is uncompressing
     */
    private void extract(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) throws FileNotFoundException, IOException {
        // Unpacks the archive as a stream from path with ZipInputStream, without any progress
        // events.
        TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
        String appPath = rm.getAppPath();
        rm.getTmpPath();

        String targetPath = null;

        // Themes unpack into a subfolder named after the resource's file name; other resources
        // unpack straight into the target path.
        if (resource.isTheme()) {
            targetPath = TalrifenUtils.completePath(appPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()));
        } else {
            targetPath = TalrifenUtils.completePath(appPath, resource.getTargetPath());
        }

        TalrifenUtils.createDirectory(targetPath);
        TalrifenUtils.changeFilePermission(targetPath);

        ZipInputStream in = null;

        try {
            in = new ZipInputStream(new FileInputStream(new File(path, resource.getFile())));

            // Entries are read in stream order, one at a time.
            ZipEntry entry = in.getNextEntry();

            while (entry != null) {
                // Throws IOException for any entry name that resolves outside targetPath, which
                // stops the whole extraction.
                File file = resolveEntryFile(targetPath, entry.getName());

                if (entry.isDirectory()) {
                    TalrifenUtils.createDirectory(file, true);
                } else {
                    // Parent folders are created first, since entries may list a file before its
                    // folder or leave the folder out.
                    TalrifenUtils.createDirectory(file.getParentFile(), true);

                    FileOutputStream out = null;

                    try {
                        out = new FileOutputStream(file);

                        byte[] buf = new byte[8192];
                        int len = 0;

                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry.
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }

                    } finally {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }

                    // A resource of this type records entries whose name contains THEME_RESOURCE
                    // with their size; otherwise an include-list file adds the files it lists to
                    // the record.
                    if (resource.isTypeResource() && (entry.getName().contains(Constant.THEME_RESOURCE))) {
                        resourceInfo.newThemeResourceFile(resource.getFile(), entry.getName(), file.length());
                    } else if (file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
                        resourceInfo.appendAppFilesFromTextFile(resource.getFile(), file);
                    }
                }

                entry = in.getNextEntry();
            }
        } finally {
            if (in != null) {
                // closeEntry runs before close so the current entry is finished before the stream
                // is released.
                in.closeEntry();
                in.close();
            }
        }
    }

    /**
     * 안드로이드의 압축 해제 함수로서 내부적으로  {@link java.util.zip.ZipFile} 를 사용함
     * 
     * @param resourceInfo
     * @param resource
     * @param path
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void extractZipFile(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource, String path) throws FileNotFoundException, IOException {
        // ZipFile gives random access and an entry count up front, which this method uses to space
        // out DECOMPRESS progress events.
        TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
        String appPath = rm.getAppPath();
        rm.getTmpPath();

        String targetPath = null;

        // Target folder chosen as in extract(): themes get an extra subfolder named after the file
        // name.
        if (resource.isTheme()) {
            targetPath = TalrifenUtils.completePath(appPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()));
        } else {
            targetPath = TalrifenUtils.completePath(appPath, resource.getTargetPath());
        }

        TalrifenUtils.createDirectory(targetPath);
        TalrifenUtils.changeFilePermission(targetPath);

        ZipFile zfile = null;

        try {
            zfile = new ZipFile(new File(path, resource.getFile()));

            int status = 0;
            int entriesPerEvent = 0;
            // zfile.size() is the number of entries, including folder entries.
            int entryCount = zfile.size();

            // number of entries between progress notifications
            if (entryCount < 10) {
                // With fewer than 10 entries an event is sent about every half: 4 entries give entriesPerEvent
                // = 2, and 1 entry gives round(0.5) = 1.
                entriesPerEvent = Math.round(entryCount / 2.0F);
            } else if (entryCount < 10 && entryCount >= 50) {
                if (entryCount < 50 && entryCount >= 100) {
                    entriesPerEvent = Math.round(entryCount / 20.0F);
                } else {
                    entriesPerEvent = Math.round(entryCount / 10.0F);
                }
            } else {
                // For 37 entries entriesPerEvent = round(7.4) = 7, so events go out after entries 0, 7, 14,
                // 21, 28 and 35 with status 0, 18, 37, 56, 75 and 94.
                entriesPerEvent = Math.round(entryCount / 5.0F);
            }

            // The start event is sent before any entry is written.
            fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 0));

            Enumeration<? extends ZipEntry> entries = zfile.entries();

            int entryIndex = 0;
            while (entries.hasMoreElements()) {
                // Folder entries count toward progress as well as file entries.
                ZipEntry entry = entries.nextElement();

                // The path check runs before anything is written for the entry.
                File file = resolveEntryFile(targetPath, entry.getName());

                if (entry.isDirectory()) {
                    TalrifenUtils.createDirectory(file, true);
                } else {
                    TalrifenUtils.createDirectory(file.getParentFile(), true);

                    OutputStream out = null;
                    InputStream in = null;

                    try {
                        // Buffered with the same 8192-byte size as the copy buffer.
                        out = new BufferedOutputStream(new FileOutputStream(file), 8192);
                        in = zfile.getInputStream(entry);

                        byte[] buf = new byte[8192];
                        int len = 0;

                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }

                    } finally {
                        // The entry stream is closed before the output is flushed, and both are
                        // closed even if the copy throws.
                        if (in != null) {
                            in.close();
                        }

                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }

                    // The same bookkeeping rules as extract(): theme entries are recorded with
                    // their unpacked size, or an include-list file adds its listed files.
                    if (resource.isTypeResource() && (entry.getName().contains(Constant.THEME_RESOURCE))) {
                        resourceInfo.newThemeResourceFile(resource.getFile(), entry.getName(), file.length());
                    } else if (file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
                        resourceInfo.appendAppFilesFromTextFile(resource.getFile(), file);
                    }
                }

                // entriesPerEvent is at least 1 whenever the archive has entries, so the modulo is never taken
                // with zero inside the loop. The first event repeats 0, because status counts the
                // entries finished before this one.
                if (entryIndex % entriesPerEvent == 0) {
                    // Integer division rounds down; for example entry 7 of 37 gives 700 / 37 = 18.
                    status = (entryIndex * 100) / entryCount;
                    fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, status));
                }

                entryIndex++;
            }

            // entryIndex never reaches entryCount inside the loop, so the last status there is at most
            // (entryCount-1)*100/entryCount, which is below 100. This sends the final 100, and does so for an
            // empty archive too.
            if (status < 100) {
                fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 100));
            }
        } finally {
            if (zfile != null) {
                // Closing the ZipFile releases the archive file, including when an entry fails.
                zfile.close();
            }
        }
    }
    
    /**
     * Extract the compressed resource bundled in the assets archive directory
     * 
     * @param resourceInfo
     * @param resource
     * @throws FileNotFoundException
     * @throws IOException
     */
	private void extractFromAssets(TalrifenResourceManager.Resource resourceInfo, TalrifenUpdateResource resource) throws FileNotFoundException, IOException {
        // Unpacks a resource from the bundled assets as a stream, so the entry count is unknown
        // and only start and end progress events are sent.
        TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
        String appPath = rm.getAppPath();
        rm.getTmpPath();
        // The asset manager comes from the resource manager, not from this class's context.
        AssetManager assetmanager = rm.getAssetManager();

        String targetPath = null;

        if (resource.isTheme()) {
            targetPath = TalrifenUtils.completePath(appPath, TalrifenUtils.completePath(resource.getTargetPath(), resource.getFilename()));
        } else {
            targetPath = TalrifenUtils.completePath(appPath, resource.getTargetPath());
        }

        TalrifenUtils.createDirectory(targetPath);
        TalrifenUtils.changeFilePermission(targetPath);

        ZipInputStream in = null;

        try {
            in = new ZipInputStream(assetmanager.open(Constant.ASSETS_ARCHIVE_DIRNAME+"/"+resource.getFile()));
            
            fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 0));

            ZipEntry entry = in.getNextEntry();

            while (entry != null) {
                // The same containment check as the other extractors, applied before writing.
                File file = resolveEntryFile(targetPath, entry.getName());

                if (entry.isDirectory()) {
                    TalrifenUtils.createDirectory(file, true);
                } else {
                    TalrifenUtils.createDirectory(file.getParentFile(), true);

                    FileOutputStream out = null;

                    try {
                        out = new FileOutputStream(file);

                        byte[] buf = new byte[8192];
                        int len = 0;

                        // Copies until the end of the current entry, as in extract().
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }

                    } finally {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }

                    // Theme entries and the include-list file are recorded in the resource info
                    // exactly as in the other extractors.
                    if (resource.isTypeResource() && (entry.getName().contains(Constant.THEME_RESOURCE))) {
                        resourceInfo.newThemeResourceFile(resource.getFile(), entry.getName(), file.length());
                    } else if (file.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
                        resourceInfo.appendAppFilesFromTextFile(resource.getFile(), file);
                    }
                }

                entry = in.getNextEntry();
            }
            
            // Sent only after every entry has been written; an exception skips it.
            fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resource, 100));
        } finally {
            if (in != null) {
                // Closes the current entry, then the asset stream, even when an entry fails.
                in.closeEntry();
                in.close();
            }
        }
    }

    /**
     * Resolve an archive entry name against the target directory, ensuring it stays inside it
     * 
     * @param targetPath the target directory
     * @param name the entry name
     * @return the file for the entry
     * @throws IOException if the entry resolves outside the target directory
     */
    private static File resolveEntryFile(String targetPath, String name) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links, so the check compares where files
        // really land.
        File base = new File(targetPath);
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling folder from passing: with base /data/res, the
        // path /data/res2/a does not start with "/data/res/", but /data/res/a does.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // A name that resolves to the base folder itself, such as "." or "", passes; a name like
        // "../x" resolves above the base and is rejected.
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Archive entry is outside of the target directory: " + name);
        }
        return file;
    }

    /**
     * Rewrite the file, replacing the local path mark with "./" and dropping empty lines
     * 
     * @param file
     * @throws IOException
     */
    private void modifyStartupFile(File file) throws IOException {
        // The new contents go to a sibling file whose name starts with "~", which then replaces
        // the original.
        File tempFile = new File(file.getParent(), "~" + file.getName());

        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 8192);
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile))));

            String line;
            while ((line = reader.readLine()) != null) {
                // Empty lines are dropped from the output.
                if (line != null && line.length() > 0) {
                    if (line.indexOf(Constant.LOCAL_PATH_MARK) >= 0) {
                        // replaceAll treats LOCAL_PATH_MARK as a regular expression, so any regex
                        // metacharacters in it act as patterns rather than literal text.
                        line = line.replaceAll(Constant.LOCAL_PATH_MARK, "./");
                    }

                    // println ends each line with the platform line separator, whatever the
                    // original line endings were.
                    writer.println(line);
                }
            }

        } finally {
            // The reader is closed before the writer is flushed and closed, even if reading fails.
            if (reader != null) {
                reader.close();
            }

            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }

        // The original is deleted first so the temporary file can take its name; the renameTo
        // result is ignored.
        TalrifenUtils.removeFile(file);
        tempFile.renameTo(file);
    }
}
