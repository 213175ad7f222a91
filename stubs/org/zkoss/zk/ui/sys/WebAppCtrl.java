/* Stands in for the host framework's WebAppCtrl, which is not had here. */
package org.zkoss.zk.ui.sys;

public interface WebAppCtrl {
	UiEngine getUiEngine();
}
