/*
 * Holds the state of one download job as a serializable value: its name, source URL and target
 * file name, three flags that choose whether the job shows a notification, installs the result or
 * broadcasts it, a caller-supplied integer, and byte counters for the total size and the amount
 * downloaded so far. The two shorter constructors pick fixed flag presets and delegate to the full
 * one. Progress is tracked by setTotalSize once the size is known, and by setDownloadSize or
 * increaseDownloadSize as bytes arrive. equals and hashCode cover every field, including the
 * counters and the notification id, so an instance's hash changes whenever its progress changes.
 */
package com.welrivio.sdk.data;

import java.io.Serializable;

public class DownloadTaskModel implements Serializable {
	/**
	 * Status codes for a download; no field of this class stores them, so they are only for
	 * callers to use.
	 */
	public final static int DOWNLOAD_WAITING = 0;
	public final static int DOWNLOAD_RUNNING = 1;
	public final static int DOWNLOAD_CANCELED = 2;
	public final static int DOWNLOAD_FAILED = 3;
	
	private static final long serialVersionUID = 1148971083312327253L;   
	private String taskName;
	private String taskUrl;
	private String fileName;
	private int totalSize; 	// stays 0 until a positive size is set
	private int downloadSize	= 0;
	private boolean needShowNotification;
	private boolean needInstall;
	private boolean needBroadcast;
	/**
	 * Stays 0 until setNotificationId is called, because no constructor sets it.
	 */
	private int notificationId;
	/**
	 * Carried through untouched for the caller; the three-string constructor sets it to -1.
	 */
	private int  arg;

	
	/**
	 * Leaves the strings null, the flags false and every counter 0.
	 */
	public DownloadTaskModel() {
	}
	
	/**
	 * Preset for a visible job: notification and install are on, broadcast is off, and arg is -1.
	 */
	public DownloadTaskModel(String _taskName, String _taskUrl, String _fileName) {		
		this(_taskName, _taskUrl, _fileName, true, true, false, -1);
	}
	
	// no notification, no install, result is broadcast
	public DownloadTaskModel(String _taskName, String _taskUrl, String _fileName, int _arg) {		
		this(_taskName, _taskUrl, _fileName, false, false, true, _arg);
	}
	
	/**
	 * downloadSize keeps its field initializer of 0, and notificationId keeps its default of 0.
	 */
	public DownloadTaskModel(String _taskName, String _taskUrl, String _fileName, 
			boolean _needNotify, boolean _needInstall, boolean _needBroadcast, int _arg) {
		taskName = _taskName;
		taskUrl = _taskUrl;
		fileName = _fileName;
		totalSize = 0;
		needShowNotification = _needNotify;
		needInstall = _needInstall;
		needBroadcast = _needBroadcast;
		arg = _arg;
	}
	
	public String getTaskName() {
		return taskName;
	}

	public boolean getNeedShowNotification() {
		return needShowNotification;
	}
	
	public boolean getNeedInstall() {
		return needInstall;
	}
	
	public boolean getNeedBroadcast() {
		return needBroadcast;
	}
	
	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int id) {
		notificationId = id;
	}
	
	public String getTaskUrl() {
		return taskUrl;
	}

	public String getFileName() {
		return fileName;
	}
	
	public int getArg() {
		return arg;
	}
	
	public int getTotalSize() {
		return totalSize;
	}

	/**
	 * Ignores zero and negative values, so an unknown size cannot overwrite a known one; e.g.
	 * setTotalSize(5000) followed by setTotalSize(-1) leaves 5000.
	 */
	public void setTotalSize(int _totalSize) {
		if (_totalSize > 0) {
			totalSize = _totalSize;
		}
	}
	
	public int getDownloadSize() {
		return downloadSize;
	}
	
	public void setDownloadSize(int _downloadSize) {
		downloadSize = _downloadSize;
	}
	
	/**
	 * Adds one chunk's byte count to the running total, e.g. 4096 then 1024 gives 5120; the sum is
	 * not checked against totalSize.
	 */
	public void increaseDownloadSize(int _downloadSize) {
		downloadSize += _downloadSize;
	}
	
	@Override
	public int hashCode()
	{
		// Uses the usual multiply-by-31 combination; 1231 and 1237 are the values Boolean.hashCode
		// gives for true and false, and a null string adds 0.
		final int prime = 31;
        int ret = 1;
        ret = prime * ret + arg;
        ret = prime * ret + downloadSize;
        ret = prime * ret + ((fileName == null) ? 0 : fileName.hashCode());
        ret = prime * ret + (needBroadcast ? 1231 : 1237);
        ret = prime * ret + (needInstall ? 1231 : 1237);
        ret = prime * ret + (needShowNotification ? 1231 : 1237);
        ret = prime * ret + notificationId;
        ret = prime * ret + ((taskName == null) ? 0 : taskName.hashCode());
        ret = prime * ret + ((taskUrl == null) ? 0 : taskUrl.hashCode());
        ret = prime * ret + totalSize;    
        return ret;
    }

	@Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class rather than using instanceof, so an instance of a subclass
        // never equals a plain DownloadTaskModel.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DownloadTaskModel other = (DownloadTaskModel) obj;
        if (arg != other.arg) {
            return false;
        }
        if (downloadSize != other.downloadSize) {
            return false;
        }
        // Null-safe string comparison: two nulls count as equal, and a null never equals a
        // non-null value.
        if (fileName == null) {
            if (other.fileName != null) {
                return false;
            }
        }
        else if (!fileName.equals(other.fileName)) {
            return false;
        }
        if (needBroadcast != other.needBroadcast) {
            return false;
        }
        if (needInstall != other.needInstall) {
            return false;
        }
        if (needShowNotification != other.needShowNotification) {
            return false;
        }
        if (notificationId != other.notificationId) {
            return false;
        }
        if (taskName == null) {
            if (other.taskName != null) {
                return false;
            }
        }
        else if (!taskName.equals(other.taskName)) {
            return false;
        }
        if (taskUrl == null) {
            if (other.taskUrl != null) {
                return false;
            }
        }
        else if (!taskUrl.equals(other.taskUrl)) {
            return false;
        }
        if (totalSize != other.totalSize) {
            return false;
        }
        return true;
    }


	@Override
	public String toString() {
		return "DownloadTaskModel ["
		        + "taskName=" + taskName
		        + ", taskUrl=" + taskUrl
		        + ", fileName=" + fileName
		        + ", totalSize=" + totalSize
		        + ", downloadSize=" + downloadSize
		        + ", needShowNotification=" + needShowNotification
		        + ", needInstall=" + needInstall
		        + ", needBroadcast=" + needBroadcast
		        + ", notificationId=" + notificationId
		        + ", arg=" + arg + "]";
	}  
	
}
