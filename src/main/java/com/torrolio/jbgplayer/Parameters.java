/*
 * Read-only getters that delegate to framework singletons: the device UDID, two resource strings
 * looked up by key, and the installed storage path.
 */
package com.torrolio.jbgplayer;

import com.torrolio.framework.ResourceManager;
import com.torrolio.framework.StorageManager;
import com.torrolio.framework.UDIDManager;

public class Parameters {
	
	public Parameters() {
	}
	
	public String getOpenUDID() {
		return UDIDManager.instance.getUDID();
	}
	
	public String getSwfLauncherFilename() {
		return ResourceManager.instance.getResourceString("swf_launcher_name");
	}
	
	public String getPauseScreenFileName() {
		return ResourceManager.instance.getResourceString("pause_screen_name");
	}

    public String getAssetsDirectory() {
        return StorageManager.instance.getInstalledPath();
    }

}
