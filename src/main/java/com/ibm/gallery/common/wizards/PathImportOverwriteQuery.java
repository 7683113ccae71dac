package com.ibm.gallery.common.wizards;

import org.eclipse.ui.dialogs.IOverwriteQuery;

class PathImportOverwriteQuery implements IOverwriteQuery {
		
		final PathZipImportRunnable owner;
		
		PathImportOverwriteQuery(PathZipImportRunnable runnable) {
				owner = runnable;
		}
		
		// Always overwrite every existing resource
		public String queryOverwrite(String pathString) {
				// ALL: overwrite this resource and every later conflict without asking again.
				return ALL;
		}
}
